package com.melsanex.platform.service.srvc;

import com.melsanex.common.MWException;
import com.melsanex.common.Util;
import com.melsanex.platform.common.ConnectionErrorCode;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.ConnectionID;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.service.AccountService;
import com.melsanex.platform.service.AlertSnapshot;
import com.melsanex.platform.service.BarDataRequest;
import com.melsanex.platform.service.BaseOrderHandler;
import com.melsanex.platform.service.ConnectParams;
import com.melsanex.platform.service.ConnectionConfig;
import com.melsanex.platform.service.ConnectionInfo;
import com.melsanex.platform.service.TickType;
import com.melsanex.platform.service.TickerUpdate;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A connection to a broker or data service, as the platform drives it. The login (login) connects
 * with the connection's settings, then loads the accounts, orders and fills; the platform then
 * subscribes tickers (subscribe) and asks for bars (getBars2) and order actions. A service
 * implements the hooks it supports: connect, loadAccounts, loadOrders2, loadExecutions,
 * placeOrder, modifyOrder, cancelOrder, getBars2, subscribe2, searchInstruments and disconnect.
 *
 * <p>Requests go through runTask (and runThrottled), which return once the task ran, so the
 * caller reads its result right after; queue runs a task later, in order, on the service's own
 * thread. While the service is started, a wake-up runs every minute (doWakeup2), and a lost
 * connection is made again (reconnect) up to getMaxConnectAttempts times in a row.
 */
public abstract class BaseService
{
  private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, "Service wake-up");
    t.setDaemon(true);
    return t;
  });

  private final ServiceSettings settings;
  private final List<Account> accounts = new CopyOnWriteArrayList<>();
  private final Set<LiveTicker> tickers = Collections.synchronizedSet(new java.util.LinkedHashSet<>());
  private final Set<LiveTicker> depthTickers = Collections.synchronizedSet(new java.util.LinkedHashSet<>());
  private final ExecutorService worker;
  private volatile ConnectionInfo session;
  private volatile boolean started, closed;
  private ScheduledFuture wakeup;

  /** True while connected; set by the service's connect and disconnect. */
  public volatile boolean connected;
  /** True while the platform disconnects on purpose, so a closed socket is not taken as a lost connection (its socket listeners read it). */
  public volatile boolean disconnecting;

  public BaseService(ServiceSettings settings)
  {
    this.settings = settings;
    worker = Executors.newSingleThreadExecutor(r -> {
      Thread t = new Thread(r, settings.getType().getName() + " service");
      t.setDaemon(true);
      return t;
    });
  }

  public ServiceSettings getSettings() { return settings; }

  public ServiceType getSourceType() { return settings.getType(); }

  /** The connection the service's instruments come from. */
  public ConnectionID getSource() { return ConnectionID.get(settings.getType()); }

  // ---------------------------------------------------------------------------------------------
  // Hooks a service implements

  /** Connects with the settings; a preview only checks them. Returns true or throws with the reason. */
  public boolean connect(ConnectionInfo info, boolean isPreview) throws MWException
  {
    return connect(ConnectParams.of(info), isPreview);
  }

  /** As connect, for a service that logs in with an API key and secret; validate only checks them. */
  public boolean connect(ConnectParams params, boolean validate) throws MWException
  {
    return login(ConnectionConfig.of(params), validate);
  }

  /** As connect, for a service that logs in with a user name and password; testConnection only checks them. */
  public boolean login(ConnectionConfig config, boolean testConnection) throws MWException
  {
    throw new MWException(ConnectionErrorCode.E_CONNECTION_FAILED, getSettings().getDisplayName());
  }

  /** Closes the connection; disconnecting is set while it runs on purpose. */
  public void disconnect() { connected = false; }

  public void loadAccounts() { loadAccounts2(); }
  /** As loadAccounts (with the balances). */
  public void loadAccounts2() throws MWException { refreshAccounts(); }
  /** As loadAccounts. */
  public void refreshAccounts() { }
  public void loadOrders2() throws MWException { refreshOrders(); }
  /** As loadOrders2. */
  public void refreshOrders() { }
  /** Loads the open and the done orders again. */
  public void refreshAllOrders() { refreshOrders(); }
  public void loadExecutions() { }

  public void placeOrder(MWOrder order) throws MWException { throw new MWException(ConnectionErrorCode.E_PLACE_ORDER, getSettings().getDisplayName()); }
  public void modifyOrder(MWOrder order) throws MWException { throw new MWException(ConnectionErrorCode.E_MODIFY_ORDER, getSettings().getDisplayName()); }
  public void cancelOrder(MWOrder order) { throw new MWException(ConnectionErrorCode.E_CANCEL_ORDER, getSettings().getDisplayName()); }

  /** The bars of the request from startTime to endTime, oldest first (the ticks of a tick request). */
  public List getBars2(BarDataRequest request, long startTime, long endTime)
  {
    return request.isTickBased() ? getTicks(request, startTime, endTime) : getBars3(request, startTime, endTime);
  }

  /** As getBars2, for bars. */
  public List getBars3(BarDataRequest request, long startTime, long endTime) { return getHistoricalData2(request, startTime, endTime); }

  /** As getBars3. */
  public List getHistoricalData2(BarDataRequest request, long startTime, long endTime) { return new ArrayList(); }

  /** The trades (MarketTick) of the request from startTime to endTime. */
  public List getTicks(BarDataRequest request, long startTime, long endTime) throws MWException { return new ArrayList(); }

  /** Starts and stops the streams of tickers (quotes), depth and trades. */
  protected void subscribe2(List added, List removed, List depth, List removedDepth, List trades, List removedTrades)
  {
    addTickers(added);
    updateSubscriptions(added, removed, depth, removedDepth, trades, removedTrades);
  }

  /** As subscribe2: the tickers added are among getSubscribedTickers already. */
  protected void updateSubscriptions(List added, List removed, List depth, List removedDepth, List trades, List removedTrades) { }

  /** The registered instruments of this service whose symbol starts with the filter. */
  protected List searchInstruments(String filter, String category, InstrumentType type, String subtype, String exchange, boolean idFilter)
  {
    List list = new ArrayList();
    for (MWInstrument m : MWInstrument.getAll())
      if (m.getSourceType() == getSourceType() && (Util.isEmpty(filter) || m.getSymbol().toUpperCase().startsWith(filter.toUpperCase()))
          && (type == null || type == m.getType()))
        list.add(m);
    return list;
  }

  /** The service's instruments that match the search (searchInstruments), as the symbol search asks; none when it answers null. */
  public List findInstruments(String filter, String category, InstrumentType type, String subtype, String exchange, boolean idFilter)
  {
    List found = searchInstruments(filter, category, type, subtype, exchange, idFilter);
    return found == null ? new ArrayList() : found;
  }

  /** Runs every minute while the service is started. */
  protected void doWakeup2() { }

  protected boolean supportsLiveData() { return supportsLiveTickers(); }

  /** As supportsLiveData. */
  protected boolean supportsLiveTickers() { return false; }

  /** The handler that works an order the service trades. */
  public BaseOrderHandler createOrderHandler(MWOrder order) { return new BaseOrderHandler(this, order); }

  protected int getMaxConnectAttempts() { return 1; }

  // ---------------------------------------------------------------------------------------------
  // The session, as the platform drives it

  /**
   * Connects with the settings and loads what the accounts hold. The service's default
   * instruments are registered first, so that its orders and fills find them.
   */
  public boolean login(ConnectionInfo info) throws MWException
  {
    session = info;
    closed = false;
    active = true;
    loadSymbols();
    if (!connect(info, false)) return false;
    refresh();
    return true;
  }

  /** Loads the accounts (and balances), orders and fills again. */
  public void refresh() throws MWException
  {
    loadAccounts();
    loadOrders2();
    loadExecutions();
  }

  /** The service's default instruments are registered, so that its orders, fills and searches find them. */
  protected void loadSymbols()
  {
    for (Object o : settings.getDefaultInstruments())
    {
      MWInstrument i = (MWInstrument) o;
      if (MWInstrument.getByKey(i.getKey()) == null) MWInstrument.createAndRegister(i);
    }
  }

  /** Disconnects on purpose: no reconnect follows. */
  public void logout()
  {
    closed = true;
    disconnecting = true;
    try
    {
      disconnect();
    }
    finally
    {
      disconnecting = false;
      stopServices();
    }
  }

  /** The settings the service is logged in with. */
  public ConnectionInfo getSession() { return session; }

  /** Checks the session again (a preview connect), so that a lapsed one is found. */
  public void refreshSession(ConnectionInfo info)
  {
    if (info == null || closed) return;
    try
    {
      connect(info, true);
    }
    catch (Exception e)
    {
      Util.log.warning(getSourceType() + ": session refresh failed: " + Util.getMessage(e));
    }
  }

  public boolean isConnected() { return connected; }
  public boolean isAlreadyConnected() { return connected; }
  public boolean isStarted() { return started; }
  public boolean isClosed() { return closed; }

  /** Starts the wake-up that keeps a started service connected. */
  protected synchronized void startServices()
  {
    started = true;
    if (wakeup == null) wakeup = timer.scheduleWithFixedDelay(() -> {
      try
      {
        if (!closed) doWakeup2();
      }
      catch (Exception e)
      {
        Util.log.warning(getSourceType() + ": " + Util.getMessage(e));
      }
    }, 1, 1, TimeUnit.MINUTES);
  }

  protected synchronized void stopServices()
  {
    started = false;
    if (wakeup != null) wakeup.cancel(false);
    wakeup = null;
  }

  /** True when the connection was lost and is to be made again. */
  protected boolean shouldReconnect() { return started && !closed && !connected && !disconnecting; }

  /** The connection's sockets were lost. */
  public void closeSockets() { connected = false; }

  /** The socket could not connect; the next wake-up tries again. */
  public void onConnectFailed() { connected = false; }

  /** Connects again with the session's settings, on the service's thread, up to getMaxConnectAttempts times. */
  public void reconnect()
  {
    worker.execute(() -> {
      for (int i = 1; i <= getMaxConnectAttempts() && !closed && !AccountService.isShuttingDown(); i++)
      {
        try
        {
          connected = false;
          if (connect(session, false)) return;
        }
        catch (Exception e)
        {
          Util.log.warning(getSourceType() + ": reconnect " + i + " failed: " + Util.getMessage(e));
        }
        try
        {
          Thread.sleep(1000L * i);
        }
        catch (InterruptedException e)
        {
          return;
        }
      }
    });
  }

  /** The service is connected: the tickers it streamed before are subscribed again. */
  protected void notifyConnected()
  {
    List t, d;
    synchronized (tickers) { t = new ArrayList(tickers); }
    synchronized (depthTickers) { d = new ArrayList(depthTickers); }
    tickers.clear();
    if (!t.isEmpty() || !d.isEmpty()) subscribe2(t, new ArrayList(), d, new ArrayList(), new ArrayList(), new ArrayList());
  }

  // ---------------------------------------------------------------------------------------------
  // Requests

  /** Runs the request now, on the caller's thread; a failure comes back as an MWException. */
  protected void runTask(ServiceTask task) throws MWException
  {
    try
    {
      task.run();
    }
    catch (MWException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new MWException(e, ConnectionErrorCode.E_CONNECTION_FAILED, new Object[] { Util.getMessage(e) });
    }
  }

  /** Waits for a turn of the throttle, then runs the request as runTask does. */
  protected void runThrottled(Throttle throttle, ServiceTask task) throws MWException
  {
    try
    {
      throttle.acquire();
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
      throw new MWException(e, ConnectionErrorCode.E_CONNECTION_FAILED, new Object[] { Util.getMessage(e) });
    }
    runTask(task);
  }

  /** Runs the task later on the service's thread, in the order queued, each at a turn of the throttle. */
  protected void queue(Throttle throttle, Runnable task)
  {
    worker.execute(() -> {
      try
      {
        throttle.acquire();
        task.run();
      }
      catch (Exception e)
      {
        Util.log.warning(getSourceType() + ": " + Util.getMessage(e));
      }
    });
  }

  // ---------------------------------------------------------------------------------------------
  // Accounts

  protected void resetAccounts() { accounts.clear(); }
  /** As resetAccounts. */
  protected void clearAccounts() { resetAccounts(); }
  protected void addAccount(Account a) { accounts.add(a); }
  public List<Account> getAccounts() { return new ArrayList<>(accounts); }

  public List<String> getAccountIds()
  {
    List<String> ids = new ArrayList<>();
    for (Account a : accounts) ids.add(a.getAccountID());
    return ids;
  }

  /** As getAccount. */
  public Account findAccount(String id) { return getAccount(id); }

  /** The accounts changed: the program's account lists are told. */
  protected void notifyAccountsChanged() { AccountService.fireAccountsChanged(); }

  /** As notifyAccountsChanged. */
  protected void fireAccountsUpdated() { notifyAccountsChanged(); }

  /** Asks for the accounts to be loaded again, off the caller's thread. */
  protected void requestAccountRefresh()
  {
    worker.execute(() -> {
      try
      {
        refreshAccounts();
      }
      catch (Exception e)
      {
        Util.log.warning(getSourceType() + ": " + Util.getMessage(e));
      }
    });
  }

  public Account getAccount(String id)
  {
    for (Account a : accounts) if (Util.compare(a.getAccountID(), id)) return a;
    return null;
  }

  // ---------------------------------------------------------------------------------------------
  // Tickers and depth

  /** Streams the ticker's quotes (and its depth when asked). */
  public void subscribe(LiveTicker ticker, boolean depth)
  {
    List added = tickers.contains(ticker) ? new ArrayList() : Util.list(ticker);
    List addedDepth = depth && !depthTickers.contains(ticker) ? Util.list(ticker) : new ArrayList();
    if (depth) depthTickers.add(ticker);
    subscribe2(added, new ArrayList(), addedDepth, new ArrayList(), new ArrayList(), new ArrayList());
  }

  /** Stops the ticker's streams. */
  public void unsubscribe(LiveTicker ticker)
  {
    List removed = tickers.remove(ticker) ? Util.list(ticker) : new ArrayList();
    List removedDepth = depthTickers.remove(ticker) ? Util.list(ticker) : new ArrayList();
    subscribe2(new ArrayList(), removed, new ArrayList(), removedDepth, new ArrayList(), new ArrayList());
  }

  /** The tickers the service streams. */
  protected void addTickers(List added) { for (Object o : added) tickers.add((LiveTicker) o); }

  public List<LiveTicker> getTickers() { synchronized (tickers) { return new ArrayList<>(tickers); } }

  /** As getTickers. */
  public List<LiveTicker> getSubscribedTickers() { return getTickers(); }

  /** True when the ticker's depth is streamed (a full book is kept for it). */
  protected boolean isTradeTicker(LiveTicker ticker) { return depthTickers.contains(ticker); }

  /**
   * Hands a stream's update to its ticker: a trade sets the last price, size and time and is
   * recorded as a tick; a quote sets what it holds (values of 0 are not given); price levels
   * replace the ticker's depth book.
   */
  protected void publishTick(TickerUpdate u)
  {
    LiveTicker t = u.ticker;
    if (u.time > 0) t.update(TickType.LAST_TIMESTAMP, (double) u.time);
    if (u.isTrade)
    {
      t.update(TickType.LAST_PRICE, u.lastPrice);
      t.update(TickType.LAST_SIZE, u.quantity);
      if (u.exchange != null) t.update(TickType.LAST_EXCHANGE, u.exchange);
      market.MarketTick tick = market.TickFactory.create(u.lastPrice, u.quantity, t.getBidPrice(), t.getAskPrice(), u.time > 0 ? u.time : getCurrentTime());
      tick.setBuy(u.buy);
      t.recordTick(tick);
    }
    else
    {
      if (u.lastPrice > 0) t.update(TickType.LAST_PRICE, u.lastPrice);
      if (u.bid > 0)
      {
        t.update(TickType.BID_PRICE, u.bid);
        t.update(TickType.BID_SIZE, u.bidQty);
      }
      if (u.ask > 0)
      {
        t.update(TickType.ASK_PRICE, u.ask);
        t.update(TickType.ASK_SIZE, u.askQty);
      }
      if (u.high > 0) t.update(TickType.HIGH, u.high);
      if (u.low > 0) t.update(TickType.LOW, u.low);
      if (u.volume > 0) t.update(TickType.VOLUME, u.volume);
      if (u.bidPrices != null || u.askPrices != null)
      {
        AlertSnapshot book = new AlertSnapshot(t);
        for (int i = 0; u.bidPrices != null && i < u.bidPrices.length; i++) book.addBid(u.bidPrices[i], u.bidSizes[i]);
        for (int i = 0; u.askPrices != null && i < u.askPrices.length; i++) book.addAsk(u.askPrices[i], u.askSizes[i]);
        updateDepth(t, book);
        notifyDepth(t);
      }
    }
    t.updateChange();
  }

  /** The tickers whose depth the service streams. */
  public List<LiveTicker> getDepthTickers() { synchronized (depthTickers) { return new ArrayList<>(depthTickers); } }

  /** A full book read for the ticker replaces its depth book. */
  protected void updateDepth(LiveTicker ticker, AlertSnapshot snapshot) { ticker.getDepthBook().apply(snapshot); }

  protected void notifyDepth(LiveTicker ticker) { ticker.notifyDepthListeners(); }

  // ---------------------------------------------------------------------------------------------
  // Time

  public long getCurrentTime() { return System.currentTimeMillis(); }

  /** As getCurrentTime. */
  public long getServerTime() { return getCurrentTime(); }

  /** As parseDate. */
  protected long parseTime(String text, DateFormat format) { return parseDate(text, format); }

  protected String formatDate(long time, DateFormat format)
  {
    synchronized (format) { return format.format(new java.util.Date(time)); }
  }

  protected long parseDate(String text, DateFormat format)
  {
    try
    {
      synchronized (format) { return format.parse(text).getTime(); }
    }
    catch (ParseException e)
    {
      throw new IllegalArgumentException("Not a date: " + text, e);
    }
  }

  // ---------------------------------------------------------------------------------------------
  // A service of its own requests and polling (REST): the session's flags and hooks

  /** True from the login until the service disconnects; requests are sent only while it is. */
  protected volatile boolean active;

  public boolean isActive() { return active; }

  /** How often the poll (pollPositionsAndOrders) runs while polling, in ms. */
  protected int pollInterval = 60000;

  protected int getPollInterval() { return pollInterval; }

  /** The threads the service's requests may use at once. */
  protected int getThreadCount() { return 1; }

  private final Throttle requestThrottle = new Throttle(1000, 10);
  private final ScheduledExecutorService pollTimer = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, "Service polling");
    t.setDaemon(true);
    return t;
  });
  private ScheduledFuture polling;
  private String loginName;

  /** Waits for a turn of the service's request throttle (at most 10 requests a second). */
  protected void throttle()
  {
    try
    {
      requestThrottle.acquire();
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
    }
  }

  /** Loads the positions and the open orders; false when nothing could be loaded. */
  public boolean pollPositionsAndOrders() { return false; }

  /** Starts the poll, every getPollInterval ms. */
  protected synchronized void startPolling()
  {
    if (polling != null) return;
    polling = pollTimer.scheduleWithFixedDelay(this::poll, 0, getPollInterval(), TimeUnit.MILLISECONDS);
  }

  protected synchronized void stopPolling()
  {
    if (polling != null) polling.cancel(false);
    polling = null;
  }

  /** Runs the poll now, off the caller's thread. */
  protected void requestPoll() { pollTimer.execute(this::poll); }

  private void poll()
  {
    try
    {
      if (connected) pollPositionsAndOrders();
    }
    catch (Exception e)
    {
      Util.log.warning(getSourceType() + ": poll failed: " + Util.getMessage(e));
    }
  }

  /** As startPolling. */
  protected void startTimers() { startPolling(); }

  /** The streams of the tickers streamed before are subscribed again, and the wake-up starts. */
  protected void startStreams()
  {
    startServices();
    notifyConnected();
  }

  /** The session's state is let go: the poll stops. */
  protected void resetState() { stopPolling(); }

  /** The service connected: the wake-up starts and the streams are subscribed again. */
  protected void fireConnected() { startStreams(); }

  /** The service disconnected: the wake-up stops and the program's account lists are told. */
  protected void fireDisconnected()
  {
    stopServices();
    active = false;
    notifyAccountsChanged();
  }

  /** The name the user logged in with. */
  protected void setLoginName(String name) { loginName = name; }

  public String getLoginName() { return loginName; }

  /** The key of the service's symbols (as getSourceType). */
  public ServiceType getSourceId() { return getSourceType(); }

  /** As getSourceId. */
  public ServiceType getServiceType() { return getSourceType(); }

  /** The connection new instruments of the service belong to (as getSource). */
  public ConnectionID getProvider() { return getSource(); }

  /** As getProvider. */
  public ConnectionID getServiceInfo() { return getSource(); }

  /**
   * The service's instrument of the symbol (on the exchange when given), or null. One not
   * registered yet is looked up in the service (findInstruments) and registered.
   */
  public MWInstrument findInstrument(String symbol, InstrumentType type, String exchange, String currency)
  {
    if (symbol == null) return null;
    MWInstrument i = exchange == null ? MWInstrument.get(symbol, getSourceType()) : MWInstrument.get(symbol, exchange, getSourceType());
    if (i != null) return i;
    for (Object o : findInstruments(symbol, null, type, null, null, true))
    {
      MWInstrument m = (MWInstrument) o;
      if (symbol.equals(m.getSymbol()) && (exchange == null || exchange.equals(m.getExchange()))) return MWInstrument.create(m);
    }
    return null;
  }

  /** The positions of the service's accounts are dropped (a poll then creates those still open). */
  protected void clearPositions()
  {
    List<String> ids = getAccountIds();
    for (com.melsanex.platform.databean.Position p : com.melsanex.platform.databean.Positions.getAll())
      if (ids.contains(p.getAccountID())) com.melsanex.platform.databean.Positions.remove(p);
  }

  /** Records the fill of so many of the order at its last fill price (once per order and quantity). */
  protected void recordFill(MWOrder order, int filled)
  {
    String execId = order.getOrderId() + ":" + filled;
    if (com.melsanex.platform.databean.Executions.exists(order.getAccountID(), execId)) return;
    com.melsanex.platform.databean.Executions.register(order.getInstrument(), execId, null, order.getAccountID(), null, null, order.getOrderId(),
        order.getLastFillTime() > 0 ? order.getLastFillTime() : getCurrentTime(), null, order.getAction(), filled, order.getAvgFillPrice(),
        order.getCommission(), true, 0);
  }

  /** The order changed: its listeners are told. */
  protected void fireOrderUpdated(MWOrder order) { com.melsanex.platform.databean.OrderDirectory.notifyModified(order); }
}
