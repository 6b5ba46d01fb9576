package com.dxfeed.api;

import com.dxfeed.event.market.Trade;
import com.dxfeed.event.market.TradeETH;
import com.dxfeed.event.option.Underlying;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the dxFeed API's feed: every {@code dxfeed.period.ms} (default 500) it publishes,
 * for each subscribed symbol, one event of each subscribed type. Prices follow a walk seeded by
 * the symbol, so a symbol always gives the same series.
 */
public class DXFeed
{
  private final List<DXFeedSubscription<?>> subscriptions = new CopyOnWriteArrayList<>();
  private final Map<String, double[]> state = new ConcurrentHashMap<>();
  private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, "dxfeed stand-in");
    t.setDaemon(true);
    return t;
  });

  DXFeed()
  {
    long period = Long.getLong("dxfeed.period.ms", 500);
    timer.scheduleAtFixedRate(this::publish, period, period, TimeUnit.MILLISECONDS);
  }

  public <E> DXFeedSubscription<E> createSubscription(Class<?>... eventTypes)
  {
    DXFeedSubscription<E> sub = new DXFeedSubscription<>(eventTypes);
    subscriptions.add(sub);
    return sub;
  }

  void close() { timer.shutdownNow(); }

  private void publish()
  {
    for (DXFeedSubscription<?> sub : subscriptions)
    {
      List<Object> events = new ArrayList<>();
      for (String sym : sub.getSymbols())
      {
        // price, day volume, step: the walk moves the price by up to 0.5% a step
        double[] s = state.computeIfAbsent(sym, k -> new double[] {50 + Math.floorMod(k.hashCode(), 450), 0, 0});
        java.util.Random rnd = new java.util.Random(sym.hashCode() * 31L + (long) s[2]++);
        s[0] = Math.max(0.01, Math.round(s[0] * (1 + (rnd.nextDouble() - 0.5) / 100) * 100) / 100.0);
        double size = 1 + rnd.nextInt(100);
        s[1] += size;
        for (Class<?> type : sub.getEventTypes())
        {
          if (type == Trade.class) events.add(new Trade(sym, s[0], size, s[1]));
          else if (type == TradeETH.class) events.add(new TradeETH(sym, s[0], size, s[1]));
          else if (type == Underlying.class) events.add(new Underlying(sym, s[1] * 0.6, s[1] * 0.4, 0.1 + rnd.nextDouble() / 2));
        }
      }
      if (!events.isEmpty()) sub.deliver(events);
    }
  }
}
