/*
 * Connects to a remote crypto trading API over both a websocket and REST calls. connect opens the
 * socket and waits up to 60 seconds on connectLock for a result in connectError, then calls
 * loadExchanges2, loadSymbols, startTimers and startStreams in that order. Instrument search fills
 * a per-exchange market cache on first use and turns matching markets into instruments. Live data
 * comes from two channels per subscribed ticker, routed through handleTickerMessage, and from REST
 * snapshots in pollTickers; both end in publishTick. Bars are read from a chart feed in backward
 * time chunks, while ticks and balances come from REST endpoints, all through sendRequest, which
 * returns null once the service is inactive.
 */
package zalvadex;

import com.melsanex.common.MWException;
import com.melsanex.common.Util;
import com.melsanex.common.util.ComponentTemplateJsonWriter;
import com.melsanex.common.util.HttpUtil;
import com.melsanex.common.util.JsonUtil;
import com.melsanex.platform.common.ConnectionErrorCode;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.Balance;
import com.melsanex.platform.databean.BalanceDirectory;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarSizeType;
import com.melsanex.platform.service.SymbolUtil;
import com.melsanex.platform.service.BarDataRequest;
import com.melsanex.platform.service.ConnectParams;
import com.melsanex.platform.service.TickerUpdate;
import com.melsanex.platform.service.srvc.BaseService;

import io.github.sac.i_2;
import io.github.sac.m_2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import lombok.SneakyThrows;

import bars.BaseBar;
import market.MarketTick;
import market.TickFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/** Market data service for Zalvadex.  Supports live market data, historical bars and ticks, and account balances. */
public class ZalvadexService extends BaseService implements JsonUtil {
  /**
   * Live tickers are supported, and the base service is given a poll interval of 1000 and two
   * threads.
   */
  @Override protected boolean supportsLiveTickers() { return true; }
  @Override protected int getPollInterval() { return 1000; }
  @Override protected int getThreadCount() { return 2; }

  /**
   * Each endpoint can be overridden with a system property, read once when the class loads.
   */
  static final String socketUrl = System.getProperty("zalvadex.ws.url", "wss://sc-02.zalvadex.com/socketcluster/");
  static final String apiUrl = System.getProperty("zalvadex.url", "https://api.zalvadex.com/api/v1/");
  static final String chartUrl = System.getProperty("zalvadex.chart.url", "https://www.zalvadex.com/getjson/chart_feed/");

  /**
   * Exchanges keyed by their exch_id field, filled by loadExchanges2; loadAccounts2 resolves
   * exchange names here and searchInstruments iterates its values for exchange codes.
   */
  private Map<String, Exchange2> exchanges = new HashMap<>();
  /**
   * Each subscribed ticker maps to its trade and order channels; every access synchronizes on this
   * map.
   */
  private Map<LiveTicker, List<m_2>> subscriptions = new HashMap<>();
  /**
   * Markets keyed by exchange code; cleared on each connect and refilled by the next
   * searchInstruments call that finds it empty.
   */
  private Map<String, List<MarketInfo>> marketsByExchange = new HashMap<>();
  /**
   * Sent as request headers by getHeaders on every REST and chart call.
   */
  String apiKey, apiSecret;
  i_2 socket;

  public ZalvadexService() {
    super(new ZalvadexConfig());
  }

  @Override
  public boolean connect(ConnectParams conn, boolean validate) throws MWException {
    try {
      marketsByExchange.clear();
      this.apiKey = conn.getApiKey();
      this.apiSecret = conn.getApiSecret();
      connected = false;
      
      // Before a new socket replaces it, the previous socket has c() called on it; any exception
      // is printed and ignored so the new attempt still goes ahead.
      if(socket != null) {
        try {
          socket.c();
        }catch(Exception ex) {
          ex.printStackTrace();
        }
      }
      
      // The old channel handles came from the previous socket, so the subscription map is emptied
      // before the new socket is built.
      synchronized(subscriptions) { subscriptions.clear(); }
      synchronized (connectLock) {
        // connectError is reset so that after the wait only an outcome of this attempt is seen.
        connectError = null;
        socket = new i_2(socketUrl);
        socket.d();
        socket.a(new ConnectionListener2(this));
        socket.b();
        long waitStart = System.currentTimeMillis();
        // The wait ends on a notify or after 60000 ms; if at least 60000 ms passed and no error
        // was recorded, it counts as a timeout, for example waking at 60002 ms with connectError
        // null sets the timeout message.
        connectLock.wait(60000);
        if(connectError == null && System.currentTimeMillis() - waitStart >= 60000) connectError = "Connection timed out";
      }
    }
    catch(Exception ex) { throw new MWException(ConnectionErrorCode.E_CONNECTION_FAILED, Util.getMessage(ex)); }

    // Listener errors and the timeout both become E_CONNECTION_FAILED, the same code used for
    // exceptions thrown during setup.
    if(connectError != null) throw new MWException(ConnectionErrorCode.E_CONNECTION_FAILED, connectError);
 
    // Validation only proves the socket can connect: the socket is dropped, the service is not
    // marked connected and nothing is loaded.
    if(validate) {
      try { socket.c(); } catch(Exception ex) { ex.printStackTrace(); }
      socket = null;
      return true;
    }
    // loadExchanges2 runs before anything that follows, so the exchanges map is filled before
    // symbols, timers and streams start.
    connected = true;
    loadExchanges2();
    loadSymbols();
    startTimers();
    startStreams();
    return true;
  }

  @Override
  protected List searchInstruments(String prefix, String search, InstrumentType type, String exchange, String currency, boolean forceRefresh) {
    // Results from the base class are extended with exchange markets that have no registered
    // instrument yet.
    List instruments = super.searchInstruments(prefix, search, type, exchange, currency, forceRefresh);
    // Markets are requested once per exchange. A null or failed response stops the loop, keeping
    // whatever exchanges were already cached; if the very first request fails, the map stays empty
    // and the next search tries again.
    if(Util.isEmpty(marketsByExchange)) {
      try {
        for(Exchange2 exch : exchanges.values()) {
          JSONObject payload = new JSONObject();
          payload.put("exchange_code", exch.code);
          ComponentTemplateJsonWriter response = sendRequest("markets", payload, 60000);
          if(response == null || !response.isSuccess()) break;
          System.err.println(response.getBody());
          List<MarketInfo> list = new ArrayList<>();
          for(JSONObject data : parseDataList(response)) {
            list.add(new MarketInfo(data.str("mkt_name"), data.str("exch_code"), data.str("mkt_id")));
          }
          marketsByExchange.put(exch.code, list);
        }
      }catch(Exception ex) { ex.printStackTrace(); }
    }

    // Prefix matching uses the full market name and search matching uses the value SymbolUtil.h
    // derives from it; both sides are upper-cased, so matching ignores case.
    String symUpper = prefix;
    if(!Util.isEmpty(symUpper)) symUpper = symUpper.toUpperCase();
    if(!Util.isEmpty(search)) search = search.toUpperCase();
    List<String> exches = new ArrayList<>(marketsByExchange.keySet());
    for(String ex : exches) {
      // When an exchange filter is given, every other exchange code is skipped, compared without
      // regard to case.
      if(!Util.isEmpty(exchange) && !Util.compareIgnoreCase(exchange, ex)) continue;
      List<MarketInfo> markets = marketsByExchange.get(ex);
      for(MarketInfo market : markets) {
        String marketSym = SymbolUtil.h(market.marketName);
        if(!Util.isEmpty(marketSym)) marketSym = marketSym.toUpperCase();
        // A market matches when its name starts with the prefix or its derived name contains the
        // search text; if both prefix and search are empty, nothing matches.
        if( (!Util.isEmpty(symUpper) && market.marketName.toUpperCase().startsWith(symUpper)) ||
            (!Util.isEmpty(search) && !Util.isEmpty(marketSym) && marketSym.indexOf(search) >= 0)) {
  
          // Markets already known for this source are skipped, first by a strict name lookup on
          // the same exchange, then by a lookup on name and exchange.
          MWInstrument inst = MWInstrument.getStrict(market.marketName, getSourceId());
          if(inst != null && Util.compareIgnoreCase(inst.getExchange(), market.exchangeCode)) continue;
          
          inst = MWInstrument.get(market.marketName, market.exchangeCode, getSourceId());
          if(inst != null) continue;
          
          // The quote currency is the text after the first slash, with USD as the default; ETH/BTC
          // gives BTC, while a name with no slash or a leading slash gives USD.
          String currencySym = "USD";
          if(market.marketName.indexOf('/') > 0) currencySym = market.marketName.substring(market.marketName.indexOf('/')+1);
  
          inst = new MWInstrument(market.marketName, InstrumentType.CRYPTO_CURRENCY, market.exchangeCode, currencySym, getProvider());
          inst.setSourceDescription(SymbolUtil.h(market.marketName));
          inst.setTitle(SymbolUtil.h(market.marketName));
          inst.setMinTick(SymbolUtil.c_3(market.marketName));
          instruments.add(inst);
        }
      }
    }
    
    return instruments;
  }
  
  @Override
  public void loadAccounts2() throws MWException {
    // When the accounts response fails, the existing accounts are kept unchanged.
    ComponentTemplateJsonWriter response = sendRequest("accounts", (JSONObject)null, 60000);
    if(!response.isSuccess()) {
      Util.log.warning("ZalvadexService::loadAccounts() error loading accounts: " + response.getStatusCode());
      return;
    }
    boolean changed = false;
    
    List<JSONObject> data = parseDataList(response);
    List ids = new ArrayList();
    for(JSONObject obj : data) {
      ids.add(obj.str("auth_id"));
    }
    
    // Both id lists are sorted before comparing, so the account list is rebuilt only when the set
    // of ids changes and not merely their order.
    List curr = getAccountIds();
    Util.sort(curr);
    List sortedIds = new ArrayList(ids);
    Util.sort(sortedIds);
    if(!Util.compare(curr, sortedIds)) {
      changed = true;
      // When the ids differ, every account is replaced by a fresh object in response order, so no
      // earlier account object is kept.
      this.clearAccounts();
      for(Object id : ids) {
        addAccount(new ZalvadexAccount((String)id));
      }
    }
    
    // Details are refreshed for every returned account on each load, whether or not the set
    // changed; an id that findAccount cannot resolve is logged and skipped.
    for(JSONObject obj : data) {
      ZalvadexAccount acct = (ZalvadexAccount)findAccount(obj.str("auth_id"));
      if(acct == null) {
        Util.log.warning("ZalvadexService::loadAccounts() account missing: " + obj.str("auth_id"));
        continue;
      }
      acct.setAccountName(obj.str("auth_nickname"));
      // The exchange name comes from the exchanges map by exch_id, or from the record's own
      // exch_name when that exchange was not loaded.
      Exchange2 ex = exchanges.get(obj.str("exch_id"));
      acct.setExchangeName(ex == null ? obj.str("exch_name") : ex.name);
      acct.setApiKey(obj.str("auth_key"));
      // Each flag is true only when its field is exactly the string 1.
      acct.setActive(Util.compare(obj.str("auth_active"), "1"));
      acct.setTradeEnabled(Util.compare(obj.str("auth_trade"), "1"));
    }

    // Balances are polled before listeners are told that the accounts changed.
    pollAccountUpdates2();

    if(changed) this.notifyAccountsChanged();
  }
  
  @SuppressWarnings("unchecked")
  private void pollAccountUpdates2() throws MWException {
    List<Account> accounts = getAccounts();
    for(Account a : accounts) {
      JSONObject payload = new JSONObject();
      payload.put("show_nils", 0);
      payload.put("auth_ids", a.getAccountID());
      ComponentTemplateJsonWriter response = sendRequest("balances", payload, 60000);
      if(!response.isSuccess()) {
        Util.log.warning("ZalvadexService::pollAccountUpdates() error: " + response.getStatusCode() + " " + response.getBody());
        return;
      }
      System.err.println(response.getBody());
      ZalvadexAccount acct = (ZalvadexAccount)a;
      Map<String, Balance> balMap = new LinkedHashMap<>();
      // Existing balances are indexed by currency so that an update modifies the same object.
      for(Balance curr : BalanceDirectory.getByAccount(a.getAccountID())) {
        balMap.put(curr.getCurrency(), curr);
      }
      List<Balance> balances = new ArrayList<>();
      for(JSONObject data : parseDataList(response)) {
        Balance bal = balMap.get(data.str("balance_curr_code"));
        if(bal == null) bal = new Balance(a.getAccountID(), data.str("balance_curr_code"));
        bal.setAvailable(Util.toDouble(data.str("balance_amount_avail")));
        bal.setHeld(Util.toDouble(data.str("balance_amount_held")));
        bal.setTotalBTC(Util.toDouble(data.str("btc_balance")));
        bal.setExchange(acct.getExchangeName());
        balances.add(bal);
      }
      BalanceDirectory.update(balances, a.getAccountID());
    }
  }
  
  /**
   * Channel payloads come in two shapes. A JSON object is one trade and is published as a trade
   * tick; a JSON array holds order-book entries and is published as a quote.
   */
  private void handleTickerMessage(LiveTicker ticker, Object payload) {
    if(payload instanceof JSONObject) {
      JSONObject json = (JSONObject)payload;
      TickerUpdate update = new TickerUpdate(ticker);
      update.lastPrice = json.getFloat("price");
      update.quantity = json.getFloat("quantity");
      update.buy = Util.compare(json.str("type"), "BUY");
      // Trade times are parsed in the T-separated form as UTC.
      update.time = parseTime(json.str("time"), isoTimeFormat);
      update.exchange = json.str("exchange");
      update.isTrade = true;
      publishTick(update);
    }
    else if(payload instanceof JSONArray) {
      TickerUpdate update = new TickerUpdate(ticker);
      JSONArray market = (JSONArray)payload;
      // When isTradeTicker is true, the whole book is published as depth; otherwise only the best
      // bid and ask are sent.
      if(isTradeTicker(ticker)) {
        List<PriceLevel> sells = new ArrayList<>();
        List<PriceLevel> buys = new ArrayList<>();
        for(JSONObject obj : market.asObjList()) {
          if(Util.compareIgnoreCase(obj.str("ordertype"), "SELL")) {
            sells.add(new PriceLevel(obj.getFloat("price"), obj.getFloat("quantity")));
          }
          else {
            buys.add(new PriceLevel(obj.getFloat("price"), obj.getFloat("quantity")));
          }
        }
        
        // The last sell entry is taken as the best ask, and the list is reversed so askPrices runs
        // from best outward; sells 103, 102, 101 give ask 101 and askPrices 101, 102, 103.
        if(!Util.isEmpty(sells)) {
          update.ask = sells.get(sells.size()-1).price;
          update.askQty = sells.get(sells.size()-1).quantity;
          update.askLevels = sells.size();
          update.askPrices = new float[sells.size()];
          update.askSizes = new float[sells.size()];
          int i = 0;
          for(PriceLevel level : Util.reverse(sells)) {
            update.askPrices[i] = level.price;
            update.askSizes[i++] = level.quantity;
          }
        }
        // Buys keep their arrival order, with the first entry as the best bid.
        if(!Util.isEmpty(buys)) {
          update.bid = buys.get(0).price;
          update.bidQty = buys.get(0).quantity;
          update.bidLevels = buys.size();
          update.bidPrices = new float[buys.size()];
          update.bidSizes = new float[buys.size()];
          int i = 0;
          for(PriceLevel level : buys) {
            update.bidPrices[i] = level.price;
            update.bidSizes[i++] = level.quantity;
          }
        }
      }
      else {
        // This path scans for the lowest sell and the highest buy, so entry order does not matter
        // and the first of equal prices wins; any ordertype other than SELL counts as a buy. Sells
        // 101 and 99 with buys 97 and 98 give ask 99 and bid 98.
        PriceLevel bestAsk = null;
        PriceLevel bestBid = null;
        for(JSONObject obj : market.asObjList()) {
          float price = obj.getFloat("price");
          float qty = obj.getFloat("quantity");
          if(Util.compareIgnoreCase(obj.str("ordertype"), "SELL")) {
            if(bestAsk == null || price < bestAsk.price) bestAsk = new PriceLevel(price, qty);
          }
          else {
            if(bestBid == null || price > bestBid.price) bestBid = new PriceLevel(price, qty);
          }
        }
        
        if(bestAsk != null) {
          update.ask = bestAsk.price;
          update.askQty = bestAsk.quantity;
        }
        if(bestBid != null) {
          update.bid = bestBid.price;
          update.bidQty = bestBid.quantity;
        }
      }
      update.isTrade = false;
      publishTick(update);
    }
  }

  @Override
  public void disconnect() {
    // State is reset in finally, so the service ends inactive and disconnected even when c()
    // throws; that exception still reaches the caller.
    try {
      if(socket != null) socket.c();
    }
    finally {
      socket = null;
      connected = false;
      resetState();
      this.active = false;
    }
    connected = false;
  }
  
  @Override
  public List getBars3(BarDataRequest request, long startTime, long endTime) {
    List bars = Collections.EMPTY_LIST;
    int barSize = request.getBarMinutes();
    if(request.isCancelled()) return bars;
    
    // The range is widened to whole hours before chunking.
    startTime = Util.roundHour(startTime);
    endTime = Util.roundHourUp(endTime);
    long step = 259200000L; // 3 days
    // Bar sizes without a case here, such as 1 or 60 minutes, keep the 3-day chunk.
    switch(barSize) {
      case 5: step = 1296000000L; break; // 15 days
      case 30:step = 7776000000L; break; // 90 days
      case 120:step = 31557600000L; break; // 1 year
      case 1440: step = 345600000000L; break; // 4000 days
    }
    // Bars from all chunks are merged into a TreeSet, which returns them sorted and keeps only one
    // of any elements that compare equal at overlapping chunk edges.
    SortedSet sorted = new TreeSet();
    long t1 = endTime - step;
    long t2 = endTime;
    long now = getServerTime();
    
    // For intraday bars ending within five minutes of server time, the first chunk starts no
    // earlier than the start of that day, or of the previous day when the computed start lies in
    // the future.
    if(barSize < 1440) {
      // Near the present, limit the first intraday request to the current day
      if(t2 > now - 1000*60*5) {
        long t3 = request.getInstrument().getStartOfDay(t2, false);
        if(t3 > now) t3 = t3 - 1000*60*60*24;
        if(t3 > t1) t1 = t3;
      }
    }
    
    // Don't go further back than startTime...
    if(t1 < startTime) t1 = startTime;
    int retryCount= 0;
    // Empty chunks are counted in total, not in a row: with maxRetries 2 the third empty chunk
    // ends the load, and with 4 (bars of 1 minute or less) the fifth does.
    int maxRetries = barSize <= 1 ? 4 : 2;
    // Load backwards from endTime in chunks of step
    while(true) {
      List tmp = fetchBars(request, t1, t2);
      if(Util.isEmpty(tmp) && retryCount++ >= maxRetries) break;
      sorted.addAll(tmp);
      // Each pass moves the window back by step, clamped at startTime, and the load ends after the
      // chunk that starts at startTime; a 5000-day daily range takes a 4000-day chunk, then the
      // remaining 1000 days.
      if(t1 <= startTime) break;
      t2 = t1;
      t1 = t2-step;
      if(t1 < startTime) t1 = startTime;
    }
    
    bars = new ArrayList(sorted);
    return bars;
  }
  
  @SneakyThrows
  private List fetchBars(BarDataRequest request, long startTime, long endTime) {
    MWInstrument inst = request.getInstrument();
    int barSize = request.getBarMinutes();
    
    long origStartTime = startTime;
    // The request starts one bar earlier than asked, and bars before the original start are
    // dropped below; 5-minute bars from 10:00 are requested from 9:55.
    startTime -= barSize*60000L;
    List bars = new ArrayList();
    if(request.isCancelled()) return bars;
    
    // The bar type is the minute count as text, or D for daily bars, and the URL ends with
    // exchange, symbol, type, then start and end in epoch seconds.
    String barType = "" + barSize;
    if(barSize == 1440) barType = "D";
    
    String url = chartUrl +
          Util.toString(inst.getExchange()) + "/" +
          inst.getSymbol() + "/" + barType + "/" +  
          (startTime/1000L) + "/" + (endTime/1000L);
    

    // A failed GET is retried up to five more times, half a second apart.
    ComponentTemplateJsonWriter response = HttpUtil.get(url, getHeaders(), null, 60000);
    if(!response.isSuccess()) {
      for(int i = 0; i < 5; i++) {
        try { Thread.sleep(500); } 
        catch(Exception ex) {}
        
        response = HttpUtil.get(url, getHeaders(), null, 60000);
        if(response.isSuccess()) break;
      }
    }
    if(!response.isSuccess()) {
      // A 400 for bar size 0, or for a start more than a year before server time, returns no bars
      // instead of throwing. Any other failure is logged and throws E_HTTP_GET_CODE with the URL
      // and status.
      if(response.getStatusCode() == 400) {
        // a 400 may mean the request went past the historical limit
        if(barSize == 0) return bars;
        long serverLimit = getServerTime() - 31557600000L;
        if(startTime < serverLimit) {
          Util.log.warning("ZalvadexService::getBars() 400 error, historical limit? " + url);
          return bars;
        }
      }
      Util.log.warning("getBars() error loading bars: " + Util.formatMMDDYYYYHHMM(startTime) + " - " + Util.formatMMDDYYYYHHMM(endTime));
      Util.log.warning("getBars() " + url);
      Util.log.warning("getBars() response code: " + response.getStatusCode());
      Util.log.warning("getBars() content: " + response.getBody());
      throw new MWException(response.getStatusCode(), com.melsanex.common.HttpErrorCode.E_HTTP_GET_CODE, new Object[] { url, response.getStatusCode() });
    }
    
    try {
      JSONArray json = new JSONArray(response.getBody());
      // A parse error stops the loop and is printed, and the bars read so far are still returned.
      BarSize barSizeObj = BarSize.getBarSize(BarSizeType.LINEAR, barSize);
      for(JSONArray rec : json.asArrayList()) {
        // The feed sends epoch seconds. Record fields are time, open, close, low, high and volume,
        // while BaseBar takes high, low, open and close in that order.
        long time = rec.getInt(0)*1000L;
        if(time < origStartTime) continue;
        float open = Util.toFloat(rec.getString(1));
        float close = Util.toFloat(rec.getString(2));
        float low = Util.toFloat(rec.getString(3));
        float high = Util.toFloat(rec.getString(4));
        float vol = Util.toFloat(rec.getString(5));
        BaseBar bar = new BaseBar(barSizeObj, time, high, low, open, close, vol);
        // Only bars that match the instrument are kept.
        if(bar.matches(inst)) bars.add(bar);
      }
    }catch(Exception ex) { ex.printStackTrace(); }
    
    return bars;
  }

  @Override
  public List getTicks(BarDataRequest request, long startTime, long endTime) throws MWException {
    List ticks = new ArrayList();
    MWInstrument inst = request.getInstrument();
    JSONObject payload = new JSONObject();
    payload.put("exchange_code", Util.toString(inst.getExchange()));
    payload.put("exchange_market", inst.getSymbol());
    payload.put("type", "history");
    ComponentTemplateJsonWriter response = sendRequest("data", payload, 60000);
    // A null response means the service is inactive, and it yields an empty list rather than an
    // error.
    if(response == null) return ticks;
    if(!response.isSuccess()) {
      throw new MWException(ConnectionErrorCode.E_GET_TICK_DATA, inst.getSymbol(), response.getBody());
    }
    
    try {
      JSONObject body = new JSONObject(response.getBody());
      JSONObject data = body.obj("data");
      List<JSONObject> history = data.getObjList("history");
      for(JSONObject rec : history) {
        // History times use the space-separated form in UTC, and buy is set when type is BUY in
        // any case.
        long time = parseTime(rec.str("time_local"), dateTimeFormat);
        float volume = rec.getFloat("quantity");
        float price = rec.getFloat("price");
        boolean buy = Util.compareIgnoreCase(rec.str("type"), "BUY");
        MarketTick tick = TickFactory.create(price, volume, 0, 0, 0, 0, time);
        tick.setExchange(inst.getExchange());
        tick.setBuy(buy);
        ticks.add(tick);
      }
    }catch(Exception ex) { ex.printStackTrace(); }
    
    return ticks;
  }
  
  /**
   * Returns the text before the first slash, or the whole symbol when there is none; BTC/USD gives
   * BTC.
   */
  private String getExchangeCode(MWInstrument instrument) {
    String sym = instrument.getSymbol();
    int idx = sym.indexOf('/');
    if(idx < 0) return sym;
    return sym.substring(0, idx);
  }

  /**
   * Returns the text after the first slash; with no slash, indexOf gives -1 and the whole symbol
   * is returned.
   */
  private String getMarketSymbol(MWInstrument instrument) {
    String sym = instrument.getSymbol();
    return sym.substring(sym.indexOf('/')+1);
  }

  /**
   * Publishes a REST snapshot for each subscribed ticker, setting only the fields present. It
   * stops once the service goes inactive, and a ticker whose request fails or throws is skipped
   * without affecting the rest.
   */
  private void pollTickers() {
    List<LiveTicker> tickers = getSubscribedTickers();
    for(LiveTicker ticker : tickers) {
      if(!isActive()) return;
      JSONObject payload = new JSONObject();
      payload.put("exchange_code", ticker.getExchangeSymbol());
      payload.put("exchange_market", ticker.getSymbol(getSourceId()));
      try {
        ComponentTemplateJsonWriter response = sendRequest("ticker", payload, 60000);
        if(response == null || !response.isSuccess()) continue;
        
        List<JSONObject> tix = parseDataList(response);
        for(JSONObject tick : tix) {
          TickerUpdate update = new TickerUpdate(ticker);
          if(tick.has("ask")) update.ask = tick.getFloat("ask");
          if(tick.has("bid")) update.bid = tick.getFloat("bid");
          if(tick.has("last_trade")) update.lastPrice = tick.getFloat("last_trade");
          if(tick.has("high_trade")) update.high = tick.getFloat("high_trade");
          if(tick.has("low_trade")) update.low = tick.getFloat("low_trade");
          if(tick.has("current_volume")) update.volume = tick.getFloat("current_volume");
          if(tick.has("timestamp")) update.time = parseTime(tick.str("timestamp"), dateTimeFormat);
          publishTick(update);
        }
      }catch(Exception ex) { ex.printStackTrace(); }
    }
  }
  
  /**
   * Returns null without sending when the service is inactive, so every caller must handle null.
   * Otherwise throttle runs first, a relative name is appended to apiUrl, and the payload, when
   * present, is sent as the JSON body.
   */
  private ComponentTemplateJsonWriter sendRequest(String api, JSONObject payload, int timeout) throws MWException {
    if(!isActive()) return null;
    throttle();

    if(!api.startsWith("http")) {
      api = apiUrl + api;
    }
    
    return HttpUtil.request(api, getHeaders(), payload == null ? null : payload.toString(), null, timeout);
  }

  /**
   * The key and secret are those from the last connect, and they are null before any connect.
   */
  Map getHeaders() {
    Map headers = new LinkedHashMap();
    headers.put("Content-Type", "application/json");
    headers.put("X-API-KEY", apiKey);
    headers.put("X-API-SECRET", apiSecret);
    return headers;
  }

  /**
   * Opens a trade channel and an order channel per ticker, each named from the exchange symbol and
   * the two halves of the instrument symbol; exchange symbol X with BTC/USD gives
   * TRADE-X--BTC--USD. The whole step holds the subscriptions lock and returns early for a ticker
   * already present, so a ticker is never subscribed twice. A subscription error on either channel
   * calls unsubscribe3, which drops both.
   */
  private void subscribe3(LiveTicker ticker) {
    synchronized(subscriptions) {
      if(subscriptions.containsKey(ticker)) return;
      List<m_2> subs = new ArrayList<>();

      String name = "TRADE-" + ticker.getExchangeSymbol() + "--" + getExchangeCode(ticker.getInstrument()) + "--" + getMarketSymbol(ticker.getInstrument());
      m_2 sub = socket.a_4(name);
      sub.a((subName, error, data) -> {
        if(error != null) {
          Util.log.warning("ZalvadexService::subscribe() error subscribing to ticker: " + ticker.getSymbol() + ":" + ticker.getExchangeSymbol() + " " + String.valueOf(error));
          unsubscribe3(ticker);
        }
      });
      sub.a((name2, data) -> handleTickerMessage(ticker, data));
      subs.add(sub);
      
      name = "ORDER-" + ticker.getExchangeSymbol() + "--" + getExchangeCode(ticker.getInstrument()) + "--" + getMarketSymbol(ticker.getInstrument());
      sub = socket.a_4(name);
      sub.a((subName, error, data) -> {
        if(error != null) {
          Util.log.warning("ZalvadexService::subscribe() error subscribing to ticker: " + ticker.getSymbol() + ":" + ticker.getExchangeSymbol() + " " + String.valueOf(error));
          unsubscribe3(ticker);
        }
      });
      sub.a((name2, data) -> handleTickerMessage(ticker, data));
      subs.add(sub);
      subscriptions.put(ticker,subs);
    }
  }
  
  /**
   * Removes the ticker's channels and calls b() on each; a ticker not present does nothing, so
   * both error handlers may call this.
   */
  private void unsubscribe3(LiveTicker ticker) {
    synchronized(subscriptions) {
      List<m_2> channels = subscriptions.remove(ticker);
      if(channels == null) return;
      for(m_2 channel : channels) {
        channel.b();
      }
    }
  }

  /**
   * pollTickers runs after added tickers are subscribed and before removed ones are unsubscribed.
   */
  @Override
  protected void updateSubscriptions(List added, List removed, List quotesA, List quotesR, List depthA, List depthR) {    
    for(Object obj : added) {
      LiveTicker ticker = (LiveTicker)obj;
      subscribe3(ticker);
    }
    
    pollTickers();

    for(Object obj : removed) {
      LiveTicker ticker = (LiveTicker)obj;
      unsubscribe3(ticker);
    }
  }
  
  /**
   * connect waits on this monitor, then reads connectError, where null means the connection
   * succeeded.
   */
  String connectLock = "ZALVADEX_CONN_SYNC";
  String connectError;
  
  /**
   * The exchanges map is cleared only after a successful response, so a failure keeps the previous
   * exchanges; entries are keyed by id, and each flag is true only for the string 1.
   */
  private void loadExchanges2() {
    try {
      ComponentTemplateJsonWriter response = sendRequest("exchanges", (JSONObject)null, 60000);
      if(response == null) return;
      if(!response.isSuccess()) {
        Util.log.warning("ZalvadexService::loadExchanges() error requesting exchanges: " + response.getStatusCode() + " " + response.getBody());
        return;
      }
      exchanges.clear();
      List<JSONObject> exch = parseDataList(response);
      for(JSONObject ex : exch) {
        Exchange2 ex2 = new Exchange2(ex.str("exch_name"), ex.str("exch_code"), ex.str("exch_id"));
        ex2.fee = Util.toDouble(ex.str("exch_fee"));
        ex2.tradeEnabled = Util.compare(ex.str("exch_trade_enabled"), "1");
        ex2.balanceEnabled = Util.compare(ex.str("exch_balance_enabled"), "1");
        ex2.url = ex.str("exch_url");
        exchanges.put(ex2.id, ex2);
      }
    }catch(Exception ex) { ex.printStackTrace(); }
  }
  
  /**
   * Returns the objects in the response's data array; a body that fails to parse gives an empty
   * list.
   */
  private List<JSONObject> parseDataList(ComponentTemplateJsonWriter response) {
    try {
      JSONObject json = new JSONObject(response.getBody());
      JSONArray data = json.getJSONArray("data");
      return (data == null) ? Collections.EMPTY_LIST : data.asObjList();
    }catch(Exception ex) { ex.printStackTrace(); }
    return Collections.EMPTY_LIST;
  }
  
  /**
   * Both formats are shared static instances, set to UTC once in the static block below.
   */
  private static SimpleDateFormat isoTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
  private static SimpleDateFormat dateTimeFormat= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  static {
    isoTimeFormat.setTimeZone(Util.UTC);
    dateTimeFormat.setTimeZone(Util.UTC);
  }
}
