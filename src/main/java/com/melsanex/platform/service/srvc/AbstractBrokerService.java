package com.melsanex.platform.service.srvc;

import com.melsanex.common.MWException;
import com.melsanex.common.Scheduler;
import com.melsanex.common.Util;
import com.melsanex.platform.common.ConnectionErrorCode;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.ConnectionID;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OptionInfo;
import com.melsanex.platform.service.AccountService;
import com.melsanex.platform.service.AlertSnapshot;
import com.melsanex.platform.service.BarDataRequest;
import com.melsanex.platform.service.ConnectionInfo;
import com.melsanex.platform.service.Credentials;
import com.melsanex.platform.service.LoginInfo;
import com.melsanex.platform.service.MarketUpdate;
import com.melsanex.platform.service.QuoteUpdate;
import com.melsanex.platform.service.TickType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import market.TickFactory;

import symbols.SymbolTable;

/**
 * A broker that the service logs in to with a user name and password and that keeps its own
 * sessions (order session, quote feed). The platform's calls come in as the hooks a broker
 * implements: the login (login), the tickers to stream (subscribeTickers), history
 * (getHistoricalBars, getTicks), order actions, and the refresh of its accounts, orders and fills
 * (onRefresh, resetState). The wake-up of a started service calls onPeriodic.
 *
 * <p>What the broker reads comes back through publishQuote, tickerUpdated (trades),
 * accountUpdated and the order and position directories. Quote times are the broker's, which the
 * clock offset (setClockOffset) ties to this computer's clock (getServerTime).
 */
public abstract class AbstractBrokerService extends BaseService
{
  /** True while the service closes its sessions on purpose. */
  public volatile boolean shuttingDown;
  private volatile LoginInfo loginInfo;
  private volatile long clockOffset;
  private final Set<LiveTicker> depthActive = Collections.synchronizedSet(new LinkedHashSet<>());
  private final Map<LiveTicker, AlertSnapshot> alertSnapshots = new ConcurrentHashMap<>();
  private final Map<MWInstrument, Float> lastPrices = new ConcurrentHashMap<>();
  private final Set<Object> locks = Collections.synchronizedSet(new LinkedHashSet<>());
  private SymbolTable symbolTable;

  public AbstractBrokerService(ServiceSettings settings) { super(settings); }

  // ---------------------------------------------------------------------------------------------
  // Hooks a broker implements

  /** Logs in (reconnect: checks the login and renews the data session only). Returns true or throws with the reason. */
  public boolean login(LoginInfo info, boolean reconnect) throws MWException { return connect(Credentials.of(info), reconnect); }

  /** Logs in with the user's credentials (authOnly: only checks them). A broker that logs in here overrides it instead of login. */
  public boolean connect(Credentials creds, boolean authOnly) throws MWException
  {
    throw new MWException(ConnectionErrorCode.E_CONNECTION_FAILED, getSettings().getDisplayName());
  }

  /** The broker's symbol of the option; null when it trades none. */
  protected String formatOptionSymbol(OptionInfo oi) { return null; }

  /** Ends the order session and keeps the rest. */
  protected void disconnectSession() { disconnect(); }

  /** The broker's instrument of the symbol, or null when it knows none. */
  public MWInstrument resolveInstrument(String symbol, InstrumentType type, String underlying, String group)
  {
    return MWInstrument.get(symbol, getDataSourceType());
  }

  /** Starts and stops the streams: quotes of added and removed tickers, time and sales, depth and ticks. */
  protected void subscribeTickers(List added, List removed, List alertAdded, List depthAdded, List depthRemoved, List tickAdded) { }

  /** The bars of the request from one time to another, oldest first. */
  public List getHistoricalBars(BarDataRequest request, long from, long to) throws MWException { return new ArrayList(); }

  /** The trades of the request's instrument from one time to another, oldest first. */
  public List getTicks(BarDataRequest request, long from, long to) { return new ArrayList(); }

  /** Places the orders, each cancelling the others once one fills. */
  public void submitOco(List orders) { submitOcoOrders(orders); }

  public void submitOcoOrders(List orders)
  {
    for (Object o : orders) placeOrder((MWOrder) o);
  }

  @Override
  public void placeOrder(MWOrder order) throws MWException { placeOrder2(order); }

  /** Sends a new order (and the orders attached to it). */
  public void placeOrder2(MWOrder order) throws MWException { super.placeOrder(order); }

  /** True when the order's change loses its place in the queue: a new price, or more quantity. */
  protected boolean shouldResetQueuePosition(MWOrder order)
  {
    return order.getAdjustedLimitPrice() != order.getLimitPrice() || order.getAdjustedAuxPrice() != order.getAuxPrice()
        || order.getAdjustedQuantity() > order.getQuantity();
  }

  /**
   * True when the broker's accounts, positions, orders and fills are loaded at each refresh
   * (loadAccounts, loadOrders, loadPositions, loadTrades); else a refresh asks for them (requestRefresh).
   */
  protected boolean isSyncRequired() { return false; }
  public void loadPositions() { }
  public void loadOrders() { }
  public void loadTrades() { }

  /** Loads the fills again, on another thread (the replies may be read on the caller's). */
  protected void refreshTrades() { Scheduler.execute(this::loadTrades); }

  /** Runs when the service is logged out: requests still waiting are woken. */
  protected void cleanup() { dispatchPending(); }

  /** The broker's instruments that match: the registered ones of the service, unless the broker looks them up. */
  protected List lookupInstruments(String symbol, String description, InstrumentType type, String currency, String exchange, boolean allowInvalid)
  {
    return super.searchInstruments(symbol, description, type, currency, exchange, allowInvalid);
  }

  @Override
  protected List searchInstruments(String filter, String category, InstrumentType type, String subtype, String exchange, boolean idFilter)
  {
    return lookupInstruments(filter, category, type, subtype, exchange, idFilter);
  }

  public boolean acceptsInstrument(MWInstrument instrument) { return instrument != null && instrument.getSourceType() == getSourceType(); }

  // The option chain of an underlying: its expiries, strikes and contracts (null when not connected)
  protected List getExpirations(String symbol, InstrumentType type, String exchange) { return new ArrayList(); }
  protected List getStrikes(String symbol, InstrumentType type, String exchange, Long expiry) { return new ArrayList(); }
  protected List getOptionContracts(String symbol, InstrumentType type, String exchange, com.melsanex.platform.common.Enums.OptionType optionType,
      Long expiry, Double strike, boolean allowInvalid) { return new ArrayList(); }

  /** Starts and stops the broker's streams: quotes, depth and trades added and removed. */
  protected void updateSubscriptions(List added, List removed, List depthAdded, List depthRemoved, List tradesAdded, List tradesRemoved) { }

  /** Asks the broker again for the state of the orders. */
  public void resetState() { }

  /** Runs at each wake-up while the service is started. */
  public void onPeriodic() { }

  /** Runs when the platform has nothing else to do. */
  public void onIdle() { }

  /** Loads the accounts, orders and fills again. */
  public void onRefresh()
  {
    if (!isSyncRequired())
    {
      requestRefresh();
      return;
    }
    loadAccounts();
    loadOrders();
    loadPositions();
    loadTrades();
  }

  // ---------------------------------------------------------------------------------------------
  // As the platform drives a service

  /** Logs in with the connection's settings (a preview only checks them). */
  @Override
  public boolean connect(ConnectionInfo info, boolean isPreview) throws MWException
  {
    LoginInfo l = LoginInfo.of(info);
    loginInfo = l;
    return login(l, isPreview);
  }

  @Override
  public void refresh() throws MWException { onRefresh(); }

  @Override
  public List getBars2(BarDataRequest request, long startTime, long endTime)
  {
    return request.isTickBased() ? getTicks(request, startTime, endTime) : getHistoricalBars(request, startTime, endTime);
  }

  /** The streamed tickers are kept, then the broker starts and stops the streams; trades are its time and sales. */
  @Override
  protected void subscribe2(List added, List removed, List depth, List removedDepth, List trades, List removedTrades)
  {
    addTickers(added);
    depthActive.addAll(depth);
    depthActive.removeAll(removedDepth);
    subscribeTickers(added, removed, trades, depth, removedDepth, new ArrayList());
    updateSubscriptions(added, removed, depth, removedDepth, trades, removedTrades);
  }

  @Override
  public void logout()
  {
    try
    {
      super.logout();
    }
    finally
    {
      cleanup();
    }
  }

  @Override
  protected void doWakeup2() { if (connected) onPeriodic(); }

  // ---------------------------------------------------------------------------------------------
  // The session

  public LoginInfo getLoginInfo() { return loginInfo; }
  public String getUsername() { return loginInfo == null ? null : loginInfo.getUsername(); }
  public String getPassword() { return loginInfo == null ? null : loginInfo.getPassword(); }

  /** True from the login until the user logs out. */
  public boolean isLoggedIn() { return loginInfo != null && !isClosed(); }

  public boolean isDataConnected() { return connected; }

  /** The user works without a connection: nothing is streamed. */
  public boolean isOffline() { return AccountService.isOffline(); }

  /** The sessions are up: the wake-up starts. */
  protected void onConnected() { startServices(); }

  /** Asks for the orders and fills again. */
  protected void requestRefresh() { resetState(); }

  /** The broker's time: this computer's clock moved by the offset the broker's messages showed. */
  public long getServerTime() { return getCurrentTime() + clockOffset; }

  public void setClockOffset(long offset) { clockOffset = offset; }

  public void setTimeOffset(long offset) { setClockOffset(offset); }

  /** True while the broker's quotes are streamed. */
  protected volatile boolean quotesOn;

  /** The sessions are up: connected, and the wake-up starts. */
  protected void fireConnected()
  {
    connected = true;
    onConnected();
  }

  protected void fireDisconnected() { connected = false; }

  /** The broker closed the sessions: they are made again unless the user logged out. */
  protected void onConnectionLost() { if (shouldReconnect()) reconnect(); }

  /** True once the user logged out. */
  public boolean isStopped() { return isClosed(); }

  /** The text of a message key of the program's messages. */
  protected String getString(String key, Object... args) { return getSettings().getString(key, args); }

  /** The broker's name, as its fills name it. */
  public String getBroker() { return getSettings().getDisplayName(); }

  private ExecutorService consumer;

  /** Handles the broker's message later, in order, on the service's message thread (consumeCommand2). */
  protected synchronized void enqueue(Object message)
  {
    if (consumer == null) consumer = Executors.newSingleThreadExecutor(r -> {
      Thread t = new Thread(r, getSourceType().getName() + " messages");
      t.setDaemon(true);
      return t;
    });
    consumer.execute(() -> {
      try
      {
        consumeCommand2(message);
      }
      catch (Exception e)
      {
        Util.log.warning(getSourceType() + ": " + Util.getMessage(e));
      }
    });
  }

  /** Handles a message enqueued. */
  protected void consumeCommand2(Object message) { }

  /** A monitor a request waits on for its answer; dispatchPending wakes it. */
  protected void addLock(Object lock) { locks.add(lock); }

  protected void removeLock(Object lock) { locks.remove(lock); }

  /** Wakes the requests still waiting for an answer, e.g. once the sessions closed. */
  protected void dispatchPending()
  {
    List<Object> list;
    synchronized (locks) { list = new ArrayList<>(locks); }
    for (Object lock : list) synchronized (lock) { lock.notifyAll(); }
  }

  public ServiceType getDataSourceType() { return getSourceType(); }

  /** The connection the broker's instruments and positions belong to. */
  public ConnectionID getServiceId() { return getSource(); }

  /** The symbols the broker knows in advance: its settings' default instruments. */
  public synchronized SymbolTable getSymbolTable()
  {
    if (symbolTable == null) symbolTable = new SymbolTable(getSettings().getDefaultInstruments());
    return symbolTable;
  }

  // ---------------------------------------------------------------------------------------------
  // Accounts

  public Account findAccount(String id) { return getAccount(id); }

  /** With no default account chosen yet, the broker's first account becomes it. */
  protected void loadDefaultAccount()
  {
    List<Account> list = getAccounts();
    if (!list.isEmpty() && Account.getDefaultAccountID() == null) Account.setDefaultAccountID(list.get(0).getAccountID());
  }

  /** The service's positions are dropped, to be loaded again. */
  protected void resetPositions()
  {
    for (com.melsanex.platform.databean.Position p : com.melsanex.platform.databean.Positions.getAll())
      if (p.getSource() == getSource()) com.melsanex.platform.databean.Positions.remove(p);
  }

  /** The account's values changed; a new account joins the service's accounts. */
  protected void accountUpdated(Account account)
  {
    if (getAccount(account.getAccountID()) == null) addAccount(account);
    AccountService.fireAccountsChanged();
  }

  // ---------------------------------------------------------------------------------------------
  // Quotes, trades and depth

  public boolean isQuoteActive(LiveTicker ticker) { return getTickers().contains(ticker); }

  public boolean isDepthActive(LiveTicker ticker) { return depthActive.contains(ticker); }

  /** The time and sales of the ticker, or null when not streamed. */
  public AlertSnapshot getAlertSnapshot(LiveTicker ticker) { return alertSnapshots.get(ticker); }

  public void setAlertSnapshot(LiveTicker ticker, AlertSnapshot snapshot) { alertSnapshots.put(ticker, snapshot); }

  // The depth the broker streams: a ticker's book is kept from its subscription on
  protected AlertSnapshot getDepthBook(LiveTicker ticker) { return getAlertSnapshot(ticker); }
  protected void setDepthBook(LiveTicker ticker, AlertSnapshot book) { setAlertSnapshot(ticker, book); }
  protected void removeDepthBook(LiveTicker ticker) { alertSnapshots.remove(ticker); }

  public List<LiveTicker> getQuoteSubscriptions() { return getTickers(); }
  public List<LiveTicker> getDepthSubscriptions() { return getDepthTickers(); }

  /** The streamed ticker of the broker's symbol, or null. */
  protected LiveTicker findTicker(String symbol)
  {
    for (LiveTicker t : getTickers()) if (Util.compare(t.getSymbol(getSourceType()), symbol)) return t;
    for (LiveTicker t : getDepthTickers()) if (Util.compare(t.getSymbol(getSourceType()), symbol)) return t;
    return null;
  }

  /** The last price the instrument had before this one (0 when none); the new one is kept. */
  protected float getPreviousLast(MWInstrument instrument, float last) { return swapLastPrice(instrument, last); }

  private volatile long lastPriceChange;

  /** The time the last price last moved. */
  protected void recordPriceChange(long time) { lastPriceChange = time; }
  public long getLastPriceChange() { return lastPriceChange; }

  /** A quote or trade goes to the ticker as publishQuote takes it; a depth update replaces the ticker's book. */
  protected void publishUpdate(MarketUpdate u)
  {
    LiveTicker t = u.ticker;
    if (u.isDepth)
    {
      AlertSnapshot s = new AlertSnapshot(t);
      for (int k = 0; k < u.bidCount; k++) s.addBid(u.bidPrices[k], u.bidSizes[k]);
      for (int k = 0; k < u.askCount; k++) s.addAsk(u.askPrices[k], u.askSizes[k]);
      updateDepth(t, s);
      notifyDepth(t);
      return;
    }
    QuoteUpdate q = new QuoteUpdate(t);
    q.time = u.time;
    q.bid = u.bid;
    q.ask = u.ask;
    q.last = u.last;
    q.open = u.open;
    q.close = u.close;
    q.high = u.high;
    q.low = u.low;
    q.bidSize = u.bidSize;
    q.askSize = u.askSize;
    q.volume = u.volume;
    q.trade = u.isTrade;
    q.tradeSize = u.size;
    q.tradeVolume = u.size;
    publishQuote(q);
  }

  /** The ticker's depth starts again from an empty book. */
  protected void prepareDepth(LiveTicker ticker) { ticker.getDepthBook().clear(); }

  /** Keeps the instrument's price when valid and returns the one kept before (0 when none). */
  protected float swapLastPrice(MWInstrument instrument, float price)
  {
    Float prev = instrument.isValueValid(price) ? lastPrices.put(instrument, price) : lastPrices.get(instrument);
    return prev == null ? 0 : prev;
  }

  /** The quote's values go to its ticker; a trade is recorded as a tick. */
  protected void publishQuote(QuoteUpdate q)
  {
    LiveTicker t = q.ticker;
    MWInstrument i = t.getInstrument();
    price(t, i, TickType.BID_PRICE, q.bid);
    price(t, i, TickType.ASK_PRICE, q.ask);
    price(t, i, TickType.LAST_PRICE, q.last);
    price(t, i, TickType.HIGH, q.high);
    price(t, i, TickType.LOW, q.low);
    price(t, i, TickType.OPEN, q.open);
    price(t, i, TickType.CLOSE, q.close);
    price(t, i, TickType.BID_EXCHANGE, q.exchangeBid);
    price(t, i, TickType.ASK_EXCHANGE, q.exchangeAsk);
    if (q.bidSize > 0) t.update(TickType.BID_SIZE, q.bidSize);
    if (q.askSize > 0) t.update(TickType.ASK_SIZE, q.askSize);
    if (q.volume > 0) t.update(TickType.VOLUME, q.volume);
    long time = q.time > 0 ? q.time : getServerTime();
    t.update(TickType.LAST_TIMESTAMP, time);
    if (q.trade)
    {
      float last = i.isValueValid(q.last) ? q.last : t.getLastPrice();
      t.update(TickType.LAST_SIZE, q.tradeVolume);
      t.recordTick(TickFactory.create(last, q.tradeVolume, t.getBidPrice(), t.getAskPrice(), time));
    }
  }

  private static void price(LiveTicker t, MWInstrument i, TickType type, float v) { if (i.isValueValid(v)) t.update(type, v); }

  /** The ticker's time and sales changed: its last trade becomes the ticker's last price and size. */
  protected void tickerUpdated(LiveTicker ticker)
  {
    AlertSnapshot s = getAlertSnapshot(ticker);
    if (s == null || !ticker.getInstrument().isValueValid(s.getLastPrice())) return;
    ticker.update(TickType.LAST_PRICE, s.getLastPrice());
    ticker.update(TickType.LAST_SIZE, s.getLastSize());
  }
}
