/*
 * Connects the platform's data service to eSignal's managers for daily history, tick and intraday
 * history, live quotes and market depth, and searches instruments through an HTTP lookup that
 * answers in JSON. The load, validate and subscribe methods rely on the four manager fields that
 * connect2 fills and that disconnect, or a failed connect2, sets back to null. Historical loads
 * and validateInstrument block: each sends one request tagged with an id from a shared counter,
 * then waits up to 60 s on a fresh monitor object that it also hands to the listener. postQuote2
 * queues quote events on a bounded queue, and the consumer thread started in the constructor
 * drains it and applies the fields to LiveTicker objects in order. quoteTickers and depthTickers
 * map upper-case symbols to their handlers, so subscriptions can be removed or replayed by
 * resubscribe.
 */
package app.history;

import com.esignal.jstandard.beans.ConnectionSettings;
import com.esignal.jstandard.beans.history.DefaultHistoricalBarRequest;
import com.esignal.jstandard.beans.history.HistoricalBarRequest;
import com.esignal.jstandard.beans.marketdepth.DefaultMarketDepthRequest;
import com.esignal.jstandard.beans.marketdepth.MarketDepthRequest;
import com.esignal.jstandard.beans.quote.QUOTEFIELDS;
import com.esignal.jstandard.beans.quote.Quote;
import com.esignal.jstandard.beans.requestoption.DbcFormtRequestOption;
import com.esignal.jstandard.beans.requestoption.DbcForwardRequestOption;
import com.esignal.jstandard.beans.requestoption.DbcOutSessionRequestOption;
import com.esignal.jstandard.beans.tick.DefaultHistoricalTickRequest;
import com.esignal.jstandard.beans.tick.HistoricalTickRequest;
import com.esignal.jstandard.beans.tick.IntradayHistoricalTickRequest;
import com.esignal.jstandard.event.QuoteEvent;
import com.esignal.jstandard.exception.ResourceManagerException;
import com.esignal.jstandard.managers.HistoryManager;
import com.esignal.jstandard.managers.MarketDepthManager;
import com.esignal.jstandard.managers.QuoteManager;
import com.esignal.jstandard.managers.ResourceManager;
import com.esignal.jstandard.managers.ResourceManagerFactory;
import com.esignal.jstandard.managers.TickHistoryManager;
import com.melsanex.common.MWException;
import com.melsanex.common.Util;
import com.melsanex.common.util.HttpUtil;
import com.melsanex.common.util.UrlUtil;
import com.melsanex.platform.common.ConnectionErrorCode;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.service.BarDataRequest;
import com.melsanex.platform.service.Credentials;
import com.melsanex.platform.service.SymbolUtil;
import com.melsanex.platform.service.TickType;
import com.melsanex.platform.service.srvc.BaseDataService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import market.TickFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Market data service backed by the eSignal jstandard API.
 *
 */
public class ESignalService extends BaseDataService
{
  public ESignalService()
  {
    super(new ServiceDescriptor());
    // The CONSUMER_THREADS (1) thread runs consumeQuotes, which loops forever over the one shared
    // queue, so the quotes of a ticker are applied one at a time, in the order they came.
    for(int i = 1; i <= CONSUMER_THREADS; i++)
      Util.runOnThread("ESignal Quote Consumer "+i, () -> consumeQuotes());
  }
  
  /**
   * Probes a symbol by subscribing a temporary QuoteHandler, waiting up to 60 s, then
   * unsubscribing it; the verdict is whether the handler recorded an error. Not being connected,
   * or having no quote manager, returns false without a request, as does any exception from
   * subscribe, wait or unsubscribe.
   */
  @Override
  public boolean validateInstrument(MWInstrument inst)
  {
    if(!isConnected() || quoteManager == null)
      return false;
    
    // Concatenation at run time builds a new String, so each probe waits on a monitor of its own
    // rather than one shared with other requests.
    String sync = "SYNC:"+nextRequestId();
    QuoteHandler h = new QuoteHandler(sync, inst.getSymbol(getServiceKey()), null, this);
    try
    {
      // Subscribing while holding the monitor keeps a notify that synchronizes on the same string
      // from landing before wait starts.
      synchronized(sync)
      {
        quoteManager.subscribe(inst.getSymbol(getServiceKey()), h);
        // After 60 s with no notify, wait returns normally, so a timeout falls through to
        // unsubscribe and the hasError check.
        sync.wait(60000);
      }
      quoteManager.unsubscribe(inst.getSymbol(getServiceKey()), h);
    }
    catch(Exception e)
    {
      return false;
    }
    return !h.hasError();
  }
  
  /** Returns the search results for the given user-typed string */
  @Override
  protected List searchInstruments(String s, String market, InstrumentType type, String cfi, String exchange, boolean useProxy)
  {
    // Builds a query for up to 500 matches, optionally narrowed by type and exchange, fetches it
    // over HTTP and turns each JSON result into an MWInstrument; an empty response gives an empty
    // list. The base address can be replaced through the esignal.url system property, and only the
    // search text and exchange are URL-encoded.
    String url = System.getProperty("esignal.url", "http://lookup.esignal.com/search") + "?"
      + "s=" + UrlUtil.encode(s);
    url += "&rows=500";
    
    if(type != null)
    {
      // Types with no case here, such as OPTION or BOND, add no type filter; MUTUAL_FUND and
      // MM_FUND share one filter.
      switch(type)
      {
        case STOCK:
          url += "&filter.type=Stock";
          break;
        case FUTURE:
          url += "&filter.type=Future";
          break;
        case INDEX:
          url += "&filter.type=Index";
          break;
        case MUTUAL_FUND:
        case MM_FUND:
          url += "&filter.type=Fund";
          break;
        case CASH:
          url += "&filter.type=Forex";
          break;
      }
    }
    
    if(!Util.isEmpty(exchange))
      url += "&filter.exchange=" + UrlUtil.encode(exchange);
    
    url += "&apikey="+API_KEY;
    String rawResult = HttpUtil.getContent(url, null, null);
    List instruments = new ArrayList();
    if(Util.isEmpty(rawResult))
      return instruments;
    
    // Any parse or field error stops the loop and is logged with the raw response, and the
    // instruments built before it are still returned.
    try
    {
      JSONObject data = new JSONObject(rawResult);
      JSONArray results = data.getJSONArray("results");
      if(results == null || results.length()==0)
        return instruments;
      
      for(int i = 0; i < results.length(); i++)
      {
        JSONObject next = results.getJSONObject(i);
        // Results without a symbol field are skipped.
        if(next.isNull("t"))
          continue;
          
        String esigSymbol = next.str("t");
        
        // The type reported by the result wins over the requested one, and if neither gives a
        // type, STOCK is used. A Fund result becomes MUTUAL_FUND even when MM_FUND was requested.
        InstrumentType t = type;
        String ftype = next.isNull("type") ? "" : next.str("type");
        if(Util.compareIgnoreCase(ftype, "Future"))
          t = InstrumentType.FUTURE;
        else if(Util.compareIgnoreCase(ftype, "Forex"))
          t = InstrumentType.CASH;
        else if(Util.compareIgnoreCase(ftype, "Bond"))
          t = InstrumentType.BOND;
        else if(Util.compareIgnoreCase(ftype, "Index"))
          t = InstrumentType.INDEX;
        else if(Util.compareIgnoreCase(ftype, "Fund"))
          t = InstrumentType.MUTUAL_FUND;
        
        if(t == null)
          t = InstrumentType.STOCK;
        
        String desc = next.isNull("d") ? "" : next.str("d");
        String ex = next.isNull("e") ? "" : next.str("e");
        // Currency falls back to USD when the field is null or empty.
        String curr = next.isNull("cur") ? "USD" : next.str("cur");
        if(Util.isEmpty(curr))
          curr = "USD";
        // The underlying is the symbol cut at its first space and then at its first '@', each only
        // when the mark is not the first character; a six-character CASH symbol then keeps its
        // first three. For example "ABC DEF" becomes "ABC", and "EURUSD" becomes "EUR".
        String symbol = Util.trim(esigSymbol);
        
        if(symbol.indexOf(' ') > 0)
          symbol = Util.trim(symbol.substring(0, symbol.indexOf(' ')));
        
        if(symbol.indexOf('@') > 0)
          symbol = Util.trim(symbol.substring(0, symbol.indexOf('@')));
        
        if(t == InstrumentType.CASH && symbol.length() == 6)
          symbol = symbol.substring(0, 3);
       
        // Defaults of 0.01 apply to stocks and other types; forex values come from the full lookup
        // symbol, while futures use the trimmed symbol and a point size of 1.
        double minTick = .01;
        double pointSize = .01;
        if(t == InstrumentType.CASH)
        {
          minTick = SymbolUtil.getForexMinTick(esigSymbol);
          pointSize = SymbolUtil.getForexPointSize(esigSymbol);
        }
        else if(t == InstrumentType.FUTURE)
        {
          minTick = SymbolUtil.getFutureMinTick(symbol);
          pointSize = 1;
        }
        // An instrument that MWInstrument.get already returns for this symbol and exchange is
        // reused as is, without changing its type, currency, tick or underlying; only its
        // description is refreshed when the result has one.
        MWInstrument inst = MWInstrument.get(esigSymbol, ex, getServiceKey());
        if(inst == null)
        {
          inst = new MWInstrument(esigSymbol, t, ex, curr, getServiceInfo());
          inst.setUnderlying(symbol);
          inst.setMinTick(minTick);
          inst.setPointSize(pointSize);
        }
        if(!Util.isEmpty(desc))
          inst.setSourceDescription(desc);
            
        instruments.add(inst);
      }
    }
    catch(Exception e)
    {
      Util.log.warning("ESignalService::findInstruments() bad result: " + rawResult);
      e.printStackTrace();
    }
    return instruments;
  }
  
  /** Attempts to lookup the requested ticker and return back a valid installed instrument */
  @Override
  public MWInstrument lookupInstrument(String sym, InstrumentType type, String market, String exchange)
  {
    // Returns an instrument already installed under this exact symbol; otherwise searches with the
    // requested type and exchange and returns MWInstrument.create of the first result whose
    // service symbol matches sym ignoring case, or null when none does.
    MWInstrument in = MWInstrument.getStrict(sym, getServiceKey());
    if(in != null)
      return in;
    List list = findInstruments(sym, null, type, market, exchange, true);
    if(Util.isEmpty(list))
      return null;
    
    for(Object o : list)
    {
      MWInstrument inst = (MWInstrument)o;
      if(inst == null)
        continue;

      if(Util.compareIgnoreCase(sym, inst.getSymbol(getServiceKey())))
        return MWInstrument.create(inst);
    }
    return null;
  }
  
  
  /** Returns the ticks for the given instrument */
  @Override
  public List loadTicks(BarDataRequest request, long startTime, long endTime)
  {
    // Returns null when not connected or without a tick history manager, but an empty list when
    // the instrument has no historical symbol. A custom continuous instrument is read through its
    // active contract.
    if(!isConnected() || tickHistoryManager == null)
      return null;
    MWInstrument inst = request.getInstrument();
    if(inst.isCustomContinuous())
      inst = inst.getActiveContract();
    
    Long requestId = nextRequestId();
    // new String gives this request a monitor object of its own, which the listener also holds.
    String sync = new String("SYNC: "+requestId);
    // The listener fills a TreeSet, so ticks come back ordered, with duplicates dropped, by the
    // elements' own comparison; the set is copied into an ArrayList on return.
    TreeSet data = new TreeSet();
    String hs = inst.getHistoricalSymbol(getServiceKey());
    if(Util.isEmpty(hs))
      return new ArrayList();
    
    hs = hs.toUpperCase();
    DefaultHistoricalTickRequest req = new DefaultHistoricalTickRequest(requestId);
    req.setPeriod(HistoricalTickRequest.PERIOD.TICK);
    req.setBeginDate(new Date(startTime));
    req.setEndDate(new Date(endTime));
    req.addOption(new DbcFormtRequestOption(false));
    req.addOption(new DbcForwardRequestOption(true));
    HistoricalDataListener listener = new HistoricalDataListener(sync, hs, inst, null, data, 0);
    // The request is sent while holding the monitor so a reply cannot notify before the wait.
    synchronized(sync)
    {
      tickHistoryManager.request(hs, listener, req);
    
      try
      {
        // After 60 s without a notify, wait simply returns and the method goes on to check the
        // listener; only an exception such as an interrupt becomes E_DATA_TIMEOUT.
        sync.wait(60000);
      }
      catch(Exception e)
      {
        throw new MWException(ConnectionErrorCode.E_DATA_TIMEOUT, hs);
      }
    }
    // A listener error becomes E_LOAD_DATA with the listener's status message.
    if(listener.hasError)
      throw new MWException(ConnectionErrorCode.E_LOAD_DATA, hs, listener.statusMessage);
    return new ArrayList(data);
  }
  
  /** Returns the bars for the given instrument */
  @Override
  public List loadBars(BarDataRequest request, long startTime, long endTime)
  {
    // Intervals under 1440 minutes go to the tick history manager as intraday bars of that size,
    // and any larger interval is requested as daily bars. Each path blocks up to 60 s, and an
    // error is thrown only when the listener or handler reports one without also flagging no data.
    MWInstrument inst = request.getInstrument();
    int barInterval = request.getBarInterval();
    boolean splitAdjusted = request.isSplitAdjusted();
    
    Long requestId = nextRequestId();
    String sync = new String("SYNC: "+requestId);
    List data = new ArrayList(); 
    String hs = inst.getHistoricalSymbol(getServiceKey());
    if(Util.isEmpty(hs))
      return data;
    
    hs = hs.toUpperCase();

    // A negative start is clamped to 0, and an empty or reversed range returns the empty list; for
    // example start 5000 with end 5000 asks for nothing.
    if(startTime < 0)
      startTime = 0;
    if(startTime >= endTime)
      return data;

    // Intervals below one day (in minutes) come from the tick history manager
    if(barInterval < 1440)
    {
      IntradayHistoricalTickRequest req = new IntradayHistoricalTickRequest(requestId, barInterval);
      req.setPeriod(HistoricalTickRequest.PERIOD.INTRADAY);
      req.setBeginDate(new Date(startTime));
      req.setEndDate(new Date(endTime));
      req.addOption(new DbcFormtRequestOption(false));
      req.addOption(new DbcForwardRequestOption(true));
      req.addOption(new DbcOutSessionRequestOption(true));
      // Unlike loadTicks, the listener gets the list and no set.
      HistoricalDataListener listener = new HistoricalDataListener(sync, hs, inst, data, null, barInterval);
      // A missing tick history manager fails only this intraday path; daily requests go through
      // historyManager.
      if(tickHistoryManager == null)
        throw new MWException(ConnectionErrorCode.E_LOAD_DATA, hs);
      try
      {
        synchronized(sync)
        {
          tickHistoryManager.request(hs, listener, req);
          sync.wait(60000);
        }
      }
      catch(Exception e)
      {
        throw new MWException(ConnectionErrorCode.E_DATA_TIMEOUT, hs);
      }
      // noData wins over hasError, so an empty answer returns an empty list instead of throwing.
      if(!listener.noData && listener.hasError)
        throw new MWException(ConnectionErrorCode.E_LOAD_DATA, hs, listener.statusMessage);
      
      // Intraday bars are returned in the order the listener added them; only the daily path
      // sorts.
      return data;
    }
    
    // Every interval of 1440 or more, for example 10080, asks for DAILY bars and gives the handler
    // 1440 as its interval; splitAdjusted is passed only to this handler.
    HistoricalBarRequest req = new DefaultHistoricalBarRequest(requestId);
    req.setEndDate(new Date(endTime));
    req.setBeginDate(new Date(startTime));
    req.setPeriod(HistoricalBarRequest.PERIOD.DAILY);
    HistoricalBarHandler h = new HistoricalBarHandler(sync, hs, inst, data, 1440, splitAdjusted);
    try
    {
      synchronized(sync)
      {
        historyManager.request(hs, h, req);
        sync.wait(60000);
      }
    }
    catch(Exception e)
    {
      throw new MWException(ConnectionErrorCode.E_DATA_TIMEOUT, hs);
    }
    if(!h.noData && h.hasError)
      throw new MWException(ConnectionErrorCode.E_LOAD_DATA, hs, h.statusMessage);
    
    Util.sort(data);
    return data;
  }
  
  /**
   * Replays every recorded subscription by unsubscribing and then subscribing the same handler
   * again; it does nothing while suspended, and each manager's loop is skipped when that manager
   * is null.
   */
  @Override
  public void resubscribe()
  {
    if(isSuspended())
      return;
    
    if(quoteManager != null)
    {
      for(Object key : quoteTickers.keySet())
      {
        String sym = (String)key;
        QuoteHandler h = (QuoteHandler)quoteTickers.get(key);
        quoteManager.unsubscribe(sym, h);
        quoteManager.subscribe(sym, h);
      }
    }
    if(marketDepthManager != null)
    {
      for(Object key : depthTickers.keySet())
      {
        String sym = (String)key;
        MarketDepthHandler h = (MarketDepthHandler)depthTickers.get(key);
        // Depth entries whose handler is null or whose symbol has no known instrument are skipped
        // and stay in the map.
        MWInstrument inst = MWInstrument.get(sym, getServiceKey());
        if(h == null || inst == null)
          continue;
        // The unsubscribe uses the request id last stored in the handler, and the new id is stored
        // before subscribing so the next unsubscribe or replay finds it.
        marketDepthManager.unsubscribe(sym, h, h.getLastUpdate());
        MarketDepthRequest.eDEPTH_TYPE depthType = MarketDepthRequest.eDEPTH_TYPE.DEFAULT;
        MarketDepthRequest.eDEPTH_SOURCE depthSource = depthSourceFor(inst);
        MarketDepthRequest.eDEPTH_FILTER depthFilter = MarketDepthRequest.eDEPTH_FILTER.DEFAULT;
        boolean modifyable = true;
        
        // Replayed depth requests take ids from depthRequestId, counting 1, 2, 3 and so on, not
        // from nextRequestId.
        depthRequestId++;
        
        h.setLastUpdate(depthRequestId);
        DefaultMarketDepthRequest longRequest = 
          new DefaultMarketDepthRequest(
            sym,
            depthRequestId,
            depthSource.getCode(),
            depthType.getCode(),
            depthFilter.getCode(),
            modifyable);

        marketDepthManager.subscribe(sym,h,longRequest);
      }
    }
  }
  
  /**
   * Adds quote and depth subscriptions before removing others, so a symbol in both an add and a
   * remove list ends unsubscribed. Symbols are upper-cased to match the map keys, and removing a
   * symbol with no recorded handler does nothing.
   */
  @Override
  protected void updateSubscriptions(List add, List remove, List addDepth, List removeDepth, List addMsgLines, List removeMsgLines)
  {
    subscribeQuotes(add);

    for(Object o : remove)
    {
      LiveTicker ticker = (LiveTicker)o;
      String sym = ticker.getSymbol(getServiceKey());
      if(Util.isEmpty(sym))
        continue;
      sym = sym.toUpperCase();
      QuoteHandler h = (QuoteHandler)quoteTickers.remove(sym);
      if(h != null && quoteManager != null)
        quoteManager.unsubscribe(sym, h);
    }

    subscribeDepth(addDepth);
    for(Object o : removeDepth)
    {
      LiveTicker ticker = (LiveTicker)o;
      // Depth removal reads the symbol through the ticker's instrument, as subscribeDepth does,
      // while quote removal uses the ticker's own symbol.
      String sym = ticker.getInstrument().getSymbol(getServiceKey());
      if(Util.isEmpty(sym))
        continue;
      sym = sym.toUpperCase();
      MarketDepthHandler h = (MarketDepthHandler)depthTickers.remove(sym);
      if(h != null && marketDepthManager != null)
        marketDepthManager.unsubscribe(sym, h, h.getLastUpdate());
    }
  }

  /**
   * Records a handler for every ticker with a symbol even while quoteManager is null, so removal
   * can find it; a later entry for the same symbol replaces the map value.
   */
  private void subscribeQuotes(List add)
  {
    for(Object o : add)
    {
      LiveTicker ticker = (LiveTicker)o;
      String sym = ticker.getSymbol(getServiceKey());
      if(Util.isEmpty(sym))
        continue;
      sym = sym.toUpperCase();
      QuoteHandler h = new QuoteHandler(sym, ticker, this);
      quoteTickers.put(sym, h);
      if(quoteManager != null)
        quoteManager.subscribe(sym, h);
    }
  }

  /**
   * Each depth subscription takes a fresh id from nextRequestId and stores it in the handler, so a
   * later unsubscribe passes the same id; the source is picked from the instrument's exchange,
   * while type and filter stay at their defaults.
   */
  private void subscribeDepth(List add)
  {
    for(Object o : add)
    {
      LiveTicker ticker = (LiveTicker)o;
      MWInstrument inst = ticker.getInstrument();
      String sym = inst.getSymbol(getServiceKey());
      if(Util.isEmpty(sym))
        continue;
      sym = sym.toUpperCase();

      MarketDepthHandler h = new MarketDepthHandler(sym, ticker, this);
      depthTickers.put(sym, h);
      if(marketDepthManager != null)
      {
        MarketDepthRequest.eDEPTH_TYPE depthType = MarketDepthRequest.eDEPTH_TYPE.DEFAULT;
        MarketDepthRequest.eDEPTH_SOURCE depthSource = depthSourceFor(inst);
        MarketDepthRequest.eDEPTH_FILTER depthFilter = MarketDepthRequest.eDEPTH_FILTER.DEFAULT;
        boolean modifyable = true;
        
        Long requestId = nextRequestId();
        h.setLastUpdate(requestId);
        DefaultMarketDepthRequest request = 
          new DefaultMarketDepthRequest(
            sym,
            requestId,
            depthSource.getCode(),
            depthType.getCode(),
            depthFilter.getCode(),
            modifyable);
        marketDepthManager.subscribe(sym, h, request);
      }
    }
  }

  /**
   * Connects one manager, then blocks on this object's monitor until its listener reports a state,
   * an exception or an authentication failure, or until CONNECT_TIMEOUT_MS (45 s) pass. Returns
   * true when connected, throws for bad credentials or a reported exception, and returns false on
   * timeout or a reported non-connected state.
   */
  private boolean connectManager(ResourceManager manager, ConnectionSettings settings)
  {
    ConnectionStateListener listener = new ConnectionStateListener(this);
    try
    {
      manager.connect(settings,listener);
      long end = System.currentTimeMillis() + CONNECT_TIMEOUT_MS;
      // The deadline is fixed once, so repeated wake-ups share one 45 s budget, and Math.max keeps
      // each wait at least 1 ms, since wait(0) would have no limit.
      synchronized(this)
      {
        // Wait for the listener to report the connection state; another manager's listener may
        // wake this wait first
        while(listener.getConnected() == null && listener.getException() == null && !listener.authFailed && System.currentTimeMillis() < end)
          wait(Math.max(1, end - System.currentTimeMillis()));
      }
    }
    catch(ResourceManagerException e)
    {
      // A ResourceManagerException from connect becomes E_CONNECTION_FAILED; any other exception,
      // such as an interrupt while waiting, is reported as E_CONNECTION_TIMEOUT.
      throw new MWException(ConnectionErrorCode.E_CONNECTION_FAILED, e.getMessage());
    }
    catch(Exception e)
    {
      e.printStackTrace();
      throw new MWException(ConnectionErrorCode.E_CONNECTION_TIMEOUT);
    }
    
    // Results are checked in order: connected, then authentication failure, then a reported
    // exception.
    if(listener.getConnected()!=null && listener.getConnected())
      return true;
    else if(listener.authFailed)
      throw new MWException(ConnectionErrorCode.E_ESIGNAL_INVALID_USERNAME_PASSWORD);
    else
    {
      if(listener.getException()!=null)
        throw new MWException(ConnectionErrorCode.E_CONNECTION_FAILED, listener.getException().getMessage());
      else
        return false;
    }
  }

    /** Creates the underlying provider connections for this service (if applicable) */
    @Override
    public boolean connect2(Credentials credentials, boolean snapshot)
    {
      // In snapshot mode only the history manager is connected and then disconnected at once, so
      // the call just reports whether the credentials connect, leaving the connected field as it
      // was. Otherwise the history manager must connect, the other three are tried in turn, and
      // onConnected runs before connected is set true.
      try
      {
        ResourceManagerFactory factory = ResourceManagerFactory.getFactory();

        ConnectionSettings settings = new ConnectionSettings("cm*.esignal.com", credentials.getUsername(), credentials.getPassword());

        if(snapshot)
        {
          historyManager = factory.createHistoryManager();
          boolean connected = connectManager(historyManager, settings);
          if(connected)
            historyManager.disconnect();
          return connected;
        }

        // connected is cleared first, so it stays false if the history connection throws.
        connected = false;
        try
        {
          historyManager = factory.createHistoryManager();
          // The history manager is required. A thrown MWException or a false return counts as
          // failure here. The three later managers are each optional.
          if(!connectManager(historyManager, settings))
            throw new MWException(ConnectionErrorCode.E_CONNECTION_TIMEOUT);

          // The remaining managers are optional; a failed one is logged and left null
          try
          {
            tickHistoryManager = factory.createTickHistoryManager();
            // Only a thrown MWException clears an optional manager; a false return leaves it
            // assigned.
            connectManager(tickHistoryManager, settings);
          }
          catch(MWException e)
          {
            Util.log.warning("ESignalService::connect() unable to connect to Tick History Manager: " + e.getMessage());
            tickHistoryManager = null;
          }

          try
          {
            quoteManager = factory.createQuoteManager();
            connectManager(quoteManager, settings);
          }
          catch(MWException e)
          {
            Util.log.warning("ESignalService::connect() unable to connect to Quote Manager: " + e.getMessage());
            quoteManager = null;
          }

          try
          {
            marketDepthManager = factory.createMarketDepthManager();
            connectManager(marketDepthManager, settings);
          }
          catch(MWException e)
          {
            Util.log.warning("ESignalService::connect() unable to connect to Depth Manager: " + e.getMessage());
            marketDepthManager = null;
          }
        }
        catch(MWException e)
        {
          // The history connection failed: release everything
          try
          {
            if(historyManager!=null)
              historyManager.disconnect();
            if(tickHistoryManager!=null)
              tickHistoryManager.disconnect();
            if(quoteManager != null)
              quoteManager.disconnect();
            if(marketDepthManager != null)
              marketDepthManager.disconnect();
          }
          catch(Exception ex)
          {
            ex.printStackTrace();
          }
          historyManager = null;
          tickHistoryManager = null;
          quoteManager = null;
          marketDepthManager = null;

          // The same MWException is rethrown after cleanup, so callers see the history failure's
          // error code.
          throw e;
        }
        onConnected();
        return connected = true;
      }
      catch(ResourceManagerException e)
      {
        // A ResourceManagerException from the factory or from the history manager's disconnect is
        // reported as E_CONNECTION_FAILED.
        throw new MWException(ConnectionErrorCode.E_CONNECTION_FAILED, e.getMessage());
      }
    }

  @Override
  public void disconnect()
  {
    // All four disconnects share one try, so an exception from one skips those after it;
    // onDisconnected still runs, and every field is cleared afterwards.
    try
    {
      if(historyManager != null)
        historyManager.disconnect();
      if(tickHistoryManager != null)
        tickHistoryManager.disconnect();
      if(quoteManager != null)
        quoteManager.disconnect();
      if(marketDepthManager != null)
        marketDepthManager.disconnect();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    // onDisconnected runs while the manager fields still hold their values.
    onDisconnected();
    historyManager = null;
    tickHistoryManager = null;
    quoteManager = null;
    marketDepthManager = null;
    connected = false;
  }


  
  @Override
  protected boolean isCustomSymbolSupported()
  {
    return false;
  }

  /** Number of quote consumer threads */
  final static int CONSUMER_THREADS = 1;
  
  /** Some common historical instrument types */
  final static InstrumentType[] INSTRUMENT_TYPES = new InstrumentType[] {
    InstrumentType.STOCK, InstrumentType.INDEX, InstrumentType.CASH, InstrumentType.OPTION,  InstrumentType.BOND,   
    InstrumentType.FUTURE, InstrumentType.FUTURE_OPTION, InstrumentType.MUTUAL_FUND, InstrumentType.TREASURIES
  };
 
  /** Connection timeout in ms */
  private static int CONNECT_TIMEOUT_MS = 45000;

  /** The API key for the symbol lookup service */
  final static String API_KEY = "YOUR_API_KEY";
  
  /**
   * Shared by validation, tick, bar and depth-subscribe requests; the first id handed out is 0.
   */
  private long requestIdCounter = 0;

  private HistoryManager historyManager;
  private TickHistoryManager tickHistoryManager;
  private QuoteManager quoteManager;
  private MarketDepthManager marketDepthManager;

  /**
   * Maps the upper-case service symbol to the QuoteHandler subscribed for it; read by resubscribe
   * and by removals.
   */
  private Map quoteTickers = new HashMap();
  /**
   * Same mapping for MarketDepthHandler objects, whose stored request id is needed to unsubscribe.
   */
  private Map depthTickers = new HashMap();
  
  /**
   * Holds up to 10000 quote tasks between postQuote2 and the consumer thread.
   */
  private BlockingQueue quoteQueue = new LinkedBlockingQueue(10000);
  /**
   * Time of the last full-queue warning, used to limit it to once per two minutes.
   */
  private long lastQueueWarning = 0;

  /** Posts a quote on the queue for processing in a work thread */
  void postQuote2(QuoteEvent quoteEvent, LiveTicker ticker)
  {
    // Queues the event with its ticker when there is room. When the queue is full the new quote is
    // dropped, and at most once every two minutes a warning and stack dump are logged and every
    // pending quote is cleared; for example a full queue 90 s after the last warning drops only
    // the new quote. Errors are printed, not thrown to the caller.
    try
    {
      if(quoteQueue.remainingCapacity()>0)
        quoteQueue.put(new QuoteTask(quoteEvent, ticker));
      else if(System.currentTimeMillis()-lastQueueWarning>(2*60*1000))
      {
        Util.log.warning("ESignalService::postQuote() unable to post quote!");
        Util.dumpStackTrace();
        lastQueueWarning = System.currentTimeMillis();
        quoteQueue.clear();
      }
    }
    catch(Throwable t)
    {
      t.printStackTrace();
    }
  }
  
  /** Consumes inbound quotes for processing! */
  void consumeQuotes()
  {
    // Takes one task at a time, blocking while the queue is empty, updates only ticker values that
    // are non-zero and differ from what the ticker holds, then records a tick when the sequence
    // number or last price moved. An error on one quote is logged and the loop goes on; the
    // finally logs a message if the thread ever leaves the loop.
    try
    {
      while(true)
      {
        try
        {
          QuoteTask node = (QuoteTask)quoteQueue.take();
          if(node == null)
            continue;
          
          Quote q = node.quote.getQuote();
          final LiveTicker ticker = node.ticker;
          String qsym = ticker.getSymbol(getServiceKey());
          // A quote whose symbol does not match its ticker's symbol is logged and skipped, so it
          // never touches that ticker.
          if(!Util.compareIgnoreCase(qsym, q.getSymbol(), 3))
          {
            Util.log.severe("ESignalService::consumeQuote() symbol: " + q.getSymbol()+" ticker: "+qsym);
            continue;
          }
          
          MWInstrument inst = ticker.getInstrument();
          
          // Prices are rounded by the instrument; absent fields read as 0, which the checks below
          // treat as no value.
          final float ask = inst.round(asFloat(q.getField(QUOTEFIELDS.ASK_QUOTE_FIELD)));
          final int askSize = asInt(q.getField(QUOTEFIELDS.ASKSIZE_QUOTE_FIELD));
          final float bid = inst.round(asFloat(q.getField(QUOTEFIELDS.BID_QUOTE_FIELD)));
          final int bidSize = asInt(q.getField(QUOTEFIELDS.BIDSIZE_QUOTE_FIELD));
          final float last = inst.round(asFloat(q.getField(QUOTEFIELDS.LAST_QUOTE_FIELD)));
          final int lastSize = asInt(q.getField(QUOTEFIELDS.LASTSIZE_QUOTE_FIELD));
          final float high = inst.round(asFloat(q.getField(QUOTEFIELDS.HIGH_QUOTE_FIELD)));
          final float low = inst.round(asFloat(q.getField(QUOTEFIELDS.LOW_QUOTE_FIELD)));
          final float open = inst.round(asFloat(q.getField(QUOTEFIELDS.OPEN_QUOTE_FIELD)));
          final float close = inst.round(asFloat(q.getField(QUOTEFIELDS.PREV_QUOTE_FIELD)));
          final int vol = asInt(q.getField(QUOTEFIELDS.TOTALVOL_QUOTE_FIELD));
          final int openint = asInt(q.getField(QUOTEFIELDS.OPENINTEREST_QUOTE_FIELD));
          final double pe = asDouble(q.getField(QUOTEFIELDS.PERATIO_QUOTE_FIELD));
          final double eps = asDouble(q.getField(QUOTEFIELDS.EPS_QUOTE_FIELD));
          // 62 days back from now: 1000*60*60*24*62 = 5,356,800,000 ms, which the leading long
          // literal keeps from overflowing int.
          long oldTime = System.currentTimeMillis()-1000L*60*60*24*62L;
          
          // The last-trade time is kept if newer than 62 days; otherwise trade, settlement, ask
          // and bid times are tried in turn. If all are older, ltime ends as the bid time, even
          // when that is old or 0.
          long ltime = asLong(q.getField(QUOTEFIELDS.DATETIMELAST_QUOTE_FIELD));
          if(ltime <= oldTime)
            ltime = asLong(q.getField(QUOTEFIELDS.DATETIMETRADE_QUOTE_FIELD));
          if(ltime <= oldTime)
            ltime = asLong(q.getField(QUOTEFIELDS.DATETIMESETTLEMENT_QUOTE_FIELD));
          if(ltime <= oldTime)
            ltime = asLong(q.getField(QUOTEFIELDS.DATETIMEASK_QUOTE_FIELD));
          if(ltime <= oldTime)
            ltime = asLong(q.getField(QUOTEFIELDS.DATETIMEBID_QUOTE_FIELD));
          
          final long ex_div_date = asLong(q.getField(QUOTEFIELDS.XDIVDATE_QUOTE_FIELD));
          final double div = asDouble(q.getField(QUOTEFIELDS.DIVANN_QUOTE_FIELD));
          final int outstanding = asInt(q.getField(QUOTEFIELDS.SHARES_QUOTE_FIELD));
          final double esignalStrike = asDouble(q.getField(QUOTEFIELDS.STRIKE_QUOTE_FIELD));
          long seqNum = asLong(q.getField(QUOTEFIELDS.LASTSEQNUM_QUOTE_FIELD));
          // updateLastPrice runs before the ticker's LAST_PRICE update, and its result is compared
          // with last to detect a price change.
          final float lastPrice = updateLastPrice(inst, last);

          // LAST_PRICE is sent on every quote with a valid last, unlike the fields below, and
          // lastPriceChanged fires only when the value from updateLastPrice is also valid and
          // differs.
          if(inst.isValueValid(last))
          {
            ticker.update(TickType.LAST_PRICE, last);
            if(inst.isValueValid(lastPrice))
            {
              if(last != lastPrice)
                lastPriceChanged(ltime);
            }
          }

          // Zero means no value here, so none of these fields can be set to 0 through this path.
          if(bidSize != 0 && (bidSize != ticker.getBidSize()))
            ticker.update(TickType.BID_SIZE, bidSize);
          
          if(askSize != 0 && (askSize != ticker.getAskSize()))
            ticker.update(TickType.ASK_SIZE, askSize);
          
          if(bid != 0 && (bid != ticker.getBidPrice()))
            ticker.update(TickType.BID_PRICE, bid);

          if(ask != 0 && (ask != ticker.getAskPrice()))
            ticker.update(TickType.ASK_PRICE, ask);
          
          if(lastSize != 0 && (lastSize != ticker.getLastSize()))
            ticker.update(TickType.LAST_SIZE, lastSize);         
          
          if((vol != 0) && (vol != ticker.getDayVolume()))
            ticker.update(TickType.VOLUME, vol);
          
          if((openint != 0) && (openint != ticker.getOpenInterest()))
            ticker.update(TickType.OPEN_INTEREST, openint);
          
          if(high != 0 && (high != ticker.getHigh()))
            ticker.update(TickType.HIGH, high);
          
          if(low != 0 && (low != ticker.getLow()))
            ticker.update(TickType.LOW, low);

          // The timestamp is sent whenever it is non-zero, even when unchanged.
          if(ltime != 0)
            ticker.update(TickType.LAST_TIMESTAMP, ltime);
            
          if((open != 0) && (open != ticker.getOpen()))
            ticker.update(TickType.OPEN, open);
          
          if((close != 0) && (close != ticker.getClose()))
            ticker.update(TickType.CLOSE, close);
          
          if(pe != 0 && (pe != ticker.getPE()))
            ticker.update(TickType.PE, pe);
          
          if(eps != 0 && (eps != ticker.getEPS()))
            ticker.update(TickType.EPS, eps);

          if(ex_div_date != 0 && (ex_div_date != ticker.getExDividendDateAsLong()))
            ticker.update(TickType.DIVIDEND_EX_DATE, new Date(ex_div_date));
          
          if(div != 0 && (div != ticker.getDividendAmount()))
            ticker.update(TickType.DIVIDEND_AMT, div);          
          
          if((outstanding != 0) && (outstanding != ticker.getCommonSharesOutstanding()))
            ticker.update(TickType.COMMON_SHARES_OUTSTANDING, outstanding);

          // A strike from the feed is written to the instrument itself, not to the ticker.
          if((esignalStrike != 0) && (esignalStrike != inst.getStrikePrice().doubleValue()))
            inst.setStrikePrice(esignalStrike);

          // A tick is recorded when the sequence number differs from the one stored on the ticker
          // or the last price moved; the new sequence number is stored first.
          if(seqNum != ticker.getLastPriceSequence() || last != lastPrice)
          {
            ticker.setLastPriceSequence(seqNum);

            // The feed time is used only when positive and at most 60 s past getCurrentTime; for
            // example now plus 30 s is kept, while now plus 2 minutes falls back to the current
            // time.
            long timestamp = getCurrentTime();
            if(ltime > 0 && ltime <= timestamp+(60*1000))
              timestamp = ltime;

            if(inst.isValueValid(last))
            {
              // A zero bid or ask in this quote is filled from the ticker's current price, so the
              // tick carries the latest known quote.
              ticker.recordTick(TickFactory.create(last, lastSize, (bid == 0) ? ticker.getBidPrice() : bid, bidSize, (ask == 0) ? ticker.getAskPrice() : ask, askSize, timestamp));
            }
          }

        }
        catch(Throwable t)
        {
          Util.log.warning("ESignalService::consumeQuote() Error consuming quote! ");
          t.printStackTrace();
        }
      }
    }
    catch(Throwable t)
    {
      t.printStackTrace();
    }
    finally
    {
      Util.log.warning("ESignalService::consumeQuote() thread exiting...");
    }
  }
  
  /**
   * Null gives 0; a Number is narrowed with intValue, and anything else, which fails the cast, is
   * converted through its string form by Util.toInt.
   */
  private int asInt(Object o)
  {
    if(o == null)
      return 0;
    try
    {
      return ((Number)o).intValue();
    }
    catch(Exception e)
    {
      return Util.toInt(Util.toString(o));
    }
  }
  
  /**
   * Same as asInt, returning a float through floatValue or Util.toFloat.
   */
  private float asFloat(Object o)
  {
    if(o == null)
      return 0;
    try
    {
      return ((Number)o).floatValue();
    }
    catch(Exception e)
    {
      return Util.toFloat(Util.toString(o));
    }
  }

  private double asDouble(Object o)
  {
    if(o == null)
      return 0;
    try
    {
      return ((Number)o).doubleValue();
    }
    catch(Exception e)
    {
      return Util.toDouble(Util.toString(o));
    }
  }

  /**
   * Same as asInt but with the full long range, which millisecond times and sequence numbers need.
   */
  private long asLong(Object o)
  {
    if(o == null)
      return 0;
    try
    {
      return ((Number)o).longValue();
    }
    catch(Exception e)
    {
      return Util.toLong(Util.toString(o));
    }
  }
  
  /**
   * Post-increment hands out 0, 1, 2 and so on, boxed to Long.
   */
  private Long nextRequestId()
  {
    return requestIdCounter++ ;
  }

  /**
   * Maps the instrument's upper-cased exchange to a depth source, with the first matching test
   * winning; null, an empty exchange or no match gives DEFAULT. NASDAQ, NYSE and BATS are tested
   * with Util.compare, the rest with Util.in.
   */
  private static MarketDepthRequest.eDEPTH_SOURCE depthSourceFor(MWInstrument inst)
  {
    if(inst == null)
      return MarketDepthRequest.eDEPTH_SOURCE.DEFAULT;
    String exchange = inst.getExchange();
    if(Util.isEmpty(exchange))
      return MarketDepthRequest.eDEPTH_SOURCE.DEFAULT;
    exchange = exchange.toUpperCase();
    if(Util.compare(exchange, "NASDAQ"))
        return MarketDepthRequest.eDEPTH_SOURCE.NASDAQ;
    if(Util.compare(exchange, "NYSE"))
      return MarketDepthRequest.eDEPTH_SOURCE.NYSE;
    if(Util.compare(exchange, "BATS"))
      return MarketDepthRequest.eDEPTH_SOURCE.BT;
    if(Util.in(exchange, "ARCA"))
      return MarketDepthRequest.eDEPTH_SOURCE.ARCA;
    if(Util.in(exchange, "TSE"))
      return MarketDepthRequest.eDEPTH_SOURCE.TSE;
    if(Util.in(exchange, "TSX"))
      return MarketDepthRequest.eDEPTH_SOURCE.TSX;
    if(Util.in(exchange, "LSE"))
      return MarketDepthRequest.eDEPTH_SOURCE.LSIN;
    if(Util.in(exchange, "CBT", "CBOT", "ECBOT"))
      return MarketDepthRequest.eDEPTH_SOURCE.CBOT;
    if(Util.in(exchange, "CME"))
      return MarketDepthRequest.eDEPTH_SOURCE.CME;
    if(Util.in(exchange, "COMEX"))
      return MarketDepthRequest.eDEPTH_SOURCE.COMEX;
    if(Util.in(exchange, "NYMEX"))
      return MarketDepthRequest.eDEPTH_SOURCE.NYMEX;
    if(Util.in(exchange, "EURONEXT"))
      return MarketDepthRequest.eDEPTH_SOURCE.EURONEXT_EQUITY;
    return MarketDepthRequest.eDEPTH_SOURCE.DEFAULT;
    
  }
  
  /**
   * Counter for ids of replayed depth requests; resubscribe increments it before use, so the first
   * id is 1.
   */
  private long depthRequestId = 0;
}
