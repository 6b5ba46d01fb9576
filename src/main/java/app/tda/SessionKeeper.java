/*
 * All keepers share one daemon scheduler thread. Each keeper owns the task it schedules, and stop
 * cancels only that task.
 */
package app.tda;

import com.melsanex.common.MWException;
import com.melsanex.common.Util;
import com.melsanex.common.util.HttpUtil;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** Keeps the XML API's session alive: calls its KeepAlive every few minutes until stopped. */
class SessionKeeper
{
  /**
   * 5 × 60000 ms = 300000 ms. The value is read when a keeper is built, so a change reaches only
   * keepers created afterwards.
   */
  static long periodMs = 5 * 60000L;

  /**
   * It is a daemon thread, so it never keeps the program alive.
   */
  private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, "TDA session keeper");
    t.setDaemon(true);
    return t;
  });

  private final ScheduledFuture task;

  SessionKeeper(TDAService service)
  {
    // The first call comes one full period after creation. The fixed delay counts from the end of
    // the previous fetch, so a slow fetch pushes later ones back.
    task = timer.scheduleWithFixedDelay(() -> {
      // While disconnected the run is skipped, but the task stays scheduled until stop.
      if (!service.isConnected()) return;
      try
      {
        HttpUtil.fetch(service.keepAliveUrl(), null, service.sessionCookie(), TDAService.timeoutMs);
      }
      catch (MWException e)
      {
        Util.log.warning("TDAService keep-alive failed: " + e.getMessage());
      }
    }, periodMs, periodMs, TimeUnit.MILLISECONDS);
  }

  /**
   * Passing false lets a fetch already running finish.
   */
  void stop() { task.cancel(false); }
}
