package standin.tda;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;

/**
 * Part of the TD Ameritrade stand-ins (TdaXmlServer, TdaJsonServer): the accounts of the login,
 * their cash, positions, orders and fills, kept in memory. Orders are filled against Market at
 * the servers' next match (a tick of their market): a market order at the price, a limit order once the price reaches its limit, a stop (or
 * trailing stop) once the price reaches its stop; a fill moves the position and the cash. An
 * order that triggers others (children) starts them when it fills; orders of one OCO group cancel
 * the others when one fills. Each change is told to the listener as the streamer's account
 * activity names it (OrderEntryRequest, OrderFill, UROUT, OrderCancelReplaceRequest).
 */
class Brokerage
{
  static final double START_CASH = 100000;

  static class Order
  {
    String id, account, symbol, instruction, type = "MARKET", duration = "DAY", session = "NORMAL", status = "WORKING", gtd, ocoGroup, replaces;
    double quantity, price, stopPrice, trail, filled, fillPrice;
    long entered, closed;
    Order parent;
    final List<Order> children = new ArrayList<>();

    boolean isOption() { return Market.isOption(symbol); }
    boolean isBuy() { return instruction.startsWith("BUY"); }
    boolean isWorking() { return status.equals("WORKING") || status.equals("AWAITING_PARENT_ORDER"); }
  }

  static class Fill
  {
    String id, orderId, account, symbol, instruction;
    double quantity, price, commission;
    long time;
  }

  final List<String> accounts;
  final Map<String, Double> cash = new TreeMap<>();
  /** account -> symbol -> signed quantity and average price */
  final Map<String, Map<String, double[]>> positions = new TreeMap<>();
  final Map<String, Order> orders = new LinkedHashMap<>();
  final List<Fill> fills = new ArrayList<>();
  private final BiConsumer<String, Order[]> listener;
  private long ids, fillIds;

  /** The accounts, and the first of the order IDs the brokerage gives (fill IDs follow from a tenth of it). */
  Brokerage(List<String> accounts, long firstId, BiConsumer<String, Order[]> listener)
  {
    this.accounts = accounts;
    ids = firstId;
    fillIds = firstId / 10;
    this.listener = listener;
    for (String a : accounts)
    {
      cash.put(a, START_CASH);
      positions.put(a, new TreeMap<>());
    }
  }

  /** Checks the order; the reason it is refused, or null. */
  static String check(Order o, List<String> accounts)
  {
    if (!accounts.contains(o.account)) return "Invalid account " + o.account;
    if (!Market.isKnown(o.symbol)) return "Unknown symbol " + o.symbol;
    if (!(o.quantity > 0)) return "Invalid quantity";
    if ((o.type.contains("LIMIT")) && !(o.price > 0)) return "A limit price is required";
    if ((o.type.startsWith("STOP") || o.type.equals("TRAILING_STOP")) && !(o.stopPrice > 0 || o.trail > 0)) return "A stop price is required";
    return null;
  }

  /** Takes the order (and its children, which wait for it) and fills what it can. */
  synchronized Order place(Order o, long now)
  {
    o.id = Long.toString(ids++);
    o.entered = now;
    listener.accept("OrderEntryRequest", new Order[] { o });
    for (Order c : o.children)
    {
      c.parent = o;
      c.id = Long.toString(ids++);
      c.entered = now;
      c.status = "AWAITING_PARENT_ORDER";
    }
    orders.put(o.id, o);
    for (Order c : o.children) orders.put(c.id, c);
    return o;
  }

  /** Replaces the working order with the new one (a new ID), as the order's edit does. */
  synchronized Order replace(Order old, Order o, long now)
  {
    old.status = "REPLACED";
    old.closed = now;
    o.id = Long.toString(ids++);
    o.entered = now;
    o.replaces = old.id;
    o.ocoGroup = old.ocoGroup;
    orders.put(o.id, o);
    listener.accept("OrderCancelReplaceRequest", new Order[] { old, o });
    return o;
  }

  synchronized void cancel(Order o, long now)
  {
    o.status = "CANCELED";
    o.closed = now;
    listener.accept("UROUT", new Order[] { o });
    for (Order c : o.children) if (c.isWorking()) cancel(c, now);
  }

  /** Fills the working orders the price reaches. */
  synchronized void match(long now)
  {
    for (Order o : new ArrayList<>(orders.values()))
    {
      if (!o.status.equals("WORKING")) continue;
      double p = Market.price(o.symbol, now);
      boolean buy = o.isBuy();
      if (o.type.equals("TRAILING_STOP"))
      {
        double stop = buy ? p + o.trail : p - o.trail;
        if (o.stopPrice == 0 || (buy ? stop < o.stopPrice : stop > o.stopPrice)) o.stopPrice = Market.round(stop);
      }
      boolean stopped = o.stopPrice > 0 && (buy ? p >= o.stopPrice : p <= o.stopPrice);
      switch (o.type)
      {
        case "MARKET" -> fill(o, p, now);
        case "LIMIT" -> { if (buy ? p <= o.price : p >= o.price) fill(o, p, now); }
        case "STOP", "TRAILING_STOP" -> { if (stopped) fill(o, p, now); }
        case "STOP_LIMIT" -> { if (stopped) o.type = "LIMIT"; }
        default -> { }
      }
    }
  }

  private void fill(Order o, double price, long now)
  {
    o.status = "FILLED";
    o.filled = o.quantity;
    o.fillPrice = price;
    o.closed = now;
    double signed = o.isBuy() ? o.quantity : -o.quantity;
    double[] pos = positions.get(o.account).computeIfAbsent(o.symbol, k -> new double[2]);
    double q = pos[0] + signed;
    if (pos[0] == 0 || Math.signum(q) != Math.signum(pos[0])) pos[1] = q == 0 ? 0 : price;
    else if (Math.abs(q) > Math.abs(pos[0])) pos[1] = (pos[1] * pos[0] + price * signed) / q;
    pos[0] = q;
    if (q == 0) positions.get(o.account).remove(o.symbol);
    double multiplier = o.isOption() ? 100 : 1;
    Fill f = new Fill();
    f.id = Long.toString(fillIds++);
    f.orderId = o.id;
    f.account = o.account;
    f.symbol = o.symbol;
    f.instruction = o.instruction;
    f.quantity = o.quantity;
    f.price = price;
    f.commission = o.isOption() ? 0.65 * o.quantity : 0;
    f.time = now;
    fills.add(f);
    cash.merge(o.account, -signed * price * multiplier - f.commission, Double::sum);
    listener.accept("OrderFill", new Order[] { o });
    for (Order c : o.children)
      if (c.status.equals("AWAITING_PARENT_ORDER"))
      {
        c.status = "WORKING";
        listener.accept("OrderEntryRequest", new Order[] { c });
      }
    if (o.ocoGroup != null)
      for (Order other : orders.values()) if (other != o && o.ocoGroup.equals(other.ocoGroup) && other.isWorking()) cancel(other, now);
  }

  /** The account's value: its cash and its positions at the price. */
  synchronized double value(String account, long now)
  {
    double v = cash.get(account);
    for (Map.Entry<String, double[]> e : positions.get(account).entrySet())
      v += e.getValue()[0] * Market.price(e.getKey(), now) * (Market.isOption(e.getKey()) ? 100 : 1);
    return v;
  }
}
