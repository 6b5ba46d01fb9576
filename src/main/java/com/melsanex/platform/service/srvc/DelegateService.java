package com.melsanex.platform.service.srvc;

import com.melsanex.common.MWException;
import com.melsanex.common.Util;
import com.melsanex.platform.common.ConnectionErrorCode;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;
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
import java.util.List;

import model.AccountInfo;
import model.InstrumentInfo;
import model.OrderInfo;

/**
 * The service that hosts a broker delegate (a broker reached through its own SDK), so that the
 * login can make it: connect logs the delegate in, the loads ask it to refresh, tickers and bars
 * and order actions pass to it, and its events come back here: accounts become the service's
 * accounts, new instruments are registered, a lost connection is made again. The latest orders,
 * positions and fills it reported are kept (getOrders, getPositions, getTrades).
 */
public class DelegateService extends BaseService
{
  private final BrokerDelegate delegate;
  private volatile List orders = new ArrayList(), positions = new ArrayList(), trades = new ArrayList();

  public DelegateService(ServiceSettings settings, BrokerDelegate delegate)
  {
    super(settings);
    this.delegate = delegate;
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
    if (!r.isOk())
      throw new MWException(Util.isEmpty(r.getError()) ? ConnectionErrorCode.E_CONNECTION_TIMEOUT : ConnectionErrorCode.E_CONNECTION_INVALID_CREDENTIALS, r.getError());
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
    delegate.refreshAccounts();
    delegate.refreshPositions();
  }

  @Override
  public void loadOrders2() { delegate.refreshOrders(); }

  @Override
  public void loadExecutions() { delegate.refreshTrades(0); }

  private void onEvent(Object e)
  {
    if (e instanceof AccountsEvent a)
    {
      resetAccounts();
      for (Object o : a.accounts())
      {
        AccountInfo i = (AccountInfo) o;
        Account acct = new Account(i.getId());
        acct.setAccountName(i.getName());
        acct.setBaseCurrency(i.getCurrency());
        acct.setCashBalance(i.getBalance());
        acct.setNetLiquidationValue(i.getBalance());
        acct.setRealizedPnl(i.getRealizedPnl());
        acct.addSupportedType(InstrumentType.FUTURE);
        addAccount(acct);
      }
    }
    else if (e instanceof OrdersEvent o) orders = o.orders();
    else if (e instanceof PositionsEvent p) positions = p.positions();
    else if (e instanceof TradesEvent t) trades = t.trades();
    else if (e instanceof InstrumentEvent i) register(i.instrument());
    else if (e instanceof ConnectionEvent c)
    {
      connected = false;
      delegate.setConnected(false);
      if (shouldReconnect()) reconnect();
    }
  }

  /** The delegate's instrument as the platform's, registered under the same key. */
  private MWInstrument register(InstrumentInfo i)
  {
    delegate.addInstrument(i);
    MWInstrument m = MWInstrument.getByKey(i.getKey());
    if (m != null) return m;
    m = new MWInstrument(i.getSymbol(), i.getType(), i.getExchange(), i.getCurrency());
    m.setDescription(i.getDescription());
    m.setMinTick(i.getTickSize());
    m.setExpiryDate(i.getExpiryDate());
    return MWInstrument.createAndRegister(m);
  }

  /** The platform's instrument as the delegate's. */
  private InstrumentInfo info(MWInstrument m)
  {
    InstrumentInfo i = delegate.instruments.get(m.getKey());
    if (i != null) return i;
    i = new InstrumentInfo(m.getType(), m.getSymbol(), m.getDescription(), m.getCurrency(), m.getExchange(), m.getMinTick());
    delegate.addInstrument(i);
    return i;
  }

  private List infos(List tickers)
  {
    List list = new ArrayList();
    for (Object t : tickers) list.add(info(t instanceof LiveTicker l ? l.getInstrument() : (MWInstrument) t));
    return list;
  }

  @Override
  protected void subscribe2(List added, List removed, List depth, List removedDepth, List trades, List removedTrades)
  {
    addTickers(added);
    delegate.subscribe4(infos(added), infos(removed), infos(depth), infos(removedDepth), infos(trades), new ArrayList());
  }

  @Override
  protected List searchInstruments(String filter, String category, InstrumentType type, String subtype, String exchange, boolean idFilter)
  {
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

  @Override
  public void placeOrder(MWOrder order) throws MWException
  {
    OrderInfo i = new OrderInfo(order.getAccountID(), null, info(order.getTicker().getInstrument()).getKey(), order.getType(), order.getAction(), order.getQuantity());
    i.setTag(order.getTag() != null ? order.getTag() : OrderDirectory.genOrderTag());
    i.setLimitPrice(order.getLimitPrice());
    i.setStopPrice(order.getStopPrice());
    i.setTrailPrice(order.getTrailStopPrice());
    if (order.getTif() != null) i.setTif(order.getTif());
    OrderResult r = delegate.sendOrder2(i);
    if (!r.isOk()) throw new MWException(ConnectionErrorCode.E_PLACE_ORDER, r.getError());
    OrderDirectory.assignNewOrderId(order, r.getValue().getOrderId());
  }

  @Override
  public void cancelOrder(MWOrder order)
  {
    OrderInfo i = new OrderInfo(order.getAccountID(), order.getOrderId(), info(order.getTicker().getInstrument()).getKey(), order.getType(), order.getAction(), order.getQuantity());
    i.setTag(order.getTag());
    OrderResult r = delegate.cancelOrder(i);
    if (!r.isOk()) throw new MWException(ConnectionErrorCode.E_CANCEL_ORDER, r.getError());
    OrderDirectory.cancelOrder(order.getOrderId());
  }
}
