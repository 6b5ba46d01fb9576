package com.melsanex.platform.service.srvc;

import java.util.ArrayDeque;
import java.util.Deque;

/** Lets at most so many tasks start within a period; acquire waits for the next free turn. */
public class Throttle
{
  private final long periodMs;
  private final int count;
  private final Deque<Long> starts = new ArrayDeque<>();

  public Throttle(long periodMs, int count)
  {
    this.periodMs = periodMs;
    this.count = count;
  }

  public synchronized void acquire() throws InterruptedException
  {
    while (true)
    {
      long now = System.currentTimeMillis();
      while (!starts.isEmpty() && now - starts.peekFirst() >= periodMs) starts.pollFirst();
      if (starts.size() < count)
      {
        starts.addLast(now);
        return;
      }
      wait(Math.max(1, periodMs - (now - starts.peekFirst())));
    }
  }
}
