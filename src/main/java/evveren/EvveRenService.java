/*
 * Connects a market-data service to a line-based text protocol, turning its replies into
 * instrument searches, option chains, historical bars, synthesized ticks, news and live quotes.
 * Request methods send a command through the connection and then block on a monitor: a fixed lock
 * string, or an interned per-request key. onMessage runs on the connection's reader, stores each
 * reply in a shared field or map and calls notifyAll on the same monitor to wake the waiter.
 * connect must succeed before any request, because every request writes to the connection it
 * stores. Date text is read and written in US Eastern time.
 */
package evveren;

import com.melsanex.common.MWException;
import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.ThemeManager;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.NewsDirectory;
import com.melsanex.platform.databean.OptionInfo;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.service.BarDataRequest;
import com.melsanex.platform.service.ConnectionInfo;
import com.melsanex.platform.service.DataStartLookup;
import com.melsanex.platform.service.QuoteUpdate;
import com.melsanex.platform.service.TickType;
import com.melsanex.platform.service.srvc.AbstractDataService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import bars.BaseBar;
import market.TickFactory;

/** Money.net data service */
public class EvveRenService extends AbstractDataService
{
  /**
   * Bounds each blocking wait for search, history and tick replies; news waits twice as long and
   * option lookups wait 30000 ms.
   */
  private static final int TIMEOUT_MS = 15000;
  /**
   * String literals are interned, so searchInstruments and onMessage lock and notify the same
   * object through this constant; NEWS_LOCK pairs loadNews with onMessage the same way.
   */
  private static final String SEARCH_LOCK = "SEARCH";
  private static final String NEWS_LOCK = "NEWS";

  /**
   * Null while disconnected; methods that may race with disconnect copy it to a local before use.
   */
  private EvveRenConnection _con;
  
  /**
   * All three formats are shared between the reader thread and callers, and SimpleDateFormat is
   * not thread-safe, so each use below synchronizes on the format object.
   */
  private SimpleDateFormat dateFormat, dateTimeFormat, compactFormat;

  public EvveRenService() {
    super(new ServiceDescriptor());
    // Setting the time zone makes parsed wall-clock text map to Eastern instants regardless of the
    // JVM default.
    dateFormat = new SimpleDateFormat("MM/dd/yyyy");
    dateFormat.setTimeZone(Util.EST);
    dateTimeFormat = new SimpleDateFormat("MM/dd/yy HH:mm:ss");
    dateTimeFormat.setTimeZone(Util.EST);
    compactFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    compactFormat.setTimeZone(Util.EST);
  }

  @Override
  public boolean connect(ConnectionInfo params, boolean init) throws MWException
  {
    // Any earlier connection is torn down first, so two sockets never feed onMessage at once.
    disconnect();

    String server = params.getHost();
    int port = params.getPort();

    EvveRenConnection con = new EvveRenConnection(this, server, port);
    con.open();

    // With init set, the socket is opened and closed at once, which only checks that host and port
    // accept a connection; no state is kept.
    if (init) {
      con.stop();
      con.close();
      return true;
    }

    con.start();
    // _con is assigned before connected is set and before any send, so code woken by the first
    // replies finds the connection.
    _con = con;
    connected = true;

    // Asks for server time and server info; onMessage turns the UT reply into the time offset and
    // logs the UN reply.
    con.send("UT");
    con.send("UN");
    onConnect();
    // Tickers subscribed before a reconnect are requested again on the new connection.
    sendTickerRequest(getTickers());
    
    return true;
  }

  @Override
  public void disconnect()
  {
    EvveRenConnection con = _con;
    if (con == null) return;
    // Clearing the field before stopping makes later callers see no connection, and a second
    // disconnect returns at once.
    _con = null;
    disconnecting = true;
    try {
      con.stop();
      con.close();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    finally {
      connected = false;
      onDisconnect();
      disconnecting = false;
    }
  }

  @Override
  protected List searchInstruments(String inst, String sym, Enums.InstrumentType type, String exch, String cusip, boolean postget)
  {
    if (!isConnected()) return null;
    String req = inst;
    // The inst argument wins; the plain symbol is used only when inst is empty.
    req = Util.isEmpty(req) ? sym : req;
    
    // Cleared before sending, so a reply left over from an earlier search is not taken for this
    // one.
    searchResult = null;
    try {
      // Sent while holding the monitor, so that a reply read before the wait starts still wakes it.
      synchronized(SEARCH_LOCK) {
        _con.send("QSL" + req + ",L");
        SEARCH_LOCK.wait(TIMEOUT_MS);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    // Read and cleared together; after a timeout res is null and the method returns null.
    String res = searchResult;
    searchResult = null;

    if (Util.isEmpty(res)) return null;
    
    // Drops the reply header up to and including its first '|'; with no '|' indexOf gives -1 and
    // the whole line is kept.
    res = res.substring(res.indexOf('|')+1).trim();
    
    // Replies shorter than five characters after the header count as empty.
    if (Util.isEmpty(res) || res.length() < 5) return null;

    if (res.endsWith("NOT FOUND")) return null;
    
    List result = new ArrayList();
    // Records are separated by '#', fields by '|', and each field begins with a one-character tag
    // that substring(1) removes: field 0 holds the symbol, field 1 the description.
    List<String> lines = Util.tokenize(res, '#');
    for (String line : lines) {
      if (line.startsWith("|")) line = line.substring(1);
      List<String> fields = Util.tokenize(line, '|');
      if (Util.isEmpty(fields)) continue;
      String symbol = fields.get(0).substring(1);
      String descr = fields.get(1).substring(1);
      // Every hit becomes a USD stock with a 0.01 tick, whatever the type or exchange arguments
      // say.
      MWInstrument mwi = new MWInstrument(symbol, Enums.InstrumentType.STOCK, null, "USD", getInstrumentSource());
      mwi.setMinTick(0.01);
      mwi.setSourceDescription(descr);
      result.add(mwi);
    }
    return result;
  }
  
  // Loads the option symbols of the underlying, first the expiry list, then the options of each expiry
  private List fetchOptionSymbols(String symbol)
  {
    List res = new ArrayList();
    // Interned so this key is the same object that onMessage notifies; it also keys optionCache
    // and optionData.
    String req = ("QOM" + symbol).intern();
    String msg = (String) optionCache.get(req);
    if (Util.isEmpty(msg)) {
      // Request from server
      _con.send(req);
      try {
        synchronized(req) {
          req.wait(30000);
        }
      }
      catch (Exception e) {}
      // Removed so that optionData keeps only replies nobody has collected yet.
      msg = (String) optionData.remove(req);
      if (Util.isEmpty(msg)) return res;
      // Cached without expiry, so later calls for the same underlying send no request.
      optionCache.put(req, msg);
    }
    
    // The expiry reply is a '|'-separated list; each entry is appended after ':' to form one chain
    // request.
    List<String> tmp = Util.tokenize(msg, '|');

    // onMessage keys a "QO " reply by the text before its first '|', so the wait and the removal
    // use this shared prefix while the cache is keyed by the full request.
    String req1 = ("QO " + symbol).intern();
    
    for (Iterator it = tmp.iterator(); it.hasNext(); ) {
      String expSym = (String) it.next();
      req = req1 + ":" + expSym;
      msg = (String) optionCache.get(req);
      if (Util.isEmpty(msg)) {
        // Request from server
        _con.send(req);
        try {
          synchronized(req1) {
            req1.wait(30000);
          }
        }
        catch (Exception e) {}
        msg = (String) optionData.remove(req1);
        // An expiry whose chain does not arrive in time is skipped, and the other expiries are
        // still returned.
        if (Util.isEmpty(msg)) continue;
        optionCache.put(req, msg);
      }
      List<String> tmp2 = Util.tokenize(msg, '|');
      if (Util.isEmpty(tmp2)) continue;
      res.addAll(tmp2);
    }
    
    return res;
  }
  
  @Override
  protected List getExpiryDates(String sym, Enums.InstrumentType type, String exch)
  {
    List expiryList = new ArrayList();
    
    // Reuses fetchOptionSymbols, so after the first call the chain comes from optionCache.
    List<String> allOptions = fetchOptionSymbols(sym);
    for (String optSym : allOptions) {
      // TODO:
      // Will need to handle when weekly is same day as normal
      OptionInfo oi = ThemeManager.parseOptionSymbol(optSym, getServiceKey());
      if (oi == null) continue;
      // Several option symbols share an expiry; each expiry is added only once.
      if (expiryList.contains(oi.expires)) continue;
      expiryList.add(new Long(oi.expires));
    }
    
    // Sorted ascending, so the earliest expiry comes first.
    Util.sort(expiryList);
    
    return expiryList;
  }
  
  @Override
  protected List getStrikePrices(String sym, Enums.InstrumentType type, String exch, Long len)
  {
    List strikesList = new ArrayList();
    
    List<String> allOptions = fetchOptionSymbols(sym);
    for (String optSym : allOptions) {
      OptionInfo oi = ThemeManager.parseOptionSymbol(optSym, getServiceKey());
      if (oi == null) continue;
      // When len is given, only strikes of the option expiring at that time are collected.
      if (len != null && len.longValue() != oi.expires) continue;
      if (strikesList.contains(oi.strikePrice)) continue;
      strikesList.add(new Double(oi.strikePrice));
    }
    
    Util.sort(strikesList);
    
    return strikesList;
  }
  
  @Override
  protected List getOptions(String sym, Enums.InstrumentType type, String exch, Enums.OptionType optType, Long len, Double strike, boolean exactKey)
  {
    List instList = new ArrayList();
    // An expiry is required; without one the list is empty rather than the full chain.
    if (Util.isEmpty(sym) || len == null) return instList;
    
    List<String> options = fetchOptionSymbols(sym);
    
    for (String optSym : options) {
      // An instrument already registered under this symbol is reused; otherwise one is built from
      // the parsed option symbol.
      MWInstrument mwi = MWInstrument.get(optSym, getServiceKey());
      
      if (mwi == null) {
        OptionInfo oi = ThemeManager.parseOptionSymbol(optSym, getServiceKey());
        if (oi == null) continue;
        mwi = new MWInstrument(optSym, type, null, "USD", getInstrumentSource());
        mwi.setMinTick(0.01);
        mwi.setUnderlying(oi.underlying);
        mwi.setOptionType(oi.putCall);
        mwi.setExpiryDate(new Date(oi.expires));
        mwi.setStrikePrice(oi.strikePrice);
        mwi.setType(Enums.InstrumentType.OPTION);
      }

      // The three filters keep only options matching put/call type (if given), strike (if given)
      // and the exact expiry time.
      if (optType != null && mwi.getOptionType() != optType) continue;
      if (strike != null && strike.doubleValue() != mwi.getStrikePrice().doubleValue()) continue;
      if (len.longValue() != mwi.getExpiryTime()) continue;
      
      instList.add(mwi);
    }
    
    return instList;
  }

  /**
   * Each history or tick request takes the next number as its id; the server echoes it, and
   * onMessage uses it to find the waiting caller.
   */
  private int requestCounter = 1;
  /**
   * Filled by onMessage from the NT reply and read by loadNews after NEWS_LOCK wakes it.
   */
  private String newsData;
  /**
   * Keyed by "HIST:" plus request id and guarded by synchronizing on the map itself.
   */
  private Map historyData = new HashMap();
  /**
   * Wrapped as synchronized because the reader thread puts into it while requesting threads remove
   * from it.
   */
  private Map optionData = Collections.synchronizedMap(new HashMap());
  private String searchResult;
  /**
   * Keyed by the full option request string; entries are never removed.
   */
  private Map optionCache = new HashMap();

  @Override
  public List getHistoricalData(BarDataRequest req, long startTime, long endTime)
  {
    MWInstrument mwi = req.getInstrument();
    int period = req.getPeriod();
    BarSize barSize = BarSize.getBarSize(period);
    
    // Periods are in minutes, so 1440 is a day. Intraday requests are limited to 1728000000 ms,
    // which is 20 × 86,400,000, i.e. 20 days back: a window wholly older than that returns null,
    // and one straddling it is clipped.
    if (period < 1440) {
      // See if request start is still within service limits
      long limit = getCurrentTime() - 1728000000L;
      if (endTime < limit) return null;
      if (startTime < limit) startTime = limit;
    }

    String symbol = mwi.getHistoricalSymbol(getServiceKey());
    String interval = "";
    // The period becomes the interval code: 1440 gives "1D", 5 gives "5M".
    if (period == 1440) interval += "1D";
    else interval += period + "M";
    
    String reqID = "" + requestCounter++;
    
    // Interned so that onMessage, which builds the same text from the echoed id, notifies this
    // very object.
    String reqKey = ("HIST:" + reqID).intern();
    
    // Sends symbol, interval, start, end and id separated by '|', with times as yyyyMMddHHmmss in
    // Eastern time.
    String msg = "QH " + symbol +"|" + interval + "|" + formatCompactTime(startTime) + "|" + formatCompactTime(endTime) + "|" + reqID;
    
    _con.send(msg);

    long start = System.currentTimeMillis();

    try {
      synchronized(reqKey) {
        reqKey.wait(TIMEOUT_MS);
      }
    }
    catch (Exception e) {}
    
    String res = null;
    // Removing the entry frees the map slot whether or not the caller used the data.
    synchronized(historyData) {
      res = (String) historyData.remove(reqKey);
    }
    
    if (Util.isEmpty(res)) {
      // Log timeout
      if ((System.currentTimeMillis() - start) >= TIMEOUT_MS) {
        Util.log.warning("EvveRenService::getHistoricalData() timeout waiting for data: " + symbol + " " + period);
      }
      return null;
    }

    List<String> lines = Util.tokenize(res, '#');
    
    List bl = new ArrayList();
    
    // M11/04/2012 00:00:00|O541.2|H540.8|L538.89|T538.89|V6980399
    
    for (String line : lines) {
      if (Util.isEmpty(line)) continue;
      List<String> fields = Util.tokenize(line, '|');
      if (Util.isEmpty(fields)) continue;
      
      float open = 0f, high = 0f, low = 0f, close = 0f;
      long vol = 0;
      String dateStr = "";
      for (String field : fields) {
        // Tags: M date, F time added after a space, O/H/L/T open/high/low/close, V volume; prices
        // are rounded to the instrument tick.
        String val = field.substring(1);
        if (field.startsWith("M")) dateStr = val;
        if (field.startsWith("F")) dateStr = dateStr + " " + val;
        if (field.startsWith("O")) open = mwi.round(Util.toFloat(val));
        if (field.startsWith("H")) high = mwi.round(Util.toFloat(val));
        if (field.startsWith("L")) low = mwi.round(Util.toFloat(val));
        if (field.startsWith("T")) close = mwi.round(Util.toFloat(val));
        if (field.startsWith("V")) vol = Util.toLong(val);
      }
      
      // An unreadable date makes parseTime return 0, so the bar gets time 0 and depends on isValid
      // to reject it.
      BaseBar bar = new BaseBar(barSize, parseTime(dateStr));
      bar.setClose(close);
      bar.setHigh(high);
      bar.setLow(low);
      bar.setOpen(open);
      bar.setVolume(vol);

      if (bar.isValid(mwi)) {
        bl.add(bar);
      }
    }
    
    // Set which bars are the data start
    DataStartLookup.markDataStart(bl);

    return bl;
  }

  @Override
  public List getTickData(BarDataRequest req, long startTime, long endTime)
  {
    MWInstrument inst = req.getInstrument();
    String symbol = inst.getHistoricalSymbol(getServiceKey());
    
    String reqID = "" + requestCounter++;
    
    String reqKey = ("HIST:" + reqID).intern();
    
    // Same request as getHistoricalData but with the one-second interval "1S" and no 20-day clip.
    String msg = "QH " + symbol +"|1S|" + formatCompactTime(startTime) + "|" + formatCompactTime(endTime) + "|" + reqID;
    
    _con.send(msg);

    long start = System.currentTimeMillis();

    try {
      synchronized(reqKey) {
        reqKey.wait(TIMEOUT_MS);
      }
    }
    catch (Exception e) {}
    
    String res = null;
    synchronized(historyData) {
      res = (String) historyData.remove(reqKey);
    }
    
    if (Util.isEmpty(res)) {
      // Log timeout
      if ((System.currentTimeMillis() - start) >= TIMEOUT_MS) {
        Util.log.warning("EvveRenService::getTickData() timeout waiting for data: " + symbol);
      }
      return null;
    }

    List<String> lines = Util.tokenize(res, '#');
    
    List tl = new ArrayList();
    
    // M11/04/2012 00:00:00|O541.2|H540.8|L538.89|T538.89|V6980399
    
    for (String line : lines) {
      List<String> fields = Util.tokenize(line, '|');
      if (Util.isEmpty(fields)) continue;

      float open = 0f, high = 0f, low = 0f, close = 0f;
      int vol = 0;
      String dateStr = "";
      for (String field : fields) {
        String val = field.substring(1);
        if (field.startsWith("M")) dateStr = val;
        if (field.startsWith("F")) dateStr = dateStr + " " + val;
        if (field.startsWith("O")) open = inst.round(Util.toFloat(val));
        if (field.startsWith("H")) high = inst.round(Util.toFloat(val));
        if (field.startsWith("L")) low = inst.round(Util.toFloat(val));
        if (field.startsWith("T")) close = inst.round(Util.toFloat(val));
        if (field.startsWith("V")) vol = Util.toInt(val);
      }

      // Synthesize realtime tick for each price level
      if (vol == 0 || !inst.isValueValid(open) || !inst.isValueValid(high) || !inst.isValueValid(low) || !inst.isValueValid(close)) continue;
      
      long ts = parseTime(dateStr);
      // Sanity test.  Are H, L, O, C all the same?  if yes, just send one tick
      int numDistincts = 1;
      if (high != low) ++numDistincts;
      if (open != high && open != low) ++numDistincts;
      if (close != open && close != high && close != low) ++numDistincts;

      // One price level, or a volume of 1 that cannot be split, gives one tick at the open
      // carrying the whole volume.
      if (numDistincts == 1 || vol == 1) {
        tl.add(TickFactory.create(open, vol, ts));
      } else if (numDistincts == 2) {
        // Split 50/50
        tl.add(TickFactory.create(open, vol/2, ts));
        // The second level is the first of close, high, low that differs from the open; the later
        // tick takes the odd share, so vol=7 splits 3 and 4.
        float price = close;
        if (price == open) price = high;
        if (price == open) price = low;
        tl.add(TickFactory.create(price, vol-vol/2, ts + 500));
      } else if (numDistincts == 3) {
        // Split 33/33/33
        tl.add(TickFactory.create(open, vol/3, ts));
        // Example O=10, H=12, L=10, C=11, vol=7: low equals open, so the second tick is the high
        // 12 with 2.
        float price = low;
        if (price == open) price = high;
        if (price == open) price = close;
        tl.add(TickFactory.create(price, vol/3, ts + 333));
        
        // The third is the close, or the high or low not sent yet when the close was.
        price = (close != open && close != price) ? close : (high != open && high != price) ? high : low;
        tl.add(TickFactory.create(price, vol-2*(vol/3), ts + 666));
      } else if (numDistincts == 4) {
        // Split 25/25/25/25
        // Open, then either go up and down or down and up
        tl.add(TickFactory.create(open, vol/4, ts));
        // A falling bar is played as open, high, low, close and a rising one as open, low, high,
        // close; ticks are 250 ms apart within the bar.
        if (open > close) {
          tl.add(TickFactory.create(high, vol/4, ts + 250));
          tl.add(TickFactory.create(low, vol/4, ts + 500));
        } else {
          tl.add(TickFactory.create(low, vol/4, ts + 250));
          tl.add(TickFactory.create(high, vol/4, ts + 500));
        }
        // Then close at end.
        tl.add(TickFactory.create(close, vol-3*(vol/4), ts + 750));
      }
    }
    
    return tl;
  }
  
  /*
  Id record ID
  Nheadline news headline
  Cnews body
  Fnews date in Unix epoch seconds
  Ddate date_news (MM/DD/YYYY)
  Uurl news body url address
   */
  @Override
  public void loadNews(LiveTicker ticker, long startTime)
  {
    if (!isConnected()) return;

    String sym = ticker.getSymbol(getServiceKey());

    // Requests the latest 10 stories for the symbol.
    String msg = "NT *|" + sym + "|10";
    
    newsData = null;
    _con.send(msg);

    try {
      synchronized(NEWS_LOCK) {
        // News waits 30 s; if it ends with no reply, newsData is still null and nothing is
        // registered.
        NEWS_LOCK.wait(TIMEOUT_MS * 2);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      return;
    }
    
    String entire = newsData;
    if (Util.isEmpty(entire)) return;
    
    List<String> lines = Util.tokenize(entire, '#');

    for (String line : lines) {
      if (Util.isEmpty(line)) continue;

      List<String> tokens = Util.tokenize(line, '|');
      if (Util.isEmpty(tokens)) continue;

      String headline = "";
      String date = "";
      long ts = 0;
      String id = "";
      String url = "";
      
      for (String token : tokens) {
        if (Util.isEmpty(token)) continue;
        char cmd = token.charAt(0);
        token = token.substring(1);
        switch (cmd) {
        case 'D':
          date = token;
          break;
        case 'I':
          id = token;
          break;
        case 'N':
          headline = token;
          break;
        case 'C':
          // The body stands for the headline only in a story without one.
          if (Util.isEmpty(headline)) headline = token;
          break;
        case 'U':
          url = token;
          break;
        case 'F':
          // Epoch seconds are turned into milliseconds, e.g. 1000 becomes 1000000.
          ts = Util.toLong(token) * 1000;
          break;
        }
      }
      
      // Register
      NewsDirectory.register(sym, id, date, ts, headline, url, sym, getServiceKey());
    }
  }
  
  // QA -- Snapshot data request.  
  // QR -- Remove request.

  @Override
  protected void updateSubscriptions(List newTickers, List removedTickers, List newForexTickers, List removedForexTickers, List otherNew, List otherRemoved)
  {
    // Copied so a concurrent disconnect cannot null the field between the check and the send.
    EvveRenConnection con = _con;
    if (con == null) return;
    
    // send a snapshot request for the new tickers
    sendTickerRequest(newTickers);
    
    String symbols = "";
    for (Iterator it = removedTickers.iterator(); it.hasNext(); ) {
      LiveTicker ticker = (LiveTicker) it.next();
      if (!Util.isEmpty(symbols)) symbols += ",";
      symbols += ticker.getSymbol(getServiceKey());
    }
    if (!Util.isEmpty(symbols)) {
      // All removed symbols go in one comma-separated QR command.
      con.send("QR " + symbols);
    }
  }

  // Send QA
  void sendTickerRequest(List tickers) {
    // Empty lists send nothing, and neither does a closed connection.
    if (Util.isEmpty(tickers)) return;
    EvveRenConnection con = _con;
    if (con == null) return;
    
    String symbols = "";
    for (Iterator it = tickers.iterator(); it.hasNext(); ) {
      LiveTicker ticker = (LiveTicker) it.next();
      if (!Util.isEmpty(symbols)) symbols += ",";
      symbols += ticker.getSymbol(getServiceKey());
    }
    if (!Util.isEmpty(symbols)) {
      // New symbols go in one comma-separated QA command; the replies arrive as QS/QU lines
      // handled by handleQuote.
      con.send("QA " + symbols);
    }
  }

  /**
   * Runs for each line the connection reads and dispatches on its prefix. Prefix order matters: UT
   * precedes UN, and QSL, QOM, "QO ", "QH ", "QU " and "QS " are all tested before the bare "Q "
   * that is ignored.
   */
  void onMessage(String line)
  {
    try {
      if (line.startsWith("E")) {
        Util.log.warning("EvveRenService::onMsg() unexpected error response: " + line);
      } else
      if (line.startsWith("P")) {
      } else
      if (line.startsWith("UT")) {
        // Server time
        line = line.substring(line.indexOf(' ')).trim();
        line = Util.replace(line,  "-",  "/");
        long now = parseTime(line);
        // A parse failure gives 0, which leaves the previous offset in place.
        if (now != 0) setTimeOffset(now - System.currentTimeMillis());
      } else
      if (line.startsWith("UN")) {
        Util.log.info("EvveRenService::onMsg() SERVER: " + line);
      } else
      if (line.startsWith("QSL")) {
        // Search results.
        searchResult = line;
        // searchResult is set before notifying, so the woken searchInstruments sees the reply.
        synchronized (SEARCH_LOCK) {
          SEARCH_LOCK.notifyAll();
        }
      } else 
      if (line.startsWith("QOM")) {
        // Option matcher.
        String key = line.substring(0, line.indexOf('|')).intern();
        optionData.put(key, line.substring(line.indexOf('|')+1));
        synchronized (key) {
          key.notifyAll();
        }
      } else 
      if (line.startsWith("QO ")) {
        // Option matcher.
        String key = line.substring(0, line.indexOf('|')).intern();
        optionData.put(key, line.substring(line.indexOf('|')+1));
        synchronized (key) {
          key.notifyAll();
        }
      } else 
      if (line.startsWith("NT ")) {
        // News
        newsData = line.substring(6);
        synchronized (NEWS_LOCK) {
          NEWS_LOCK.notifyAll();
        }
      } else 
      if (line.startsWith("QH ")) {
        // History response
        line = line.substring(line.indexOf(' ')+1);

        String responseName = "";
        String data = "";

        // Without ":M" there are no bars; the header ends at the last ':' and an empty string is
        // stored so the waiter still wakes.
        if (line.indexOf(":M") < 0) {
          // No data, only the response header
          int idx = line.lastIndexOf(":");
          responseName = line.substring(0, idx).trim();
          data = "";
        } else {
          int idx = line.indexOf(":M");
          responseName = line.substring(0, idx).trim();
          // Data starts at the 'M' of the first bar, which getHistoricalData splits on '#'.
          data = line.substring(line.indexOf(":M") + 1);
        }

        List tokens = Util.tokenize(responseName, '|');
        // The last '|' field of the header is the echoed id: "AAPL|1D|start|end|5" gives key
        // "HIST:5".
        String reqKey = ("HIST:" + (String) tokens.get(tokens.size() - 1)).intern();
        // The data is stored before notifying, so the woken requester always finds it.
        synchronized (historyData) {
          historyData.put(reqKey, data);
        }
        synchronized (reqKey) {
          reqKey.notifyAll();
        }
      } else
      if (line.startsWith("QU ") || line.startsWith("QS ")) {
        handleQuote(line);
      } else
      if (line.startsWith("Q ")) {
        // Ignored
      } else {
        // Unrecognized lines are printed to standard output.
        System.out.println(line);
      }
      
    }
    catch (Exception e) {
      // Any parsing exception only logs the line, so one bad line does not stop the reader.
      Util.log.warning("EvveRenService::onMsg() bad line: " + line);
    }
  }

  private void handleQuote(String line) {
    String date = "", time = "";
    line = line.substring(line.indexOf(' ') + 1).trim();
    try {
    
      List<String> tokens = Util.tokenize(line, '|');
      // The first '|' token is the symbol; quotes for symbols with no subscribed ticker are
      // dropped.
      String sym = tokens.remove(0);

      LiveTicker ticker = findTicker(sym);
      if (ticker == null) return;
      MWInstrument inst = ticker.getInstrument();
  
      QuoteUpdate tq = new QuoteUpdate(ticker);
      String exDate = "", exTime = "";
  
      // Day volume is read before this update so the difference below gives the size of new
      // trades.
      long currVol = (long) ticker.getDayVolume();
      
      // Each token's first character selects the field; price fields are rounded to the instrument
      // tick, and fundamentals go straight to the ticker.
      for (String token : tokens) {
        char cmd = token.charAt(0);
        token = token.substring(1);
        switch (cmd) {
          case '1':
            tq.yearHigh = inst.round(Util.toFloat(token));
            break;
          case '2':
            tq.yearLow = inst.round(Util.toFloat(token));
            break;
          case '3':
            tq.bidSize = Util.toInt(token);
            break;
          case '4':
            tq.askSize = Util.toInt(token);
            break;
          case '6':
            tq.percentChange = Util.toFloat(token);
            break;
          case 'A':
            tq.askPrice = inst.round(Util.toFloat(token));
            break;
          case 'B':
            tq.bidPrice = inst.round(Util.toFloat(token));
            break;
          case 'C':
            ticker.update(TickType.MARKET_CAP, Util.toDouble(token));
            break;
          case 'F':
            time = token;
            break;
          case 'H':
            tq.highPrice = inst.round(Util.toFloat(token));
            break;
          case 'I':
            tq.volume = Util.toLong(token);
            break;
          case 'J':
            ticker.update(TickType.LIMIT_UP_PRICE, ticker.round(Util.toFloat(token)));
            break;
          case 'L':
            tq.lowPrice = inst.round(Util.toFloat(token));
            break;
          case 'M':
            date = token;
            break;
          case 'O':
            tq.openPrice = inst.round(Util.toFloat(token));
            break;
          case 'j':
            ticker.update(TickType.LIMIT_DOWN_PRICE, ticker.round(Util.toFloat(token)));
            break;
          case 'p':
            ticker.update(TickType.PRICE_TO_BOOK_RATIO, Util.toDouble(token));
            break;
          case 'P':
            ticker.update(TickType.PE, Util.toDouble(token));
            break;
          case 'E':
            ticker.update(TickType.EPS, Util.toDouble(token));
            break;
          case 'e':
            ticker.update(TickType.EPS_DATE, parseDate2(token));
            break;
          case 'K':
            ticker.update(TickType.EPS_DILUTED, Util.toDouble(token));
            break;
          case 'k':
            ticker.update(TickType.EPS_DILUTED_DATE, parseDate2(token));
            break;
          case 'N':
            ticker.update(TickType.DIVIDEND_AMT, Util.toDouble(token));
            break;
          case 'Y':
            tq.prevClose = inst.round(Util.toFloat(token));
            break;
          case 'T':
          case 't':
            tq.lastPrice = inst.round(Util.toFloat(token));
            break;
          case 'U':
            ticker.update(TickType.AVG_VOLUME, Util.toFloat(token));
            break;
          case 'W':
            tq.yearHighDate = parseDateOrNull(token);
            break;
          case 'w':
            tq.yearLowDate = parseDateOrNull(token);
            break;
          case 'v':
            tq.lastSize = Util.toInt(token);
            break;
          case 'V':
            tq.dayVolume = Util.toLong(token);
            break;
          case 'Z':
            exDate = token;
            break;
          case 'z':
            exTime = token;
            break;
          case 'a':
            tq.askText = token;  // 3.24x2000
            break;
          case 'b':
            tq.bidText = token;
            break;
        }
      }
      
        // Two timestamps may arrive, M+F and Z+z; the later one becomes the quote time, and one
        // that is missing or unreadable counts as 0.
        long time1 = 0, time2 = 0;
        if (!Util.isEmpty(date) && !Util.isEmpty(time)) {
          time1 = parseTime(date + " " + time);
        }
        if (!Util.isEmpty(exDate) && !Util.isEmpty(exTime)) {
          time2 = parseTime(exDate + " " + exTime);
        }

        long ts = time1;
        if (time2 > time1) ts = time2;
        if (ts > 0) tq.timestamp = ts;
        
        // Create quotation event
        ts = tq.timestamp;
        // Without a timestamp the ticker's last time is used, then the service's current time.
        if (ts <= 0) ts = ticker.getLastTimestamp();
        if (ts <= 0) ts = getCurrentTime();

        float lastSeenPrice = getPreviousPrice(inst, tq.lastPrice);
        
        // Rising day volume marks a trade: previous 1200 and new 1500 give a trade of 300. A first
        // quote, with previous volume 0, never counts as a trade this way.
        if (tq.dayVolume > 0 && (tq.dayVolume > currVol) && (currVol > 0)) {
          tq.isTrade = true;
          if (!inst.isValueValid(tq.lastPrice)) {
            tq.lastPrice = ticker.getLastPrice();
          }
          tq.tradeSize = (int) (tq.dayVolume - currVol);
        } else if (inst.isValueValid(lastSeenPrice) && inst.isValueValid(tq.lastPrice) && (lastSeenPrice != tq.lastPrice)) {
          tq.isTrade = true;
          tq.tradeSize = 0;
        }
        
        publishQuote(tq);
    } catch (Throwable t) {
      Util.log.warning("EvveRenService::consumeQuote() Error! " + line);
      t.printStackTrace();
    }
  }
  
  /**
   * Formats as yyyyMMddHHmmss in Eastern time, the form used in QH requests.
   */
  private String formatCompactTime(long ts) {
    synchronized(compactFormat) {
      return compactFormat.format(new Date(ts));
    }
  }
  
  /**
   * Convert timestamp in MM/dd/yy HH:mm:ss format.  Assumes EST.
   * @param ts formatted timestamp (MM/dd/yy HH:mm:ss)
   * @return milleseconds since epoch 
   */
  private long parseTime(String ts)
  {
    // Returns 0 rather than throwing for text that is not MM/dd/yy HH:mm:ss, so callers test for
    // 0.
    try {
      synchronized(dateTimeFormat) {
        return dateTimeFormat.parse(ts).getTime();
      }
    }
    catch (Exception e) {
      Util.printStackTrace();
      Util.log.warning("EvveRenService::parse() invalid time format <" + ts + ">");
      return 0;
    }
  }

  /**
   * Parses MM/dd/yyyy dates for the EPS dates; unreadable text gives 0.
   */
  private long parseDate2(String ts)
  {
    try {
      synchronized(dateFormat) {
        return dateFormat.parse(ts).getTime();
      }
    }
    catch (Exception e) {
      Util.log.warning("EvveRenService::parseDate() invalid format <" + ts + ">");
      return 0;
    }
  }

  private Date parseDateOrNull(String ts)
  {
    // Empty text gives null without a warning; only unreadable text is logged.
    if (Util.isEmpty(ts)) return null;
    
    try {
      synchronized(dateFormat) {
        return dateFormat.parse(ts);
      }
    }
    catch (Exception e) {
      Util.log.warning("EvveRenService::parseDate() invalid format <" + ts + ">");
      return null;
    }
  }
}
