package com.melsanex.platform.service.srvc;

import com.melsanex.common.MWException;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.OptionExpire;
import com.melsanex.platform.common.Enums.OptionRange;
import com.melsanex.platform.common.Enums.OptionType;
import com.melsanex.platform.common.MessageBundle;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.Position;
import com.melsanex.platform.databean.Positions;
import com.melsanex.platform.service.BarDataRequest;
import com.melsanex.platform.service.ConnectionInfo;
import com.melsanex.platform.service.DepthBook;
import com.melsanex.platform.service.TokenInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A broker whose service logs in with a token and keeps a session of its own (TD Ameritrade's XML
 * API). The platform's calls come in as the hooks the broker implements: connect, loadPositions
 * (balances and positions), loadOrders, loadTradeHistory, getHistoricalData, updateSubscriptions,
 * the symbol and option look-ups and the order actions. The broker tells of its session with
 * fireConnected, fireReady and fireDisconnected.
 */
public abstract class BrokerServiceBase extends BaseService
{
  /** Whether the connection is made again by itself; off without a credentials ID. */
  protected boolean autoConnect = true;
  /** True between fireConnected and fireDisconnected. */
  protected volatile boolean online;
  /** The tokens of the session. */
  protected TokenInfo lastAuth;
  private String credentialsId;

  public BrokerServiceBase(ServiceSettings settings) { super(settings); }

  // ---------------------------------------------------------------------------------------------
  // Hooks a broker implements

  public boolean canLoadHistory(MWInstrument instrument) { return true; }
  protected boolean supportsLiveTrading() { return true; }

  /** The ID of the stored credentials the service connects with. */
  public void setCredentialsId(String credentialsId) { this.credentialsId = credentialsId; }

  public boolean isValidInstrument(MWInstrument instrument) throws MWException { return instrument != null; }

  protected List doSearchSymbols(String text, String symbol, InstrumentType type, String exchange, String currency, boolean useExact) { return new ArrayList(); }
  protected List doFindOptionExpireDates(String symbol, InstrumentType secType, String optionExchange) { return new ArrayList(); }
  protected List doFindOptionStrikes(String symbol, InstrumentType secType, String optionExchange, Long expire) throws MWException { return new ArrayList(); }
  protected List doFindOptions(String symbol, InstrumentType secType, String optionExchange, OptionType optionType, Long expire, Double strike, boolean quotes) { return new ArrayList(); }
  protected List doFindOptionChain(String symbol, InstrumentType secType, OptionType optionType, OptionRange range, OptionExpire expire, Double strike) { return new ArrayList(); }

  /** Starts and stops the streams of quotes, depth and volume (news) of the tickers. */
  protected void updateSubscriptions(List add, List remove, List depthAdd, List depthRemove, List volumeAdd, List volumeRemove) { }

  public void loadPositions() throws MWException { }
  public void loadOrders() throws MWException { }
  public void loadTradeHistory() throws MWException { }
  public List getHistoricalData(BarDataRequest request, long begin, long end) { return new ArrayList(); }

  public void requestNews(long start) { }
  public void requestHistoricalNews(LiveTicker ticker, long start) throws MWException { }

  /** Connects in a task of the user interface; true when connected. */
  public boolean tryConnect() { return false; }
  /** As tryConnect; the user's choice to work offline or to quit comes back as an MWException. */
  public boolean connectAndWait() throws MWException { return false; }

  /** Gets new tokens with the refresh token. */
  protected void refreshToken() throws MWException { }

  // ---------------------------------------------------------------------------------------------
  // The platform's calls, as the broker's hooks answer them

  /** The accounts came with the login: their balances and positions are loaded, then the orders and fills. */
  @Override
  public void refresh() throws MWException
  {
    loadPositions();
    loadOrders();
    loadTradeHistory();
  }

  @Override
  public List getBars2(BarDataRequest request, long startTime, long endTime)
  {
    List bars = getHistoricalData(request, startTime, endTime);
    return bars == null ? new ArrayList() : bars;
  }

  @Override
  protected void subscribe2(List added, List removed, List depth, List removedDepth, List trades, List removedTrades)
  {
    addTickers(added);
    updateSubscriptions(added, removed, depth, removedDepth, trades, removedTrades);
  }

  @Override
  protected List searchInstruments(String filter, String category, InstrumentType type, String subtype, String exchange, boolean idFilter)
  {
    List found = doSearchSymbols(category, filter, type, exchange, null, idFilter);
    return found == null ? new ArrayList() : found;
  }

  /** The options of the underlying; see doFindOptions. */
  public List findOptions(String symbol, InstrumentType secType, String optionExchange, OptionType optionType, Long expire, Double strike, boolean quotes)
  {
    return doFindOptions(symbol, secType, optionExchange, optionType, expire, strike, quotes);
  }

  // ---------------------------------------------------------------------------------------------
  // The session, as the broker tells of it

  /** The session is open: the service counts as started. */
  protected void fireConnected()
  {
    online = true;
    startServices();
  }

  /** The streams run: the tickers streamed before are subscribed again. */
  protected void fireReady() { notifyConnected(); }

  protected void fireDisconnected()
  {
    online = false;
    stopServices();
  }

  /** Forgets what the last session streamed: the depth books of its tickers. */
  protected void resetState() { for (LiveTicker t : getDepthTickers()) t.getDepthBook().clear(); }

  /** Drops the positions of the service's accounts, before they are loaded again. */
  protected void resetPositions()
  {
    for (Position p : Positions.getAll()) if (getAccount(p.getAccountID()) != null) Positions.remove(p);
  }

  /** Loads the balances, positions and trades again (after a fill the service reported), so the fill reaches the executions. */
  public void refreshAccount()
  {
    try
    {
      loadPositions();
      loadTradeHistory();
    }
    catch (MWException e)
    {
      com.melsanex.common.Util.log.warning(getSourceType() + ": " + e.getMessage());
    }
  }

  /** The settings the service logged in with. */
  public ConnectionInfo getLoginInfo() { return getSession(); }

  /** The password (for a token service, the authorization code) the service logged in with. */
  public String getSavedPassword() { return getSession() == null ? null : getSession().getPassword(); }

  /** The text of a message key. */
  public String getLabel(String key) { return MessageBundle.format(key); }

  // ---------------------------------------------------------------------------------------------
  // Depth

  /** The depth book of the ticker: the ticker's own, which its depth listeners read. */
  public DepthBook getBook(LiveTicker ticker) { return ticker == null ? null : ticker.getDepthBook(); }

  /** Takes the levels of the book as the ticker's. */
  public void putBook(LiveTicker ticker, DepthBook book) { ticker.getDepthBook().update(book.getBids(), book.getAsks()); }

  /** The ticker's book changed: its depth listeners hear of it. */
  public void fireDepthUpdate(LiveTicker ticker) { notifyDepth(ticker); }
}
