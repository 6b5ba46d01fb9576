/*
 * Connects the platform's broker layer to a line-based trading server. Outbound requests are built
 * as quoted command strings and sent through the connection, and replies arrive as token lists in
 * dispatchMessage. Quote messages go straight to consumeQuote; every other reply is queued through
 * enqueue, and consumeCommand2 handles reply lists of those other types, filling shared maps and
 * waking blocked callers. Lookup, history and order requests register a buffer or lock under an
 * interned string key, send the command and then wait on that string's monitor until the matching
 * reply calls notifyAll or a timeout ends the wait. The account, position, order and trade loads
 * wait on fixed sync strings instead, and interning lets sender and reply handler share a monitor
 * without sharing a reference.
 */
package oec;

import com.melsanex.common.MWException;
import com.melsanex.common.Scheduler;
import com.melsanex.common.Util;
import com.melsanex.platform.common.ConnectionErrorCode;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.OptionType;
import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.Enums.OrderStatus;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.Execution;
import com.melsanex.platform.databean.Executions;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.Position;
import com.melsanex.platform.databean.Positions;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.service.AlertSnapshot;
import com.melsanex.platform.service.BarDataRequest;
import com.melsanex.platform.service.Credentials;
import com.melsanex.platform.service.MarketUpdate;
import com.melsanex.platform.service.srvc.AbstractBrokerService;
import com.melsanex.platform.service.srvc.ServiceSettings;
import com.melsanex.platform.ui.console.Console;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import bars.Bar3;
import bars.BaseBar;
import market.MarketTick;
import market.TickFactory;

/**
 * Two sides meet in this class: caller threads that send a request and block in wait on a key, and
 * the thread that handles replies and calls notifyAll on the same key, which by Java's monitor
 * rules must be a different thread. Every wait here has a timeout of 30 or 120 seconds, so a
 * missing reply costs the caller that time instead of blocking it for good.
 */
public class OECService extends AbstractBrokerService implements OECBrokerApi {
  /**
   * Appended to every tag by buildTag and incremented there under the method's lock, so two tags
   * built in the same millisecond for the same symbol still differ.
   */
  private int tagCounter = 0;
  /**
   * Monitor for the ACCOUNTS request, woken by ACCOUNT_END. The text embeds the start time and the
   * object is created with new String, so it is never the interned instance that request methods
   * lock on, even if a reply token had the same text. The next four fields follow the same pattern
   * for positions, orders, trades and lookups.
   */
  private String accountSync=new String("ACCT_SYNC:" + System.currentTimeMillis()); // something unique
  private String positionSync=new String("POSITION_SYNC:" + System.currentTimeMillis()); // something unique
  private String orderSync=new String("ORDER_SYNC:" + System.currentTimeMillis()); // something unique
  private String tradeSync=new String("TRADE_SYNC:" + System.currentTimeMillis()); // something unique
  private String lookupSync=new String("LOOKUP_SYNC:" + System.currentTimeMillis()); // something unique
  /**
   * Maps an interned contract symbol to the precision from column 3 of a CONTRACT reply.
   * subscribeInstrument treats a present key as proof that the contract is known and skips its
   * FIND request, so connect clears this map to force fresh lookups in a new session.
   */
  private Map contractPrecisions = Collections.synchronizedMap(new HashMap());

  private OECConnection connection;
  /**
   * Last cumulative volume per raw quote symbol, used to turn volume growth into pseudo trade
   * ticks. This map is not wrapped like the others; consumeQuote guards each read-and-replace with
   * a synchronized block on the map itself.
   */
  private Map lastVolumes = new HashMap();
  /**
   * Bar buffers keyed by the interned "symbol:barSize" string; D BAR rows whose columns 2 and 3
   * form the same key are appended here while getHistoricalBars waits.
   */
  private Map barRequests = Collections.synchronizedMap(new HashMap());
  /**
   * Tick buffers keyed by the interned "symbol:T" string, filled by D TICK rows while requestTicks
   * waits.
   */
  private Map tickRequests = Collections.synchronizedMap(new HashMap());
  /**
   * Rows of CONTRACT replies keyed by the interned token in column 1, which is the symbol a LOOKUP
   * or FIND request was sent with.
   */
  private Map lookupResults = Collections.synchronizedMap(new HashMap());
  /**
   * One OptionsRequest per nonzero OPTIONS_COUNT reply; OPTIONS_END replies search it for the
   * request that owns their id and count down its pending parts.
   */
  private List optionRequests = Collections.synchronizedList(new ArrayList());
  /**
   * Ticker for each pending bar or tick request, under the same key as its buffer; D rows need it
   * to round prices and are dropped when it is absent.
   */
  private Map requestTickers = Collections.synchronizedMap(new HashMap());
  /**
   * Outcome text for order requests, stored under both the order id and the tag by setOrderMessage
   * and consumed by takeOrderMessage after the caller's wait ends.
   */
  private Map orderMessages = Collections.synchronizedMap(new HashMap());
  /**
   * Option instruments per underlying symbol, filled by OPTION replies under their column 4 and
   * cached for later calls of loadOptions2.
   */
  private Map optionsByUnderlying = Collections.synchronizedMap(new HashMap());
  private List pendingRequests = Collections.synchronizedList(new ArrayList());
  /**
   * Symbol to the lock objects of requests pending for it; a NOT_FOUND reply for that symbol wakes
   * all of them at once so they end before their timeout.
   */
  private Map waiters = Collections.synchronizedMap(new HashMap());

  /**
   * Symbols that have delivered at least one T message while subscriptionLimited was set; U
   * messages for these no longer produce pseudo ticks, since real trade ticks arrive for them.
   */
  private List trackedSymbols = Collections.synchronizedList(new ArrayList());
  /**
   * Set by an ERROR reply mentioning a subscription limit and reset on each connect; while true,
   * consumeQuote derives trade ticks from volume changes in U messages.
   */
  private boolean subscriptionLimited=false;

  private final static long SHORT_TIMEOUT = 1000*30;
  /**
   * Used for bar and tick history. Object.wait returns quietly when it times out, so those callers
   * also compare the elapsed time with this value and treat a wait that lasted this long as a
   * timeout.
   */
  private final static long LONG_TIMEOUT = 1000*120;
  private final static long DEFAULT_TIMEOUT = 1000*30;

  public OECService() { this(new OECSocketFactory()); }
  /**
   * Registers the five fixed sync strings through addLock, the same call the request methods make
   * for their per-request keys before waiting on them.
   */
  protected OECService(ServiceSettings settings) {
    super(settings);
    addLock((Object)orderSync);
    addLock((Object)accountSync);
    addLock((Object)positionSync);
    addLock((Object)tradeSync);
    addLock((Object)lookupSync);
  }

  @Override
  public boolean acceptsInstrument(MWInstrument instrument) { return false; }

  @Override
  protected List lookupInstruments(String origSym, String origDesc, InstrumentType origType, String origCcy, String origExch, boolean allowInvalid) {
    List instruments = new ArrayList();
    String sym = origSym;
    if(sym == null) sym = "";
    String symbol = sym.toUpperCase();
    if(connection == null) return instruments;

    // Maps the platform type to the server's type name found in column 2 of a CONTRACT row; "ALL",
    // the value for a null or unmapped type, disables the type filter.
    String type = "ALL";
    if(origType != null) {
      switch (origType) {
        case CASH: type = "FOREX"; break;
        case FUTURE: type = "FUTURE"; break;
        case OPTION: type = "OPTION"; break;
        case FUTURE_OPTION: type = "FUTURE_OPTION"; break;
        case SPREAD: type = "SPREAD"; break;
        case STOCK: type = "EQUITY"; break;
        case INDEX: type = "INDEX"; break;
        default: type = "ALL";
      }
    }

    // Interned so the CONTRACT and LOOKUP_END handlers, which intern column 1 of the reply, use
    // this same object as list key and monitor. The list is put in place before sending so rows
    // that arrive early are not lost.
    String tok = symbol.intern();
    List result = new ArrayList();
    lookupResults.put(tok, result);

    try {
      // send the request and wait for the result to come back
      addLock((Object)tok);
      // The request is sent while holding the monitor: the reply handler's notifyAll needs the
      // same monitor, so it cannot run between send and wait, and a quick reply cannot be missed
      // and leave the caller waiting the full 30 seconds.
      synchronized(tok) {
        send("LOOKUP \"" + tok + "\"");
        // wait for a bit, notify will be sent when results are ready
        tok.wait(DEFAULT_TIMEOUT);
      }
    }
    catch(Exception e) { e.printStackTrace(); }
    removeLock((Object)tok);

    // Removed so the map keeps no rows after the call; on a timeout the list holds whatever rows
    // arrived before it, possibly none.
    result = (List)lookupResults.remove(tok);
    if(Util.isEmpty(result)) return instruments;

    for(Iterator iter=result.iterator(); iter.hasNext(); ) {
      List item = (List)iter.next();
      // Columns 2, 8 and 9 hold type, exchange and currency. For example, with type "FUTURE", no
      // exchange and currency "USD", a row is kept only when column 2 is FUTURE and column 9 is
      // USD; column 8 is not checked.
      if((Util.compare(type, "ALL") || Util.compare(item.get(2), type)) && (Util.isEmpty(origExch) || Util.compare(item.get(8), origExch)) &&
          (Util.isEmpty(origCcy) || Util.compare(item.get(9), origCcy))) {
        MWInstrument instr = parseInstrument(item);
        if(instr != null) { instruments.add(instr); }
      }
    }

    return instruments;
  }

  /**
   * Builds or refreshes an instrument from a CONTRACT or OPTION row: column 6 symbol, 8 exchange,
   * 9 currency, 10 expiry in milliseconds, 11 minimum tick, 14 point value. An instrument already
   * known under the symbol is corrected field by field and saved only when something changed;
   * otherwise a new one is built from the same row plus product (4), base symbol (5), description
   * (7), precision (13), strike (15) and put/call flag (16). Returns null only for an empty row.
   */
  private MWInstrument parseInstrument(List items) {
    if(Util.isEmpty(items)) { return null; }
    String symbol=(String)items.get(6);
    String exchange=(String)items.get(8);
    String currency=(String)items.get(9);
    long expiry=Util.toLong((String)items.get(10));
    double pntVal=Util.toDouble((String)items.get(14));
    double minTick=Util.toDouble((String)items.get(11));
    // Column 0 is the message type, so every row that came in an OPTION reply gets a tick of 0.01
    // whatever column 11 says; known options get the same below.
    if(Util.compare(items.get(0), "OPTION")) { minTick = .01; }

    MWInstrument instrument = MWInstrument.getStrict(symbol, getServiceId());
    if(instrument != null) {
      boolean modified=false;
      if(instrument.isOption()) { minTick = .01; }

      if(!Util.isEmpty(currency) && !Util.compare(currency, instrument.getCurrency())) {
        instrument.setCurrency(currency);
        modified=true;
      }
      // The stored expiry is replaced only when it differs by more than one day (86,400,000 ms),
      // so a server time of 16:00 against a stored 00:00 on the same date leaves it unchanged.
      if(expiry > 0 && Math.abs(instrument.getExpiryTime() - expiry) > 1000*60*60*24) {
        instrument.setExpiryDate(new Date(expiry));
        modified=true;
      }
      if(!Util.isEmpty(exchange) && !Util.compare(exchange, instrument.getExchange())) {
        instrument.setExchange(exchange);
        modified=true;
      }
      if(minTick != instrument.getMinTick()) {
        modified=true;
        instrument.setMinTick(minTick);
      }
      // A point value that parses to zero or less leaves the stored one in place.
      if(pntVal > 0 && pntVal != instrument.getPointValue()) {
        modified=true;
        instrument.setPointValue(pntVal);
      }
      if(instrument.isOption() && instrument.getContractSize() != 1) {
        modified=true;
        instrument.setContractSize(1);
      }
      if(modified) {
        // An update failure is ignored; the instrument returned still carries the corrected fields
        // in memory.
        try { MWInstrument.update(instrument); }
        catch(Exception e) { }
      }
      return instrument;
    }

    String product=(String)items.get(4);
    String product2=(String)items.get(7);
    int prec=Util.toInt((String)items.get(13));
    String opt = (String)items.get(16);
    InstrumentType type = convertInstrumentType((String)items.get(2));
    instrument = new MWInstrument(symbol, type, exchange, currency, getSource());

    // The product code is also stored as the underlying, which is what loadOptions2 matches
    // futures against when picking a contract for the options search.
    instrument.setUnderlying(product);
    instrument.setProductCode(product);

    instrument.setSourceDescription(product2);
    instrument.setBaseSymbol((String)items.get(5));
    if(expiry > 0) { instrument.setExpiryDate(new Date(expiry)); }
    instrument.setMinTick(minTick);
    // Only fractional ticks change the point size: a cash pair with tick 0.0001 gets 0.001, other
    // types get 1, and ticks of 1 or more leave the default.
    if(minTick < 1) {
      if(instrument.isCash()) instrument.setPointSize(minTick*10);
      else instrument.setPointSize(1);
    }
    // Precision 2 gives a P&L divisor of 10^2 = 100; zero or an unparseable value sets none.
    if(prec > 0) instrument.setPLDivisor(Math.pow(10, prec));
    if(pntVal > 0) { instrument.setPointValue(pntVal); }
    if(instrument.isOption()) {
      // Any flag other than "P", including an empty one, makes a call.
      instrument.setOptionType(Util.compare(opt, "P") ? OptionType.PUT : OptionType.CALL);
      instrument.setStrikePrice(Util.toDouble((String)items.get(15)));
      instrument.setContractSize(1);
    }
    return instrument;
  }

  @Override
  public MWInstrument findInstrument(String symbol, InstrumentType type, String exchange, String currency) {
    MWInstrument instr = MWInstrument.getStrict(symbol, getServiceId());
    if(instr != null) return instr;
    if(connection == null) return null;

    String tok = symbol.intern();
    List result = new ArrayList();
    lookupResults.put(tok, result);

    try {
      // send the request and wait for the result to come back
      addLock((Object)tok);
      synchronized(tok) {
        send("FIND \"" + tok + "\"");
        // wait for a bit, notify will be sent when results are ready
        tok.wait(DEFAULT_TIMEOUT);
      }
    }
    catch(Exception e) { }
    removeLock((Object)tok);

    // The rows are read but left in lookupResults; a later findInstrument for the symbol replaces
    // the list, and connect clears the map.
    result = (List)lookupResults.get(tok);
    if(Util.isEmpty(result)) return null;
    return parseInstrument((List)result.get(0));
  }

  @Override
  protected List getExpirations(String symbol, InstrumentType type, String exchange) {
    if (!isConnected()) return null; // not connected yet
    if (Util.isEmpty(symbol)) return null;
    symbol = symbol.toUpperCase();
    List expirations = new ArrayList();
    List instruments = loadOptions2(symbol);
    if (Util.isEmpty(instruments)) return expirations;
    // Iterates a copy, so OPTION replies still appending to the synchronized list cannot disturb
    // the loop.
    for (Iterator iterator = new ArrayList(instruments).iterator(); iterator.hasNext(); ) {
      MWInstrument instrument = (MWInstrument) iterator.next();
      Long t = new Long(instrument.getExpiryTime());
      if (!expirations.contains(t)) expirations.add(t);
    }
    Util.sort(expirations);
    return expirations;
  }

  @Override
  protected List getStrikes(String symbol, InstrumentType type, String exchange, Long expiry) {
    if (!isConnected()) return null; // not connected yet
    List strikes = new ArrayList();
    if (Util.isEmpty(symbol)) return strikes;
    symbol = symbol.toUpperCase();

    List instruments = loadOptions2(symbol);
    if (Util.isEmpty(instruments)) return strikes;

    for (Iterator iterator = new ArrayList(instruments).iterator(); iterator.hasNext(); ) {
      MWInstrument instrument = (MWInstrument) iterator.next();
      // The expiry must match to the millisecond here, while getOptionContracts compares only the
      // calendar date.
      if (expiry != null && instrument.getExpiryTime() != expiry.longValue()) continue;
      Double strike = new Double(instrument.getStrikePrice());
      if (!strikes.contains(strike)) strikes.add(strike);
    }
    Util.sort(strikes);
    return strikes;
  }

  @Override
  protected List getOptionContracts(String symbol, InstrumentType type, String exchange, OptionType optionType, Long expiry, Double strike, boolean allowInvalid) {
    if (!isConnected()) return null; // not connected yet
    List options = new ArrayList();
    if (Util.isEmpty(symbol)) return options;
    symbol = symbol.toUpperCase();
    List instruments = loadOptions2(symbol);
    if(Util.isEmpty(instruments)) return options;
    instruments = new ArrayList(instruments);
    // Expiries are compared as MM/DD/YYYY strings, so an option expiring at 10:00 matches a
    // request for 16:00 on the same day.
    String expirationDate = expiry == null ? "" : Util.formatMMDDYYYY(expiry.longValue());
    for (Iterator iterator = instruments.iterator(); iterator.hasNext(); ) {
      MWInstrument instrument = (MWInstrument) iterator.next();
      // Both sides go through the instrument's round, so a requested strike of 100.0000001 matches
      // a stored 100.0 whenever rounding to the tick makes them equal.
      if (strike != null && instrument.round(strike.doubleValue()) != instrument.round(instrument.getStrikePrice().doubleValue())) continue;
      if (optionType != null && instrument.getOptionType() != optionType) continue;
      if(expiry != null) {
        String d = Util.formatMMDDYYYY(instrument.getExpiryTime());
        if(!Util.compare(d, expirationDate)) continue;
      }
      options.add(instrument);
    }
    return options;
  }

  /**
   * Returns the options of an underlying, loading them once per session and caching them in
   * optionsByUnderlying. The search is sent for the nearest future of the underlying that expires
   * at least 15 days ahead; if there is none, the instrument named by the symbol is used and its
   * underlying becomes the cache key. The caller blocks on "<contract>:OPTION_SEARCH", which
   * OPTIONS_COUNT for zero results, the last OPTIONS_END, or a NOT_FOUND for the contract wakes.
   */
  private List loadOptions2(String symbol) {
    if(connection == null) return Collections.EMPTY_LIST;
    if(Util.isEmpty(symbol)) return Collections.EMPTY_LIST;
    symbol = symbol.toUpperCase();

    List opts = (List)optionsByUnderlying.get(symbol);
    if(!Util.isEmpty(opts)) return opts;

    // use the nearest future contract of this underlying for the options search
    MWInstrument nearest=null;
    for(Iterator iter = MWInstrument.getAll().iterator(); iter.hasNext(); ) {
      MWInstrument instr = (MWInstrument)iter.next();
      if(!instr.isFuture()) continue;
      if(!Util.compareIgnoreCase(symbol, instr.getUnderlying())) continue;
      if(instr.getExpiryDate() == null) continue;
      // 15 days is 1,296,000,000 ms, which still fits in an int. A future expiring in 10 days is
      // skipped, so the search does not use a contract that close to expiry.
      if(instr.getExpiryDate().getTime() < getCurrentTime() + 1000*60*60*24*15) continue;
      if(nearest == null) nearest = instr;
      else if(instr.getExpiryDate().getTime() < nearest.getExpiryDate().getTime()) nearest = instr;
    }
    if(nearest == null) {
      nearest = MWInstrument.get(symbol, getServiceId());
      if(nearest != null) { 
        symbol = nearest.getUnderlying();
      }
    }
    if(nearest == null) {
      Util.log.warning("OECService::loadOptions() nearest contract not found for: " + symbol);
      return Collections.EMPTY_LIST;
    }

    // An empty list is cached before sending; since the lookup above skips empty lists, a search
    // that found nothing is retried on the next call. Rows are appended under column 4 of each
    // OPTION reply and read back under this symbol, so they show up here only where the two match.
    opts = Collections.synchronizedList(new ArrayList());
    optionsByUnderlying.put(symbol, opts);

    String req = "OPTIONS \"" + nearest.getSymbol(getServiceId()) + "\"";

    Util.log.info(req);
    long start = System.currentTimeMillis();
    // The OPTIONS_COUNT and OPTIONS_END handlers append ":OPTION_SEARCH" to the request id from
    // the reply, so the reply must carry the contract symbol sent here for the wakeup to reach
    // this monitor.
    String reqTok = (nearest.getSymbol(getServiceId()) + ":OPTION_SEARCH").intern();
    try {
      addLock((Object)reqTok);
      // Registered so a NOT_FOUND for the contract ends the wait early.
      addWaiter(nearest.getSymbol(getServiceId()), (Object)reqTok);

      synchronized(reqTok) {
        send(req);
        reqTok.wait(DEFAULT_TIMEOUT);
      }
      removeWaiter(nearest.getSymbol(getServiceId()), (Object)reqTok);
    }
    catch(Exception e) { e.printStackTrace(); }
    removeLock((Object)reqTok);
    long delta = System.currentTimeMillis() - start;

    // One retry, only when the first attempt ended within 5 seconds and found nothing. For
    // example, an empty answer after 1 second leads to a 5 second pause and a second request,
    // while a wait that ran out its 30 second timeout is not repeated.
    if(delta < 1000*5 && Util.isEmpty((Collection)optionsByUnderlying.get(symbol))) {
      // failed or none found. Try again in a bit
      try { Thread.sleep(1000*5); }
      catch(Exception e) { }    

      try {
        Util.log.warning("OECService::loadOptions() no options found searching again: " + symbol);
        addLock((Object)reqTok);
        addWaiter(nearest.getSymbol(getServiceId()), (Object)reqTok);

        synchronized(reqTok) {
          send(req);
          reqTok.wait(DEFAULT_TIMEOUT);
        }
        removeWaiter(nearest.getSymbol(getServiceId()), (Object)reqTok);
      }
      catch(Exception e) { e.printStackTrace(); }
      removeLock((Object)reqTok);
    }

    opts = (List)optionsByUnderlying.get(symbol);
    return opts;
  }

  @Override
  protected void updateSubscriptions(List snewUSubs, List sremUSubs, List snewL2Subs, List sremL2Subs, List dnewUSubs, List dremUSubs) {
    // send live updates subscriptions
    for(Iterator iter = snewUSubs.iterator(); iter.hasNext(); ) {
      LiveTicker feed = (LiveTicker)iter.next();
      MWInstrument instrument = feed.getInstrument();
      subscribeInstrument(instrument);
      send("SUB \"" + feed.getSymbol(getServiceId()) + "\"");
    }
    for(Iterator iter = sremUSubs.iterator(); iter.hasNext(); ) {
      LiveTicker feed = (LiveTicker)iter.next();
      send("UNSUB \"" + feed.getSymbol(getServiceId()) + "\"");
    }
    for(Iterator iter = snewL2Subs.iterator(); iter.hasNext(); ) {
      LiveTicker feed = (LiveTicker)iter.next();
      MWInstrument instrument = feed.getInstrument();
      AlertSnapshot depth = getDepthBook(feed);
      if(depth == null) {
        depth = new AlertSnapshot(feed);
        setDepthBook(feed, depth);
      }
      subscribeInstrument(instrument);
      send("SUBL2 \"" + instrument.getSymbol(getServiceId()) + "\"");
    }
    for(Iterator iter = sremL2Subs.iterator(); iter.hasNext(); ) {
      LiveTicker feed = (LiveTicker)iter.next();
      MWInstrument instrument = (MWInstrument)feed.getInstrument();
      removeDepthBook(feed);
      send("UNSUBL2 \"" + instrument.getSymbol(getServiceId()) + "\"");
    }
  }

  /**
   * Resends SUB and SUBL2 for every current quote and depth subscription, as connect does after
   * logging in; nothing is sent once the service is stopped.
   */
  private void subscribeAll() {
    if(isStopped()) return;
    List snapshots = getQuoteSubscriptions();
    for(Iterator iter = snapshots.iterator(); iter.hasNext(); ) {
      LiveTicker feed = (LiveTicker)iter.next();
      MWInstrument instrument = (MWInstrument)feed.getInstrument();
      subscribeInstrument(instrument);
      send("SUB \"" + feed.getSymbol(getServiceId()) + "\"");
    }

    snapshots = getDepthSubscriptions();
    for(Iterator iter = snapshots.iterator(); iter.hasNext(); ) {
      LiveTicker feed = (LiveTicker)iter.next();
      MWInstrument instrument = (MWInstrument)feed.getInstrument();
      subscribeInstrument(instrument);
      send("SUBL2 \"" + feed.getSymbol(getServiceId()) + "\"");
    }
  }

  @Override
  public boolean connect(Credentials creds, boolean authOnly) throws MWException {
    int port = 9200;
    String ip = "sim.gainfutures.com";
    if(Util.compareIgnoreCase(creds.getEnvironment(), "Live")) ip = "prod.gainfutures.com";
    else if(Util.compareIgnoreCase(creds.getEnvironment(), "API")) ip = "api.gainfutures.com";
    // The setting oec.url (host:port) takes the place of the host chosen, e.g. for a server on this computer.
    String url = System.getProperty("oec.url", ip + ":" + port);
    // The port follows the last colon: "localhost:9300" gives host localhost and port 9300, while
    // a value with no colon is taken whole as the host and keeps port 9200.
    int colon = url.lastIndexOf(':');
    ip = colon > 0 ? url.substring(0, colon) : url;
    if(colon > 0) port = Util.toInt(url.substring(colon + 1));

    // Reset so the pseudo-tick mode is decided afresh by the new session's ERROR replies.
    subscriptionLimited = false;
    trackedSymbols.clear();

    if(authOnly) {
      OECConnection oecConnection = new OECConnection(this);
      oecConnection.start();
      try {
        oecConnection.login(creds.getUsername(), creds.getPassword(), ip, port);
      }
      catch(MWException e) { oecConnection.stop(); throw e; }
      oecConnection.stop();
      return true;
    }

    if(connection == null) {
      connection = new OECConnection(this);
      connection.start();
    }

    connection.login(creds.getUsername(), creds.getPassword(), ip, port);

    // Cleared after login succeeds; dropping contractPrecisions makes every contract go through
    // FIND again when subscribeAll replays the subscriptions.
    contractPrecisions.clear();
    barRequests.clear();
    tickRequests.clear();
    lookupResults.clear();
    requestTickers.clear();
    waiters.clear();
    orderMessages.clear();
    pendingRequests.clear();

    resetState();
    fireConnected();

    quotesOn = true;

    send("QUOTES ON");
    send("EXCHANGES");

    // The replay runs on the scheduler because subscribeInstrument can block for up to 30 seconds
    // per contract, which would otherwise hold connect.
    Scheduler.execute(() -> { subscribeAll(); } );

    return true;
  }

  @Override
  public void disconnect() {
    try {
      quotesOn = false;
      if(connection != null) { 
        connection.send("DISCONNECT"); 
        connection.stop();
      }
      connection = null;
    }
    catch(Exception e) { e.printStackTrace(); }
    finally {
      fireDisconnected();
    }
  }

  @Override
  protected void cleanup() { 
    super.cleanup();
    fireDisconnected();
  }

  @Override
  public List getTicks(BarDataRequest req, long startTime, long endTime) {
    // no tick data is requested for ranges ending more than 15 days back
    if(endTime < getCurrentTime() - 1000*60*60*24*15) return new ArrayList();

    MWInstrument i = req.getInstrument();
    if(i.isCustomContinuous()) i = i.getActiveContract();
    List ticks = new ArrayList();
    List tmp = requestTicks(i, startTime, endTime);
    if(!Util.isEmpty(tmp)) ticks.addAll(0, tmp);

    while(tmp != null && tmp.size() >= 60000 && !req.isCancelled()) {
      // ask for more
      tmp = requestTicks(i, startTime, ((MarketTick)tmp.get(0)).getTime());
      if(!Util.isEmpty(tmp)) ticks.addAll(0, tmp);
    }

    if(Util.isEmpty(ticks)) return ticks;

    return ticks;
  }

  /**
   * Sends TICKS for one range and blocks until the D END for "symbol:T", a NOT_FOUND for the
   * symbol, or 120 seconds. Returns null when not connected and the ticks sorted otherwise. An
   * interrupted wait and a wait that ran out the full timeout both raise E_DATA_TIMEOUT, and
   * rethrow passes any exception on unchanged.
   */
  private List requestTicks(MWInstrument instr, long startTime, long endTime) {
    try {
      if(!isConnected()) return null; // not connected
      subscribeInstrument(instr);

      ArrayList ticks = new ArrayList(1000);

      long time = getCurrentTime();
      // An end in the future is moved to one minute past Util.roundMinute of the current time; a
      // start after the end becomes one hour before it.
      if(endTime > time) { endTime = Util.roundMinute(time) + 1000*60; }
      if(startTime > endTime) startTime = endTime - (1000*60*60);

      String sym = instr.getHistoricalSymbol(getServiceId());
      // D TICK and END rows build their key from columns 2 and 3, so the reply must carry this
      // historical symbol and "T".
      String id = (sym + ":T").intern();

      time = System.currentTimeMillis();
      tickRequests.put(id, ticks);
      requestTickers.put(id, LiveTicker.get(instr));
      addWaiter(sym, (Object)id);
      try {
        addLock((Object)id);
        synchronized(id) {
          send("TICKS \"" + sym + "\" " + startTime + " " + endTime);
          // wait if not already done
          id.wait(LONG_TIMEOUT);
        }
      }
      catch(Exception e) { throw new MWException(ConnectionErrorCode.E_DATA_TIMEOUT, sym); }
      finally { removeLock((Object)id); removeWaiter(sym, (Object)id); requestTickers.remove(id); tickRequests.remove(id);  }

      if(System.currentTimeMillis()-time >= LONG_TIMEOUT) throw new MWException(ConnectionErrorCode.E_DATA_TIMEOUT, sym);

      Util.sort(ticks);
      return ticks;
    }
    catch(Throwable t) { throw rethrow(t); }
  }

  /**
   * Appends a lock object to the symbol's list, creating the list on first use; lists stay in the
   * map when emptied and go only when connect clears it.
   */
  private void addWaiter(String symbol, Object obj) {
    synchronized(waiters) {
      List list = (List)waiters.get(symbol);
      if(list == null) {
        list = new ArrayList();
        waiters.put(symbol, list);
      }
      list.add(obj);
    }
  }

  /**
   * Removes one lock object; a symbol with no list or an empty one is left as is.
   */
  private void removeWaiter(String symbol, Object obj) {
    synchronized(waiters) {
      List list = (List)waiters.get(symbol);
      if(Util.isEmpty(list)) return;
      list.remove(obj);
    }
  }

  @Override
  public List getHistoricalBars(BarDataRequest req, long startTime, long endTime) throws MWException {
    MWInstrument i = req.getInstrument();
    int barSize = req.getBarMinutes();
    ArrayList bars = new ArrayList();

    long time = getCurrentTime();
    if(endTime > time) endTime = Util.roundMinute(time);

    String sym = i.getHistoricalSymbol(getServiceId());
    subscribeInstrument(i);

    String id = (sym + ":" + barSize).intern();

    time = System.currentTimeMillis();
    // Save off the request so the results can be saved off and the request can block and wait for results
    barRequests.put(id, bars);
    requestTickers.put(id, LiveTicker.get(i));
    addWaiter(sym, (Object)id);

    try {
      // send the requests and wait for them to be ready
      addLock((Object)id);
      synchronized(id) {
        send("BARS \"" + sym + "\" " + barSize + " " + startTime + " " + endTime);
        // wait if not already done
        id.wait(LONG_TIMEOUT);
      }
    }
    catch(Exception e) { throw new MWException(ConnectionErrorCode.E_DATA_TIMEOUT, sym); }
    finally  { removeLock((Object)id); removeWaiter(sym, (Object)id); requestTickers.remove(id); barRequests.remove(id); }

    if(System.currentTimeMillis()-time >= LONG_TIMEOUT) throw new MWException(ConnectionErrorCode.E_DATA_TIMEOUT, sym);

    return bars;
  }

  @Override
  public void submitOcoOrders(List list) {
    String cmd = "SUBMIT_OCO_ORDER";
    for(Iterator iter = list.iterator(); iter.hasNext(); ) {
      MWOrder order = (MWOrder)iter.next();
      String type = buildOrderCommand(order);
      type = Util.replace(type, "\"", "\"\"");
      cmd += " \"" + type + "\"";
    }
    send(cmd);
  }

  /**
   * Builds the argument list of an order command: account, symbol, tag, side, type, TIF, absolute
   * rounded quantity, then the prices the type needs. For example a buy limit for 2 at 101.5 gives
   * "ACC XYZ MWTAG-... B LMT DAY 2 101.5". Symbol and tag are quoted when they contain a space or
   * comma. Types without a case here, such as MOC or TRAILLMT, give an empty string.
   */
  private String buildOrderCommand(MWOrder order) {
    String tag = buildTag(order);
    // re-use the tag if this is a cancel/replace
    if(order.isCancelReplaceInProgress() && !Util.isEmpty(order.getTag())) tag = order.getTag();

    String acct = order.getAccountID();
    String sym = order.getAcctInstrument().getSymbol(getServiceId());
    String side = toActionCode(order.getAction());
    String typeCode = toTypeCode(order.getType());
    String tif = toTifCode(order.getAdjustedTif());
    int qty = Math.round(Math.abs(order.getAdjustedQuantity()));
    // The tag is interned and stored on the order before sending, because the caller waits on this
    // interned instance and notifyOrderWaiters locks order.getTag().intern(), the same object.
    tag = tag.intern();
    order.setTag(tag);
    Ticker ticker = order.getTicker();

    String st = tag;
    if(sym.indexOf(' ') >= 0 || sym.indexOf(',') >= 0) sym = '"' + sym + '"';
    if(st.indexOf(' ') >= 0 || st.indexOf(',') >= 0) st = '"' + st + '"';

    switch (order.getType()) {
      case TRAIL: {
        // A trailing order also carries the current buy or sell price from the order's ticker as
        // its trigger.
        float trig = order.isBuy() ? ticker.getBuyPrice() : ticker.getSellPrice();
        return acct + " " + sym + " " + st + " " + side + " " + typeCode + " " + tif + " " + qty + " " + order.getAdjustedAuxPrice() + " " + trig;
      }
      case MIT: return acct + " " + sym + " " + st + " " + side + " " + typeCode + " " + tif + " " + qty + " " + order.getAdjustedTriggerPrice();
      case STP: return acct + " " + sym + " " + st + " " + side + " " + typeCode + " " + tif + " " + qty + " " + order.getAdjustedAuxPrice();
      case LMT: return acct + " " + sym + " " + st + " " + side + " " + typeCode + " " + tif + " " + qty + " " + order.getAdjustedLimitPrice();
      case MKT: case MKTOPEN: return acct + " " + sym + " " + st + " " + side + " " + typeCode + " " + tif + " " + qty;
      case STPLMT: return acct + " " + sym + " " + st + " " + side + " " + typeCode + " " + tif + " " + qty + " " + order.getAdjustedLimitPrice() + " " + order.getAdjustedAuxPrice();
      default: return "";
    }
  }

  @Override
  public void placeOrder2(MWOrder order) throws MWException {
    // if this is part of a OCO/OSO, see if we are attached or not
    MWOrder parent = order.getParentOrder(); 
    // See if we should submit as an OSO order
    if(!order.isForceClientAttached() && (order.getLimitOrder() != null || order.getStopTrailOrder() != null)) {
      submitOsoOrder(order);
      return;
    }
    // If this is a child order (stop or limit) the parent will get placed and that will trigger the child order get placed
    else if(parent != null && !parent.isForceClientAttached()) {
      if(!parent.isNew()) { Util.log.warning("OECService::placeOrder() parent order is not new! " + order); return; }
      submitOsoOrder(parent);
      return;
    }

    if(!order.isNew()) return;
    String sym = order.getAcctInstrument().getSymbol(getServiceId());
    String req = buildOrderCommand(order);
    String id = order.getTag().intern();
    // Clears any earlier outcome for this id and tag so the wait below cannot pick up a stale
    // SUCCESS.
    clearOrderMessage(order);

    String cmd = "SUBMIT_ORDER ";
    cmd += req;

    try {
      addLock((Object)id);
      synchronized(id) {
        send(cmd);
        id.wait(DEFAULT_TIMEOUT);
      }
    }
    catch(Exception e) { }
    removeLock((Object)id);

    String msg = takeOrderMessage(order);
    if(Util.isEmpty(msg)) {
      Util.log.warning("OECService::placeOrder() no message returned when placing order: " + order);
      throw new MWException(ConnectionErrorCode.E_ORDER_TIMEOUT, order.getOrderId(), sym, "");
    }
    // Checked before the text, since for a rejection the message is the reason text, not SUCCESS.
    if(order.isRejected()) return;

    msg = msg.trim();
    if(!Util.compare(msg, "SUCCESS")) throw new MWException(ConnectionErrorCode.E_PLACE_ORDER, msg);

    // On success the pending edits become the order's state and the directory is told, including
    // an estimated queue position.
    order.commitChanges();
    OrderDirectory.orderModified(order.getOrderId());
    OrderDirectory.setEstPositionInQueue(order);
  }

  /**
   * Sends one SUBMIT_OSO_ORDER with the parent command followed by the limit and stop commands
   * when present, each quoted with inner quotes doubled. The wait uses the stop order's tag, or
   * the limit's when there is no stop, while the outcome is read under the parent's id and tag. On
   * SUCCESS every order that was sent commits its changes.
   */
  private void submitOsoOrder(MWOrder parent) throws MWException {
    String cmd = "SUBMIT_OSO_ORDER";
    cmd += " \"" + Util.replace(buildOrderCommand(parent), "\"", "\"\"") + "\"";
    MWOrder limit = parent.getLimitOrder();
    if(limit != null) {
      cmd += " \"" + Util.replace(buildOrderCommand(limit), "\"", "\"\"") + "\"";
    }
    MWOrder stop = parent.getStopTrailOrder();
    if(stop != null) {
      cmd += " \"" + Util.replace(buildOrderCommand(stop), "\"", "\"\"") + "\"";
    }

    String id = (stop == null ? (limit == null ? "" : limit.getTag()) : stop.getTag()).intern();
    try {
      addLock((Object)id);
      synchronized(id) {
        send(cmd);
        id.wait(DEFAULT_TIMEOUT);
      }
    }
    catch(Exception e) { }
    removeLock((Object)id);

    String msg = takeOrderMessage(parent);

    if(Util.isEmpty(msg)) {
      Util.log.warning("OECService::placeOSO() no message returned when placing order: " + parent);
      throw new MWException(ConnectionErrorCode.E_ORDER_TIMEOUT, parent.getOrderId(), parent.getAcctInstrument().getSymbol(getServiceId()), "");
    }
    if(parent.isRejected()) return;
    msg = msg.trim();
    if(!Util.compare(msg, "SUCCESS")) throw new MWException(ConnectionErrorCode.E_PLACE_ORDER, msg);

    parent.commitChanges();
    if(limit != null) limit.commitChanges();
    if(stop != null) stop.commitChanges();
    OrderDirectory.orderModified(parent.getOrderId());
  }

  @Override
  public void cancelOrder(MWOrder order) {
    try {
      String orderId = order.getOrderId().intern();
      clearOrderMessage(order);

      long tm = System.currentTimeMillis();
      try {
        addLock((Object)orderId);
        synchronized(orderId) {
          send("CANCEL_ORDER " + orderId);
          orderId.wait(DEFAULT_TIMEOUT);
        }
      }
      catch(Exception e) { }
      removeLock((Object)orderId);
      long delta = System.currentTimeMillis() - tm;
      String msg = takeOrderMessage(order);

      if(Util.isEmpty(msg) && !order.isCancelled() && !order.isCancelReplaceInProgress() && delta > 1000*10) {
        throw new MWException(ConnectionErrorCode.E_ORDER_TIMEOUT, order.getOrderId());
      }

      // if msg is null, most likely a cancel/replace happened and the order.isCancelReplaceInProgress() == true
      if(Util.isEmpty(msg)) return;

      msg = msg.trim();
      if(!Util.compareIgnoreCase(msg, "SUCCESS")) throw new MWException(ConnectionErrorCode.E_CANCEL_ORDER, msg);
    }
    catch(Throwable e) { throw rethrow(e); }
  }

  @Override
  public void modifyOrder(MWOrder order) throws MWException {
    boolean resetPos = shouldResetQueuePosition(order);
    // Check for forex orders, they need to be done via cancel/replace
    if(order.isMarket() || !order.getAcctInstrument().isCash()) {
      String orderId = order.getOrderId();
      String sym = order.getAcctInstrument().getSymbol(getServiceId());
      String tif = toTifCode(order.getAdjustedTif());
      int qty = Math.round(order.getAdjustedQuantity());

      orderId = orderId.intern();
      LiveTicker feed = LiveTicker.get(order.getInstrument());

      String cmd = "";
      switch (order.getType()) {
        case TRAIL: {
          float trig = order.isBuy() ? feed.getBuyPrice() : feed.getSellPrice();
          cmd = "REPLACE_ORDER " + orderId + " " + tif + " " + qty + " " + order.getAdjustedAuxPrice() + " " + trig;
          break;
        }
        case MIT: cmd = "REPLACE_ORDER " + orderId + " " + tif + " " + qty + " " + order.getAdjustedTriggerPrice(); break;
        case STP: cmd = "REPLACE_ORDER " + orderId + " " + tif + " " + qty + " " + order.getAdjustedAuxPrice(); break;
        case LMT: cmd = "REPLACE_ORDER " + orderId + " " + tif + " " + qty + " " + order.getAdjustedLimitPrice(); break;
        case MKT: case MKTOPEN: cmd = "REPLACE_ORDER " + orderId + " " + tif + " " + qty; break;
        case STPLMT: cmd = "REPLACE_ORDER " + orderId + " " + tif + " " + qty + " " + order.getAdjustedLimitPrice() + " " + order.getAdjustedAuxPrice(); break;
      }

      // A type with no case above, such as TRAILLMT, sends nothing and returns without error.
      if(Util.isEmpty(cmd)) return;

      try {
        addLock((Object)orderId);
        synchronized(orderId) {
          send(cmd);
          orderId.wait(DEFAULT_TIMEOUT);
        }
      }
      catch(Exception e) { }
      removeLock((Object)orderId);
      String msg = takeOrderMessage(order);

      if(Util.isEmpty(msg)) {
        throw new MWException(ConnectionErrorCode.E_ORDER_TIMEOUT, order.getOrderId(), sym, "");
      }

      msg = msg.trim();
      if(!Util.compareIgnoreCase(msg, "SUCCESS")) throw new MWException(ConnectionErrorCode.E_MODIFY_ORDER, msg);

      order.commitChanges();
      if(resetPos) OrderDirectory.setEstPositionInQueue(order);
      OrderDirectory.orderModified(order.getOrderId());
    }
    else {
      // non-market forex order, done via cancel/replace
      TIF tif = order.getAdjustedTif();
      int qty = Math.round(order.getAdjustedQuantity());
      float limit = order.getAdjustedLimitPrice();
      float aux = order.getAdjustedAuxPrice();
      // The requested TIF, quantity and prices were read before the cancel and are written back
      // after it, so the new placement uses them whatever the cancel's handling did to the order.
      // The in-progress flag keeps cancelOrder from timing out, keeps ORDER_COMMAND from marking
      // the order cancelled in the directory, keeps loadOrder2 from firing modifications and makes
      // buildOrderCommand reuse the tag.
      order.setCancelReplaceInProgress(true);
      try {
        // Events stay off while status and fields are rewritten; they are switched back on both
        // when the cancel fails and before the new placement.
        order.disableEvents();
        try { cancelOrder(order); }
        catch(Throwable t) { order.enableEvents(); throw rethrow(t); }
        // Status NEW lets placeOrder2 pass its isNew check.
        order.setStatus(OrderStatus.NEW);
        order.setAdjustedTif(tif);
        order.setAdjustedQuantity(qty);
        switch (order.getType()) {
          case LMT: order.setAdjustedLimitPrice(limit); break;
          case MIT: case TRAIL: case STP: order.setAdjustedAuxPrice(aux); break;
          case STPLMT: order.setAdjustedLimitPrice(limit); order.setAdjustedAuxPrice(aux); break;
        }
        order.enableEvents();
        placeOrder2(order);
      } finally {
        order.setCancelReplaceInProgress(false);
      }
    }
  }

  @Override
  public void loadOrders() {
    if (!isConnected()) return; // not connected yet

    OrderDirectory.clearOrders(this);
    try {
      synchronized(orderSync) {
        send("ORDERS");
        orderSync.wait(DEFAULT_TIMEOUT);
      }
    }
    catch(Exception e) { e.printStackTrace(); }
  }

  @Override
  public void loadAccounts() {
    if (!isConnected()) return; // not connected yet

    boolean loaded = !Util.isEmpty(getAccounts());
    try {
      synchronized(accountSync) {
        send("ACCOUNTS");
        accountSync.wait(DEFAULT_TIMEOUT);
      }
    }
    catch(Exception e) { e.printStackTrace(); }

    // If there were no accounts before the request, then load the default one
    if(!loaded) loadDefaultAccount();
  }

  @Override
  public void loadTrades() {
    Execution lastE = Executions.getLatest(getServiceId());
    if(lastE != null) requestTrades(lastE.getTime());
    else requestTrades(0);
  }

  private void requestTrades(long time) {
    try {
      synchronized(tradeSync) {
        send("TRADES");
        tradeSync.wait(DEFAULT_TIMEOUT);
      }
    }
    catch(Exception e) { e.printStackTrace(); }
  }

  @Override
  public void loadPositions() {
    resetPositions();
    try {
      synchronized(positionSync) {
        send("POSITIONS");
        positionSync.wait(DEFAULT_TIMEOUT);
      }
    }
    catch(Exception e) { e.printStackTrace(); }
  }

  @Override
  public void dispatchMessage(List items) {
    // quotes are handled right away, everything else is queued
    if(Util.in((String)items.get(0), new String[] { "U", "T", "L2", "HIST"})) consumeQuote(items);
    else enqueue((Object)items);
  }

  /**
   * Turns the reject bit mask into text, one localized line per set bit with the offending value:
   * 1 account, 2 side, 4 quantity, 8 contract, 16 type, 32 price, 64 second price. For example 36
   * = 4 + 32 gives a quantity line, then a price line whose price is the limit for limit orders
   * and the aux price otherwise. Zero gives null.
   */
  private String buildRejectMessage(int reject, MWOrder order) {
    if(reject == 0) return null;
    String reason = "";

    if((reject & 1) == 1) { reason += getString("OEC_INVALID_ACCOUNT", order.getAccountID()) + "\r\n"; }
    if((reject & 2) == 2) { reason += getString("OEC_INVALID_SIDE", order.getAction()) + "\r\n"; }
    if((reject & 4) == 4) { reason += getString("OEC_INVALID_QUANTITY", Integer.valueOf(Math.round(order.getAdjustedQuantity()))) + "\r\n"; }
    if((reject & 8) == 8) { reason += getString("OEC_INVALID_CONTRACT", order.getAcctInstrument().getSymbol(getServiceId())) + "\r\n"; }
    if((reject & 16) == 16) { reason += getString("OEC_INVALID_TYPE", order.getType()) + "\r\n"; }
    if((reject & 32) == 32) {
      float price = order.isLimit() ? order.getAdjustedLimitPrice() : order.getAdjustedAuxPrice();
      reason += getString("OEC_INVALID_PRICE", Float.valueOf(price)) + "\r\n";
    }
    if((reject & 64) == 64) { reason += getString("OEC_INVALID_PRICE2", Float.valueOf(order.getAdjustedLimitPrice())) + "\r\n"; }
    return reason;
  }

  /**
   * Applies an open position row: column 2 account, 4 symbol, 7 average price, 8 quantity, 11
   * initial margin, 12 maintenance margin, 14 commission, under the id "account:symbol". A
   * position that is missing or closed is replaced by a new one and reported as created; otherwise
   * an update fires only when price, quantity or commission changed, so a margin-only change
   * updates the fields silently.
   */
  private void loadPosition2(List item) {
    String sym = (String)item.get(4);
    String acct = (String)item.get(2);
    String posId = (acct + ":" + sym).intern();
    MWInstrument i = MWInstrument.get(sym, getServiceId());
    // An unknown symbol is resolved on the scheduler with FIND, registered and the same row
    // applied again, by which time later rows may already have been applied; if the contract
    // cannot be found the row is dropped with a warning. The trade, closed position and order
    // loaders use the same pattern.
    if(i == null) {
      Scheduler.execute(() -> {
        MWInstrument instr = findInstrument(sym, null, null, null);
        if(instr == null) { Util.log.warning("OECService::loadPosition() instrument not found for POSITION: " + sym); return; }
        MWInstrument.create(instr); 
        loadPosition2(item);
      });
      return;
    }

    int qty = Util.toInt((String)item.get(8));
    boolean fireCreate=false;
    Position p = Positions.find(posId);
    LiveTicker feed = LiveTicker.get(i);
    if(p == null || p.isClosed()) {
      // a new position
      p = new Position(posId, acct, "", feed, true, getSource());
      fireCreate = true;
    }

    float avgPrice = Util.toFloat((String)item.get(7));
    double commission = Util.toDouble((String)item.get(14));

    p.setInitialMargin(Util.toDouble((String)item.get(11)));
    p.setMaintenanceMargin(Util.toDouble((String)item.get(12)));

    boolean fireChange = fireCreate;
    if(avgPrice != p.getAvgPrice() || qty != Math.round(p.getQuantity()) || commission != p.getCommission()) {
      p.setAvgPrice(avgPrice);
      p.setQuantity(qty);
      p.setCommission(commission);
      p.updateMarketValue();
      p.updateUnrealizedPnL();

      fireChange = true;
    }

    if(fireCreate) { Positions.created(p); }
    else if(fireChange) { Positions.updated(p); }
  }

  /**
   * Applies a closed position row: column 1 server id, 3 account, 5 symbol, 8 quantity, 9 P&L, 10
   * commission, 11 open price, 12 closed quantity, 13 close price. The id
   * "account:symbol:serverId:C" keeps each closed position apart from the open one on the same
   * symbol.
   */
  private void loadClosedPosition2(List item) {
    String posId = (String)item.get(1);
    String sym = (String)item.get(5);
    String accountId = (String)item.get(3);

    posId = (accountId + ":" + sym + ":" + posId + ":C").intern();
    MWInstrument i = MWInstrument.get(sym, getServiceId());
    if(i == null) {
      Scheduler.execute(() -> {
        MWInstrument instr = findInstrument(sym, null, null, null);
        if(instr == null) { Util.log.warning("OECService::loadClosedPosition() instrument not found for POSITION: " + sym); return; }
        MWInstrument.create(instr); 
        loadClosedPosition2(item);
      });
      return;
    }

    double qty = Util.toDouble((String)item.get(8));
    double pnl = Util.toDouble((String)item.get(9));
    double commission = Util.toDouble((String)item.get(10));
    float open = Util.toFloat((String)item.get(11));
    float close = Util.toFloat((String)item.get(13));
    int closedQty = Util.toInt((String)item.get(12));
    boolean long_ = true;
    float avgPrice = open;
    float avgClosePrice = close;
    // Direction comes from the price movement against the sign of column 8. For example open 100,
    // close 98 and quantity 2 count as short: average price 98, close price 100 and quantity minus
    // the absolute closed quantity. Equal prices count as long.
    if((close < open && qty > 0) || (close > open && qty < 0)) {
      long_ = false;
      avgPrice = close;
      avgClosePrice = open;
    }

    Position pos = Positions.find(posId);
    boolean fireCreate = pos == null;
    if(pos == null) pos = new Position(posId, accountId, posId, LiveTicker.get(i), false, getSource());
    pos.setAvgPrice(avgPrice);
    pos.setAvgClosePrice(avgClosePrice);

    if(long_) { pos.setQuantity(Math.abs(closedQty)); }
    else { pos.setQuantity(-1 * Math.abs(closedQty)); }
    pos.setClosedQuantity(pos.getQuantity());

    pos.setCommission(commission);
    pos.setInterest(0.0);
    pos.setPnl(pnl);

    if(fireCreate) { Positions.created(pos); }
    else { Positions.updated(pos); }
  }

  /**
   * Registers a trade row once per execution and order id: column 1 execution id, 2 order id, 3
   * exchange, 4 side code, 5 symbol, 6 time, 7 commission, 8 price, 9 size.
   */
  private void loadTrade2(List item) {
    String sym = (String)item.get(5);
    MWInstrument i = MWInstrument.get(sym, getServiceId());
    if(i == null) {
      Scheduler.execute(() -> {
        MWInstrument instr = findInstrument(sym, null, null, null);
        if(instr == null) { Util.log.warning("OECService::loadTrade() instrument not found for TRADE: " + sym); return; }
        MWInstrument.create(instr); 
        loadTrade2(item);
      });
      return;
    }

    String execId = (String)item.get(1);
    String orderId = (String)item.get(2);
    String exch = (String)item.get(3);
    OrderAction action = convertOrderAction3((String)item.get(4));
    long time = Util.toLong((String)item.get(6));
    float commission = Util.toFloat((String)item.get(7));
    float price = Util.toFloat((String)item.get(8));
    int size = Util.toInt((String)item.get(9));

    if(!Executions.exists(execId, orderId)) {
      Executions.register(i, orderId, getBroker(), execId, null, null, exch, time, i.getExchange(), action, size, price, commission, true, 0);
    }
  }

  /**
   * Creates or refreshes an account from an ACCOUNT, SUMMARY_CHANGED or BALANCE_CHANGED row:
   * column 1 id, 2 name, 4 base currency (USD when empty), 5 a numeric code, 6 type, 7 read-only
   * when "1", then balances in columns 8 to 12. Only a new account goes through addAccount; an
   * existing one is changed in place.
   */
  private void loadAccount(List item) {
    boolean fireCreateEvent = false;
    String id = (String)item.get(1);
    id = id.intern();
    Account a = findAccount(id);
    if(a == null) {
      a = new Account((String)item.get(1));
      a.setUseAccountName(true);
      fireCreateEvent=true;
    }

    int value = Util.toInt((String)item.get(5));
    a.setAccountName((String)item.get(2));
    a.setBaseCurrency(Util.isEmpty((String)item.get(4)) ? "USD" : (String)item.get(4));
    a.setType((String)item.get(6));

    a.setReadOnly(Util.compare(item.get(7), "1"));

    a.setCashBalance(Util.toDouble((String)item.get(8)));
    a.setInitialMarginBalance(Util.toDouble((String)item.get(9)));
    a.setMaintenanceMargin(Util.toDouble((String)item.get(10)));
    a.setNetLiquidationValue(Util.toDouble((String)item.get(11))); 
    a.setSessionPL(Util.toDouble((String)item.get(12))); 

    // Code 5 or 6 adds cash support, code 8 adds nothing, and any other code adds futures, future
    // options and spreads. Types are only added here, so an account keeps those set earlier.
    if(value != 5 && value != 6) {
      if(value != 8) {
        a.addSupportedType(InstrumentType.FUTURE);
        a.addSupportedType(InstrumentType.FUTURE_OPTION);
        a.addSupportedType(InstrumentType.SPREAD);
      }
    }
    else a.addSupportedType(InstrumentType.CASH);

    if(fireCreateEvent) { addAccount(a); }
  }

  /**
   * Column 1 is the order id, also used as the tag for the search, and column 2 the reject mask.
   * The reason text becomes the order message and the order is marked rejected before its waiters
   * are woken, so placeOrder2 returns without an exception.
   */
  private void handleOrderRejected(List item) {
    String orderId = (String)item.get(1);
    orderId = orderId.intern();
    int reason = Util.toInt((String)item.get(2));
    MWOrder order = findOrder(orderId, orderId);
    if(order != null) {
      String msg = buildRejectMessage(reason, order);
      setOrderMessage(order, msg);
      order.setRejected(true);
      order.setRejectCode("REJECTED");
      order.setRejectReason(msg);
      OrderDirectory.orderRejected(orderId);
      notifyOrderWaiters(order);
    }
  }

  /**
   * Applies a fill report: column 3 order id, 5 time, 16 fill price used for both average and last
   * price, 17 filled quantity. Fewer filled than the rounded absolute quantity is a partial fill;
   * for example 3 of 5 leaves 2 remaining and wakes no one. A complete fill marks the order
   * filled, reloads trades when the fill is less than 5 minutes old and wakes the order's waiters.
   * Either way pending edits are discarded.
   */
  private void handleOrderFilled(List item) {
    MWOrder order = findOrder(((String)item.get(3)).intern(), getOrderTag(item));
    if(order == null) {
      Util.log.severe("OECService::ORDER_FILLED order not found: " + (String)item.get(3) + " symbol: " + (String)item.get(2));
      return;
    }

    order.setAvgFillPrice(Util.toFloat((String)item.get(16)));
    order.setLastFillPrice(Util.toFloat((String)item.get(16)));

    long time = Util.toLong((String)item.get(5));
    int filled = Util.toInt((String)item.get(17));

    if(Math.abs(filled) < Math.round(Math.abs(order.getQuantity()))) {
      order.setRemaining(Math.abs(order.getQuantity()) - filled);
      order.setFilled(filled);
      order.setLastFillTime(time);
      order.setStatus(OrderStatus.PARTIALLY_FILLED);
      order.discardChanges();
      OrderDirectory.orderModified(order.getOrderId());
    }
    else {
      order.setRemaining(0);
      order.setFilled(filled);
      order.setLastFillTime(time);
      order.setStatus(OrderStatus.FILLED);
      order.discardChanges();
      OrderDirectory.orderFilled(order.getOrderId());

      // call to load trades if we just filled within the last 5 minutes
      if(getCurrentTime() - time < 1000*60*5) {
        refreshTrades();
      }
      notifyOrderWaiters(order);
    }
  }

  /**
   * Applies an order command report: column 1 order id, 2 command type, 3 status, 5 message with 4
   * as fallback, 6 the tag field. A started report returns before any wakeup; every other report
   * sets the outcome where it recognises the status and then wakes the order's waiters.
   */
  private void handleOrderCommand(List item) {
    String orderId = (String)item.get(1);
    orderId = orderId.intern();
    String msg = (String)item.get(5);
    if(Util.isEmpty(msg)) msg = (String)item.get(4);
    String tag = extractTag((String)item.get(6));
    String type = (String)item.get(2);
    String status = (String)item.get(3);

    MWOrder order = findOrder(orderId, tag);
    if(order == null) {
      Util.log.warning("OECService::onMsg() ORDER_COMMAND order not found: " + orderId + " tag <" + tag + ">");
      return;
    }

    if(Util.compare(status, "0")) return; // started
    else if(Util.compare(type, "0")) { // create
      if(Util.compare(status, "1")) { setOrderMessage(order, "SUCCESS"); }
      else if(Util.compare(status, "2")) {
        // failed
        setOrderMessage(order, Util.isEmpty(msg) ? getString("MSG_OEC_CREATE_FAILED") : msg);
        order.setRejected(true);
        order.setRejectCode("REJECTED");
        order.setRejectReason(Util.isEmpty(msg) ? getString("MSG_OEC_CREATE_FAILED") : msg);
        order.discardChanges();
        OrderDirectory.orderRejected(order.getOrderId());
      }
    }
    else if(Util.compare(type, "1")) { // modify
      if(Util.compare(status, "1")) {
        order.commitChanges();
        setOrderMessage(order, "SUCCESS");
      }
      else if(Util.compare(status, "2")) {
        setOrderMessage(order, Util.isEmpty(msg) ? getString("MSG_OEC_MODIFY_FAILED") : msg);
      }
    }
    else if(Util.compare(type, "2")) { // cancel
      if(Util.compare(status, "1")) {
        setOrderMessage(order, "SUCCESS");
        // A successful cancel marks the order cancelled in the directory, except during a
        // cancel/replace, where the same order is about to be placed again.
        if(!order.isCancelled() && !order.isCancelReplaceInProgress()) { OrderDirectory.cancelOrder(orderId); }
      }
      else if(Util.compare(status, "2")) { setOrderMessage(order, Util.isEmpty(msg) ? getString("MSG_OEC_CANCEL_FAILED") : msg); }
    }

    notifyOrderWaiters(order);
  }

  /**
   * Stored under both keys so a waiter that reads through either the id or the tag finds it;
   * takeOrderMessage removes both.
   */
  private void setOrderMessage(MWOrder order, String msg) {
    orderMessages.put(order.getOrderId(), msg);
    if(!Util.isEmpty(order.getTag())) {
      orderMessages.put(order.getTag(), msg);
    }
  }

  private void clearOrderMessage(MWOrder order) {
    orderMessages.remove(order.getOrderId());
    if(!Util.isEmpty(order.getTag())) {
      orderMessages.remove(order.getTag());
    }
  }

  /**
   * Removing both entries consumes the outcome once; the id entry wins when both are set.
   */
  private String takeOrderMessage(MWOrder order) {
    String msg = (String)orderMessages.remove(order.getOrderId());
    String msg2 = (String)orderMessages.remove(order.getTag());
    return Util.isEmpty(msg) ? msg2 : msg;
  }

  /**
   * Applies a state change: column 3 order id, 6 state code, 21 reject text, 22 tag field. State R
   * marks the order rejected and shows an error, even though R maps to CANCELED; a change to
   * CANCELED cancels it in the directory and wakes its waiters; any other change sets the status
   * and reports a modification without waking anyone. An unknown order is logged only for states
   * that do not map to CANCELED.
   */
  private void handleOrderState(List item) {
    String orderId = (String)item.get(3);
    orderId = orderId.intern();
    String tag = getOrderTag(item);

    String ts = (String)item.get(6);

    // skip the S and A states
    if(Util.in(ts, new String[] { "S", "A" })) return;

    OrderStatus status = convertOrderStatus3(ts);
    MWOrder order = findOrder(orderId, tag);

    if(order != null) {
      if(Util.compare(ts, "R")) {
        String msg = (String)item.get(21);
        order.setRejected(true);
        order.setRejectCode("REJECTED");
        order.setRejectReason(msg);

        OrderDirectory.orderRejected(order.getOrderId());
        Console.getInstance().showError(getString("TITLE_ORDER_REJECTED", order.getLabel()), msg);
      }
      else if(status != order.getStatus()) {
        if(status == OrderStatus.CANCELED) {
          OrderDirectory.cancelOrder(order.getOrderId());
          notifyOrderWaiters(order);
        }
        else {
          order.setStatus(status);
          OrderDirectory.orderModified(order.getOrderId());
        }
      }
    }
    else if(status != OrderStatus.CANCELED) Util.log.warning("OECService::onMsg() ORDER_STATE order not found: " + orderId + " tag: <" + tag + ">");
  }

  /**
   * Creates or refreshes an order from an ORDER or ORDER_CONFIRM row. Columns: 1 account order id,
   * 2 symbol, 3 order id, 5 time, 6 state, 7 TIF, 8 side, 9 type, 10 quantity, 11 and 12 prices,
   * 16 fill price, 17 filled, 18 OCA partner id, 20 parent id, 21 reject text, 22 tags. Returns
   * null while the instrument is being resolved, or when an unknown order is already cancelled or
   * rejected, which is then not created.
   */
  private MWOrder loadOrder2(List item) {
    String orderId = (String)item.get(3);
    orderId = orderId.intern();
    String acctOrderId = (String)item.get(1);
    String sym = (String)item.get(2);

    String tag = getOrderTag(item);
    long time = Util.toLong((String)item.get(5));
    String s = (String)item.get(6);
    OrderStatus status = convertOrderStatus3(s);
    TIF tif = convertTif((String)item.get(7));
    OrderAction action = convertOrderAction3((String)item.get(8));
    OrderType type = convertOrderType3((String)item.get(9));
    int qty = Util.toInt((String)item.get(10));
    int ocaId = Util.toInt((String)item.get(18));
    int parentId = Util.toInt((String)item.get(20));
    MWInstrument i = MWInstrument.get(sym, getServiceId());
    if(i == null) {
      Scheduler.execute(() -> {
        MWInstrument instr = findInstrument(sym, null, null, null);
        if(instr == null) { Util.log.warning("OECService::loadOrder() instrument not found for ORDER: " + sym); return; }
        MWInstrument.create(instr); 
        loadOrder2(item);
      });
      return null;
    }

    LiveTicker feed = LiveTicker.get(i);
    float price1 = roundPrice((String)item.get(11), feed);
    float price2 = roundPrice((String)item.get(12), feed);
    float fillPrice = Util.toFloat((String)item.get(16));
    int filled = Util.toInt((String)item.get(17));

    MWOrder order = null;
    boolean fireNew = false;

    order = findOrder(orderId, tag);
    if(order == null) {
      if(status == OrderStatus.CANCELED || Util.compare(s, "R")) return null;
      order = new MWOrder(acctOrderId, orderId, LiveTicker.get(i), action, type, status);
      if(parentId > 0) order.setEntryOrder(false);
      fireNew=true;
    }    

    // A row whose type differs from the known order's type changes nothing: a local STP with a row
    // saying LMT is returned as it was.
    if(type != order.getType()) return order;

    boolean modifyRequired=false;

    order.setOrderDate(new Date(time));
    if(!Util.isEmpty(tag)) order.setTag(tag);
    if(tif != order.getTif()) { order.setTif(tif); modifyRequired = true; }
    if(qty != Math.round(order.getQuantity())) { order.setQuantity(qty); modifyRequired=true; }

    if(status != null && status != order.getStatus()) { order.setStatus(status); modifyRequired=true; }
    order.setRejected(Util.compare(item.get(6), "R"));
    if(order.isRejected()) {
      order.setRejectCode("REJECTED");
      order.setRejectReason((String)item.get(21));
    }
    order.setAvgFillPrice(fillPrice);
    order.setFilled(filled);

    // Column 11 is the price for TRAIL, MIT and STP, the limit for LMT, and the stop for STPLMT,
    // whose limit is column 12. The fill price and filled count set above never mark a
    // modification.
    switch (order.getType()) {
      case TRAIL: {
        if(price1 != order.getAuxPrice()) { modifyRequired = true; order.setAuxPrice(price1); }
        break;
      }
      case MIT: {
        if(price1 != order.getAuxPrice()) { modifyRequired = true; order.setAuxPrice(price1); }
        break;
      }
      case LMT: if(price1 != order.getLimitPrice()) { modifyRequired=true; order.setLimitPrice(price1); } break;
      case STP: if(price1 != order.getAuxPrice()) { modifyRequired=true; order.setAuxPrice(price1); } break;
      case STPLMT: {
        if(price1 != order.getAuxPrice()) { modifyRequired=true; order.setAuxPrice(price1); }
        if(price2 != order.getLimitPrice()) { modifyRequired=true; order.setLimitPrice(price2); }
        break;
      }
    }
    if(parentId > 0) {
      order.setParentId("" + parentId);
      order.setEntryOrder(false); // mark as a child order
    }
    // The OCA id is the lower and then the higher of the two order ids, so both legs agree: order
    // 120 with partner 118 and order 118 with partner 120 both get "118:120".
    if(ocaId > 0) {
      int startId = Util.toInt(orderId);
      int endId = ocaId;
      if(startId > endId) {
        int tmpID = startId;
        startId = endId;
        endId = tmpID;
      }
      order.setOCAId("" + startId + ":" + endId);
    }

    // A new order that is already filled is reported as filled, with its fill time defaulting to
    // the order time; other new orders are created; known orders report a change only outside a
    // cancel/replace.
    if(fireNew) {
      if(order.isFilled()) {
        if(order.getLastFillTime() == 0) order.setLastFillTime(time);
        OrderDirectory.orderFilled(order);
      }
      else OrderDirectory.createOrder(order);
    }
    else if(modifyRequired && !order.isCancelReplaceInProgress()) {
      OrderDirectory.orderModified(order.getOrderId());
    }

    // possible child order received, resolve any closing orders if needed
    if(parentId > 0) {
      MWOrder parent = order.getParentOrder();
      if(parent != null) parent.resolveClosingOrders();
    }

    return order;
  }

  private String getOrderTag(List item) {
    // item 22 may contain more than one tag separated by |
    String item22 = (String)item.get(22);
    return extractTag(item22);
  }

  /**
   * Returns the first token, split on "|", that starts with "MWTAG-", interned so it matches the
   * monitor placement waits on, or null when there is none. For example "X|MWTAG-A.B-1-0" gives
   * "MWTAG-A.B-1-0" and "X" gives null. buildTag uses this prefix.
   */
  private String extractTag(String item22) {
    if(item22.indexOf('|') < 0) { 
      if(item22.startsWith("MWTAG-")) return item22.intern();
      else return null;
    }

    List tags = Util.tokenize(item22, '|');
    for(Iterator iter = tags.iterator(); iter.hasNext(); ) {
      String t = (String)iter.next();
      if(t.startsWith("MWTAG-")) return t.intern();
    }
    return null;
  }

  /**
   * Maps server state letters to platform status; S and A both mean pending submit, R and U join C
   * as cancelled, and an unknown letter is logged and treated as submitted.
   */
  private OrderStatus convertOrderStatus3(String status) {
    if(Util.compare(status, "N")) return OrderStatus.NEW;
    else if(Util.compare(status, "S")) return OrderStatus.PENDING_SUBMIT;
    else if(Util.compare(status, "A")) return OrderStatus.PENDING_SUBMIT;
    else if(Util.compare(status, "H")) return OrderStatus.PRE_SUBMITTED;
    else if(Util.compare(status, "W")) return OrderStatus.SUBMITTED;
    else if(Util.compare(status, "F")) return OrderStatus.FILLED;
    else if(Util.compare(status, "C")) return OrderStatus.CANCELED;
    else if(Util.compare(status, "R")) return OrderStatus.CANCELED;
    else if(Util.compare(status, "U")) return OrderStatus.CANCELED;

    // try to fail nicely
    Util.log.warning("OECService::convertOrderStatus() unknown status: " + status);
    return OrderStatus.SUBMITTED;
  }

  /**
   * Unknown side codes are logged and read as BUY; toActionCode below is the inverse and also
   * falls back to "B".
   */
  private OrderAction convertOrderAction3(String action) {
    if(Util.compare(action, "B")) return OrderAction.BUY;
    else if(Util.compare(action, "BC")) return OrderAction.BUY_TO_COVER;
    else if(Util.compare(action, "S")) return OrderAction.SELL;
    else if(Util.compare(action, "SS")) return OrderAction.SHORT;

    Util.log.severe("OECService::convertOrderAction() unknown action: " + action);
    return OrderAction.BUY;
  }
  private String toActionCode(OrderAction action) {
    if(action == OrderAction.BUY) return "B";
    else if(action == OrderAction.BUY_TO_COVER) return "BC";
    else if(action == OrderAction.SELL) return "S";
    else if(action == OrderAction.SHORT) return "SS";
    else return "B";
  }

  /**
   * "MKTCLS" becomes MOC; unknown types are logged and read as LMT.
   */
  private OrderType convertOrderType3(String type) {
    if(Util.compare(type, "MKT")) return OrderType.MKT;
    else if(Util.compare(type, "LMT")) return OrderType.LMT;
    else if(Util.compare(type, "STP")) return OrderType.STP;
    else if(Util.compare(type, "STPLMT")) return OrderType.STPLMT;
    else if(Util.compare(type, "MIT")) return OrderType.MIT;
    else if(Util.compare(type, "MKTOPEN")) return OrderType.MKTOPEN;
    else if(Util.compare(type, "MKTCLS")) return OrderType.MOC;
    else if(Util.compare(type, "TRAIL")) return OrderType.TRAIL;
    else if(Util.compare(type, "TRAILLMT")) return OrderType.TRAILLMT;

    Util.log.severe("OECService::convertOrderType() unknown order type: " + type);
    return OrderType.LMT;
  }

  /**
   * The reverse mapping; MOC has no code here and, like any other unhandled type, is logged and
   * sent as "LMT", while a null type becomes "LMT" without a log.
   */
  private String toTypeCode(OrderType type) {
    switch (type == null ? OrderType.LMT : type) {
      case LMT: return "LMT";
      case MKT: return "MKT";
      case MKTOPEN: return "MKTOPEN";
      case MIT: return "MIT";
      case STP: return "STP";
      case STPLMT: return "STPLMT";
      case TRAIL: return "TRAIL";
      case TRAILLMT: return "TRAILLMT";
      case MOC: 
      default: { Util.log.severe("OECService::convertOrderType() unhandled order type: " + type); return "LMT"; }
    }
  }

  /**
   * Unknown TIF text is logged and read as DAY; toTifCode sends "DAY" for DAY and for any TIF
   * without its own case.
   */
  private TIF convertTif(String tif) {
    if(Util.compare(tif, "DAY")) return TIF.DAY;
    else if(Util.compare(tif, "FOK")) return TIF.FOK;
    else if(Util.compare(tif, "GTC")) return TIF.GTC;
    else if(Util.compare(tif, "IOC")) return TIF.IOC;

    Util.log.severe("OECService::convertTIF() unknown tif: " + tif);
    return TIF.DAY;
  }

  private String toTifCode(TIF tif) {
    switch (tif) {
      case FOK: return "FOK";
      case GTC: return "GTC";
      case IOC: return "IOC";
      case DAY:
      default: return "DAY";
    }
  }

  /**
   * Server type names not listed here, such as INDEX, which lookupInstruments can request, become
   * UNKNOWN.
   */
  private InstrumentType convertInstrumentType(String type) {
    if(Util.compare(type, "FUTURE")) return InstrumentType.FUTURE;
    else if(Util.compare(type, "FOREX")) return InstrumentType.CASH;
    else if(Util.compare(type, "OPTION")) return InstrumentType.OPTION;
    else if(Util.compare(type, "FUTURE_OPTION")) return InstrumentType.FUTURE_OPTION;
    else if(Util.compare(type, "SPREAD")) return InstrumentType.SPREAD;
    else if(Util.compare(type, "EQUITY")) return InstrumentType.STOCK;
    else return InstrumentType.UNKNOWN;
  }

  @Override
  protected boolean isSyncRequired() { return true; }

  @Override
  protected void consumeCommand2(Object data) {
    List items = (List)data;
    if(Util.isEmpty(items)) return;

    String action = (String)items.get(0);
    if(Util.compare(action, "ERROR")) {
      String msg = (String)items.get(1);
      // The limit flag is set when the text contains "subscription limit of" anywhere after its
      // first character.
      if(Util.indexOfIgnoreCase(msg, "subscription limit of") > 0) subscriptionLimited = true;
      Util.log.warning("OECService::consumeCommand() " + msg);
      Console.getInstance().showError("OEC Error Occurred", msg);
    }
    else if(Util.compare(action, "DISCONNECTED")) { disconnect(); onConnectionLost(); }
    else if(Util.compare(action, "CONTRACT")) {
      // Column 1 is the token the LOOKUP or FIND was sent with; the row is appended to that
      // token's list, which is created here when none was registered, as for subscribeInstrument.
      // The precision from column 3 is recorded under the symbol in column 6.
      String tok = (String)items.get(1);
      tok = tok.intern();
      List result = (List)lookupResults.get(tok);
      if(result == null) {
        result = new ArrayList();
        lookupResults.put(tok, result);
      }
      result.add(items);

      String symbol = (String)items.get(6);
      symbol = symbol.intern();
      int prec = Util.toInt((String)items.get(3));
      contractPrecisions.put(symbol, prec);
    }
    else if(Util.compare(action, "OPTIONS_COUNT")) {
      String prod = (String)items.get(1);
      prod = prod.intern();
      String reqId = (String)items.get(2);
      reqId = reqId.intern();
      // Column 1 product, 2 request id, 3 number of parts, 4 onward the part ids. Zero parts wakes
      // the search at once; otherwise each OPTIONS_END with one of the listed ids counts one part
      // down, so with 3 parts the third OPTIONS_END wakes it.
      int size = Util.toInt((String)items.get(3));
      if(size == 0) {
        reqId = (reqId + ":OPTION_SEARCH").intern();
        synchronized(reqId) { reqId.notifyAll(); }
      }
      else {
        OptionsRequest req = new OptionsRequest(prod, reqId, size);
        req.pending = size;
        for(int i = 4; i < items.size(); i++) { req.ids.add((String)items.get(i)); }
        optionRequests.add(req);
      }
    }
    else if(Util.compare(action, "OPTION")) {
      String sym = (String)items.get(4); 
      sym = sym.intern();
      List list = (List)optionsByUnderlying.get(sym);
      if(list == null) { 
        list = Collections.synchronizedList(new ArrayList()); 
        optionsByUnderlying.put(sym, list);
      }
      // The full row is parsed; its column 0 is "OPTION", so parseInstrument sets the tick to
      // 0.01.
      MWInstrument instr = parseInstrument(items);
      list.add(instr);
    }
    else if(Util.compare(action, "OPTIONS_END")) {
      String id = (String)items.get(1);
      id = id.intern();
      OptionsRequest req = null;
      Iterator iter=null;
      // The first registered request that lists this id takes the count; an id that no request
      // lists is logged and ignored.
      for(iter = optionRequests.iterator(); iter.hasNext(); ) {
        OptionsRequest tmp = (OptionsRequest)iter.next();
        if(!tmp.ids.contains(id)) continue;
        req = tmp;
        break;
      }
      if(req == null) { Util.log.warning("OECService::doConsumeCommand() req info not found for: " + id); return; }

      req.pending--;
      if(req.pending <= 0) {
        String tok = (req.requestId + ":OPTION_SEARCH").intern();
        synchronized(tok) { tok.notifyAll(); }
      }
    }
    else if(Util.compare(action, "LOOKUP_END")) {
      String tok = (String)items.get(1);
      tok = tok.intern();
      synchronized(tok) { tok.notifyAll(); }
    }
    else if(Util.compare(action, "CURRENT_TIME")) { 
      long serverTime = Util.toLong((String)items.get(1));
      // The offset is server minus local time: a server time of 1,000,500 against a local
      // 1,000,000 gives +500 ms.
      setTimeOffset(serverTime - System.currentTimeMillis()); 
    }
    else if(Util.compare(action, "D")) {
      String t = (String)items.get(1);
      if(Util.compare(t, "START")) {
      }
      else {
        // Columns 2 and 3 form the request key, for example "XYZ" and "5" give "XYZ:5" for bars
        // and "XYZ" and "T" give "XYZ:T" for ticks; interned so END notifies the waiter's own
        // monitor. START rows are ignored.
        String id = (String)items.get(2) + ":" + (String)items.get(3);
        id = id.intern();
        if(Util.compare(t, "BAR")) {
          List result = (List)barRequests.get(id);
          LiveTicker ticker = (LiveTicker)requestTickers.get(id);

          if(result == null) {
            return;
          }
          if(ticker == null) { 
            return; 
          }
          // BAR columns: 4 time, 5 to 8 open, high, low and close, 9 volume; column 3 also gives
          // the bar size.
          long time = Util.toLong((String)items.get(4));
          float open = roundPrice((String)items.get(5), ticker);
          float high = roundPrice((String)items.get(6), ticker);
          float low = roundPrice((String)items.get(7), ticker);
          float close = roundPrice((String)items.get(8), ticker);
          long volume = Util.toLong((String)items.get(9));
          BaseBar bar = new Bar3(BarSize.getBarSize(Util.toInt((String)items.get(3))), time);

          bar.setOpen(open);
          bar.setHigh(high);
          bar.setLow(low);
          bar.setClose(close);
          bar.setVolume(volume);

          // Bars failing the instrument's validity check are left out.
          if(bar.isValidFor(ticker.getInstrument())) result.add(bar);
        }
        else if(Util.compare(t, "TICK")) {
          List result = (List)tickRequests.get(id);
          LiveTicker ticker = (LiveTicker)requestTickers.get(id);

          if(result == null) {
            return;
          }
          if(ticker == null) { 
            return; 
          }
          // TICK columns: 4 time, 5 price, 6 bid, 7 ask, 8 size.
          long time = Util.toLong((String)items.get(4));
          float value = roundPrice((String)items.get(5), ticker);
          float bidPrice = roundPrice((String)items.get(6), ticker);
          float askPrice = roundPrice((String)items.get(7), ticker);
          int size = Util.toInt((String)items.get(8));

          MarketTick tick = TickFactory.createTick(value, size, bidPrice, askPrice, time);
          tick.setTicker(ticker);

          result.add(tick);
        }
        else if(Util.compare(t, "END")) {
          synchronized(id) { id.notifyAll(); }
        }
      }
    }
    else if(Util.in(action, new String[] { "ACCOUNT", "SUMMARY_CHANGED", "BALANCE_CHANGED" })) loadAccount(items);
    else if(Util.compare(action, "ACCOUNT_END")) { synchronized(accountSync) { accountSync.notifyAll(); } }
    else if(Util.compare(action, "POSITION_END")) { synchronized(positionSync) { positionSync.notifyAll(); } }
    else if(Util.compare(action, "ORDER_END")) { synchronized(orderSync) { orderSync.notifyAll(); } }
    else if(Util.compare(action, "TRADE_END")) { synchronized(tradeSync) { tradeSync.notifyAll(); } }
    else if(Util.compare(action, "LOOKUP_END")) { synchronized(lookupSync) { lookupSync.notifyAll(); } }
    else if(Util.in(action, new String[] { "POSITION", "POS_UPDATE"})) loadPosition2(items);
    else if(Util.in(action, new String[] { "CLOSED_POSITION" })) loadClosedPosition2(items);
    else if(Util.compare(action, "TRADE")) loadTrade2(items);
    else if(Util.compare(action, "ORDER_STATE")) handleOrderState(items);
    else if(Util.compare(action, "ORDER_REJECTED")) handleOrderRejected(items);
    else if(Util.compare(action, "ORDER")) loadOrder2(items);
    else if(Util.compare(action, "ORDER_CONFIRM")) {
      // A confirmation refreshes the order from the row, marks it submitted and stores SUCCESS,
      // which is what a waiting SUBMIT_ORDER reads. A null result, which is also returned while
      // the instrument is still being resolved, is logged.
      MWOrder order = loadOrder2(items);
      if(order == null) {
        Util.log.warning("OECService::ORDER_CONFIRM order not found: " + (String)items.get(3) + " tag: <" + getOrderTag(items) + ">");
        return;
      }
      order.setStatus(OrderStatus.SUBMITTED);
      setOrderMessage(order, "SUCCESS");
      notifyOrderWaiters(order);
    }
    else if(Util.compare(action, "ORDER_FILLED")) handleOrderFilled(items);
    else if(Util.compare(action, "ORDER_COMMAND")) handleOrderCommand(items);
    else if(Util.compare(action, "NOT_FOUND")) {
      // Column 1 is the symbol. The waiter list is copied first so waiters removing themselves
      // once woken cannot disturb the loop; each woken request ends before its timeout with
      // whatever its buffer holds.
      String id = (String)items.get(1);
      List list = (List)waiters.get(id);
      if(!Util.isEmpty(list)) {
        list = new ArrayList(list);
        for(Iterator iter = list.iterator(); iter.hasNext(); ) {
          Object obj = iter.next();
          synchronized(obj) {
            obj.notifyAll();
          }
        }
      }
    }
  }

  /**
   * Looks the order up by id, then by the id used as a tag, then by the tag. An order found only
   * through the tag is given the server id when that id parses to a positive number, so later
   * messages find it directly by id.
   */
  private MWOrder findOrder(String orderId, String tag) {
    MWOrder order = OrderDirectory.findOrder(orderId);
    if(order != null) return order;
    order = OrderDirectory.findByTag(orderId);
    if(order != null) return order;

    if(Util.isEmpty(tag)) return null;

    order = OrderDirectory.findByTag(tag);
    int id = Util.toInt(orderId);
    if(order != null && id > 0) OrderDirectory.assignNewOrderId(order, orderId);
    return order;
  }

  /**
   * Both monitors are notified. Placement waits on the interned tag, while cancel and modify wait
   * on the interned order id. The id's monitor is held across both, so that a placement woken by
   * the tag cannot go on to modify or cancel and wait on the id before this message's notify.
   */
  private void notifyOrderWaiters(MWOrder order) {
    if(order == null) return;

    String orderId = order.getOrderId().intern();
    synchronized(orderId) {
      if(!Util.isEmpty(order.getTag())) {
        String tag = order.getTag().intern();
        synchronized(tag) { tag.notifyAll(); }
      }
      orderId.notifyAll();
    }
  }

  // handles the U, T and L2 quote messages
  private void consumeQuote(List items) {
    // Resolves the ticker from column 1 and ignores messages with fewer than two tokens and quotes
    // for symbols without a ticker.
    if(items == null || items.size() < 2) return;
    String action = (String)items.get(0);
    String sym = (String)items.get(1);
    LiveTicker ticker = findTicker(sym);
    if(ticker == null) { return; }
    MWInstrument instr = (MWInstrument)ticker.getInstrument();

    if(Util.compare(action, "U")) {
      if(items.size() < 16) {
        Util.log.severe("Invalid U: " + Util.separate(items, ","));
        return;
      }
      // U columns: 2 time, 3 bid, 4 ask, 5 last, 6 bid size, 7 ask size, 8 last size, 10 volume,
      // 11 trade count, 12 to 15 open, high, low and close; at least 16 tokens are required.
      long date = Util.toLong((String)items.get(2));
      float bid = roundPrice((String)items.get(3), ticker);
      float ask = roundPrice((String)items.get(4), ticker);
      float last = roundPrice((String)items.get(5), ticker);
      int bidSize = Util.toInt((String)items.get(6));
      int askSize = Util.toInt((String)items.get(7));
      int lastSize = Util.toInt((String)items.get(8));
      long volume = Util.toLong((String)items.get(10));
      int numTrades = Util.toInt((String)items.get(11));
      float open = roundPrice((String)items.get(12), ticker);
      float high = roundPrice((String)items.get(13), ticker);
      float low = roundPrice((String)items.get(14), ticker);
      float close = roundPrice((String)items.get(15), ticker);
      MarketUpdate update = new MarketUpdate(ticker, date, last, lastSize, bid, askSize, ask, bidSize, open, close, high, low, volume, 0);
      update.numTrades = numTrades;
      float oldLast = getPreviousLast(instr, last);
      // A price change is recorded only when the previous last is a valid value and differs from
      // the new one.
      if(instr.isValueValid(oldLast) && oldLast != last) recordPriceChange(date);

      publishUpdate(update);

      // While limited, a symbol without T messages gets pseudo trade ticks: a volume rise from
      // 1,000 to 1,012 publishes a trade of 12 at the last price, and an unchanged volume with a
      // new last price publishes the last size.
      if(subscriptionLimited && !trackedSymbols.contains(instr.getSymbol(getServiceId()))) {
        // try and generate some pseudo ticks based on the volume
        long oldVol = 0;
        synchronized(lastVolumes) {
          oldVol = Util.toLong((Long)lastVolumes.get(sym));
          lastVolumes.put(sym, Long.valueOf(volume));
        }

        int tickSize = 0;
        if(oldVol < volume) { tickSize = (int)(volume-oldVol); }
        else if(oldLast != last) {
          tickSize = lastSize;
        }

        if(tickSize > 0) {
          update = new MarketUpdate(ticker);
          update.time = date;
          update.last = last;
          update.bid = bid;
          update.ask = ask;
          update.size = tickSize;
          update.isTrade = true;

          publishUpdate(update);
        }
      }
    }
    else if(Util.compare(action, "T")) {
      // sufficient data to update a tick (last price/size, bid/ask price)
      if(items.size() < 9) {
        Util.log.severe("Invalid T: " + Util.separate(items, ","));
        return;
      }
      // T columns: 2 time, 3 price, 4 bid, 5 ask, 6 size; at least 9 tokens are required.
      long date = Util.toLong((String)items.get(2));
      float value = roundPrice((String)items.get(3), ticker);
      float bid = roundPrice((String)items.get(4), ticker);
      float ask = roundPrice((String)items.get(5), ticker);
      int size = Util.toInt((String)items.get(6));

      MarketUpdate tick = new MarketUpdate(ticker);
      tick.time = date;
      tick.last = value;
      tick.bid = bid;
      tick.ask = ask;
      tick.size = size;
      tick.isTrade = true;
      MWInstrument i=ticker.getInstrument();
      // Once a symbol delivers T messages it is tracked, and its U messages stop producing pseudo
      // ticks.
      if(subscriptionLimited && !trackedSymbols.contains(i.getSymbol(getServiceId()))) { trackedSymbols.add(i.getSymbol(getServiceId())); }

      publishUpdate(tick);
    }
    else if(Util.compare(action, "L2")) {
      AlertSnapshot depth = getDepthBook(ticker);
      if(depth == null) {
        if(Util.isEmpty(instr.getUnderlying())) { Util.log.warning("OECService::doConsumeQuote2() no depth book for instrument: " + ticker.getInstrument()); return; }
        // Without a book of its own, the instrument uses the book of "@" plus its underlying; with
        // neither, the message is dropped with a warning.
        MWInstrument futu = MWInstrument.get("@" + instr.getUnderlying(), getServiceId());
        if(futu != null) depth = getDepthBook(LiveTicker.get(futu));
        if(depth == null) { Util.log.warning("OECService::doConsumeQuote1() no depth book for instrument: " + ticker.getInstrument()); return; }
      }

      int bidSize=0;
      int offerSize=0;
      int i;
      // From index 4 the message holds price and size pairs for bids, a "B" token, then pairs for
      // asks. For example indexes 4 to 7 holding two bids, index 8 "B" and indexes 9 to 12 holding
      // two asks give 2 bids and 2 asks. Counting first sizes the arrays; the second pass fills
      // them.
      for(i=4; i < items.size(); i+=2) {
        if(Util.compare((String)items.get(i), "B")) break;
        bidSize++;
      }
      for(i++; i < items.size(); i+=2) {
        offerSize++;
      }

      MarketUpdate tick = new MarketUpdate(ticker);
      tick.time = Util.toLong((String)items.get(2));
      tick.bidPrices = new float[bidSize];
      tick.bidSizes = new float[bidSize];
      tick.askPrices = new float[offerSize];
      tick.askSizes = new float[offerSize];
      tick.askCount = offerSize;
      tick.bidCount = bidSize;

      int j=0;
      for(i=4; i < items.size(); i+=2) {
        String s = (String)items.get(i);
        if(Util.compare(s, "B")) break;
        tick.bidPrices[j] = roundPrice(s, ticker);
        tick.bidSizes[j] = Util.toInt((String)items.get(i+1));
        j++;
      }
      j=0;
      for(i++; i < items.size(); i+=2) {
        tick.askPrices[j] = roundPrice((String)items.get(i), ticker);
        tick.askSizes[j] = Util.toInt((String)items.get(i+1));
        j++;
      }

      tick.isDepth = true;
      publishUpdate(tick);
    }
  }

  /**
   * A magnifier above 1 scales the price before rounding to the ticker's tick: with 100, "1.2345"
   * becomes round(123.45).
   */
  private static float roundPrice(String value, LiveTicker ticker) {
    if(ticker.getPriceMagnifier() > 1.0) return ticker.round(Util.toFloat(value) * (float)ticker.getPriceMagnifier());
    return ticker.round(Util.toFloat(value));
  }

  /**
   * Makes sure the contract is known by sending FIND and waiting for LOOKUP_END on the interned
   * symbol or 30 seconds. The CONTRACT reply records its precision, after which calls for the
   * symbol return at once; a symbol that never resolves sends FIND and waits again on every call.
   */
  private void subscribeInstrument(MWInstrument instr) {
    String sym = instr.getSymbol(getServiceId());
    sym = sym.intern();
    if(contractPrecisions.containsKey(sym)) return; // already known

    try {
      // send the request and wait for the result to come back
      addLock((Object)sym);
      synchronized(sym) {
        send("FIND \"" + sym + "\"");
        // wait for a bit, notify will be sent when results are ready
        sym.wait(DEFAULT_TIMEOUT);
      }
    }
    catch(Exception e) { e.printStackTrace(); }
    removeLock((Object)sym);
  }

  /**
   * Tags look like "MWTAG-XYZ.EX-<millis>-7": symbol, exchange, time and counter. Synchronized so
   * concurrent calls take distinct counter values; extractTag recognises replies by the prefix.
   */
  synchronized protected String buildTag(MWOrder order) {
    MWInstrument i = order.getAcctInstrument();
    return "MWTAG-" + i.getSymbol(getServiceId()) + "." + Util.toString(i.getExchange(getServiceId())) + "-" + System.currentTimeMillis() + "-" + tagCounter++;
  }

  /**
   * Without a connection the message is dropped, and a caller then waiting for a reply runs into
   * its timeout.
   */
  private void send(String msg) { if(connection != null) connection.send(msg); }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T)t; }
}
