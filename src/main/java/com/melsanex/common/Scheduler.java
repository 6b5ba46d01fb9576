package com.melsanex.common;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** Runs tasks later, on one background thread. */
public class Scheduler
{
  private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, "Scheduler");
    t.setDaemon(true);
    return t;
  });

  /** Runs the task once after the delay in milliseconds. */
  public static ScheduledFuture schedule(Runnable task, long delayMs) { return executor.schedule(task, delayMs, TimeUnit.MILLISECONDS); }

  /** Starts a task that runs for long (a feed's loop) on a worker thread of its own. */
  public static void schedule(Runnable task) { pool.execute(task); }

  /** Runs the task as soon as the thread is free. */
  public static void execute(Runnable task) { executor.execute(task); }

  private static final java.util.concurrent.ExecutorService pool = Executors.newCachedThreadPool(r -> {
    Thread t = new Thread(r, "Scheduler pool");
    t.setDaemon(true);
    return t;
  });

  /** An executor for work that runs side by side (and may wait), apart from the scheduler's own thread. */
  public static java.util.concurrent.ExecutorService getExecutor() { return pool; }

  /** Queues the task behind those already waiting. */
  public static void invokeLater(Runnable task) { executor.execute(task); }

  /** Runs the task on the thread as soon as it is free; the future tells when it ran. */
  public static java.util.concurrent.Future<?> submit(Runnable task) { return executor.submit(task); }

  /** Runs the task on a worker thread, off the UI thread. */
  public static void runAsync(Runnable task) { pool.execute(task); }

  private static final java.util.Set<Runnable> pendingOnce = java.util.concurrent.ConcurrentHashMap.newKeySet();

  /** Runs the task after the delay, unless it already waits to run: requests in the meantime make one run. */
  public static void scheduleOnce(Runnable task, long delayMs)
  {
    if (!pendingOnce.add(task)) return;
    executor.schedule(() -> {
      pendingOnce.remove(task);
      task.run();
    }, delayMs, TimeUnit.MILLISECONDS);
  }
}
