/*
 * Keeps accounts, positions and orders in memory and settles them itself: fills, profit, fees and
 * margin are all computed here from the local price walk, whereas the SDK sends orders to the T4
 * servers and reports the accounts, fills and balances those servers return.
 */
package com.t4login.api;

import com.t4login.api.accounts.Account;
import com.t4login.api.accounts.IAccountDataHandler;
import com.t4login.api.accounts.Order;
import com.t4login.api.accounts.Position;
import com.t4login.api.accounts.Trade;
import com.t4login.datetime.NDateTime;
import com.t4login.definitions.BuySell;
import com.t4login.definitions.OrderChange;
import com.t4login.definitions.OrderLink;
import com.t4login.definitions.OrderStatus;
import com.t4login.definitions.PriceType;
import com.t4login.definitions.TimeType;
import com.t4login.definitions.priceconversion.Price;
import com.t4login.messages.MsgAccountPosition2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import standin.t4.T4Exchange;

/**
 * Stands in for the T4 SDK's account data: the user's accounts and an order book that keeps the
 * submitted orders, revises and pulls them, and fills them against the stand-in exchange's price
 * walk (T4Exchange): a market order at once, a limit, stop or touched order when the price gets
 * there. Attached (AutoOCO) orders wait until their parent fills, and the fill of one order of an
 * OCO set pulls the others. An order of more than MAX_VOLUME lots, or of none (but an attached
 * one), is rejected; an immediate-or-cancel order that cannot fill is pulled.
 */
public class AccountData
{
  public static final int MAX_VOLUME = 100;
  public static final double START_BALANCE = 100000, FEE_PER_LOT = 2.5;

  private final T4HostService host;
  private final List<IAccountDataHandler> handlers = new CopyOnWriteArrayList<>();
  private final List<Account> accounts = new CopyOnWriteArrayList<>();
  private volatile boolean loaded;
  private final AtomicInteger ids = new AtomicInteger();

  AccountData(T4HostService host) { this.host = host; }

  public void registerForAccountData(IAccountDataHandler h) { if (!handlers.contains(h)) handlers.add(h); }
  public void unregisterForAccountData(IAccountDataHandler h) { handlers.remove(h); }
  public boolean areAccountsLoaded() { return loaded; }
  public List<Account> getAccounts() { return new ArrayList<>(accounts); }

  void load(UserLogin login)
  {
    String user = login.userName.toUpperCase();
    // Every user gets the same two accounts with the same starting balance, built from the login's
    // user name and firm; the SDK lists the accounts the user is set up for on the server.
    accounts.add(new Account(user + "-1", login.userName + " 1", login.firm, START_BALANCE));
    accounts.add(new Account(user + "-2", login.userName + " 2", login.firm, START_BALANCE));
    loaded = true;
    for (IAccountDataHandler h : handlers) h.onAccountsLoaded();
  }

  private Account account(String id)
  {
    for (Account a : accounts) if (a.getAccountID().equals(id)) return a;
    return null;
  }

  private Order order(Account a, String id)
  {
    for (Position p : a.getPositions()) for (Order o : p.getOrders()) if (o.uniqueID.equals(id)) return o;
    return null;
  }

  public synchronized void submitNewOrder(OrderSubmit s)
  {
    Account a = s.count() == 0 ? null : account(s.get(0).accountId);
    if (!loaded || a == null)
    {
      s.result = SubmitResult.SubmitFailure;
      s.message = loaded ? "Unknown account" : "Not logged in";
      return;
    }
    List<Order> made = new ArrayList<>();
    for (int i = 0; i < s.count(); i++)
    {
      OrderSubmit.Item it = s.get(i);
      Order o = new Order("T4-" + ids.incrementAndGet(), a.getAccountID(), it.market.getMarketID(), it.tag, it.side, it.priceType, it.timeType);
      o.link = s.Link;
      o.volume = it.volume;
      o.maxShow = it.maxShow;
      o.limit = it.limit;
      o.stop = it.stop;
      o.trail = it.trail;
      if (s.Link == OrderLink.AutoOCO && i > 0) o.status = OrderStatus.Held;
      if (it.volume > MAX_VOLUME || it.volume < 1 && o.status != OrderStatus.Held)
      {
        o.status = OrderStatus.Rejected;
        o.change = OrderChange.Rejected;
        o.lastUpdate.StatusDetail = it.volume < 1 ? "Volume " + it.volume + " is below one lot" : "Volume " + it.volume + " exceeds the account's limit of " + MAX_VOLUME;
      }
      it.mOrder = o;
      made.add(o);
      a.position(o.marketID).getOrders().add(o);
    }
    for (Order o : made)
    {
      List<String> others = new ArrayList<>();
      for (Order x : made) if (x != o) others.add(x.uniqueID);
      if (s.Link != OrderLink.None) o.linked = String.join(";", others);
    }
    s.result = SubmitResult.SubmitSuccess;
    s.message = "";
    for (Order o : made) notifyOrder(a, o);
    match();
  }

  public synchronized void reviseOrders(OrderRevise r)
  {
    Account a = account(r.accountId);
    for (Object x : r.Revisions)
    {
      OrderRevise.Revision rev = (OrderRevise.Revision) x;
      Order o = a == null ? null : order(a, rev.Order.uniqueID);
      if (o == null || (o.status != OrderStatus.Working && o.status != OrderStatus.Held))
      {
        r.result = SubmitResult.SubmitFailure;
        r.message = "Order is not working: " + rev.Order.uniqueID;
        return;
      }
      if (rev.NewVolume > 0 && rev.NewVolume < o.filled)
      {
        r.result = SubmitResult.SubmitFailure;
        r.message = "Volume below the filled volume";
        return;
      }
      if (rev.NewLimitPrice != null) o.limit = rev.NewLimitPrice;
      if (rev.NewStopPrice != null) o.stop = rev.NewStopPrice;
      if (rev.NewTrailPrice != null) o.trail = rev.NewTrailPrice;
      if (rev.NewVolume > 0) o.volume = rev.NewVolume;
      if (rev.NewMaxShow > 0) o.maxShow = rev.NewMaxShow;
      o.change = OrderChange.RevisionSuccess;
      notifyOrder(a, o);
    }
    r.result = SubmitResult.SubmitSuccess;
    r.message = "";
    match();
  }

  public synchronized void pullOrders(OrderPull p)
  {
    Account a = account(p.accountId);
    Order o = a == null ? null : order(a, p.orderId);
    if (o == null || (o.status != OrderStatus.Working && o.status != OrderStatus.Held))
    {
      p.result = SubmitResult.SubmitFailure;
      p.message = "Order is not working: " + p.orderId;
      return;
    }
    pull(a, o);
    if (o.link == OrderLink.AutoOCO) for (String id : o.linked.split(";")) pullIfChild(a, o, order(a, id));
    p.result = SubmitResult.SubmitSuccess;
    p.message = "";
  }

  private void pullIfChild(Account a, Order parent, Order o)
  {
    if (o != null && o.status == OrderStatus.Held && o.linked.startsWith(parent.uniqueID)) pull(a, o);
  }

  private void pull(Account a, Order o)
  {
    o.status = OrderStatus.Finished;
    o.change = OrderChange.PullSuccess;
    notifyOrder(a, o);
  }

  /** Fills the working orders that the market's price reached. */
  public synchronized void match()
  {
    long now = System.currentTimeMillis();
    for (Account a : accounts)
      for (Position p : a.getPositions())
        for (Order o : p.getOrders())
        {
          if (o.status != OrderStatus.Working) continue;
          Market m = host.getMarketData().getMarket(o.marketID);
          long last = T4Exchange.price(o.marketID, now), bid = last, ask = last + m.getTickUnits();
          boolean buy = o.side == BuySell.Buy;
          if (o.trail != null && o.stop != null)
            o.stop = new Price(buy ? Math.min(o.stop.getUnits(), last + o.trail.getUnits()) : Math.max(o.stop.getUnits(), last - o.trail.getUnits()), m.getDecimals());
          // The book here is a fixed one-increment spread around the walk's last price with no
          // resting volume, so an order fills in full at one price, while on a real exchange an
          // order may fill partly or at several prices.
          Long at = fillPrice(o, buy, last, bid, ask);
          if (at != null) fill(a, p, o, at, now);
          else if (o.timeType == TimeType.ImmediateAndCancel || o.timeType == TimeType.CompleteVolume) pull(a, o);
        }
  }

  private static Long fillPrice(Order o, boolean buy, long last, long bid, long ask)
  {
    PriceType t = o.priceType;
    if (t.isStop() && !o.triggered)
    {
      if (o.stop == null || (buy ? last < o.stop.getUnits() : last > o.stop.getUnits())) return null;
      o.triggered = true;
    }
    if (t == PriceType.MarketIfTouched)
    {
      Price p = o.limit != null ? o.limit : o.stop;
      return p != null && (buy ? last <= p.getUnits() : last >= p.getUnits()) ? (buy ? ask : bid) : null;
    }
    if (t.isLimit())
    {
      long l = o.limit.getUnits();
      if (buy) return ask <= l ? Math.min(l, ask) : null;
      return bid >= l ? Math.max(l, bid) : null;
    }
    return buy ? ask : bid;
  }

  private void fill(Account a, Position p, Order o, long units, long now)
  {
    Market m = host.getMarketData().getMarket(o.marketID);
    int vol = o.volume - o.filled;
    Price price = new Price(units, m.getDecimals());
    NDateTime time = NDateTime.fromEpochMS(now);
    o.trades.add(new Trade(o.uniqueID, o.trades.size() + 1, o.marketID, o.side, vol, price, time));
    o.filled = o.volume;
    o.lastFillTime = time;
    o.status = OrderStatus.Finished;
    o.change = OrderChange.Fill;
    MsgAccountPosition2 pos = p.mPosition;
    int net = pos.Buys - pos.Sells, signed = o.side == BuySell.Buy ? vol : -vol;
    double avg = pos.AverageOpenPrice == null ? 0 : pos.AverageOpenPrice.getUnits();
    double rpl = 0;
    if (net == 0 || Integer.signum(net) == Integer.signum(signed)) avg = (avg * Math.abs(net) + units * vol) / (Math.abs(net) + vol);
    else
    {
      int closed = Math.min(Math.abs(net), vol);
      rpl = (units - avg) * Integer.signum(net) * closed / m.getTickUnits() * m.getTickValue();
      if (vol > Math.abs(net)) avg = units;
    }
    if (o.side == BuySell.Buy) pos.Buys += vol; else pos.Sells += vol;
    pos.AverageOpenPrice = pos.Buys == pos.Sells ? null : new Price(Math.round(avg), m.getDecimals());
    pos.TradeDate = time;
    pos.FeesAndCommissions += vol * FEE_PER_LOT;
    // Margin here is a fixed 400 tick values per lot of net position, not the margin the server
    // reports.
    pos.Margin = Math.abs(pos.Buys - pos.Sells) * m.getTickValue() * 400;
    a.getSnapshot().msgAccountUpdate2.RPL += rpl;
    a.getSnapshot().msgAccountUpdate2.Balance += rpl - vol * FEE_PER_LOT;
    notifyOrder(a, o);
    for (String id : o.linked.isEmpty() ? new String[0] : o.linked.split(";"))
    {
      Order x = order(a, id);
      if (x == null) continue;
      if (o.link == OrderLink.AutoOCO && x.status == OrderStatus.Held && x.linked.startsWith(o.uniqueID)) activate(a, o, x, units, m);
      else if (x.status == OrderStatus.Working) pull(a, x);
    }
    for (IAccountDataHandler h : handlers) h.onAccountUpdate(a);
    host.profitChanged(a.getAccountID(), o.marketID);
  }

  /** An attached order works once its parent filled: its offsets (in increments) become prices from the fill. */
  private void activate(Account a, Order parent, Order o, long fill, Market m)
  {
    boolean buy = o.side == BuySell.Buy;
    o.volume = parent.volume;
    if (o.limit != null) o.limit = new Price(buy ? fill - o.limit.getUnits() : fill + o.limit.getUnits(), m.getDecimals());
    if (o.stop != null) o.stop = new Price(buy ? fill + o.stop.getUnits() : fill - o.stop.getUnits(), m.getDecimals());
    o.status = OrderStatus.Working;
    notifyOrder(a, o);
  }

  private void notifyOrder(Account a, Order o) { for (IAccountDataHandler h : handlers) h.onOrderUpdate(a, o); }
}
