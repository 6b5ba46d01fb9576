/*
 * Until connect, or after disconnect, getPositionProfit returns null; changed() calls each
 * registered handler.
 */
package com.t4login.api.accounts;

import com.t4login.api.T4HostService;
import com.t4login.datetime.NDateTime;
import com.t4login.definitions.BuySell;
import com.t4login.definitions.priceconversion.Price;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the T4 SDK's profit updater: the closed (matched) trades of a position, first in
 * first out from its fills, and a call to its handlers on each fill.
 */
public class AccountProfitUpdater
{
  public interface UpdateHandler
  {
    void onProfitUpdate(String accountId, String marketId);
  }

  private final List<UpdateHandler> handlers = new CopyOnWriteArrayList<>();
  private T4HostService host;

  public void connect(T4HostService host)
  {
    this.host = host;
    host.profitUpdaters.add(this);
  }

  public void disconnect()
  {
    if (host != null) host.profitUpdaters.remove(this);
    host = null;
  }

  public void registerForUpdates(UpdateHandler h) { if (!handlers.contains(h)) handlers.add(h); }
  public void unregisterForUpdates(UpdateHandler h) { handlers.remove(h); }

  public void changed(String accountId, String marketId) { for (UpdateHandler h : handlers) h.onProfitUpdate(accountId, marketId); }

  public PositionProfit getPositionProfit(String accountId, String marketId)
  {
    if (host == null) return null;
    Account account = null;
    for (Account a : host.getAccountData().getAccounts()) if (a.getAccountID().equals(accountId)) account = a;
    if (account == null) return null;
    List<Trade> fills = new ArrayList<>();
    for (Position p : account.getPositions()) if (p.MarketID.equals(marketId)) for (Order o : p.getOrders()) fills.addAll(o.getTrades());
    fills.sort((a, b) -> Long.compare(a.getTime().getTicks(), b.getTime().getTicks()));
    com.t4login.api.Market m = host.getMarketData().getMarket(marketId);
    List<long[]> open = new ArrayList<>(); // {signed qty, price units, time ticks}
    List<MatchedTrade> matched = new ArrayList<>();
    for (Trade t : fills)
    {
      int qty = t.getSide() == BuySell.Buy ? t.getVolume() : -t.getVolume();
      while (qty != 0 && !open.isEmpty() && Long.signum(open.get(0)[0]) != Integer.signum(qty))
      {
        long[] e = open.get(0);
        int n = (int) Math.min(Math.abs(e[0]), Math.abs(qty));
        MatchedTrade mt = new MatchedTrade();
        mt.MarketID = marketId;
        mt.AccountID = accountId;
        mt.EntryQuantity = n;
        mt.AvgEntryPrice = new Price(e[1], m.getDecimals());
        mt.AvgClosePrice = t.getPrice();
        mt.EntryTime = new NDateTime(e[2]);
        mt.CloseTime = t.getTime();
        // Buy 2 at 100 units, then sell 3 at 104, with a 2-unit tick worth 12.5: one matched trade
        // of 2, RPL (104-100)*1*2/2*12.5 = 50, and a short of 1 stays open.
        mt.RPL = (t.getPrice().getUnits() - e[1]) * Long.signum(e[0]) * n / (double) m.getTickUnits() * m.getTickValue();
        matched.add(mt);
        e[0] -= Long.signum(e[0]) * n;
        qty += qty > 0 ? -n : n;
        if (e[0] == 0) open.remove(0);
      }
      if (qty != 0) open.add(new long[] {qty, t.getPrice().getUnits(), t.getTime().getTicks()});
    }
    return new PositionProfit(matched);
  }
}
