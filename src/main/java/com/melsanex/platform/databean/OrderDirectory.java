package com.melsanex.platform.databean;

import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums.OrderStatus;
import com.melsanex.platform.service.srvc.BaseService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** The orders of all accounts, by order ID; fills of an order move the account's position. */
public class OrderDirectory
{
  private static final List<MWOrder> orders = new java.util.concurrent.CopyOnWriteArrayList<>();
  /** The quantity of each order already taken into its position. */
  private static final Map<MWOrder, Float> filledInPosition = new ConcurrentHashMap<>();
  private static final AtomicLong tags = new AtomicLong(System.currentTimeMillis());

  /** Lists the order; one listed before its service gave it an ID goes by a local one (its tag) until then. */
  public static void createOrder(MWOrder order)
  {
    if (Util.isEmpty(order.getOrderId())) order.setOrderId(Util.isEmpty(order.getTag()) ? genOrderTag() : order.getTag());
    boolean added = !orders.contains(order);
    if (added) orders.add(order);
    if (added) for (listener.OrderListener l : orderListeners) l.orderCreated(order);
    fireChanged();
  }

  public static List<MWOrder> getAllOrders() { return new ArrayList<>(orders); }

  /** Drops what the user set and did not transmit: a new order leaves the list, a changed one takes its own values back. */
  public static void discardOrder(MWOrder order)
  {
    if (order.isNew()) orders.remove(order);
    else order.revertChanges();
    for (listener.OrderListener l : orderListeners) if (order.isNew()) l.orderRemoved(order); else l.orderModified(order);
  }

  /** Drops the orders of the service's accounts, so that it can load them again. */
  public static void clearOrders(BaseService service)
  {
    for (MWOrder o : orders)
      if (service.getAccount(o.getAccountID()) != null) orders.remove(o);
  }

  public static MWOrder findOrder(String orderId)
  {
    for (MWOrder o : orders) if (Util.compare(o.getOrderId(), orderId)) return o;
    return null;
  }

  public static MWOrder findOrder(String accountID, String orderId)
  {
    for (MWOrder o : orders) if (Util.compare(o.getOrderId(), orderId) && Util.compare(o.getAccountID(), accountID)) return o;
    return null;
  }

  public static MWOrder findByClientId(String clientId)
  {
    if (Util.isEmpty(clientId)) return null;
    for (MWOrder o : orders) if (Util.compare(o.getClientId(), clientId)) return o;
    return null;
  }

  /** The order with the tag the platform gave it, or null. */
  public static MWOrder findByTag(String tag)
  {
    if (Util.isEmpty(tag)) return null;
    for (MWOrder o : orders) if (Util.compare(o.getTag(), tag)) return o;
    return null;
  }

  /** The order with the original (client) ID its broker gave it, or null. */
  public static MWOrder findByOrigId(String origOrderId)
  {
    if (Util.isEmpty(origOrderId)) return null;
    for (MWOrder o : orders) if (Util.compare(o.getOrigOrderId(), origOrderId)) return o;
    return null;
  }

  /** The order takes the ID the service gave it, and is listed when it was not. */
  public static void assignNewOrderId(MWOrder order, String orderId)
  {
    order.setOrderId(orderId);
    createOrder(order);
  }

  public static void orderModified(String orderId) { fireChanged(); }

  private static final Map<MWOrder, Float> queuePositions = new ConcurrentHashMap<>();

  /** Estimates what stands ahead of the order in the queue once placed or moved: the book's size at its price on its side. */
  public static void setEstPositionInQueue(MWOrder order)
  {
    float price = order.isStop() ? order.getAuxPrice() : order.getLimitPrice();
    float ahead = 0;
    for (com.melsanex.platform.service.DepthLevel l : order.isBuy() ? order.getTicker().getDepthBook().getBids() : order.getTicker().getDepthBook().getAsks())
      if (order.getAcctInstrument().priceToInt(l.getPrice()) == order.getAcctInstrument().priceToInt(price)) ahead += l.getSize();
    queuePositions.put(order, ahead);
  }

  /** The size estimated ahead of the order (setEstPositionInQueue), 0 when not estimated. */
  public static float getEstPositionInQueue(MWOrder order) { return queuePositions.getOrDefault(order, 0f); }

  public static void orderRejected(String orderId)
  {
    MWOrder o = findOrder(orderId);
    if (o != null) o.setRejected(true);
    if (o != null) for (listener.OrderListener l : orderListeners) l.orderRejected(o);
    fireChanged();
  }

  public static void cancelOrder(String orderId)
  {
    MWOrder o = findOrder(orderId);
    if (o != null) o.setStatus(OrderStatus.CANCELED);
    if (o != null) for (listener.OrderListener l : orderListeners) l.orderCancelled(o);
    fireChanged();
  }

  /** The order of the ID was filled, at a broker that reports the positions itself: it is marked filled and the listeners hear of it. */
  public static void orderFilled(String orderId)
  {
    MWOrder o = findOrder(orderId);
    if (o != null) o.setStatus(OrderStatus.FILLED);
    if (o != null) for (listener.OrderListener l : orderListeners) l.orderFilled(o);
    fireChanged();
  }

  /** The order's values changed (the service read them again): the listeners hear of it. */
  public static void notifyModified(MWOrder order) { fireChanged(); }

  private static final AtomicLong ocoIds = new AtomicLong();

  /** A new ID for a group of orders that cancel each other (one-cancels-other). */
  public static String genOCOID() { return "OCO" + ocoIds.incrementAndGet(); }

  /** The order was (partly) filled: the quantity filled since the last call moves the account's position. */
  public static void orderFilled(MWOrder order)
  {
    float before = filledInPosition.getOrDefault(order, 0f);
    float delta = order.getFilled() - before;
    if (delta <= 0) {
      fireChanged();
      return;
    }
    filledInPosition.put(order, order.getFilled());
    for (listener.OrderListener l : orderListeners) l.orderFilled(order);
    Position p = Positions.find(order.getAccountID(), order.getAcctInstrument());
    boolean created = p == null;
    if (created) p = new Position(order.getAccountID() + ":" + order.getAcctInstrument(), order.getAccountID(), "", order.getTicker(), true, order.getAcctInstrument().getSource());
    p.addFill(order.isBuy() ? delta : -delta, order.getLastFillPrice());
    if (created) Positions.created(p);
    else Positions.updated(p);
    fireChanged();
  }

  private static final List<Runnable> listeners = new java.util.concurrent.CopyOnWriteArrayList<>();

  /** The listener hears of every change to the orders. */
  public static void addListener(Runnable l) { if (!listeners.contains(l)) listeners.add(l); }
  public static void removeListener(Runnable l) { listeners.remove(l); }
  static void fireChanged() { for (Runnable l : listeners) l.run(); }

  private static final List<listener.OrderListener> orderListeners = new java.util.concurrent.CopyOnWriteArrayList<>();

  /** The listener hears of each order created, filled, cancelled, rejected or removed. */
  public static void addListener(listener.OrderListener l) { if (!orderListeners.contains(l)) orderListeners.add(l); }
  public static void removeListener(listener.OrderListener l) { orderListeners.remove(l); }

  /** The working orders of all accounts. */
  public static List<MWOrder> getOpenOrders()
  {
    List<MWOrder> list = new ArrayList<>();
    for (MWOrder o : orders) if (o.isActive()) list.add(o);
    return list;
  }

  /** The order whose fill starts the exit strategy of the order of that ID: orders here carry no exit strategies. */
  public static MWOrder getExitTrigger(String orderId) { return null; }

  /** Has the services load the orders of their accounts again. */
  public static void refreshOrders()
  {
    for (com.melsanex.platform.service.srvc.ConnectionService c : com.melsanex.platform.service.AccountService.getConnectedServices())
    {
      if (c.getService() == null) continue;
      try
      {
        c.getService().loadOrders2();
      }
      catch (Exception ex)
      {
        Util.log.warning("OrderDirectory: unable to reload the orders: " + ex.getMessage());
      }
    }
    fireChanged();
  }

  /** The working orders of the instrument, in a list of the caller's own. */
  public static List<MWOrder> getCancellableOrders(MWInstrument instrument)
  {
    List<MWOrder> list = new ArrayList<>();
    for (MWOrder o : orders) if (o.isActive() && Util.compare(o.getAcctInstrument().getKey(), instrument.getKey())) list.add(o);
    return list;
  }

  /** The account's orders that pass the filter. */
  public static List<MWOrder> byAccount(Account account, com.melsanex.platform.common.Enums.OrderStatusFilter filter)
  {
    List<MWOrder> list = new ArrayList<>();
    for (MWOrder o : orders) {
      if (account == null || !Util.compare(o.getAccountID(), account.getAccountID())) continue;
      boolean pass = switch (filter) {
        case WORKING -> o.isActive();
        case FILLED -> o.isFilled();
        case CANCELLED -> o.isCancelled();
        default -> true;
      };
      if (pass) list.add(o);
    }
    return list;
  }

  /** A tag that names an order before the service gave it an ID. */
  public static String genOrderTag() { return Long.toString(tags.incrementAndGet(), 36); }

  /** A tag for the order. */
  public static String genOrderTag(MWOrder order) { return genOrderTag(); }
}
