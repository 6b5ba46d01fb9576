package com.melsanex.platform.service;

import com.melsanex.common.Util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Handles a feed's messages in the order they came, on a thread of its own, so that the socket
 * that receives them is never held up.
 */
public abstract class Consumer
{
  private static final Object STOP = new Object();

  private final String name;
  private BlockingQueue<Object[]> queue = new LinkedBlockingQueue<>();
  private Thread thread;

  public Consumer(String name) { this.name = name; }

  /** Handles one message; time is when it was queued. */
  protected abstract void process(Object message, long time);

  public synchronized void start()
  {
    if (thread != null) return;
    BlockingQueue<Object[]> q = queue;
    thread = new Thread(() -> run(q), name);
    thread.setDaemon(true);
    thread.start();
  }

  /** Stops after the messages already queued; later ones wait for the next start. */
  public synchronized void stop()
  {
    if (thread == null) return;
    queue.add(new Object[] { STOP, 0L });
    queue = new LinkedBlockingQueue<>();
    thread = null;
  }

  public synchronized void enqueue(Object message) { queue.add(new Object[] { message, System.currentTimeMillis() }); }

  private void run(BlockingQueue<Object[]> queue)
  {
    while (true)
    {
      try
      {
        Object[] m = queue.take();
        if (m[0] == STOP) return;
        process(m[0], (Long) m[1]);
      }
      catch (InterruptedException e)
      {
        return;
      }
      catch (Exception e)
      {
        Util.log.warning(name + ": " + Util.getMessage(e));
        e.printStackTrace();
      }
    }
  }
}
