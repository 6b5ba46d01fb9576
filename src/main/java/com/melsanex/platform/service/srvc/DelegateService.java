/*
 * Hosts a BrokerDelegate as a platform service. Platform calls reach the delegate as its own
 * types: connect logs in, the loads ask it to refresh, and subscriptions, searches, bars and order
 * actions first turn MWInstrument and MWOrder into InstrumentInfo and OrderInfo. The delegate
 * answers through events that onEvent sorts by type into accounts, orders, positions, fills,
 * instruments and connection loss. The delegate's instruments map, keyed by the same instrument
 * key as MWInstrument, links the two sides, and register and info both fill it. The update and
 * register methods are synchronized on the service, so reports handled at the same time never
 * interleave.
 */
package com.melsanex.platform.service.srvc;

import com.melsanex.common.MWException;
import com.melsanex.common.Util;
import com.melsanex.platform.common.ConnectionErrorCode;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.Enums.OrderStatus;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.Executions;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.Position;
import com.melsanex.platform.databean.Positions;
import com.melsanex.platform.service.BarDataRequest;
import com.melsanex.platform.service.ConnectionInfo;
import com.melsanex.platform.service.LoginInfo;

import events.AccountsEvent;
import events.ConnectionEvent;
import events.InstrumentEvent;
import events.OrdersEvent;
import events.PositionsEvent;
import events.TradesEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.AccountInfo;
import model.InstrumentInfo;
import model.OrderInfo;
import model.PositionInfo;
import model.TradeInfo;

/**
 * The service that hosts a broker delegate (a broker reached through its own SDK), so that the
 * login can make it: connect logs the delegate in, the loads ask it to refresh, tickers and bars
 * and order actions pass to it, and its events come back here: accounts become the service's
 * accounts, new instruments are registered, a lost connection is made again. The orders,
 * positions and fills it reports are handed on to the platform's orders, positions and executions,
 * and the latest lists are kept (getOrders, getPositions, getTrades).
 */
public class DelegateService extends BaseService
{
  private final BrokerDelegate delegate;
  /**
   * Each event replaces a list whole rather than changing it, so getOrders, getPositions and
   * getTrades always return one complete report.
   */
  private volatile List orders = new ArrayList(), positions = new ArrayList(), trades = new ArrayList();

  public DelegateService(ServiceSettings settings, BrokerDelegate delegate)
  {
    super(settings);
    this.delegate = delegate;
    // From here on, the delegate's events reach onEvent on whatever thread fires them; fireEvent
    // logs a RuntimeException from onEvent instead of passing it on.
    delegate.addListener(this::onEvent);
  }

  public BrokerDelegate getDelegate() { return delegate; }
  public List getOrders() { return orders; }
  public List getPositions() { return positions; }
  public List getTrades() { return trades; }

  @Override
  public boolean connect(ConnectionInfo info, boolean isPreview) throws MWException
  {
    LoginResult r = delegate.login(LoginInfo.of(info), null, false);
    // An empty error means no answer and is treated as a timeout, while any other text is taken as
    // a refused login; for example, an error of "bad password" gives
    // E_CONNECTION_INVALID_CREDENTIALS with that text.
    if (!r.isOk())
      throw new MWException(Util.isEmpty(r.getError()) ? ConnectionErrorCode.E_CONNECTION_TIMEOUT : ConnectionErrorCode.E_CONNECTION_INVALID_CREDENTIALS, r.getError());
    // The delegate's flag and the service's are set together; disconnect and a ConnectionEvent
    // clear both.
    delegate.setConnected(true);
    connected = true;
    startServices();
    notifyConnected();
    return true;
  }

  @Override
  public void disconnect()
  {
    delegate.setConnected(false);
    connected = false;
    delegate.logout();
  }

  @Override
  public void loadAccounts()
  {
    // Both calls only ask; the accounts and positions arrive later as AccountsEvent and
    // PositionsEvent.
    delegate.refreshAccounts();
    delegate.refreshPositions();
  }

  @Override
  public void loadOrders2() { delegate.refreshOrders(); }

  /**
   * A start of 0 asks for every fill the broker keeps.
   */
  @Override
  public void loadExecutions() { delegate.refreshTrades(0); }

  private void onEvent(Object e)
  {
    if (e instanceof AccountsEvent a)
    {
      // The Account objects already held are reused by ID. Accounts that are missing from the new
      // report are not added back after resetAccounts, so they drop out.
      Map<String, Account> held = new HashMap<>();
      for (Account x : getAccounts()) held.put(x.getAccountID(), x);
      resetAccounts();
      for (Object o : a.accounts())
      {
        AccountInfo i = (AccountInfo) o;
        Account acct = held.computeIfAbsent(i.getId(), Account::new);
        acct.setAccountName(i.getName());
        acct.setBaseCurrency(i.getCurrency());
        acct.setCashBalance(i.getBalance());
        // Only the balance is reported, so it also stands in for the net liquidation value.
        acct.setNetLiquidationValue(i.getBalance());
        acct.setRealizedPnl(i.getRealizedPnl());
        acct.addSupportedType(InstrumentType.FUTURE);
        addAccount(acct);
      }
    }
    else if (e instanceof OrdersEvent o)
    {
      // The list is stored before its orders are applied.
      orders = o.orders();
      for (Object i : orders) update((OrderInfo) i);
    }
    else if (e instanceof PositionsEvent p)
    {
      positions = p.positions();
      for (Object i : positions) update((PositionInfo) i);
    }
    else if (e instanceof TradesEvent t)
    {
      trades = t.trades();
      for (Object i : trades) register((TradeInfo) i);
    }
    else if (e instanceof InstrumentEvent i) register(i.instrument());
    else if (e instanceof ConnectionEvent c)
    {
      // Any ConnectionEvent counts as a lost connection, whatever it carries.
      connected = false;
      delegate.setConnected(false);
      if (shouldReconnect()) reconnect();
    }
  }

  /** The delegate's instrument as the platform's, registered under the same key. */
  private MWInstrument register(InstrumentInfo i)
  {
    // The delegate's copy is stored every time. A platform instrument that already has the key is
    // kept unchanged, so a later report with new details does not alter it.
    delegate.addInstrument(i);
    MWInstrument m = MWInstrument.getByKey(i.getKey());
    if (m != null) return m;
    m = new MWInstrument(i.getSymbol(), i.getType(), i.getExchange(), i.getCurrency());
    m.setDescription(i.getDescription());
    m.setMinTick(i.getTickSize());
    m.setPointValue(i.getPointValue());
    m.setExpiryDate(i.getExpiryDate());
    return MWInstrument.createAndRegister(m);
  }

  /** The platform's instrument as the delegate's. */
  private InstrumentInfo info(MWInstrument m)
  {
    // A platform instrument the delegate has not seen is described to it once and stored, so later
    // calls reuse that InstrumentInfo.
    InstrumentInfo i = delegate.instruments.get(m.getKey());
    if (i != null) return i;
    i = new InstrumentInfo(m.getType(), m.getSymbol(), m.getDescription(), m.getCurrency(), m.getExchange(), m.getMinTick());
    delegate.addInstrument(i);
    return i;
  }

  private List infos(List tickers)
  {
    List list = new ArrayList();
    // Elements may be tickers or instruments; any other type fails the cast.
    for (Object t : tickers) list.add(info(t instanceof LiveTicker l ? l.getInstrument() : (MWInstrument) t));
    return list;
  }

  @Override
  protected void subscribe2(List added, List removed, List depth, List removedDepth, List trades, List removedTrades)
  {
    addTickers(added);
    delegate.subscribe4(infos(added), infos(removed), infos(depth), infos(removedDepth), infos(trades), infos(removedTrades));
  }

  @Override
  protected List searchInstruments(String filter, String category, InstrumentType type, String subtype, String exchange, boolean idFilter)
  {
    // Only the filter, type and exchange reach the delegate. A failed search gives an empty list,
    // not an error, and each instrument found is registered so it has a platform instrument.
    SearchResult r = delegate.searchInstruments(filter, null, type, null, exchange);
    List list = new ArrayList();
    if (r.isOk()) for (Object o : r.getValue()) list.add(register((InstrumentInfo) o));
    return list;
  }

  @Override
  public List getBars2(BarDataRequest request, long startTime, long endTime)
  {
    BarsResult r = delegate.getBars4(info(request.getInstrument()), request.getBarSize(), startTime, endTime, true);
    if (!r.isOk()) throw new MWException(ConnectionErrorCode.E_GET_HISTORICAL_DATA, r.getError());
    return r.getValue();
  }

  /** The order as the delegate takes it: what the user set (its adjusted values), under the ID given (none for a new order). */
  private OrderInfo info(MWOrder order, String orderId)
  {
    // The tag is generated when the order has none, so that update(OrderInfo) can still match the
    // broker's report to this order before it has an ID.
    OrderInfo i = new OrderInfo(order.getAccountID(), orderId, info(order.getTicker().getInstrument()).getKey(), order.getType(), order.getAction(), order.getAdjustedQuantity());
    i.setTag(order.getTag() != null ? order.getTag() : OrderDirectory.genOrderTag());
    i.setLimitPrice(order.getAdjustedLimitPrice());
    i.setStopPrice(order.getAdjustedAuxPrice());
    i.setTrailPrice(order.getTrailStopPrice());
    if (order.getAdjustedTif() != null) i.setTif(order.getAdjustedTif());
    return i;
  }

  @Override
  public void placeOrder(MWOrder order) throws MWException
  {
    OrderResult r = delegate.sendOrder2(info(order, null));
    if (!r.isOk())
    {
      // The order is marked rejected and the directory is told before the caller gets the
      // exception.
      order.setRejected(true);
      order.setRejectCode("REJECTED");
      order.setRejectReason(r.getError());
      OrderDirectory.orderRejected(order.getOrderId());
      throw new MWException(ConnectionErrorCode.E_PLACE_ORDER, r.getError());
    }
    // The broker's ID is given to the order before its changes are committed and the broker's
    // state is applied.
    OrderDirectory.assignNewOrderId(order, r.getValue().getOrderId());
    order.commitChanges();
    update(order, r.getValue());
  }

  @Override
  public void modifyOrder(MWOrder order) throws MWException
  {
    OrderResult r = delegate.sendOrder2(info(order, order.getOrderId()));
    // A refused modification only throws; unlike placeOrder, the order is not marked rejected.
    if (!r.isOk()) throw new MWException(ConnectionErrorCode.E_MODIFY_ORDER, r.getError());
    order.commitChanges();
    update(order, r.getValue());
  }

  /** The order the delegate reports: the platform's order of its ID or tag takes its state, or one is listed for it. */
  private synchronized void update(OrderInfo i)
  {
    // An order placed here but not yet given its ID is found by its tag instead, and then takes
    // the broker's ID.
    MWOrder order = OrderDirectory.findOrder(i.getAccountId(), i.getOrderId());
    if (order == null) order = OrderDirectory.findByTag(i.getTag());
    if (order != null)
    {
      order.setOrderId(i.getOrderId());
      update(order, i);
      return;
    }
    MWInstrument m = MWInstrument.getByKey(i.getInstrumentKey());
    // An order on an instrument the platform does not know is ignored.
    if (m == null) return;
    order = new MWOrder(i.getAccountId(), i.getOrderId(), LiveTicker.get(m), i.getAction(), i.getType(), OrderStatus.NEW);
    order.setTag(i.getTag());
    OrderDirectory.createOrder(order);
    update(order, i);
    order.discardChanges();
  }

  /**
   * The order takes its state from the broker: quantity, prices, status, a rejection and its
   * reason, and its fills, which the delegate then reports as executions (the broker reports the
   * position itself).
   */
  private synchronized void update(MWOrder order, OrderInfo i)
  {
    // The status before the update tells a new cancellation apart from one that was already known.
    OrderStatus before = order.getStatus();
    order.setQuantity(i.getQuantity());
    order.setLimitPrice(i.getLimitPrice());
    order.setStopPrice(i.getStopPrice());
    order.setTrailStopPrice(i.getTrailPrice());
    order.setTif(i.getTif());
    order.setParentId(i.getParentId());
    order.setOCAId(i.getOcoGroup());
    order.setStatus(i.getStatus());
    // A failed order takes no fill and no other directory call. The directory hears of the
    // rejection only if the order was not already marked rejected.
    if (i.isFailed())
    {
      order.setRejectCode("REJECTED");
      order.setRejectReason(i.getErrorMessage());
      if (!order.isRejected()) OrderDirectory.orderRejected(order.getOrderId());
      return;
    }
    // Fills are applied only when the filled quantity grows. For example, an order of 10 known as
    // 2 filled and reported as 5 filled gets filled 5 and remaining 5, and then the fills since
    // that fill time are asked for. The average price also serves as the last fill price.
    if (i.getFilledQuantity() > order.getFilled())
    {
      order.setFilled(i.getFilledQuantity());
      order.setRemaining(i.getQuantity() - i.getFilledQuantity());
      order.setAvgFillPrice(i.getAvgFillPrice());
      order.setLastFillPrice(i.getAvgFillPrice());
      order.setLastFillTime(i.getFillTime());
      delegate.refreshTrades(i.getFillTime());
    }
    // A repeated cancel report falls through to orderModified.
    if (order.isFilled()) OrderDirectory.orderFilled(order.getOrderId());
    else if (order.isCancelled() && before != OrderStatus.CANCELED) OrderDirectory.cancelOrder(order.getOrderId());
    else OrderDirectory.orderModified(order.getOrderId());
  }

  /** An open position the delegate reports becomes the platform's position of its account and instrument; one that is flat is closed. */
  private synchronized void update(PositionInfo i)
  {
    MWInstrument m = MWInstrument.getByKey(i.getInstrumentKey());
    // A report that is not open is skipped. A flat position comes as open with quantity 0: an
    // existing one is removed, and none is created for it.
    if (m == null || !i.isOpen()) return;
    Position p = Positions.find(i.getAccountId(), m);
    if (p == null && i.getQuantity() == 0) return;
    boolean created = p == null;
    // A new position takes the broker's position ID.
    if (created) p = new Position(i.getId(), i.getAccountId(), "", LiveTicker.get(m), true, getSource());
    p.setQuantity((float) i.getQuantity());
    p.setAvgPrice(i.getPrice());
    p.setCommission(i.getFees());
    p.setInitialMargin(i.getRequiredMargin());
    p.setMaintenanceMargin(i.getMargin());
    p.setOpenTime(i.getTime());
    // P&L and market value are recomputed after the price and quantity change.
    p.updateUnrealizedPnL();
    p.updateMarketValue();
    if (created) Positions.created(p);
    else if (i.getQuantity() == 0) Positions.remove(p);
    else Positions.updated(p);
  }

  /** A fill the delegate reports becomes an execution of its account, once. */
  private synchronized void register(TradeInfo i)
  {
    MWInstrument m = MWInstrument.getByKey(i.getInstrumentKey());
    // refreshTrades runs after each fill and may report the same fills again; the account and
    // trade ID check keeps each one from being registered twice.
    if (m == null || Executions.exists(i.getAccountId(), i.getId())) return;
    Executions.register(m, i.getId(), null, i.getAccountId(), null, null, i.getOrderId(), i.getTime(), null,
        i.isBuy() ? OrderAction.BUY : OrderAction.SELL, (float) i.getQuantity(), i.getPrice(), 0, true, 0);
  }

  @Override
  public void cancelOrder(MWOrder order)
  {
    // The current quantity is used here, not the adjusted one that placeOrder sends.
    OrderInfo i = new OrderInfo(order.getAccountID(), order.getOrderId(), info(order.getTicker().getInstrument()).getKey(), order.getType(), order.getAction(), order.getQuantity());
    i.setTag(order.getTag());
    OrderResult r = delegate.cancelOrder(i);
    if (!r.isOk()) throw new MWException(ConnectionErrorCode.E_CANCEL_ORDER, r.getError());
    // The directory cancels the order only once the delegate has accepted the cancel.
    OrderDirectory.cancelOrder(order.getOrderId());
  }
}
