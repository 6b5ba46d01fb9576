/*
 * Answers searches, market lists and depth subscriptions from local contract tables and the price
 * walk, with no server connection, so the book it reports is synthetic rather than the exchange's
 * real bids and offers.
 */
package com.t4login.api;

import com.t4login.datetime.NDateTime;
import com.t4login.definitions.BidOffer;
import com.t4login.definitions.DepthBuffer;
import com.t4login.definitions.DepthLevels;
import com.t4login.definitions.priceconversion.Price;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.t4.T4Exchange;

/**
 * Stands in for the T4 SDK's market data: the exchanges, contracts and markets of the stand-in
 * exchange (T4Exchange), and the depth and trades of the subscribed markets, computed from the
 * price walk: the best bid is the last price, the best offer one increment above, and each level
 * further out one increment more; all levels give ten a side. A subscription with trades gets the
 * last trade at once, then each new one.
 */
public class MarketData
{
  private record Subscription(DepthBuffer buffer, DepthLevels levels, long[] lastTrade) { }

  private final List<MarketDataHandler> handlers = new CopyOnWriteArrayList<>();
  private final Map<String, Market> markets = new ConcurrentHashMap<>();
  private final Map<String, Subscription> subscriptions = new ConcurrentHashMap<>();

  public void registerForMarketData(MarketDataHandler h) { if (!handlers.contains(h)) handlers.add(h); }
  public void unregisterForMarketData(MarketDataHandler h) { handlers.remove(h); }

  public List<Exchange> searchExchanges(String text)
  {
    List<Exchange> list = new ArrayList<>();
    List<String> seen = new ArrayList<>();
    for (T4Exchange.ContractDef c : T4Exchange.CONTRACTS)
      if (!seen.contains(c.exchange()) && c.exchange().toUpperCase().startsWith(text.toUpperCase()))
      {
        seen.add(c.exchange());
        list.add(new Exchange(c.exchange()));
      }
    return list;
  }

  public List<Contract> searchExchangeContracts(Exchange e, String text)
  {
    List<Contract> list = new ArrayList<>();
    for (T4Exchange.ContractDef c : T4Exchange.CONTRACTS)
      if (c.exchange().equals(e.getExchangeID()) && c.id().toUpperCase().startsWith(text.toUpperCase()))
        list.add(new Contract(c.exchange(), c.id(), c.description()));
    return list;
  }

  /** Answers on another thread with the contract's markets. */
  public void requestMarketPickerList(String exchangeId, String contractId, MarketPickerGroup group, MarketPickerHandler handler)
  {
    Thread t = new Thread(() -> {
      List<MarketPickerMarket> list = new ArrayList<>();
      T4Exchange.ContractDef c = T4Exchange.contract(exchangeId, contractId);
      if (c != null) for (String id : T4Exchange.markets(c).keySet()) list.add(new MarketPickerMarket(id));
      handler.onMarketPickerList(exchangeId, contractId, list);
    }, "T4 market picker");
    t.setDaemon(true);
    t.start();
  }

  public Market getMarket(String marketId)
  {
    T4Exchange.ContractDef c = T4Exchange.contractOf(marketId);
    return c == null ? null : getMarket(c.exchange(), c.id(), marketId);
  }

  public Market getMarket(String exchangeId, String contractId, String marketId)
  {
    Market m = markets.get(marketId);
    if (m != null) return m;
    T4Exchange.ContractDef c = T4Exchange.contract(exchangeId, contractId);
    Long expiry = c == null ? null : T4Exchange.markets(c).get(marketId);
    if (expiry == null) return null;
    m = new Market(c, marketId, expiry);
    markets.put(marketId, m);
    return m;
  }

  public void subscribeForMarketDepth(Market market, DepthBuffer buffer, DepthLevels levels, boolean trades)
  {
    if (buffer == DepthBuffer.NoSubscription) subscriptions.remove(market.getMarketID());
    else subscriptions.put(market.getMarketID(), new Subscription(buffer, levels, new long[] {trades || buffer == DepthBuffer.SmartTrade ? -1 : Long.MAX_VALUE}));
  }

  /** The market's depth now. */
  public MarketDepth getMarketDataSnapshot(String marketId) { return depth(getMarket(marketId), 10, System.currentTimeMillis()); }

  private MarketDepth depth(Market m, int levels, long now)
  {
    MarketDepth d = new MarketDepth(m.getMarketID());
    long last = T4Exchange.price(m.getMarketID(), now);
    for (int i = 0; i < levels; i++)
    {
      // The sizes are invented by a generator seeded with the market, the current second and the
      // level, so calls in the same second agree; the SDK gives the volumes resting at the
      // exchange.
      int vol = 5 + new Random(m.getMarketID().hashCode() + now / 1000 * 31 + i).nextInt(50);
      d.Bids.add(new MarketDepth.Level(new Price(last - (long) i * m.getTickUnits(), m.getDecimals()), vol));
      d.Offers.add(new MarketDepth.Level(new Price(last + (long) (i + 1) * m.getTickUnits(), m.getDecimals()), vol + i));
    }
    long t = Math.floorDiv(now, 10000L) * 10000L;
    d.LastTradePrice = new Price(T4Exchange.price(m.getMarketID(), t), m.getDecimals());
    d.LastTradeVolume = T4Exchange.tradeVolume(m.getMarketID(), t);
    return d;
  }

  /** Sends the depth and the new trades of each subscribed market. */
  void publish()
  {
    long now = System.currentTimeMillis();
    for (Map.Entry<String, Subscription> e : subscriptions.entrySet())
    {
      Market m = getMarket(e.getKey());
      Subscription s = e.getValue();
      MarketDepth d = depth(m, s.levels == DepthLevels.All ? 10 : 1, now);
      for (MarketDataHandler h : handlers) h.onMarketDepthUpdate(m, d);
      if (s.lastTrade[0] == Long.MAX_VALUE) continue;
      long from = s.lastTrade[0] < 0 ? Math.floorDiv(now, 10000L) * 10000L : s.lastTrade[0] + 1;
      for (long[] tr : T4Exchange.trades(m.getMarketID(), from, now + 1))
      {
        s.lastTrade[0] = tr[0];
        BidOffer side = T4Exchange.atOffer(m.getMarketID(), tr[0]) ? BidOffer.Offer : BidOffer.Bid;
        for (MarketDataHandler h : handlers) h.onMarketTrade(m, new Price(tr[1], m.getDecimals()), (int) tr[2], side, NDateTime.fromEpochMS(tr[0]));
      }
    }
  }
}
