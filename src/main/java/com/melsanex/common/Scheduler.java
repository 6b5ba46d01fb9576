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
}
