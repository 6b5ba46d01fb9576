package coinbase;

import com.melsanex.common.Scheduler;
import com.melsanex.platform.service.AccountService;

/**
 * Refreshes the session every five minutes (5*60000 = 300000 ms) unless AccountService is
 * suspended.
 */
class KeepAliveTask implements Runnable {
  private long lastRefresh;
  final CoinbaseService feed;
  KeepAliveTask(CoinbaseService feed) {
    this.feed = feed;
    lastRefresh = System.currentTimeMillis();
  }
  
  @Override
  public void run() {
    if(!AccountService.isSuspended()) {
      if(System.currentTimeMillis() - lastRefresh >= 5*60000) {
        feed.refreshSession(feed.getSession());
        lastRefresh = System.currentTimeMillis();
      }
    }
    // Always reschedules itself, even while suspended, so refreshing resumes afterwards. The
    // schedule takes a delay: five minutes from now.
    feed.keepAliveTask = Scheduler.schedule(this, 5*60000);
  }
}
