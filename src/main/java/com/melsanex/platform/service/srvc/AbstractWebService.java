package com.melsanex.platform.service.srvc;

import com.melsanex.common.MWException;
import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.OptionType;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.Position;
import com.melsanex.platform.databean.Positions;
import com.melsanex.platform.service.AccountService;
import com.melsanex.platform.service.BarDataRequest;
import com.melsanex.platform.service.ConnectionInfo;
import com.melsanex.platform.service.DepthBook;
import com.melsanex.platform.service.TokenInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A service over a web API (REST requests with an OAuth token, and a websocket stream). The
 * platform's calls come in as the hooks the service implements: doConnect, loadAccounts,
 * loadPositions, loadOrders, loadTradeHistory, getHistoricalData, doSubscribe, the instrument and
 * option look-ups and the order actions; the stream's messages come to processMessage.
 *
 * <p>While connected the service polls: its accounts and positions are loaded again each
 * POLL_SECONDS. A token-based service wakes up (doWakeup) when its access token is about to
 * expire, others at each wake-up of the platform.
 */
public abstract class AbstractWebService extends BaseService
{
  static final int POLL_SECONDS = 60;
  /** A token this close to its expiry is renewed at the next wake-up. */
  static final long TOKEN_RENEW_MS = 5 * 60000L;

  private static final ScheduledExecutorService poller = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, "Web service polling");
    t.setDaemon(true);
    return t;
  });

  /** The tokens of the session. */
  protected TokenInfo tokenInfo;
  private ScheduledFuture polling;

  public AbstractWebService(ServiceSettings settings) { super(settings); }

  // ---------------------------------------------------------------------------------------------
  // Hooks a service implements

  public boolean isSupported(MWInstrument instrument) { return true; }
  protected boolean isTokenBased() { return false; }

  /** Renews what the session needs (its token). */
  protected void doWakeup() { }

  /** Connects in a task of the user interface with what is saved; true when connected. */
  public boolean quickConnect() { return false; }
  /** As quickConnect, asking the user; the choice to work offline or to quit comes back as an MWException. */
  public boolean connect() throws MWException { return false; }

  /** Connects with the settings; quickConnect only checks them. Returns true or throws with the reason. */
  public boolean doConnect(ConnectionInfo info, boolean quickConnect) throws MWException { return false; }
  protected void refreshToken() throws MWException { }
  protected void doDisconnect() { disconnect(); }

  protected List doFindInstruments(String symbol, String name, InstrumentType type, String defExchange, String filterExchange, boolean exactMatch) { return new ArrayList(); }
  protected List doGetOptionExpirations(String symbol, InstrumentType type, String exchange) { return new ArrayList(); }
  protected List doGetOptionStrikes(String symbol, InstrumentType type, String exchange, Long expiry) throws MWException { return new ArrayList(); }
  protected List doGetOptionContracts(String symbol, InstrumentType type, String exchange, OptionType optionType, Long expiry, Double strike, boolean includeExpired) { return new ArrayList(); }

  public void loadPositions() { }
  public void loadOrders() throws MWException { }
  public void loadTradeHistory() throws MWException { }
  public List getHistoricalData(BarDataRequest request, long startTime, long endTime) throws MWException { return new ArrayList(); }

  /** Places the orders as a group in which a fill of one cancels the others. */
  public void placeOcoOrders(List orders) { }

  /** Handles a message of the stream (see the service's message consumer). */
  protected void processMessage(Object message) { }

  /** Starts and stops the streams: quotes of the contracts, and depth. */
  protected void doSubscribe(List contracts, List removed, List depth, List removedDepth, List trades, List removedTrades) { }

  // ---------------------------------------------------------------------------------------------
  // The platform's calls, as the hooks answer them

  @Override
  public boolean connect(ConnectionInfo info, boolean isPreview) throws MWException { return doConnect(info, isPreview); }

  /** Loads the accounts (with their balances), the positions, the orders and the fills. */
  @Override
  public void refresh() throws MWException
  {
    loadAccounts();
    loadPositions();
    loadOrders();
    loadTradeHistory();
  }

  @Override
  public List getBars2(BarDataRequest request, long startTime, long endTime) { return getHistoricalData(request, startTime, endTime); }

  @Override
  protected void subscribe2(List added, List removed, List depth, List removedDepth, List trades, List removedTrades)
  {
    addTickers(added);
    doSubscribe(added, removed, depth, removedDepth, trades, removedTrades);
  }

  @Override
  protected List searchInstruments(String filter, String category, InstrumentType type, String subtype, String exchange, boolean idFilter)
  {
    return doFindInstruments(filter, category, type, null, exchange, idFilter);
  }

  @Override
  protected void doWakeup2()
  {
    if (!isTokenBased() || tokenInfo == null || tokenInfo.getExpires() - getCurrentTime() < TOKEN_RENEW_MS) doWakeup();
  }

  // ---------------------------------------------------------------------------------------------
  // The session

  /** Connected: the service counts as started, and the tickers streamed before are subscribed again. */
  protected void onConnected()
  {
    startServices();
    notifyConnected();
  }

  protected void onDisconnected() { stopServices(); }

  /** Tells of an error the service met outside a request of the user. */
  protected void reportError(String message) { Util.log.warning(getSourceType() + ": " + message); }

  protected synchronized void startPolling()
  {
    if (polling == null) polling = poller.scheduleWithFixedDelay(() -> {
      try
      {
        if (!isConnected()) return;
        loadAccounts();
        loadPositions();
      }
      catch (Exception e)
      {
        reportError(Util.getMessage(e));
      }
    }, POLL_SECONDS, POLL_SECONDS, TimeUnit.SECONDS);
  }

  protected synchronized void stopPolling()
  {
    if (polling != null) polling.cancel(false);
    polling = null;
  }

  // ---------------------------------------------------------------------------------------------
  // Accounts and positions

  public List<String> getAccountIds()
  {
    List<String> ids = new ArrayList<>();
    for (Account a : getAccounts()) ids.add(a.getAccountID());
    return ids;
  }

  protected void fireAccountsChanged() { AccountService.fireAccountsChanged(); }

  /** Drops the positions of the service's accounts, before they are listed again. */
  protected void clearPositions()
  {
    for (Position p : Positions.getAll()) if (getAccount(p.getAccountID()) != null) Positions.remove(p);
  }

  // ---------------------------------------------------------------------------------------------
  // Depth

  /** The depth book of the ticker: the ticker's own, which its depth listeners (DOM, Order Book) read. */
  public DepthBook getMarketDepth(LiveTicker ticker) { return ticker.getDepthBook(); }
  /** Takes the levels of the book as the ticker's. */
  public void setMarketDepth(LiveTicker ticker, DepthBook book) { ticker.getDepthBook().update(book.getBids(), book.getAsks()); }
}
