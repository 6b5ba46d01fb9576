/*
 * Connects the trading platform to a broker's XML session API: an OAuth authorization code is
 * exchanged for tokens, the access token logs in to open a session id, and later requests carry
 * that id in their URL and cookie. Option chains, symbol search, price history, balances,
 * positions, open orders and trade history are fetched as XML or a binary bar stream and turned
 * into platform instruments, positions, orders and executions. Orders are placed, edited and
 * cancelled by sending a '~'-joined order string. Many calls pass through ensureConnected, which
 * reconnects after 23 hours; the shared sessionId, streamerInfo and symbolMap tie the parts
 * together.
 */
package app.tda;

import bars.BaseBar;
import com.melsanex.common.HttpErrorCode;
import com.melsanex.common.MWException;
import com.melsanex.common.Scheduler;
import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.common.util.CollectionJsonWriter;
import com.melsanex.common.util.ComponentTemplateJsonWriter;
import com.melsanex.common.util.HttpUtil;
import com.melsanex.common.util.XmlUtil;
import com.melsanex.platform.common.ConnectionErrorCode;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.GlobalSettings;
import com.melsanex.platform.common.ThemeManager;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.Execution;
import com.melsanex.platform.databean.Executions;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OptionInfo;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.Position;
import com.melsanex.platform.databean.Positions;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.service.AccountService;
import com.melsanex.platform.service.BarDataRequest;
import com.melsanex.platform.service.ConnectionInfo;
import com.melsanex.platform.service.DataStartLookup;
import com.melsanex.platform.service.TokenInfo;
import com.melsanex.platform.service.srvc.BrokerServiceBase;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import lombok.SneakyThrows;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Broker service that holds one session at a time: sessionId stays empty until login succeeds, and
 * isConnected tests exactly that.
 */
public class TDAService extends BrokerServiceBase
{
  /**
   * Sent as the source parameter on every URL that buildUrl and keepAliveUrl form, and in the
   * login post.
   */
  private static String source="YOUR_SOURCE_ID";
  /** The XML API's host, a setting (tda.url); the streamer's host comes with the session, over the scheme tda.streamer.scheme. */
  static final String hostUrl = System.getProperty("tda.url", "https://apis.tdameritrade.com");
  /**
   * Scheme put in front of the streamer host from StreamerInfo when requestHistoricalNews posts to
   * it; defaults to https.
   */
  static final String streamerScheme = System.getProperty("tda.streamer.scheme", "https");
  /**
   * Root for the session API paths; buildUrl appends a path such as /OptionChain to it.
   */
  private static String appBaseUrl = hostUrl + "/apps/100";
  /**
   * Base read timeout in milliseconds; list and history queries pass twice this (120000 ms by
   * default), while order calls pass it once.
   */
  static int timeoutMs=60000;
  /** The OAuth API's host, a setting (tda.api.url). */
  static final String apiUrl = System.getProperty("tda.api.url", "https://api.tdameritrade.com/v1/");
  /**
   * Client id sent with both the authorization-code exchange in connect and the refresh in
   * refreshToken.
   */
  static final String clientId="YOUR_CLIENT_ID";
  /**
   * Redirect URI sent with each token request, alongside the code or the refresh token.
   */
  static final String redirectUri="https://www.tradeapp.example/tdaLoginCode";

  public TDAService()
  {
    super(new TDAConfig());
  }

  @Override
  public boolean canLoadHistory(MWInstrument instr) { return false; }

  @Override
  protected boolean supportsLiveTrading() { return false; }

  /**
   * A null credentials id also turns autoConnect off; a non-null id leaves autoConnect as it was.
   */
  @Override
  public void setCredentialsId(String credentialsId)
  {
    super.setCredentialsId(credentialsId);
    if (credentialsId==null)
      autoConnect = false;
  }

  /**
   * Asks for one year of daily bars for the symbol and treats HTTP 400 as an unknown instrument.
   * Any other reply whose body can be opened counts as valid. I/O and other failures are printed
   * and raised as E_HTTP_GET.
   */
  @Override
  public boolean isValidInstrument(MWInstrument instrument) throws MWException
  {
    if (instrument == null) return false;
    // Throws when there is no session, and may run a full reconnect first when the session is over
    // 23 hours old.
    ensureConnected();
    String url = buildUrl("/PriceHistory")+"&requestidentifiertype=SYMBOL";
    url += "&requestvalue="+HttpUtil.encode(toTdaSymbol(instrument.getSymbol(getSourceType())));
    url += "&intervaltype=DAILY";
    url += "&intervalduration=1";

    // The range runs from 365 days before today's midnight up to that midnight, both formatted as
    // yyyyMMdd in the EST zone.
    long today = Util.getMidnight(getCurrentTime());
    long earliest = today - 31536000000L; // 365 days
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    sdf.setTimeZone(Util.EST);
    url += "&startdate="+sdf.format(new Date(earliest));
    url += "&enddate="+sdf.format(new Date(today));

    HttpURLConnection conn = null;
    InputStream in = null;
    try
    {
      URL httpUrl = new URL(url);
      conn = (HttpURLConnection)httpUrl.openConnection();
      // The session goes both in the URL, through buildUrl, and as a Cookie header here.
      addSessionCookie(conn);
      conn.setRequestMethod("GET");
      // A 400 is read as an unknown symbol and returns false before the body is opened.
      if (conn.getResponseCode() == 400)
        return false;
      in = (InputStream)conn.getContent();
      return true;
    }
    catch(Exception e)
    {
      e.printStackTrace();
      throw new MWException(HttpErrorCode.E_HTTP_GET, e.getMessage());
    }
    finally
    {
      try {if (in != null) in.close();} catch(Exception e){}
      if (conn != null) conn.disconnect();
    }
  }

  @Override
  @SneakyThrows
  protected List doSearchSymbols(String text, String symbol, Enums.InstrumentType type, String exchange, String currency, boolean useExact)
  {
    ensureConnected();
    Map h = new HashMap();
    h.put("Content-Type", "application/x-www-form-urlencoded");
    String url = buildUrl("/SymbolLookup")+"&matchstring="+HttpUtil.encode(symbol);
    // Search replies can be large, so the timeout is doubled, as for the other list queries.
    String symbolXML=HttpUtil.fetch(url, h, sessionCookie(), 2*timeoutMs);
    Document doc = XmlUtil.parse(symbolXML);
    Element e = doc.getDocumentElement();
    String result = XmlUtil.getText("result", e);
    // Any result other than OK, ignoring case and surrounding spaces, is handled as an error.
    if(!result.trim().equalsIgnoreCase("OK"))
    {
      String error = XmlUtil.getText("error", e);
      if(Util.indexOfIgnoreCase(error, "Symbol not found") >= 0)
        return null;
      throw new MWException(ConnectionErrorCode.E_TDA_SEARCH_SYMBOL, symbol, error);
    }
    else
    {
      List instruments = new ArrayList();
      // The XPath '//symbol-result' collects matches at any depth below the root.
      List list = XmlUtil.selectNodes("//symbol-result", e);
      for(Iterator it = list.iterator(); it.hasNext();)
      {
        Element elem = (Element)it.next();
        String sym = XmlUtil.getText("symbol", elem);
        String desc = XmlUtil.getText("description", elem);
        MWInstrument instr = new MWInstrument(sym, Enums.InstrumentType.STOCK, null, "USD", getSource());
        instr.setMinTick(0.01);
        instr.setSourceDescription(desc);
        instruments.add(instr);
      }
      return instruments;
    }
  }

  /**
   * Fetches the full chain (expire=AL) and returns each distinct expiry as epoch millis, in the
   * order the dates appear. Dates that are empty or fail to parse are skipped, the latter with a
   * warning. A 'Symbol not found' error returns null; other errors throw E_TDA_SEARCH_OPTION.
   */
  @Override
  @SneakyThrows
  protected List doFindOptionExpireDates(String symbol, Enums.InstrumentType secType, String optionExchange)
  {
    List<Long> list = new ArrayList<Long>();
    ensureConnected();
    String url = buildUrl("/OptionChain")+"&symbol="+HttpUtil.encode(symbol);
    String optionsChain = HttpUtil.fetch(url+"&expire=AL", null, sessionCookie(), 2*timeoutMs);
    Document doc = XmlUtil.parse(optionsChain);
    Element e = doc.getDocumentElement();
    String error = XmlUtil.getText("error", e);
    if(!Util.isEmpty(error))
    {
      if(Util.indexOfIgnoreCase(error, "Symbol not found") >= 0)
        return null;
      throw new MWException(ConnectionErrorCode.E_TDA_SEARCH_OPTION, symbol, error);
    }
    Element elem = XmlUtil.getChild("option-chain-results", e);
    List dates = XmlUtil.getChildren("option-date", elem);
    for(Iterator it = dates.iterator(); it.hasNext();)
    {
      Element date = (Element)it.next();
      String dateStr = XmlUtil.getText("date", date);
      if(Util.isEmpty(dateStr)) continue;
      Date expireDate = null;
      try
      {
        // SimpleDateFormat is not thread-safe and expiryDateFormat is one static instance, so
        // every parse and format of it locks on it.
        synchronized (expiryDateFormat)
        {
          expireDate = expiryDateFormat.parse(Util.trim(dateStr));
        }
      }
      catch (ParseException exc)
      {
        Util.log.warning("TDAService::doFindOptionExpireDates() invalid expire date: " + dateStr);
      }
      if (expireDate == null) continue;
      Long dt = expireDate.getTime();
      // Duplicates are dropped by value: Long equality compares the millis, so two date elements
      // for the same day give one entry.
      if (!list.contains(dt))
        list.add(dt);
    }
    return list;
  }

  /**
   * Returns the distinct strike prices for one expiry. The query narrows the chain to the expiry's
   * month (yyyyMM), then only the option-date whose text equals the expiry formatted as yyyyMMdd
   * in EST is read. A null expiry returns null at once.
   */
  @Override
  protected List doFindOptionStrikes(String symbol, Enums.InstrumentType secType, String optionExchange, Long expire) throws MWException
  {
    if (expire == null) return null;
    List<Double> list = new ArrayList<Double>();
    ensureConnected();
    String url = buildUrl("/OptionChain")+"&symbol="+HttpUtil.encode(symbol);
    // Example: an expiry in month 03 of year Y sends expire=Y03, which may return several dates in
    // that month; the loop below keeps just the exact day.
    String optionsChain = HttpUtil.fetch(url+"&expire="+Util.formatDate(expire, "yyyyMM"), null, sessionCookie(), 2*timeoutMs);
    Document doc = XmlUtil.parse(optionsChain);
    Element e = doc.getDocumentElement();
    String error = XmlUtil.getText("error", e);
    if(!Util.isEmpty(error))
    {
      if(Util.indexOfIgnoreCase(error, "Symbol not found") >= 0)
        return null;
      throw new MWException(ConnectionErrorCode.E_TDA_SEARCH_OPTION, symbol, error);
    }
    Element elem = XmlUtil.getChild("option-chain-results", e);
    String expireStr;
    synchronized (expiryDateFormat)
    {
      expireStr = expiryDateFormat.format(new Date(expire));
    }
    List dates = XmlUtil.getChildren("option-date", elem);
    for(Iterator it = dates.iterator(); it.hasNext();)
    {
      Element date = (Element)it.next();
      String dateStr = XmlUtil.getText("date", date);
      if(Util.isEmpty(dateStr)) continue;

      // The expiry and the reply's date are compared as yyyyMMdd texts rather than as parsed
      // dates.
      if (Util.compare(expireStr, dateStr))
      {
        List strikes = XmlUtil.getChildren("option-strike", date);
        for (Iterator strikeIt = strikes.iterator(); strikeIt.hasNext();)
        {
          Element strike = (Element)strikeIt.next();
          // An option-strike whose symbol prefix before '_' is not the requested symbol is left
          // out.
          if (!matchesUnderlying(symbol, strike)) continue;
          double stk = XmlUtil.getDouble("strike-price", strike);
          if (!list.contains(stk))
            list.add(stk);
        }
      }
    }
    return list;
  }

  /**
   * Builds option instruments for the puts and calls in the chain, filtered by optional type,
   * expiry month and exact day, and strike, with quotes requested. Returns null when disconnected
   * or when the symbol is not found, and an empty list for an empty symbol.
   */
  @Override
  @SneakyThrows
  protected List doFindOptions(String symbol,
                                       Enums.InstrumentType secType,
                                       String optionExchange,
                                       Enums.OptionType optionType,
                                       Long expire,
                                       Double strike,
                                       boolean quotes)
  {
    if (!isConnected()) return null;
    List<MWInstrument> instruments = new ArrayList<MWInstrument>();
    if (Util.isEmpty(symbol)) return instruments;
    ensureConnected();
    String url = buildUrl("/OptionChain")+"&symbol="+HttpUtil.encode(symbol);

    if (optionType != null)
      url += "&type=" + encodeOptionType(optionType);
    if (expire != null)
      url += "&expire="+Util.formatDate(expire, "yyyyMM");
    // A strike of 0 is treated like null, so no strike filter is sent; 50.0 would add
    // '&strike=50.0'.
    if(strike != null && strike.doubleValue() != 0.0)
      url += "&strike="+strike;
    String optionsChain = HttpUtil.fetch(url+"&quotes=true", null, sessionCookie(), 2*timeoutMs);
    Document doc = XmlUtil.parse(optionsChain);
    Element e = doc.getDocumentElement();
    String error = XmlUtil.getText("error", e);
    if(!Util.isEmpty(error))
    {
      if(Util.indexOfIgnoreCase(error, "Symbol not found") >= 0)
        return null;
      throw new MWException(ConnectionErrorCode.E_TDA_SEARCH_OPTION, symbol, error);
    }
    Element elem = XmlUtil.getChild("option-chain-results", e);
    // An empty expireStr means no day filter; with an expiry it holds the exact yyyyMMdd text that
    // each date element must equal.
    String expireStr = "";
    if (expire != null)
    {
      synchronized(expiryDateFormat)
      {
        expireStr = expiryDateFormat.format(new Date(expire));
      }
    }
    // We need to loop through all of the dates and extract just those we need
    List dates = XmlUtil.getChildren("option-date", elem);
    for(Iterator it = dates.iterator(); it.hasNext();)
    {
      Element dateElem = (Element)it.next();
      String dateStr = XmlUtil.getText("date", dateElem);
      Date expireDate = null;
      try
      {
        synchronized (expiryDateFormat)
        {
          // A date that fails to parse skips its whole option-date, even when no expiry filter was
          // asked for.
          expireDate = expiryDateFormat.parse(Util.trim(dateStr));
        }
      }
      catch (ParseException exc)
      {
        Util.log.warning("TDAService::doFindOptionExpireDates() invalid expire date: " + dateStr);
      }
      if (expireDate == null) continue;

      if(!Util.isEmpty(expireStr) && !Util.compare(expireStr, dateStr))
        continue;

      List strikes = XmlUtil.getChildren("option-strike", dateElem);
      for(Iterator iit = strikes.iterator(); iit.hasNext();)
      {
        Element strikeElem = (Element)iit.next();
        double stk = XmlUtil.getDouble("strike-price", strikeElem);
        Element putElem = XmlUtil.getChild("put", strikeElem);
        Element callElem = XmlUtil.getChild("call", strikeElem);
        // Put and call are each turned into their own instrument when present, so one strike can
        // yield zero, one or two instruments.
        if(!Util.isEmpty(putElem))
        {
          if (!matchesUnderlying(symbol, putElem))
          {
            continue;
          }
          MWInstrument inst = buildOptionInstrument(Enums.OptionType.PUT, expireDate, stk, putElem);
          instruments.add(inst);
        }
        if(!Util.isEmpty(callElem))
        {
          if (!matchesUnderlying(symbol, callElem))
          {
            continue;
          }
          MWInstrument inst = buildOptionInstrument(Enums.OptionType.CALL, expireDate, stk, callElem);
          instruments.add(inst);
        }
      }
    }
    return instruments;
  }

  /**
   * Like doFindOptions, but filtered by the chain's own enums: type, moneyness range, expiry group
   * or month, and strike. Dates are parsed with Util.parseDate rather than the shared format, so
   * no lock on expiryDateFormat is taken here.
   */
  @Override
  @SneakyThrows
  protected List doFindOptionChain(String symbol,
                                        Enums.InstrumentType secType,
                                        Enums.OptionType optionType,
                                        Enums.OptionRange optionRange,
                                        Enums.OptionExpire optionExpire,
                                        Double strikePrice)
  {
    ensureConnected();
    String url = buildUrl("/OptionChain")+"&symbol="+HttpUtil.encode(symbol);

    if (optionType != null)
      url += "&type=" + encodeOptionType(optionType);
    // encodeOptionRange maps IN_THE_MONEY to I, NEAR_THE_MONEY to N and OUT_OF_THE_MONEY to O.
    if (optionRange != null)
      url += "&range=" + encodeOptionRange(optionRange);
    // encodeOptionExpire sends a group code such as al, or a yyyyMM month whose year it picks from
    // today's date.
    if (optionExpire != null)
      url += "&expire=" + encodeOptionExpire(optionExpire);
    if(strikePrice != null && strikePrice.doubleValue() != 0.0)
      url += "&strike="+strikePrice;
    String optionsChain = HttpUtil.fetch(url+"&quotes=true", null, sessionCookie(), 2*timeoutMs);
    Document doc = XmlUtil.parse(optionsChain);
    Element e = doc.getDocumentElement();
    String error = XmlUtil.getText("error", e);
    if(!Util.isEmpty(error))
    {
      if(Util.indexOfIgnoreCase(error, "Symbol not found") >= 0)
        return null;
      throw new MWException(ConnectionErrorCode.E_TDA_SEARCH_OPTION, symbol, error);
    }

    ArrayList list = new ArrayList();
    Element elem = XmlUtil.getChild("option-chain-results", e);
    List dates = XmlUtil.getChildren("option-date", elem);
    for(Iterator it = dates.iterator(); it.hasNext(); )
    {
      Element optionDate = (Element)it.next();
      String s = XmlUtil.getText("date", optionDate);
      Date date = null;
      try
      {
        date = Util.parseDate(s, "yyyyMMdd");
      }
      catch(ParseException parseexception)
      {
        parseexception.printStackTrace();
      }
      List strikes = XmlUtil.getChildren("option-strike", optionDate);
      for(Iterator iit = strikes.iterator(); iit.hasNext(); )
      {
        Element optionStrike = (Element)iit.next();
        double strike = XmlUtil.getDouble("strike-price", optionStrike);
        Element optionPut = XmlUtil.getChild("put", optionStrike);
        Element optionCall = XmlUtil.getChild("call", optionStrike);
        if(!Util.isEmpty(optionPut))
        {
          if (!matchesUnderlying(symbol, optionPut))
            continue;
          MWInstrument inst = buildOptionInstrument(Enums.OptionType.PUT, date, strike, optionPut);
          list.add(inst);
        }
        if(!Util.isEmpty(optionCall))
        {
          if (!matchesUnderlying(symbol, optionCall))
          {
            continue;
          }
          MWInstrument inst = buildOptionInstrument(Enums.OptionType.CALL, date, strike, optionCall);
          list.add(inst);
        }
      }
    }
    return list;
  }

  /**
   * Turns a put or call element into an OPRA option instrument. An instrument already known under
   * the option symbol is reused, updated in place and passed to MWInstrument.update; a new one is
   * returned without a register call here.
   */
  private MWInstrument buildOptionInstrument(
    Enums.OptionType optionType, 
    Date expireDate, 
    double strike, 
    Element optionInfo)
  {
    String symbol = XmlUtil.getText("option-symbol", optionInfo);
    String underlying = XmlUtil.getText("underlying-symbol", optionInfo);
    MWInstrument instr = MWInstrument.get(symbol, getSourceType());
    boolean isNew = instr == null;
    if(isNew)
      instr = new MWInstrument(symbol, Enums.InstrumentType.OPTION, "OPRA", "USD", getSource());
    instr.setUnderlying(underlying);
    instr.setExpiryDate(expireDate);
    instr.setStrikePrice(strike);
    instr.setOptionType(optionType);
    instr.setMinTick(0.01);
    instr.setExchange("OPRA");

    // The contract multiplier, when present, becomes the P&L divisor; with no multiplier the
    // divisor is left as it was.
    String multiplier = XmlUtil.getText("multiplier", optionInfo);
    if(!Util.isEmpty(multiplier))
      instr.setPLDivisor(Util.toFloat(multiplier));
    // The same genOptionTitle text serves as title, display symbol and source description.
    instr.setTitle(genOptionTitle(instr));
    instr.setSymbolDisplay(genOptionTitle(instr));
    instr.setSourceDescription(genOptionTitle(instr));
    if(!isNew)
      MWInstrument.update(instr);
    return instr;
  }

  /** Returns true if the specified element represents the specified underlying symbol. */
  private boolean matchesUnderlying(String underlying, Element elem)
  {
    // The option symbol comes from option-symbol, else from the text of a put or call child.
    // Everything before the first '_' is the underlying, compared ignoring case: 'XYZ_123' matches
    // 'xyz'. A missing symbol, or one with no '_', returns false with a warning.
    String symbol = XmlUtil.getText("option-symbol", elem);
    if (Util.isEmpty(symbol))
    {
      symbol = XmlUtil.getText("put", elem);
      if (Util.isEmpty(symbol))
        symbol = XmlUtil.getText("call", elem);
      if (Util.isEmpty(symbol))
      {
        Util.log.warning("missing symbol! ");
        return false;
      }
    }
    int idx = symbol.indexOf('_');
    if (idx < 0)
    {
      Util.log.warning("bad symbol! "+symbol);
      return false;
    }
    String actualUnderlying = symbol.substring(0, idx);
    return Util.compareIgnoreCase(actualUnderlying, underlying);
  }

  /** Closes the connection. */
  @Override
  public void disconnect()
  {
    // The session id is cleared first so isConnected() reports false while the streamer stops and
    // listeners are told; the logout still names the session. online goes false last.
    String url = buildUrl("/LogOut");
    // The cookie is read before sessionId is cleared, because sessionCookie() returns an empty
    // string afterwards.
    String cookie = sessionCookie();
    sessionId = null;
    resetState();
    streamer.stop();
    // A failed logout is only logged; the local session is already closed by then.
    try { HttpUtil.fetch(url, null, cookie, timeoutMs); }
    catch(MWException e) { Util.log.warning("disconnect() error: "+e.getMessage()); e.printStackTrace(); }
    fireDisconnected();
    online = false;
  }

  /**
   * Applies quote and depth adds and removes to the streamer. The volume lists drive the
   * streamer's news subscriptions and are applied only when volume display is enabled; otherwise
   * they are ignored. The streamer restart is handed to the Scheduler so this call does not wait
   * for it.
   */
  @Override
  protected void updateSubscriptions(List addLst, List rmLst, List depthAddLst, List depthRmLst, List volumeAddLst, List volumeRmLst)
  {
    for(Iterator it = addLst.iterator(); it.hasNext();)
      streamer.addTicker((LiveTicker)it.next());
    for(Iterator it = rmLst.iterator(); it.hasNext();)
      streamer.removeTicker((LiveTicker)it.next());
    for(Iterator it = depthAddLst.iterator(); it.hasNext();)
      streamer.addDepthTicker((LiveTicker)it.next());
    for(Iterator it = depthRmLst.iterator(); it.hasNext();)
      streamer.removeDepthTicker((LiveTicker)it.next());
    if (GlobalSettings.isShowVolume())
    {
      for(Iterator it = volumeAddLst.iterator(); it.hasNext();)
        streamer.addNewsTicker((LiveTicker)it.next());
      for(Iterator it = volumeRmLst.iterator(); it.hasNext();)
        streamer.removeNewsTicker((LiveTicker)it.next());
    }
    Scheduler.execute(() -> streamer.restart() );
  }

  /**
   * Rebuilds positions from scratch: resetPositions clears them, then each account's balances and
   * positions are fetched. The loadingPositions flag makes a call arriving mid-load return at
   * once, and the finally block clears it even when a fetch throws. An account whose reply is not
   * OK is logged and skipped, so its balances keep their previous values.
   */
  @Override
  public void loadPositions() throws MWException
  {
    if (!isConnected()) return;

    if (loadingPositions)
      return;    

    loadingPositions = true;
    try
    {
      resetPositions();
      List actList = getAccounts();
      for (Iterator it = actList.iterator(); it.hasNext();)
      {
        TDAccount account = (TDAccount)it.next();
        // Get the positions and cash balance from the service
        String url = buildUrl("/BalancesAndPositions")+"&accountid="+account.getAccountID();
        // suppressquotes=true leaves quotes out of the reply; only balance and position fields are
        // read from it.
        String xml = HttpUtil.fetch(url+"&suppressquotes=true", null, sessionCookie(), 2*timeoutMs);
        Util.log.info("BalancesAndPositions: "+xml);
        Document doc = XmlUtil.parse(xml);
        Element root = doc.getDocumentElement();
        String result = XmlUtil.getText("result", root);
        if (!Util.compare(result, "OK"))
        {
          Util.log.warning("TDAService::loadPositions() error: "+XmlUtil.getText("error", root));
          continue;
        }
        Element balanceElem = XmlUtil.getChild("balance", root);
        account.setDayTrading(Util.toBoolean(XmlUtil.getText("day-trader", balanceElem)));
        account.setRoundTrips(Util.toInt(XmlUtil.getText("round-trips", balanceElem)));
        account.setOptionBuyingPower(Util.toDouble(XmlUtil.getText("option-buying-power", balanceElem)));
        account.setStockBuyingPower(Util.toDouble(XmlUtil.getText("stock-buying-power", balanceElem)));
        account.setDayTradingBuyingPower(Util.toDouble(XmlUtil.getText("day-trading-buying-power", balanceElem)));
        account.setAvailableFunds(Util.toDouble(XmlUtil.getText("available-funds-for-trading", balanceElem)));
        Element cashBalanceElem = XmlUtil.getChild("cash-balance", balanceElem);
        account.setInitialCashBalance(Util.toDouble(XmlUtil.getText("initial", cashBalanceElem)));
        account.setCashBalance(Util.toDouble(XmlUtil.getText("current", cashBalanceElem)));

        Element marginBalanceElem = XmlUtil.getChild("margin-balance", balanceElem);
        account.setInitialMarginBalance(Util.toDouble(XmlUtil.getText("initial", marginBalanceElem)));
        account.setMarginBalance(Util.toDouble(XmlUtil.getText("current", marginBalanceElem)));

        Element marginEquityElem = XmlUtil.getChild("margin-equity", balanceElem);
        account.setInitialMarginEquity(Util.toDouble(XmlUtil.getText("initial", marginEquityElem)));
        account.setMarginEquity(Util.toDouble(XmlUtil.getText("current", marginEquityElem)));

        Element valElem = XmlUtil.getChild("account-value", balanceElem);
        account.setInitialAccountValue(Util.toDouble(XmlUtil.getText("initial", valElem)));
        account.setAccountValue(Util.toDouble(XmlUtil.getText("current", valElem)));
        // The account's balance is set to the current account value, not to the cash balance.
        account.setBalance(account.getAccountValue());

        // Now get positions
        Element positionsElem = XmlUtil.getChild("positions", root);
        // Four groups are read in turn; the instrument type passed along names the group, while
        // loadPositionList resolves each instrument from its security element.
        List e = XmlUtil.getChildren("position", XmlUtil.getChild("stocks", positionsElem));
        loadPositionList(e, Enums.InstrumentType.STOCK, account.getAccountID());
        e = XmlUtil.getChildren("position", XmlUtil.getChild("options", positionsElem));
        loadPositionList(e, Enums.InstrumentType.OPTION, account.getAccountID());
        e = XmlUtil.getChildren("position", XmlUtil.getChild("bonds", positionsElem));
        loadPositionList(e, Enums.InstrumentType.BOND, account.getAccountID());
        e = XmlUtil.getChildren("position", XmlUtil.getChild("funds", positionsElem));
        loadPositionList(e, Enums.InstrumentType.MUTUAL_FUND, account.getAccountID());
      }
    }
    finally { loadingPositions = false; }
  }

  /** Finds the instrument described by the security element or creates it. */
  protected MWInstrument findOrCreateInstrument(Element e)
  {
    // symbol is preferred; symbol-with-type-prefix is the fallback.
    String symbol = XmlUtil.getText("symbol", e);
    if (Util.isEmpty(symbol))
      symbol = XmlUtil.getText("symbol-with-type-prefix", e);

    if (Util.isEmpty(symbol))
    {
      Util.log.warning("TDAService::findOrCreateInstrument() symbol not defined!");
      return null;
    }

    // An instrument already known for this source is returned without reading the rest of the
    // element.
    MWInstrument instr = MWInstrument.get(symbol, getSourceType());
    if (instr != null) return instr;

    // Asset codes: E stock, F mutual fund, O option, B bond; any other code logs a warning and
    // falls back to stock.
    String type = XmlUtil.getText("asset-type", e);
    Enums.InstrumentType secType = Enums.InstrumentType.STOCK;
    if (type.equals("E")) secType = Enums.InstrumentType.STOCK;
    else if (type.equals("F")) secType = Enums.InstrumentType.MUTUAL_FUND;
    else if (type.equals("O")) secType = Enums.InstrumentType.OPTION;
    else if (type.equals("B")) secType = Enums.InstrumentType.BOND;
    else
      Util.log.warning("TDAService::findOrCreateInstrument() Unknown Instrument Type: " + type);

    if (secType == Enums.InstrumentType.OPTION)
    {
      // Try parsing the symbol to get option information like expiration and strike
      String exchange = "OPRA";
      // When the symbol parses, the chain for its underlying, type and expiry is searched for the
      // exact symbol so the result carries chain data; a failing search is only logged.
      OptionInfo optInfo = ThemeManager.parseOptionSymbol(symbol, getSourceType());
      if (optInfo == null)
      {
        Util.log.warning("TDAService::findOrCreateInstrument() unable to read option symbol <"+symbol+">");
        instr = new MWInstrument(symbol, secType, exchange, "USD", getSource());
        instr.setSourceDescription(XmlUtil.getText("description", e));
        instr.setMinTick(0.01);
        String udlSymbol = XmlUtil.getText("underlying-symbol", e);
        if (!Util.isEmpty(udlSymbol))
          instr.setUnderlying(udlSymbol);
      }
      else
      {
        // Look up the option chain to find the matching option
        try
        {
          Enums.OptionType type2 = optInfo.putCall;
          List opts = findOptions(optInfo.underlying, Enums.InstrumentType.OPTION, exchange, type2, optInfo.expires, null, true);
          for (Iterator it = opts.iterator(); it.hasNext();)
          {
            MWInstrument instr1 = (MWInstrument)it.next();
            if (Util.compare(instr1.getSymbol(getSourceType()), symbol))
            {
              instr = instr1;
              break;
            }
          }
        }
        catch (Exception exc) { Util.log.warning("TDAService::findOrCreateInstrument() " + exc.getMessage()); }

        // With no chain match, the option is built from the parsed symbol's type, expiry and
        // strike.
        if (instr == null)
        {
          Util.log.warning("TDAService::findOrCreateInstrument() option not found: "+symbol);
          instr = new MWInstrument(symbol, secType, exchange, "USD");
          instr.setSource(getSource());
          instr.setUnderlying(optInfo.underlying);
          instr.setSourceDescription(XmlUtil.getText("description", e));
          instr.setMinTick(0.01);

          instr.setOptionType(optInfo.putCall);
          instr.setExpiryDate(new Date(optInfo.expires));
          instr.setStrikePrice(optInfo.strikePrice);
        }
      }
    }
    else
    {
      // The exchange the broker lists the security on: the streamer's book for it follows from it.
      instr = new MWInstrument(symbol, secType, XmlUtil.getText("exchange", e), "USD");
      instr.setSource(getSource());
      instr.setSourceDescription(XmlUtil.getText("description", e));
      instr.setMinTick(0.01);
      String udlSymbol = XmlUtil.getText("underlying-symbol", e);
      if (!Util.isEmpty(udlSymbol))
        instr.setUnderlying(udlSymbol);
    }
    // Each branch ends here: the new instrument goes to MWInstrument.create and that call's result
    // is returned.
    return MWInstrument.create(instr);
  }

  /**
   * Turns each position element into a ticker position and a Position record keyed
   * 'symbol:accountID'. Elements whose instrument or ticker cannot be found are logged and
   * skipped; a null list does nothing.
   */
  private void loadPositionList(List list, Enums.InstrumentType instType, String accountID)
  {
    if (list == null) return;
    for (Iterator it = list.iterator(); it.hasNext();)
    {
      Element elem = (Element)it.next();
      Element posElem = XmlUtil.getChild("security", elem);
      MWInstrument instr = null;
      try
      {
        instr = findOrCreateInstrument(posElem);
      }
      catch(Exception e) { e.printStackTrace(); }
      if (instr == null)
      {
        Util.log.warning("TDAService::_loadPositions() unable to load instrument: "+XmlUtil.getText("symbol", posElem));
        continue;
      }
      LiveTicker ticker = LiveTicker.get(instr);
      if (ticker == null)
      {
        Util.log.warning("TDAService::_loadPositions() could not find ticker: "+instr);
        continue;
      }
      String posType = XmlUtil.getText("position-type", elem);
      double pos = XmlUtil.getDouble("quantity", elem);
      // Short positions can arrive with a positive quantity: SHORT with 100 becomes -100, while a
      // quantity already negative is kept as is.
      if (posType.equals("SHORT") && pos > 0) pos = -pos;
      // The ticker holds a whole number, so 2.6 rounds to 3.
      ticker.setPosition((int)Math.round(pos));
      float avgPrice = XmlUtil.getFloat("average-price", elem);
      ticker.setAvgPrice(avgPrice);
      // Create the position and add to directory
      String id = ticker.getSymbol() + ":" + accountID;
      Position position = Positions.find(id);
      boolean isNewPos = position == null;
      if(isNewPos)
        position = new Position(id, accountID, null, ticker, true, getSource());
      position.setAvgPrice(avgPrice);
      position.setQuantity(Math.round(pos));
      position.updateMarketValue();
      // New positions are announced with created and existing ones with updated, one event per
      // position per load.
      if(isNewPos) Positions.created(position);
      else Positions.updated(position);
    }
  }

  /** Returns the historical bars for the requested range. */
  @Override
  @SneakyThrows
  public List getHistoricalData(BarDataRequest params, long beginTime, long endTime)
  {
    MWInstrument instrument = params.getInstrument();
    int barSize = params.getPeriod();
    BarSize barSizeUnit = BarSize.getBarSize(barSize);
    boolean extendedHours = params.isAllHours();
    String sym = instrument.getHistoricalSymbol(getSourceType());
    // A symbol equal to a single quote character means there is no history symbol, and null is
    // returned.
    if (Util.compare(sym, "'"))
      return null;
    // Bar sizes are in minutes (1440 is one day); anything under 1 becomes one-minute bars.
    if (barSize < 1)
    {
      barSize = 1;
      barSizeUnit = BarSize.getBarSize(barSize);
    }


    TimeZone tz = Util.EST;

    long now = getCurrentTime();
    long today = Util.getMidnightEST(now);
    // An end in the future is pulled back to today's EST midnight, and a begin after the end is
    // moved to the end.
    if (endTime > now)
      endTime = today;
    if (beginTime > endTime)
      beginTime = endTime;

    // Options have no price history here; the request is refused with
    // E_PRICE_HISTORY_NOT_SUPPORTED.
    if (instrument.getType() == Enums.InstrumentType.OPTION)
    {
      throw new MWException(ConnectionErrorCode.E_PRICE_HISTORY_NOT_SUPPORTED, getLabel("LBL_OPTIONS"));
    }

    // Make sure that beginTime does not fall on a holiday or weekend
    if (beginTime == endTime)
      beginTime = Util.getPrevDayMidnight(beginTime, tz);
    while (ThemeManager.isHoliday(beginTime, tz))
    {
      beginTime = Util.getPrevDayMidnight(beginTime, tz);
      if (beginTime > endTime)
        return null;
    }

    long daily_earliest, min_earliest;
    min_earliest = 0;

    // 0 from DataStartLookup means no earliest time is recorded, so the fixed per-symbol defaults
    // below apply for daily data.
    if (DataStartLookup.getDataStart(null, instrument, 1440, extendedHours) != 0)
      daily_earliest = DataStartLookup.getDataStart(null, instrument, 1440, extendedHours);
    else
    {
      // These fixed daily starts are used only for the index symbols named; any other symbol keeps
      // the first default.
      daily_earliest = Util.getMidnight(Util.toDate(1, 0, 1993), tz); // Default for most equities
      if (sym.equals("$DJI") || sym.equals("$RUT.X") || sym.equals("$NDX.X") || sym.equals("$VIX.X"))
        daily_earliest = Util.getMidnight(Util.toDate(22, 7, 2007), tz);
      else if (sym.equals("$SPX.X"))
        daily_earliest = Util.getMidnight(Util.toDate(1, 0, 1993), tz);
      else if (sym.equals("$COMPX"))
        daily_earliest = Util.getMidnight(Util.toDate(2, 0, 1987), tz);
    }

    // Intraday bars start from a fixed default unless a start was recorded for this exact bar
    // size.
    min_earliest = Util.getMidnight(Util.toDate(1, 0, 2010), tz); // Default for most equities
    if (DataStartLookup.getDataStart(null, instrument, barSize, extendedHours) != 0)
      min_earliest = DataStartLookup.getDataStart(null, instrument, barSize, extendedHours);

    // A begin earlier than the allowed start is raised to it; if that passes the end, the end
    // becomes the next midnight so at least one day is asked for. The intraday check below works
    // the same way.
    if (barSize >= 1440 && beginTime < daily_earliest)
    {
      beginTime = daily_earliest;
      if (beginTime > endTime)
        endTime = Util.getNextDayMidnight(beginTime, tz);
    }

    if (barSize < 1440 && beginTime < min_earliest)
    {
      beginTime = min_earliest;
      if (beginTime > endTime)
        endTime = Util.getNextDayMidnight(beginTime, tz);
    }

    ensureConnected();
    String url = buildUrl("/PriceHistory")+"&requestidentifiertype=SYMBOL";
    url += "&requestvalue="+HttpUtil.encode(toTdaSymbol(sym));
    // Intraday sizes are sent as MINUTE with the bar size as duration, so 15 gives
    // intervalduration=15; 1440 and above all become one DAILY interval.
    if (barSize < 1440) // < Daily
    {
      url += "&intervaltype=MINUTE";
      url += "&intervalduration="+barSize;
    }
    else if (barSize >= 1440) // Daily & Greater
    {
      url += "&intervaltype=DAILY";
      url += "&intervalduration=1";
    }

    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    sdf.setTimeZone(tz);
    // A start on day 7 moves back one day (86400000 ms) and one on day 1 moves back two (172800000
    // ms), as numbered by Util.getDayOfWeek.
    if (Util.getDayOfWeek(beginTime, tz) == 7)
      beginTime -= 86400000L;
    else if (Util.getDayOfWeek(beginTime, tz) == 1)
      beginTime -= 172800000L;

    url += "&startdate="+sdf.format(new Date(beginTime));
    url += "&enddate="+sdf.format(new Date(endTime));

    // Extended-hours data is asked for only on intraday bars.
    if (barSize < 1440 && extendedHours)
      url += "&extended=true";

    // The URL holds the session id, so it is printed through redact.
    System.err.println(redact(url));

    List result = new ArrayList();

    HttpURLConnection conn = null;
    DataInputStream dis = null;
    try
    {
      URL httpUrl = new URL(url);
      conn = (HttpURLConnection)httpUrl.openConnection();
      addSessionCookie(conn);
      conn.setRequestMethod("GET");
      // A 400 for a range ending more than 730.5 days ago (63115200000 ms) records that end as the
      // earliest start for this bar size, so later requests are clamped by the checks above; a
      // more recent 400 is only logged. Both return null.
      if (conn.getResponseCode() == 400)
      {
        if (endTime < getCurrentTime() - 63115200000L)
          DataStartLookup.setDataStart(instrument, barSize, endTime, extendedHours);
        else
          Util.log.warning("TDAService() 400 code returned for historical data request: "+redact(url));
        conn.disconnect();
        return null;
      }
      // The reply is binary and big-endian, as DataInputStream reads it: an int that is skipped,
      // an unsigned-short length with that many bytes skipped, then an error flag byte.
      dis = new DataInputStream((InputStream)conn.getContent());
      dis.readInt();
      int l_n = dis.readUnsignedShort();
      dis.skipBytes(l_n);
      boolean error = dis.readByte() == 1;
      // When the flag is 1, an unsigned-short length and that many message bytes follow, and the
      // message is thrown as E_LOAD_DATA.
      if (error)
      {
        byte b[] = new byte[dis.readUnsignedShort()];
        dis.readFully(b);
        Util.log.warning("TDAService::getHistoricalData() error: "+new String(b));
        throw new MWException(ConnectionErrorCode.E_LOAD_DATA, new String(b));
      }
      // After the count, each bar is five floats (open, high, low, close, volume) and a long time,
      // 28 bytes in all.
      int barCount = dis.readInt();
      BaseBar prevBar = null;
      for(int i = 0; i < barCount; i++)
      {
        // open, high, low, close, volume, time
        float o = instrument.round(dis.readFloat());
        float h = instrument.round(dis.readFloat());
        float l = instrument.round(dis.readFloat());
        float c = instrument.round(dis.readFloat());
        // Volume is multiplied by 100 and rounded, so 12.34 becomes 1234; negatives are clamped to
        // 0.
        int v = Math.round(dis.readFloat() * 100);
        if (v < 0) v = 0;
        // The time is rounded to the minute before it becomes the bar's start.
        long newDT = Util.roundMinute(dis.readLong());

        // Bars with any price the instrument rejects, or that fail BaseBar.isValid, are dropped.
        if(!(instrument.isValueValid(o) && instrument.isValueValid(c) && instrument.isValueValid(h) && instrument.isValueValid(l)))
          continue;

        BaseBar bar = new BaseBar(barSizeUnit, newDT);
        bar.setOpen(o);
        bar.setHigh(h);
        bar.setLow(l);
        bar.setClose(c);
        bar.setVolume(v);
        if (!bar.isValid(instrument))
          continue;

        // Sometimes data is missing, this will interpolate that data in so drawing works smoothly.
        // Copy a previous bar to close each minute gap.
        if (prevBar != null && (prevBar.getStartTime()+(barSize*60000L)) < bar.getStartTime() && (Util.getMidnightEST(prevBar.getStartTime()) == Util.getMidnightEST(bar.getStartTime())))
        {
          // Example with 5-minute bars: a bar at 10:00 followed by one at 10:20 inserts flat bars
          // at 10:05, 10:10 and 10:15, each with open, high, low and close equal to the earlier
          // close and no volume set. Gaps that cross an EST midnight are left open.
          while ((prevBar.getStartTime()+(barSize*60000L)) < bar.getStartTime())
          {
            c = prevBar.getClose();
            if (!instrument.isValueValid(c)) break;
            prevBar = new BaseBar(barSizeUnit, prevBar.getStartTime()+(barSize*60000L));
            prevBar.setClose(c);
            prevBar.setHigh(c);
            prevBar.setLow(c);
            prevBar.setOpen(c);
            result.add(prevBar);
          }
        }
        result.add(bar);
        prevBar = bar;
      }
      // The list is sorted before it is returned, whatever order the stream used.
      Util.sort(result);
      return result;
    }
    catch(MWException e)
    {
      Util.log.warning("TDAService::getHistoricalData() error: "+e.getMessage());
      // The error-flag exception is rethrown unchanged so its code reaches the caller.
      throw e;
    }
    catch(Exception e)
    {
      try
      {
        // A failure with a 400 status records a start limit at the end time, in the daily slot for
        // daily bars or in the 30-minute slot for any intraday size, and returns null.
        if(conn != null && conn.getResponseCode() == 400)
        {
          Date reqDate = new Date(endTime);

          Util.log.info("TDAService::getHistoricalData() Setting historical limit: " + reqDate);
          if (barSize >= 1440)
            DataStartLookup.setDataStart(instrument, 1440, endTime, extendedHours);
          else
            DataStartLookup.setDataStart(instrument, 30, endTime, extendedHours);
          conn.disconnect();
          return null;
        }
        else if(conn != null && conn.getResponseCode() == 500)
        {
          // A 500 on a range ending more than 93 days ago (8035200000 ms) also returns null; a
          // more recent 500 falls through to the error path.
          if (endTime < AccountService.currentTime() - 8035200000L)
          {
            Util.log.warning("TDAService::getHistoricalData() 500 error returned for url: "+redact(url));
            conn.disconnect();
            return null;
          }
        }
      }
      catch(IOException ex) { ex.printStackTrace(); }
      e.printStackTrace();
      // checkHttpResponse turns a non-200 status into an E_LOAD_DATA exception; when the status
      // was 200, the generic E_HTTP_GET below is thrown instead.
      checkHttpResponse(conn, ConnectionErrorCode.E_LOAD_DATA);
      Util.log.warning("TDAService::getHistoricalData() error: "+e.getMessage());
      throw new MWException(HttpErrorCode.E_HTTP_GET, e.getMessage());
    }
    finally
    {
      try {if (dis != null) dis.close();} catch(Exception e){}
      if (conn != null) conn.disconnect();
    }
  }

  /**
   * Bulk news requests are ignored; news is requested per ticker through requestHistoricalNews.
   */
  @Override
  public void requestNews(long start) { }

  /** Register to receive news for a specific ticker. */
  @Override
  public void requestHistoricalNews(LiveTicker ticker, long start) throws MWException
  {
    // Nothing is sent when disconnected, when volume display is off, for indexes and options, or
    // before streamer info is loaded.
    if (!isConnected()) return;
    if (!GlobalSettings.isShowVolume()) return;
    MWInstrument i = ticker.getInstrument();
    if (i.isIndex() || i.isOption()) return;
    if (streamerInfo == null) return;
    // The command starts with StreamerInfo's login command, followed by '|'-separated service
    // requests.
    String cmd = streamerInfo.buildLoginCommand();
    // A pending monopolize request rides along once, with the first news request, and the flag is
    // cleared so it is not repeated.
    if (streamerInfo.monopolizePending)
    {
      streamerInfo.monopolizePending = false;
      cmd += "|S=QUOTE&C=MONOPOLIZE";
    }
    cmd += "|S=NEWS&C=GET&P=";
    cmd += toTdaSymbol(i.getNewsSymbol());
    // Example: news symbol XYZ and start 1000 append '|S=NEWS&C=GET&P=XYZ;1000'.
    cmd += ";" + start;
    HttpURLConnection conn = null;
    InputStream in = null;
    try
    {
      URL httpUrl = new URL(streamerScheme + "://" + streamerInfo.streamerUrl);
      conn = (HttpURLConnection)httpUrl.openConnection();
      conn.setReadTimeout(30000);
      conn.setRequestMethod("POST");
      conn.setDoInput(true);
      conn.setDoOutput(true);
      OutputStream os = conn.getOutputStream();
      // The whole command is URL-encoded as one body and followed by two newlines.
      os.write(HttpUtil.encode(cmd).getBytes());
      os.write('\n');
      os.write('\n');
      os.flush();
      os.close();
      in = (InputStream)conn.getContent();
      // The reply is read on this thread by the streamer's parser before the connection is closed.
      streamer.processStream(in);
    }
    catch(Exception e)
    {
      Util.log.warning("TDAService::requestHistoricalNews() error: "+e.getMessage());
      e.printStackTrace();
      throw new MWException(ConnectionErrorCode.E_TDA_GET_HISTORICAL_NEWS, e.getMessage());
    }
    finally
    {
      try {if (in != null) in.close();} catch(Exception e){}
      if (conn != null) conn.disconnect();
    }
  }

  /**
   * Connected means a non-empty session id; login sets it and disconnect clears it.
   */
  @Override
  public boolean isConnected()
  {
    return !Util.isEmpty(sessionId);
  }

  //
  // OrderService Methods
  //

  @Override
  public void placeOrder(MWOrder order) throws MWException
  {
    MWInstrument instr = order.getAcctInstrument();
    // Market orders are sent as day orders whatever time in force was chosen.
    if(order.isMarket())
    {
      order.setTif(Enums.TIF.DAY);
      order.setAdjustedTif(Enums.TIF.DAY);
    }
    //picking up the position for the order.
    int pos = (int)Math.round(Positions.getPosition(instr, order.getAccount()));
    if(instr.isOption())
    {
      String url = buildUrl("/OptionTrade");
      String orderString = "accountid=" + order.getAccountID();
      //set the order Action
      orderString = orderString + "~action=";
      // Example: holding 2 contracts, a sell is selltoclose; flat or short, a sell is selltoopen;
      // a buy while short is buytoclose, otherwise buytoopen.
      if(order.isBuy())
      {
        if(pos < 0)
          orderString = orderString + "buytoclose";
        else
          orderString = orderString + "buytoopen";
      }
      else if(pos > 0)
        orderString = orderString + "selltoclose";
      else
        orderString = orderString + "selltoopen";

      // Quantity goes out as a positive whole number; the action carries the direction.
      orderString = orderString + "~quantity=" + Math.round(Math.abs(order.getAdjustedQuantity()));
      orderString = orderString + "~symbol=" + order.getAcctInstrument().getSymbol(getSourceType()).toUpperCase();
      orderString = orderString + "~ordtype=" + encodeOrderType(order.getType());
      // price and actprice are always present, empty unless the type uses them: the limit price
      // for LMT and STPLMT, the trigger price for STP and STPLMT.
      orderString = orderString + "~price=";
      if(order.getType() == Enums.OrderType.LMT || order.getType() == Enums.OrderType.STPLMT)
      {
        orderString = orderString + instr.formatValue(order.getAdjustedLimitPrice());
      }
      orderString = orderString + "~actprice=";
      if(order.getType() == Enums.OrderType.STP || order.getType() == Enums.OrderType.STPLMT)
      {
        orderString = orderString + instr.formatValue(order.getAdjustedAuxPrice());
      }
      orderString = orderString + "~expire=";
      orderString = orderString + encodeOrderTif(order);
      orderString = orderString + "~spinstructions=none";
      orderString = orderString + "~routing=auto";

      if(order.getAdjustedTif() == Enums.TIF.GTD)
      {
        Date gtdDate = order.getAdjustedGTD();
        // A GTD date goes in three fields with the month raised by one, as the code treats
        // Util.getMonth as zero-based; other TIFs send the three fields empty.
        orderString += "~exmonth=" + (Util.getMonth(gtdDate)+1);
        orderString += "~exday=" + Util.getDayOfMonth(gtdDate);
        orderString += "~exyear=" + Util.getYear(gtdDate);
      }
      else
        orderString += "~exmonth=~exday=~exyear=";

      orderString = HttpUtil.encode(orderString);
      url = url+"&orderstring="+orderString;
      Util.log.info("TDAService::placeOrder() (option) "+redact(url));
      String xml = HttpUtil.fetch(url, null, sessionCookie(), timeoutMs);
      Util.log.info("TDAService::placeOrder() (option) response: "+xml);
      Document doc = XmlUtil.parse(xml);
      Element e = doc.getDocumentElement();
      if (Util.compare(XmlUtil.getText("result", e), "FAIL"))
      {
        order.discardChanges();
        Util.log.warning("TDAService::placeOrder() error: "+XmlUtil.getText("error", e));
        throw new MWException(ConnectionErrorCode.E_PLACE_ORDER, XmlUtil.getText("error", e));
      }
      Element orderElem = XmlUtil.getChild("order-wrapper", e);
      String err = XmlUtil.getText("error", orderElem);
      if (!Util.isEmpty(err))
      {
        order.discardChanges();
        Util.log.warning("TDAService::placeOrder() error: "+err);
        throw new MWException(ConnectionErrorCode.E_PLACE_ORDER, err);
      }
      // The broker's id replaces the local one through OrderDirectory.assignNewOrderId before the
      // change is announced.
      OrderDirectory.assignNewOrderId(order, XmlUtil.getText("order-id", XmlUtil.getChild("order", orderElem)));
      order.setStatus(Enums.OrderStatus.SUBMITTED);
      order.commitChanges();
      OrderDirectory.orderModified(order.getOrderId());
    }
    else
    {
      String url = buildUrl("/EquityTrade");

      // Equity actions: a buy while short is buytocover, a sell while long is sell, and a sell
      // while flat or short is sellshort.
      String orderString2 = "action=";
      if(order.isBuy())
        if(pos<0)
          orderString2 = orderString2 + "buytocover";
        else
          orderString2 = orderString2 + "buy";
      else if(pos > 0)
        orderString2 = orderString2 + "sell";
      else
        orderString2 = orderString2 + "sellshort";

      orderString2 = orderString2 + "~quantity=" + Math.round(Math.abs(order.getAdjustedQuantity()));
      orderString2 += "~symbol=" + order.getAcctInstrument().getSymbol(getSourceType());
      orderString2 += "~ordtype=" + encodeOrderType(order.getType());
      orderString2 += "~price=";
      if(order.getType() == Enums.OrderType.LMT || order.getType() == Enums.OrderType.STPLMT)
        orderString2 += instr.formatValue(order.getAdjustedLimitPrice());
      orderString2 += "~actprice=";
      if(order.getType() == Enums.OrderType.STP || order.getType() == Enums.OrderType.STPLMT)
        orderString2 += instr.formatValue(order.getAdjustedAuxPrice());
      // tsparam carries the trail amount for TRAIL orders and is empty otherwise.
      orderString2 += "~tsparam=";
      if(order.getType() == Enums.OrderType.TRAIL)
        orderString2 += instr.formatValue(order.getAdjustedAuxPrice());
      orderString2 += "~expire=" + encodeOrderTif(order);
      orderString2 += "~spinstructions=none";
      orderString2 += "~routing=auto";
      orderString2 += "~displaysize=";

      if(order.getAdjustedTif() == Enums.TIF.GTD)
      {
        Date gtdDate = order.getAdjustedGTD();
        orderString2 += "~exmonth=" + (Util.getMonth(gtdDate)+1);
        orderString2 += "~exday=" + Util.getDayOfMonth(gtdDate);
        orderString2 += "~exyear=" + Util.getYear(gtdDate);
      }
      else if(order.getAdjustedTif() == Enums.TIF.GTC && order.isAdjustedOutsideRTH() && !order.getType().isStop())
      {
        // A GTC order outside regular hours that is not a stop gets an explicit end 31 days ahead
        // (2678400000 ms).
        Date gtdDateStr = new Date(getCurrentTime() + 2678400000L);
        orderString2 += "~exmonth=" + (Util.getMonth(gtdDateStr)+1);
        orderString2 += "~exday=" + Util.getDayOfMonth(gtdDateStr);
        orderString2 += "~exyear=" + Util.getYear(gtdDateStr);
      }
      else
      {
        orderString2 += "~exmonth=~exday=~exyear=";
      }

      // Unlike the option string, the equity string puts accountid last and adds tsparam and
      // displaysize.
      orderString2 += "~accountid=" + order.getAccountID();
      orderString2 = HttpUtil.encode(orderString2);
      url = url+"&orderstring="+orderString2;
      Util.log.info("TDAService::placeOrder() (equity) "+redact(url));
      String xml = HttpUtil.fetch(url, null, sessionCookie(), timeoutMs);
      Util.log.info("TDAService::placeOrder() (equity) response: "+xml);
      Document doc = XmlUtil.parse(xml);
      Element e = doc.getDocumentElement();
      if (Util.compare(XmlUtil.getText("result", e), "FAIL"))
      {
        order.discardChanges();
        Util.log.warning("TDAService::placeOrder() error: "+XmlUtil.getText("error", e));
        throw new MWException(ConnectionErrorCode.E_PLACE_ORDER, XmlUtil.getText("error", e));
      }
      Element orderElem = XmlUtil.getChild("order-wrapper", e);
      String err = XmlUtil.getText("error", orderElem);
      if (!Util.isEmpty(err))
      {
        order.discardChanges();
        Util.log.warning("TDAService::placeOrder() error: "+err);
        throw new MWException(ConnectionErrorCode.E_PLACE_ORDER, err);
      }
      OrderDirectory.assignNewOrderId(order, XmlUtil.getText("order-id", XmlUtil.getChild("order", orderElem)));
      order.setStatus(Enums.OrderStatus.SUBMITTED);
      order.commitChanges();
      OrderDirectory.orderModified(order.getOrderId());
    }
  }

  /** Cancels the order. */
  @Override
  @SneakyThrows
  public void cancelOrder(MWOrder order)
  {
    // Only the account and order id are sent; nothing else about the order goes in the request.
    String url = buildUrl("/OrderCancel")
      +"&accountid="+order.getAccountID()
      +"&orderid="+order.getOrderId();
    Util.log.info("TDAService::cancelOrder() "+redact(url));
    String xml = HttpUtil.fetch(url, null, sessionCookie(), timeoutMs);
    Util.log.info("TDAService::cancelOrder() response: "+xml);
    Document doc = XmlUtil.parse(xml);
    Element e = doc.getDocumentElement();
    if (Util.compare(XmlUtil.getText("result", e), "FAIL"))
    {
      Util.log.warning("TDAService::cancelOrder() "+order.getOrderId()+" error: "+XmlUtil.getText("error", e));
      throw new MWException(ConnectionErrorCode.E_CANCEL_ORDER, XmlUtil.getText("error", e));
    }
    // Errors for a cancel are read under 'order', not under 'order-wrapper' as for place and edit.
    Element orderElem = XmlUtil.getChild("order", e);
    String err = XmlUtil.getText("error", orderElem);
    if (!Util.isEmpty(err))
    {
      Util.log.warning("TDAService::cancelOrder() "+order.getOrderId()+" error: "+err);
      throw new MWException(ConnectionErrorCode.E_CANCEL_ORDER, err);
    }
    // The order is marked cancelled locally only after both error checks pass.
    OrderDirectory.cancelOrder(order.getOrderId());
    return;
  }

  /** Requests a change to the order. */
  @Override
  @SneakyThrows
  public void modifyOrder(MWOrder order)
  {
    MWInstrument acctInstrument = order.getAcctInstrument();
    
    String orderString="";
    String url = buildUrl("/EditOrder");
    
    // The edit string starts with the order id; side and symbol are not sent.
    orderString = "orderid=" + order.getOrderId();
    orderString += "~quantity=" + Math.round(Math.abs(order.getAdjustedQuantity()));

    orderString += "~ordtype=" + encodeOrderType(order.getType());
    orderString += "~price=";
    if(order.getType() == Enums.OrderType.LMT || order.getType() == Enums.OrderType.STPLMT)
      orderString += acctInstrument.formatValue(order.getAdjustedLimitPrice());
    orderString += "~actprice=";
    if(order.getType() == Enums.OrderType.STP || order.getType() == Enums.OrderType.STPLMT)
      orderString += acctInstrument.formatValue(order.getAdjustedAuxPrice());
    orderString += "~tsparam=";
    if(order.getType() == Enums.OrderType.TRAIL)
      orderString += acctInstrument.formatValue(order.getAdjustedAuxPrice());
    orderString += "~expire=" + encodeOrderTif(order);

    if (order.getAdjustedTif() == Enums.TIF.GTD)
    {
      Date gtdDate = order.getAdjustedGTD();
      orderString += "~exmonth=" + (Util.getMonth(gtdDate)+1);
      orderString += "~exday=" + Util.getDayOfMonth(gtdDate);
      orderString += "~exyear=" + Util.getYear(gtdDate);
    }
    else if(order.getAdjustedTif() == Enums.TIF.GTC && order.isAdjustedOutsideRTH() && !order.getType().isStop())
    {
      Date gtdDate = new Date(getCurrentTime() + 2678400000L);
      orderString += "~exmonth=" + (Util.getMonth(gtdDate)+1);
      orderString += "~exday=" + Util.getDayOfMonth(gtdDate);
      orderString += "~exyear=" + Util.getYear(gtdDate);
    }
    else
      orderString += "~exmonth=~exday=~exyear=";

    orderString += "~accountid=" + order.getAccountID();
    orderString = HttpUtil.encode(orderString);
    url += "&orderstring="+orderString;

    // The order goes into ordersById before the request; the wait below reads that map to tell
    // whether an update came in.
    ordersById.put(order.getOrderId(), order);
    Util.log.info("TDAService::modifyOrder() "+redact(url));
    String xml = HttpUtil.fetch(url, null, sessionCookie(), timeoutMs);
    Util.log.info("TDAService::modifyOrder() response: "+xml);
    Document doc = XmlUtil.parse(xml);
    Element e = doc.getDocumentElement();
    if (Util.compare(XmlUtil.getText("result", e), "FAIL"))
    {
      order.discardChanges();
      Util.log.warning("TDAService::modifyOrder() "+order.getOrderId()+" error: "+XmlUtil.getText("error", e));
      throw new MWException(ConnectionErrorCode.E_MODIFY_ORDER, XmlUtil.getText("error", e));
    }
    Element orderElem = XmlUtil.getChild("order-wrapper", e);
    String err = XmlUtil.getText("error", orderElem);
    if (!Util.isEmpty(err))
    {
      order.discardChanges();
      Util.log.warning("TDAService::modifyOrder() "+order.getOrderId()+" error: "+XmlUtil.getText("error", e));
      throw new MWException(ConnectionErrorCode.E_MODIFY_ORDER, err);
    }
    // When the reply carries the order, its fields are copied with readOrder and pending local
    // changes are dropped, so the order shows what the broker accepted.
    Element orderXml = XmlUtil.getChild("order", orderElem);
    if (orderXml != null)
    {
      readOrder(order, orderXml);
      order.discardChanges();
    }
    else
    {
      // Otherwise the call waits up to 30 seconds on the order's monitor. An exception left in
      // orderErrors for the id is thrown; an id still in ordersById after the wait counts as no
      // update, and E_ORDER_TIMEOUT is thrown. Whatever completes the update must notify the order
      // and remove its id from ordersById.
      try
      {
        // wait for the order update
        String id = order.getOrderId();
        synchronized (order) { order.wait(30000L); }
        MWException ex = (MWException)orderErrors.remove(order.getOrderId());
        if (ex != null)
          throw ex;
        if (ordersById.containsKey(id))
        {
          Util.log.warning("TDAService::modifyOrder() "+order.getOrderId()+" TIMEOUT");
          throw new MWException(ConnectionErrorCode.E_ORDER_TIMEOUT, order.getOrderId(), acctInstrument.getSymbol(), acctInstrument.getExchange());
        }
      }
      catch(InterruptedException e1) { e1.printStackTrace(); }
    }

    order.setStatus(Enums.OrderStatus.SUBMITTED);
    OrderDirectory.orderModified(order.getOrderId());
  }

  /** Get all open orders for this service. */
  @Override
  public void loadOrders() throws MWException
  {
    // All of this service's orders are cleared from OrderDirectory, then each account's open and
    // then pending orders are parsed. A FAIL on the open list skips that account's pending list as
    // well; a failure parsing one order is printed and the rest continue.
    if(!isConnected()) return;
    OrderDirectory.clearOrders(this);

    // Get open orders for each TDAccount
    List accounts = getAccounts();
    for(Iterator ait = accounts.iterator(); ait.hasNext();)
    {
      Account acc = (Account)ait.next();
      String url = buildUrl("/OrderStatus") + "&type=open";
      url += "&accountid="+acc.getAccountID();
      String xml = HttpUtil.fetch(url, null, sessionCookie(), 2*timeoutMs);
      Util.log.info("getOpenOrders() response: "+xml);
      Document doc = XmlUtil.parse(xml);
      Element e = doc.getDocumentElement();
      if (Util.compare(XmlUtil.getText("result", e), "FAIL"))
      {
        Util.log.warning("getOpenOrders() FAIL: "+XmlUtil.getText("error", e)+" url: "+redact(url));
        continue;
      }
      List l = XmlUtil.selectNodes("//orderstatus", e);
      for (Iterator it = l.iterator(); it.hasNext();)
      {
        Element elem = (Element)it.next();
        try
        {
          parseOrder(elem, acc);
        }
        catch(Exception ex) { ex.printStackTrace(); }
      }
      // Now get pending
      url = buildUrl("/OrderStatus") + "&type=pending";
      url += "&accountid="+acc.getAccountID();
      xml = HttpUtil.fetch(url, null, sessionCookie(), 2*timeoutMs);
      Util.log.info("TDAService::loadOrders() response: "+xml);
      doc = XmlUtil.parse(xml);
      e = doc.getDocumentElement();
      if (Util.compare(XmlUtil.getText("result", e), "FAIL"))
      {
        Util.log.warning("getOpenOrders() FAIL: "+XmlUtil.getText("error", e)+" url: "+redact(url));
        continue;
      }
      l = XmlUtil.selectNodes("//orderstatus", e);
      for (Iterator it = l.iterator(); it.hasNext();)
      {
        Element elem = (Element)it.next();
        try
        {
          parseOrder(elem, acc);
        }
        catch(Exception ex) { ex.printStackTrace(); }
      }
    }
  }

  /**
   * Builds or updates an order from an orderstatus element. An unknown instrument is created from
   * the security element, with OPRA and a put or call type for options. A new order takes its side
   * and type from the reply; an existing one keeps them but takes the new status, time in force,
   * prices and quantity. discardChanges runs before a new order is passed to
   * OrderDirectory.createOrder.
   */
  MWOrder parseOrder(Element statusElem, Account acc)
  {
    Element orderElem = XmlUtil.getChild("order", statusElem);
    String orderId = XmlUtil.getText("order-id", orderElem);
    Element secElem = XmlUtil.getChild("security", orderElem);
    String symbol = XmlUtil.getText("symbol-with-type-prefix", secElem);
    if (Util.isEmpty(symbol))
      symbol = XmlUtil.getText("symbol", secElem);
    
    MWInstrument instrument = MWInstrument.get(symbol, getSourceType());
    if(instrument == null)
    {
      String type = XmlUtil.getText("asset-type", secElem);
      Enums.InstrumentType iType = Enums.InstrumentType.STOCK;
      if (type.equals("E")) iType = Enums.InstrumentType.STOCK;
      else if (type.equals("F")) iType = Enums.InstrumentType.MUTUAL_FUND;
      else if (type.equals("O")) iType = Enums.InstrumentType.OPTION;
      else if (type.equals("B")) iType = Enums.InstrumentType.BOND;
      else
        Util.log.warning("createTDAOrder() Unknown Instrument Type: " + type);
      instrument = new MWInstrument(symbol, iType, XmlUtil.getText("exchange", secElem), "USD", getSource());
      instrument.setMinTick(0.01);
      if(iType == Enums.InstrumentType.OPTION)
      {
        String s = XmlUtil.getText("put-call", orderElem);
        if(Util.isEmpty(s))
          s = XmlUtil.getText("put-call-indicator", orderElem);
        if(Util.compare(s, "P"))
          instrument.setOptionType(Enums.OptionType.PUT);
        else
          instrument.setOptionType(Enums.OptionType.CALL);
        instrument.setExchange("OPRA");
      }
      instrument = MWInstrument.create(instrument);
    }
    Enums.OrderType orderType = Enums.OrderType.LMT;
    String type = XmlUtil.getText("order-type", orderElem);
    if (type.equals("M")) orderType = Enums.OrderType.MKT;
    else if (type.equals("L")) orderType = Enums.OrderType.LMT;
    else if (type.equals("S")) orderType = Enums.OrderType.STP;
    else if (type.equals("X")) orderType = Enums.OrderType.STPLMT;
    else if (type.equals("T")) orderType = Enums.OrderType.TRAIL;
    else
    {
      Util.log.warning("OrderDirectory::createTDAOrder() Unknown Order Type: " + type);
      orderType = Enums.OrderType.UNKNOWN;
    }
    // display-status maps through convertOrderStatus, where unknown text becomes SUBMITTED.
    Enums.OrderStatus status = convertOrderStatus(XmlUtil.getText("display-status", statusElem));

    // With no account given, the first account is used; with no accounts at all the id stays
    // empty.
    String accountId = "";
    if (acc != null)
      accountId = acc.getAccountID();
    else if (!Util.isEmpty(getAccounts()))
      accountId = ((Account)getAccounts().get(0)).getAccountID();

    boolean dirty = false;
    MWOrder order = OrderDirectory.findOrder(orderId);
    if (order == null)
    {
      dirty = true;
      Enums.OrderAction side = Enums.OrderAction.BUY;
      String action = XmlUtil.getText("action", orderElem);
      if (action.equals("B")) side = Enums.OrderAction.BUY;
      else if (action.equals("S")) side = Enums.OrderAction.SELL;
      else if (action.equals("SS")) side = Enums.OrderAction.SHORT;
      else if (action.equals("BC")) side = Enums.OrderAction.BUY_TO_COVER;
      else if (action.equals("E")) side = Enums.OrderAction.EXCHANGE;
      else if (action.equals("EX")) side = Enums.OrderAction.EXERCISE_OPTION;
      else
        Util.log.warning("OrderDirectory::createTDAOrder() Unknown Order Action: " + action);
      order = new MWOrder(accountId, orderId, LiveTicker.get(instrument), side, orderType, status);
    }
    order.setStatus(status);

    Element tifElem = XmlUtil.getChild("time-in-force", orderElem);
    String session = XmlUtil.getText("session", tifElem);
    String expiration = XmlUtil.getText("expiration", tifElem);
    if(!Util.isEmpty(expiration))
    {
      try
      {
        Date gtdDate = Util.parseDate(expiration, "yyyy-MM-dd");
        order.setGTD(gtdDate);
      }
      catch(Exception ex) { Util.log.warning("TDAService::createOrder() Invalid Date Format: "+expiration); }
    }
    // Session codes: D day, G GTC, GTD, and DX and GX as day and GTC with outside-hours trading,
    // plus XAM, XPM and MOC. outsideRTH is reset first so only DX and GX leave it set.
    order.setOutsideRTH(false);
    if(session.equals("D")) order.setTif(Enums.TIF.DAY);
    else if(session.equals("G")) order.setTif(Enums.TIF.GTC);
    else if(session.equals("GTD")) order.setTif(Enums.TIF.GTD);
    else if(session.equals("DX"))
    {
      order.setTif(Enums.TIF.DAY);
      order.setOutsideRTH(true);
    }
    else if(session.equals("GX"))
    {
      order.setTif(Enums.TIF.GTC);
      order.setOutsideRTH(true);
    }
    else if (session.equals("XAM"))
      order.setTif(Enums.TIF.XAM);
    else if (session.equals("XPM"))
      order.setTif(Enums.TIF.XPM);
    else if (session.equals("MOC"))
      order.setTif(Enums.TIF.MOC);
    else
    {
      Util.log.warning("OrderDirectory::createTDAOrder() Unknown Order TIF: " + session);
    }
    float limitPrice = XmlUtil.getFloat("limit-price", orderElem);
    float stopPrice = XmlUtil.getFloat("stop-price", orderElem);
    float trailPrice = XmlUtil.getFloat("trailing-activation-price", statusElem);
    switch(order.getType())
    {
    case LMT:
      order.setLimitPrice(limitPrice);
      break;
    case STP:
      order.setAuxPrice(stopPrice);
      break;
    case STPLMT:
      order.setAuxPrice(stopPrice);
      order.setLimitPrice(limitPrice);
      break;
    case TRAIL:
      // With no trailing amount reported, it is derived from the last price: stop 48 with last 50
      // gives 2. A zero last price leaves it 0.
      if (trailPrice == 0)
      {
        float px = order.getTicker().getLastPrice();
        if (px != 0)
          trailPrice = Math.abs(stopPrice-px);
      }

      order.setAuxPrice(stopPrice);
      order.setTrailStopPrice(trailPrice);
      break;
    }
    order.setQuantity(XmlUtil.getInt("quantity", orderElem));

    order.discardChanges();
    if (dirty)
      OrderDirectory.createOrder(order);
    return order;
  }

  //
  // AccountService Methods
  //

  /** Runs the connect task on the UI thread and returns its result. */
  @Override
  public boolean tryConnect()
  {
    // CollectionJsonWriter serves as a holder so the lambda run on the UI thread can hand back the
    // ConnectTask, read once runAndWait returns.
    CollectionJsonWriter ret = new CollectionJsonWriter();
    UIUtil.runAndWait(() -> ret.set(new ConnectTask(this, true)));
    return ((ConnectTask)ret.value).isSuccess();
  }

  /** Runs the connect task on the UI thread and returns its result. */
  @Override
  public boolean connectAndWait() throws MWException
  {
    CollectionJsonWriter ret = new CollectionJsonWriter();
    UIUtil.runAndWait(() -> ret.set(new ConnectTask(this, false)) );

    // Working offline and quitting are reported as distinct MWException codes; a plain failure
    // returns false.
    if (((ConnectTask)ret.value).isWorkOffline())
      throw new MWException(ConnectionErrorCode.E_WORKSPACE_WORK_OFFLINE);
    if (((ConnectTask)ret.value).isQuit())
      throw new MWException(ConnectionErrorCode.E_WORKSPACE_QUIT);
    return ((ConnectTask)ret.value).isSuccess();
  }

  /**
   * Connects with the authorization code in the credentials.
   * @throws MWException if connection can not be established and the user should be warned
   * @return true if successfully connected.
   */
  @Override
  public boolean connect(ConnectionInfo credentials, boolean reconnectOnly) throws MWException
  {

    // A full connect stops the session keeper and clears state first; a reconnect keeps both.
    if (!reconnectOnly)
    {
      if (sessionKeeper != null)
        sessionKeeper.stop();
      resetState();
    }

    // The authorization code is the credentials' password, trimmed, and is exchanged at the OAuth
    // token endpoint for access and refresh tokens.
    String url = apiUrl + "oauth2/token";
    Map h = new LinkedHashMap();
    h.put("grant_type", "authorization_code");
    h.put("refresh_token", "");
    h.put("access_type", "offline");
    h.put("code", Util.trim(credentials.getPassword()));
    h.put("client_id", clientId);
    h.put("redirect_uri", redirectUri);
    String content = "";

    TokenInfo newAuth = null;
    try
    {
      content = HttpUtil.postFormContent(url, null, h);
      JSONObject json = new JSONObject(content);
      newAuth = new TokenInfo();
      newAuth.setAccessToken(Util.trim(json.str("access_token")));
      newAuth.setRefreshToken(Util.trim(json.str("refresh_token")));
      newAuth.setRefreshTokenExpiresIn(json.getInt("refresh_token_expires_in"));
      newAuth.setExpiresIn(json.getInt("expires_in"));
      newAuth.setTokenType(Util.trim(json.str("token_type")));
      newAuth.setScope(Util.trim(json.str("scope")));
    }
    catch(Exception e)
    {
      // On failure the raw reply is logged with token values masked.
      Util.log.severe(redact(content));
      throw new MWException(ConnectionErrorCode.E_GET_AUTH_TOKEN_EXC, e.getMessage());
    }

    if (Util.isEmpty(newAuth.getAccessToken()))
    {
      Util.log.warning("TDAService::connect() empty access token!");
      throw new MWException(ConnectionErrorCode.E_TOKEN_NOT_APPROVED);
    }

    // lastAuth changes only once a non-empty access token has been read; login uses it next.
    lastAuth = newAuth;
    // With reconnectOnly, login takes just the new session id and returns, so accounts, streamer
    // info and message key from the earlier login stay in place.
    if (!login(reconnectOnly))
      return false;

    if (sessionKeeper != null)
      sessionKeeper.stop();
    // A fresh SessionKeeper is made for each successful connect, replacing any running one.
    sessionKeeper = new SessionKeeper(this);
    // Listeners hear connected, then the streamer starts, then ready.
    fireConnected();

    streamer.start();
    fireReady();
    return true;
  }

  /**
   * Get a new authorization token from the service.
   * @throws MWException if connecting fails and the user should be warned.
   */
  @Override
  protected void refreshToken() throws MWException
  {
    // Sends the stored refresh token; a non-success reply throws E_GET_AUTH_TOKEN with its status
    // and body.
    String url = apiUrl + "oauth2/token";
    Map h = new HashMap();
    h.put("grant_type", "refresh_token");
    h.put("refresh_token", lastAuth.getRefreshToken());
    h.put("access_type", "offline");
    h.put("client_id", clientId);
    h.put("redirect_uri", redirectUri);
    ComponentTemplateJsonWriter response = HttpUtil.postForm(url, h, 30000);
    if (!response.isSuccess())
    {
      Util.log.warning("TDAService::refreshToken() error refreshing token: "+response.getStatusCode()+" url: "+url+" content: "+response.getContent());
      throw new MWException(ConnectionErrorCode.E_GET_AUTH_TOKEN, response.getStatusCode(), response.getContent());
    }

    String content = response.getContent();
    try
    {
      JSONObject json = new JSONObject(content);
      // lastAuth is replaced only after the whole response has been read.
      TokenInfo newAuth = new TokenInfo();
      newAuth.setAccessToken(json.str("access_token"));
      newAuth.setRefreshToken(json.str("refresh_token"));
      newAuth.setRefreshTokenExpiresIn(json.getInt("refresh_token_expires_in"));
      newAuth.setExpiresIn(json.getInt("expires_in"));
      newAuth.setTokenType(json.str("token_type"));
      newAuth.setScope(json.str("scope"));
      lastAuth = newAuth;
    }
    catch(Exception e)
    {
      Util.log.severe(redact(content));
      throw new MWException(ConnectionErrorCode.E_GET_AUTH_TOKEN_EXC, e.getMessage());
    }

    // A full login follows with the new access token, reloading accounts and streamer details; a
    // false result becomes E_TDA_NOT_CONNECTED.
    if (!login(false))
      throw new MWException(ConnectionErrorCode.E_TDA_NOT_CONNECTED);
    streamer.start();
  }

  /**
   * Posts the access token to the login path and reads the session from the XML reply. sessionId
   * is cleared and lastLoginMillis set to -1 before the result is checked, so a failed login
   * leaves the service disconnected. An error text throws E_CONNECTION_FAILED; a non-OK reply
   * without one returns false. A full login rebuilds accounts, then loads streamer info, then the
   * message key, which writes into the StreamerInfo loadStreamerInfo creates, so that order must
   * hold.
   */
  private boolean login(boolean reconnectOnly) throws MWException
  {
    String url = appBaseUrl + "/AuthTokenLogIn";

    Map h = new HashMap();
    h.put("Content-Type", "application/x-www-form-urlencoded");
    Map params = new HashMap();
    params.put("version", "6.8.6");
    params.put("source", source);
    params.put("authToken", lastAuth.getAccessToken());

    String content = HttpUtil.post(url, h, params, null, timeoutMs, false);
    Util.log.info("TDAService::connect() response: "+redact(content));
    Document doc = XmlUtil.parse(content);
    Element e = doc.getDocumentElement();
    String result = XmlUtil.getText("result", e);
    lastLoginMillis = -1L; // Invalidate the last login time until the session is established
    sessionId = null;

    if (result.equals("OK") && reconnectOnly) // save us the work: only the new session is taken
    {
      sessionId = XmlUtil.getText("session-id", XmlUtil.getChild("xml-log-in", e));
      lastLoginMillis = System.currentTimeMillis();
      return true;
    }
    else if (!result.equals("OK"))
    {
      String errMsg = XmlUtil.selectText("//error", e);
      if (!Util.isEmpty(errMsg))
      {
        Util.log.warning("TDAService::connect() error "+errMsg);
        throw new MWException(ConnectionErrorCode.E_CONNECTION_FAILED, errMsg);
      }
      else
      {
        return false;
      }
    }

    Element xmlLogIn = XmlUtil.getChild("xml-log-in", e);
    sessionId = XmlUtil.getText("session-id", xmlLogIn);
    long millis = XmlUtil.getNumber("timeout", xmlLogIn).intValue() * 60000L;
    lastLoginMillis = System.currentTimeMillis();
    // The associated account id is later copied into streamerInfo and passed with each execution
    // that loadTradeHistory registers.
    associatedAccountId = XmlUtil.getText("associated-account-id", xmlLogIn);

    resetAccounts();
    List accounts = XmlUtil.getChildren("account", XmlUtil.getChild("accounts", xmlLogIn));
    for (Iterator it = accounts.iterator(); it.hasNext();)
    {
      Element accElem = (Element)it.next();
      TDAccount account = new TDAccount(XmlUtil.getText("account-id", accElem));
      account.setAccountName(XmlUtil.getText("display-name", accElem));
      account.setCdi(XmlUtil.getText("cdi", accElem));
      account.setCompany(XmlUtil.getText("company", accElem));
      account.setSegment(XmlUtil.getText("segment", accElem));
      account.setAssociated(Util.toBoolean(XmlUtil.getText("associated-account", accElem)));
      // Each associated account is marked default, so more than one can be.
      if (account.isAssociated())
        account.setDefault(true);
      addAccount(account);
    }
    loadStreamerInfo(); // Retrieve the streamer info
    // Set the streamer login info
    TDAccount defaultAccount = null;
    // The streamer uses the first associated account, or the first account when none is
    // associated.
    for (Iterator it = getAccounts().iterator(); it.hasNext();)
    {
      TDAccount account = (TDAccount)it.next();
      if (defaultAccount == null)
        defaultAccount = account;
      if (account.isAssociated())
      {
        defaultAccount = account;
        break;
      }
    }
    if (defaultAccount != null)
    {
      streamerInfo.cdi = defaultAccount.getCdi();
      streamerInfo.company = defaultAccount.getCompany();
    }
    loadMessageKey();
    return true;
  }

  /** Loads the trade history since the latest execution. */
  @Override
  public void loadTradeHistory() throws MWException
  {
    if (!isConnected()) return;

    // Loading resumes from the latest execution's time; with none, loadTradeHistorySince goes back
    // one year.
    Execution exec = Executions.getLatest(getSourceType());
    if (exec != null)
      loadTradeHistorySince(exec.getTime());
    else
      loadTradeHistorySince(0L);
  }

  /**
   * Reads trade transactions (type=1) since the given time and registers each as an execution. A
   * begin of 0 means 365.25 days back (31557600000 ms). A FAIL result throws E_TDA_GET_BP. Only TR
   * rows for S or O assets are kept, and each unknown symbol becomes a new stock or OPRA option
   * instrument.
   */
  private void loadTradeHistorySince(long beginTime) throws MWException
  {
    String url = buildUrl("/History") + "&type=1";
    if (beginTime == 0)
      beginTime = getCurrentTime() - 31557600000L;

    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    sdf.setTimeZone(Util.EST);
    url += "&startdate="+sdf.format(new Date(beginTime));
    String xml = HttpUtil.fetch(url, null, sessionCookie(), 2*timeoutMs);
    Util.log.info("loadTradeHistory() " + xml);
    Document doc = XmlUtil.parse(xml);
    Element root = doc.getDocumentElement();
    if (Util.compare(XmlUtil.getText("result", root), "FAIL"))
    {
      throw new MWException(ConnectionErrorCode.E_TDA_GET_BP, XmlUtil.getText("error", root));
    }
    Element histElem = XmlUtil.getChild("history", root);
    List transactionList = XmlUtil.getChildren("transaction-list", histElem);
    String accountId = XmlUtil.getText("account-id", histElem);
    for (Iterator it = transactionList.iterator(); it.hasNext(); )
    {
      Element elem = (Element)it.next();
      if (!Util.compare(XmlUtil.getText("type", elem), "TR"))
        continue;
      String assetType = XmlUtil.getText("assetType", elem);
      if (!Util.in(assetType, new String[]{"S", "O"}))
        continue;
      String orderId = XmlUtil.getText("orderNumber", elem);
      String execId = XmlUtil.getText("transactionId", elem);
      double qty = XmlUtil.getDouble("quantity", elem);
      Enums.OrderAction side = Enums.OrderAction.BUY;
      String sideStr = XmlUtil.getText("buySellCode", elem);
      // Any code other than S counts as a buy.
      if (sideStr.equals("S")) side = Enums.OrderAction.SELL;
      String filledAtStr = XmlUtil.getText("executedDate", elem);
      if (Util.isEmpty(filledAtStr))
        filledAtStr = XmlUtil.getText("orderDateTime", elem);
      // The fill time stays at now when the date text parses to null or throws.
      long filledAt = System.currentTimeMillis();
      try
      {
        Date date = Util.parseDate(filledAtStr, "yyyy-MM-dd HH:mm:ss z");
        if (date != null)
          filledAt = date.getTime();
        else
          Util.log.severe("TDAService::loadTradeHistory() Bad Date String: <"+filledAtStr+">");
      }
      catch(ParseException ex) { ex.printStackTrace(); }
      double fee = XmlUtil.getDouble("commission", elem);
      double price = XmlUtil.getDouble("price", elem);
      String symbol = XmlUtil.getText("symbol", elem);

      MWInstrument instrument = MWInstrument.get(symbol, getSourceType());
      if (instrument == null)
      {
        Enums.InstrumentType type = Enums.InstrumentType.STOCK;
        if (assetType.equals("O")) type = Enums.InstrumentType.OPTION;
        instrument = new MWInstrument(symbol, type, null, "USD", getSource());
        instrument.setMinTick(0.01);
        if(type == Enums.InstrumentType.OPTION)
        {
          instrument.setExchange("OPRA");
          // Option details come from the parsed symbol first; type and expiry fall back to the
          // row's own fields when parsing left them unset.
          OptionInfo optInfo = ThemeManager.parseOptionSymbol(symbol, getSourceType());
          if (optInfo != null)
          {
            instrument.setUnderlying(optInfo.underlying);
            instrument.setExpiryDate(new Date(optInfo.expires));
            instrument.setOptionType(optInfo.putCall);
          }
          if (instrument.getOptionType() == null)
          {
            String s = XmlUtil.getText("optionType", elem);
            if(Util.compare(s, "P"))
              instrument.setOptionType(Enums.OptionType.PUT);
            else
              instrument.setOptionType(Enums.OptionType.CALL);
          }
          if (instrument.getExpiryDate() == null)
          {
            String exp = XmlUtil.getText("OptionExpireDate", elem);
            if (!Util.isEmpty(exp))
            {
              try
              {
                Date expDate = Util.parseDate(exp, "yyyy-MM-dd HH:mm:ss z");
                instrument.setExpiryDate(expDate);
              }
              catch (ParseException exc) { exc.printStackTrace(); }
            }
          }
          instrument.setStrikePrice(XmlUtil.getDouble("optionStrike", elem));
          String title = XmlUtil.readText("symbolDescription", elem);
          if (!Util.isEmpty(title))
            instrument.setTitle(title);
          else
            instrument.setTitle(genOptionTitle(instrument));
        }
        instrument = MWInstrument.create(instrument);
      }
      // An empty or '0' transaction id is replaced by the order id, so the execution still has a
      // key.
      if (Util.isEmpty(execId) || Util.compare(execId, "0"))
        execId = orderId;
      // Quantity is rounded to a whole number and price narrowed to float; the associated account
      // id goes along with the row's account id.
      Executions.register(instrument, execId, associatedAccountId, accountId, execId, null, orderId, filledAt, instrument.getExchange(getSourceType()), side, (int)Math.round(qty), (float)price, fee, true, 0.0);
    }
  }

  //
  // Utility Methods
  //

  private void ensureConnected() throws MWException
  {
    // Throws E_TDA_NOT_CONNECTED with no session. With a session over 23 hours old, it runs a full
    // connect from the saved login info and password before returning, so any call guarded by it
    // can block on that reconnect.
    if (Util.isEmpty(sessionId))
      throw new MWException(ConnectionErrorCode.E_TDA_NOT_CONNECTED);
    else
    {
      if(System.currentTimeMillis() - lastLoginMillis > 82800000L) // 23 hours
      {
        Util.log.info("checkConnection() reconnecting...");
        ConnectionInfo credentials = getLoginInfo().toCredentials();
        credentials.setPassword(getSavedPassword());
        connect(credentials, false);
      }
    }
  }

  /**
   * Open, Received and Replaced all count as SUBMITTED; Pending Replace maps to PENDING_SUBMIT,
   * and Pending or Review/Release to PENDING_REVIEW. Unknown text logs a warning and is taken as
   * SUBMITTED.
   */
  public Enums.OrderStatus convertOrderStatus(String status)
  {
    if (status.equals("Open")) return Enums.OrderStatus.SUBMITTED;
    else if (status.equals("Received")) return Enums.OrderStatus.SUBMITTED;
    else if (status.equals("Replaced")) return Enums.OrderStatus.SUBMITTED;
    else if (status.equals("Expired")) return Enums.OrderStatus.EXPIRED;
    else if (status.equals("Canceled")) return Enums.OrderStatus.CANCELED;
    else if (status.equals("Filled")) return Enums.OrderStatus.FILLED;
    else if (status.equals("Pending Cancel")) return Enums.OrderStatus.PENDING_CANCEL;
    else if (status.equals("Pending Replace")) return Enums.OrderStatus.PENDING_SUBMIT;
    else if (status.equals("Pending")) return Enums.OrderStatus.PENDING_REVIEW;
    else if (status.equals("Review/Release")) return Enums.OrderStatus.PENDING_REVIEW;
    Util.log.warning("convertOrderStatus() Unknown order status: "+status);
    return Enums.OrderStatus.SUBMITTED;
  }

  /**
   * Market orders are always day. Extended variants are chosen only for non-stop orders outside
   * regular hours: DAY becomes day_ext, GTC or GTD becomes gtc_ext. GTD goes out as gtc, with
   * callers adding the end date in exmonth, exday and exyear. Other TIFs log a warning and return
   * null.
   */
  private String encodeOrderTif(MWOrder order)
  {
    if(order.isMarket())
      return "day";
    switch(order.getAdjustedTif())
    {
      case XAM:
        return "am";
      case XPM:
        return "pm";
      case DAY:
        if(order.isAdjustedOutsideRTH() && !order.getType().isStop())
          return "day_ext";
        return "day";
      case GTC:
      case GTD:
        if(order.isAdjustedOutsideRTH() && !order.getType().isStop())
          return "gtc_ext";
        return "gtc";
      default:
        Util.log.warning("encodeOrderTif() Unsupported TIF: " + order.getTif());
        break;
    }
    return null;
  }

  /**
   * Maps order types to the codes the order string uses; unsupported types log a warning and
   * return null.
   */
  private String encodeOrderType(Enums.OrderType type)
  {
    switch(type)
    {
      case LMT:
        return "limit";
      case STP:
        return "stop_market";
      case STPLMT:
        return "stop_limit";
      case TRAIL:
        return "tstopdollar";
      case MKT:
        return "market";
      default:
        Util.log.warning("encodeOrderType() unsupported Order Type: "+type);
    }
    return null;
  }

  /**
   * Inverse of encodeOrderType; unknown text gives null.
   */
  public Enums.OrderType decodeOrderType(String type)
  {
    if(type.equals("market"))         return Enums.OrderType.MKT;
    else if(type.equals("limit"))     return Enums.OrderType.LMT;
    else if(type.equals("stop_market"))     return Enums.OrderType.STP;
    else if(type.equals("stop_limit"))     return Enums.OrderType.STPLMT;
    else if(type.equals("tstopdollar"))     return Enums.OrderType.TRAIL;
    else
      return null;
  }

  /**
   * Both DAY and D map to DAY; unknown text logs a warning and gives null.
   */
  public Enums.TIF convertTif(String tifText)
  {
    if (tifText.equals("DAY")) return Enums.TIF.DAY;
    else if (tifText.equals("D")) return Enums.TIF.DAY;
    else if (tifText.equals("GTC")) return Enums.TIF.GTC;
    else if (tifText.equals("GTD")) return Enums.TIF.GTD;
    else if (tifText.equals("OPG")) return Enums.TIF.OPG;
    else if (tifText.equals("DTC")) return Enums.TIF.DTC;
    else if (tifText.equals("IOC")) return Enums.TIF.IOC;
    else if (tifText.equals("XAM")) return Enums.TIF.XAM;
    else if (tifText.equals("XPM")) return Enums.TIF.XPM;
    else if (tifText.equals("MOC")) return Enums.TIF.MOC;
    Util.log.warning("convertTIF() !Unknown Order Tiff: " + tifText);
    return null;
  }

  /**
   * Only CALL and PUT have codes; other values give null.
   */
  private static String encodeOptionType(Enums.OptionType type)
  {
    switch(type)
    {
    case CALL:
        return "C";
    case PUT:
        return "P";
    }
    return null;
  }

  /**
   * Group codes return at once. For a month, the year is this year unless that month is already
   * past, then next year, written as four year digits and two month digits. Example: in month 3,
   * JANUARY gives i=1 < 3, so next year with 01; MARCH stays in this year.
   */
  private String encodeOptionExpire(Enums.OptionExpire expire)
  {
    int i = 0;

    switch(expire)
    {
      case ALL: return "al";
      case ALL_STANDARD: return "a";
      case LEAP: return "l";
      case WEEKLY: return "w";
      
      case JANUARY: i = 1; break;
      case FEBRUARY: i = 2; break;
      case MARCH: i = 3; break;
      case APRIL: i = 4; break;
      case MAY: i = 5; break;
      case JUNE: i = 6; break;
      case JULY: i = 7; break;
      case AUGUST: i = 8; break;
      case SEPTEMBER: i = 9; break;
      case OCTOBER: i = 10; break;
      case NOVEMBER: i = 11; break;
      case DECEMBER: i = 12; break;
    }
    Date today = new Date(getCurrentTime());
    int year = Util.getYear(today);
    if (i < Util.getMonth(today)+1)
      year += 1;
    return String.format("%d%02d", year, i);
  }

  /**
   * A null range means ALL; values not listed give null.
   */
  private static String encodeOptionRange(Enums.OptionRange range)
  {
    if (range == null) return "ALL";
    switch(range)
    {
    case IN_THE_MONEY:
        return "I";
    case NEAR_THE_MONEY:
        return "N";
    case OUT_OF_THE_MONEY:
        return "O";
    }
    return null;
  }

  /**
   * Returns quietly on a null connection or status 200; statuses 201 to 399 only log a warning. A
   * status of 400 or above reads the error body, disconnects and throws with the given code;
   * failures while reading the status reach the caller as MWException with that code and the
   * exception's message.
   */
  private void checkHttpResponse(HttpURLConnection conn, String error) throws MWException
  {
    if (conn == null) return;
    try
    {
      if (conn.getResponseCode() == 200) return;
      Util.log.warning("HTTP Response Code: "+conn.getResponseCode());
      if (conn.getResponseCode() >= 400)
      {
        PushbackInputStream is = new PushbackInputStream((InputStream)conn.getContent());
        int b;
        StringBuffer sb = new StringBuffer();
        while ((b = is.read()) != -1)
          sb.append((char)b);
        conn.disconnect();
        throw new MWException(error, conn.getResponseCode());
      }
    }
    catch (Exception e)
    {
      throw new MWException(error, e.getMessage());
    }
  }

  /**
   * Example: buildUrl("/LogOut") gives appBaseUrl +
   * "/LogOut;jsessionid=<session>?source=<source>". The query string is already open, so callers
   * add parameters with '&'. A null session id is written as the text null by string
   * concatenation.
   */
  private String buildUrl(String path)
  {
    return appBaseUrl+path+";jsessionid="+sessionId+"?source="+source;
  }
  /**
   * Same shape as buildUrl, but under hostUrl + /apps/KeepAlive rather than the app base path.
   */
  final String keepAliveUrl()
  {
    return hostUrl + "/apps/KeepAlive"+";jsessionid="+sessionId+"?source="+source;
  }

  /**
   * Empty when there is no session; otherwise the jsessionid pair used as the Cookie value.
   */
  final String sessionCookie()
  {
    if (Util.isEmpty(sessionId))
      return "";
    return "jsessionid="+sessionId;
  }

  private void addSessionCookie(HttpURLConnection conn)
  {
    if (Util.isEmpty(sessionId))
      return;
    conn.setRequestProperty("Cookie", sessionCookie());
  }

  /** Masks the session id and tokens in text that is written to the log. */
  private String redact(String text)
  {
    if (text == null) return null;
    // JSON values of access_token and refresh_token and the text of <session-id> become ****; any
    // literal copy of the current session id is then replaced too, which catches it inside URLs.
    String masked = text.replaceAll("(\"(?:access_token|refresh_token)\"\\s*:\\s*\")[^\"]*", "$1****")
      .replaceAll("(<session-id>)[^<]*", "$1****");
    if (!Util.isEmpty(sessionId))
      masked = masked.replace(sessionId, "****");
    return masked;
  }

  public StreamerInfo getStreamer()
  {
    return streamerInfo;
  }

  /**
   * Replaces streamerInfo with values from the StreamerInfo reply and copies associatedAccountId
   * into it, so it must run after login has read that id. A FAIL takes error-msg, else error, and
   * throws E_TDA_GET_STREAMER.
   */
  private void loadStreamerInfo() throws MWException
  {
    String url = buildUrl("/StreamerInfo");
    String xml = HttpUtil.fetch(url, null, sessionCookie(), 60000);
    Document doc = XmlUtil.parse(xml);
    Element root = doc.getDocumentElement();
    if (Util.compare(XmlUtil.getText("result", root), "FAIL"))
    {
      Util.log.info(redact(url));
      String errMsg = XmlUtil.selectText("//error-msg", root);
      if (Util.isEmpty(errMsg))
        errMsg = XmlUtil.selectText("//error", root);
      if (Util.isEmpty(errMsg)) Util.log.info(xml);
      throw new MWException(ConnectionErrorCode.E_TDA_GET_STREAMER, errMsg);
    }
    streamerInfo = new StreamerInfo();
    Element streamerElem = XmlUtil.getChild("streamer-info", root);
    streamerInfo.streamerUrl = XmlUtil.getText("streamer-url", streamerElem);
    streamerInfo.token = XmlUtil.getText("token", streamerElem);
    streamerInfo.timestamp = XmlUtil.getText("timestamp", streamerElem);
    streamerInfo.cdDomainId = XmlUtil.getText("cd-domain-id", streamerElem);
    streamerInfo.userGroup = XmlUtil.getText("usergroup", streamerElem);
    streamerInfo.accessLevel = XmlUtil.getText("access-level", streamerElem);
    streamerInfo.acl = XmlUtil.getText("acl", streamerElem);
    streamerInfo.appId = XmlUtil.getText("app-id", streamerElem);
    streamerInfo.authorized = XmlUtil.getText("authorized", streamerElem);
    streamerInfo.error = XmlUtil.getText("error", streamerElem);
    streamerInfo.errorMsg = XmlUtil.getText("error-msg", streamerElem);
    streamerInfo.associatedAccountId = associatedAccountId;
  }

  /**
   * Stores the message key token in the current streamerInfo, so loadStreamerInfo must have run
   * first; a FAIL throws E_TDA_GET_MESSAGE_KEY.
   */
  private void loadMessageKey() throws MWException
  {
    String url = buildUrl("/MessageKey");
    String xml = HttpUtil.fetch(url, null, sessionCookie(), timeoutMs);
    Document doc = XmlUtil.parse(xml);
    Element root = doc.getDocumentElement();
    if (Util.compare(XmlUtil.getText("result", root), "FAIL"))
    {
      String errMsg = XmlUtil.selectText("//error-msg", root);
      throw new MWException(ConnectionErrorCode.E_TDA_GET_MESSAGE_KEY, errMsg);
    }
    Element msgKeyElem = XmlUtil.getChild("message-key", root);
    streamerInfo.messageKey = XmlUtil.getText("token", msgKeyElem);
  }

  /** Converts a symbol to the form TD Ameritrade uses and remembers the original. */
  public static String toTdaSymbol(String sym)
  {
    // null gives an empty string and is not recorded in symbolMap.
    if (sym == null) return "";
    String orig=sym;
    // Symbols starting with $ are kept as they are apart from upper-casing.
    if (sym.startsWith("$"))
    {
    }
    else if (sym.startsWith("+"))
    {
      // A leading + marks a two-letter suffix: '+ABCPR' becomes 'ABC.PR'.
      sym = Util.stripLeading(sym, "+");
      String tdaType = sym.substring(sym.length()-2);
      sym = sym.substring(0, sym.length()-2)+"."+tdaType;
    }
    else if (sym.endsWith("+"))
    {
      // A trailing + becomes /WS: 'XYZ+' gives 'XYZ/WS'. A '+A' ending does not end in '+', so it
      // reaches the next branch and 'XYZ+A' gives 'XYZ/WS/A'.
      sym = Util.stripTrailing(sym, '+')+"/WS";
    }
    else if (sym.endsWith("+A"))
    {
      sym = sym.substring(0, sym.length()-2)+"/WS/A";
    }
    else if (sym.endsWith("^"))
    {
      // A trailing ^ becomes r, upper-cased below: 'ABC^' gives 'ABCR'.
      sym = Util.stripTrailing(sym, '^')+"r";
    }
    else
     sym = Util.replace(Util.replace(sym, ".", "/"), "-", "p");

    // In the default branch, dots became slashes and dashes became p before upper-casing: 'BRK.B'
    // gives 'BRK/B', 'ABC-D' gives 'ABCPD'.
    sym = sym.toUpperCase();
    // symbolMap is static and shared, mapping each converted symbol back to the last input that
    // produced it.
    symbolMap.put(sym, orig);
    return sym;
  }
  /**
   * Looks up the upper-cased symbol in symbolMap; a symbol never converted comes back unchanged.
   */
  public String fromTdaSymbol(String sym)
  {
    String val = (String)symbolMap.get(sym.toUpperCase());
    if (val != null)
      return val;
    return sym;
  }

  /** Updates the order from the order element. */
  private static void readOrder(MWOrder order, Element orderElem)
  {
    // A changed order id is moved to the new id through OrderDirectory before other fields are
    // set.
    String newOrderId = XmlUtil.getText("order-id", orderElem);
    if (!Util.compare(newOrderId, order.getOrderId()))
    {
      Util.log.info("assigning new order id: "+newOrderId);
      OrderDirectory.assignNewOrderId(order, newOrderId);
    }

    int qty = XmlUtil.getInt("quantity", orderElem);
    order.setQuantity(qty);

    // Unlike parseOrder, the order type is overwritten from the reply.
    String type = XmlUtil.getText("order-type", orderElem);
    if (type.equals("M")) order.setType(Enums.OrderType.MKT);
    else if (type.equals("L")) order.setType(Enums.OrderType.LMT);
    else if (type.equals("S")) order.setType(Enums.OrderType.STP);
    else if (type.equals("X")) order.setType(Enums.OrderType.STPLMT);
    else if (type.equals("T")) order.setType(Enums.OrderType.TRAIL);
    else
    {
      order.setType(Enums.OrderType.UNKNOWN);
      Util.log.warning("readOrder() Unknown Order Type: " + type);
    }

    Element tifElem = XmlUtil.getChild("time-in-force", orderElem);
    String session = XmlUtil.getText("session", tifElem);
    String expiration = XmlUtil.getText("expiration", tifElem);

    if(!Util.isEmpty(expiration))
    {
      try
      {
        Date gtdDate = Util.parseDate(expiration, "yyyy-MM-dd");
        order.setGTD(gtdDate);
      }
      catch(Exception ex) { Util.log.warning("readOrder() Invalid Date Format: "+expiration); }
    }
    order.setOutsideRTH(false);
    if(session.equals("D")) order.setTif(Enums.TIF.DAY);
    else if(session.equals("G")) order.setTif(Enums.TIF.GTC);
    else if(session.equals("GTD")) order.setTif(Enums.TIF.GTD);
    else if(session.equals("DX"))
    {
      order.setTif(Enums.TIF.DAY);
      order.setOutsideRTH(true);
    }
    else if(session.equals("GX"))
    {
      order.setTif(Enums.TIF.GTC);
      order.setOutsideRTH(true);
    }
    else if (session.equals("XAM"))
      order.setTif(Enums.TIF.XAM);
    else if (session.equals("XPM"))
      order.setTif(Enums.TIF.XPM);
    else if (session.equals("MOC"))
      order.setTif(Enums.TIF.MOC);
    else
    {
      Util.log.warning("readOrder() Unknown Order TIF: " + session);
    }
    float limitPrice = XmlUtil.getFloat("limit-price", orderElem);
    float stopPrice = XmlUtil.getFloat("stop-price", orderElem);
    float trailPrice = XmlUtil.getFloat("trailing-activation-price", orderElem);
    switch(order.getType())
    {
    case LMT:
      order.setLimitPrice(limitPrice);
      break;
    case STP:
      order.setAuxPrice(stopPrice);
      break;
    case STPLMT:
      order.setAuxPrice(stopPrice);
      order.setLimitPrice(limitPrice);
      break;
    case TRAIL:
      if (trailPrice == 0)
      {
        float px = order.getTicker().getLastPrice();
        if (px != 0)
          trailPrice = Math.abs(stopPrice-px);
      }
      // For TRAIL the aux price becomes the trailing amount rather than the stop price; a zero
      // amount leaves the aux price unchanged.
      if (trailPrice != 0)
        order.setAuxPrice(trailPrice);
      break;
    }
  }

  List orderList=new ArrayList();
  List positionList=new ArrayList();
  /**
   * Orders awaiting an edit response, keyed by order id; modifyOrder treats an id still present
   * after its wait as a timeout.
   */
  Map ordersById=new HashMap();
  /**
   * Exceptions for failed edits, keyed by order id; modifyOrder removes and throws the one for its
   * order.
   */
  Map orderErrors=new HashMap();
  /**
   * Converted symbol to original input, shared by all instances and filled by toTdaSymbol.
   */
  static Map symbolMap=new HashMap();

  /**
   * Set while loadPositions runs so that a second call returns early.
   */
  private boolean loadingPositions=false;
  /**
   * Session id from login, placed in every request URL; empty or null means disconnected.
   */
  String sessionId=null;
  /**
   * Time of the last successful login, checked by ensureConnected; -1 while a login is under way
   * or after one failed.
   */
  private long lastLoginMillis=0;
  /**
   * Streamer details from loadStreamerInfo, with cdi and company filled by login and the message
   * key by loadMessageKey.
   */
  private StreamerInfo streamerInfo;
  /**
   * Streaming listener created with the service and started by connect and refreshToken.
   */
  private TdaListener streamer=new TdaListener(this);
  /**
   * Created on each successful connect and stopped before a replacement is made or a full connect
   * begins.
   */
  private SessionKeeper sessionKeeper;
  private String associatedAccountId;
  /**
   * Shared yyyyMMdd format for option expiries; every use locks on it.
   */
  private static SimpleDateFormat expiryDateFormat = new SimpleDateFormat("yyyyMMdd");

  /**
   * The zone is set once at class load so expiry parsing and formatting use EST, like the date
   * ranges built elsewhere.
   */
  static
  {
    expiryDateFormat.setTimeZone(Util.EST);
  }

  /**
   * Builds 'PREFIX MMM dd yyyy strike Call|Put', where PREFIX is the symbol up to '_', or its
   * first three characters when there is no '_'. Example: 'XYZ_1' with strike 50.0 as a call gives
   * 'XYZ ', the date, then '50.0 Call'. A symbol of three or fewer characters with no '_' is kept
   * whole and a warning is logged. Null gives null.
   */
  static String genOptionTitle(MWInstrument i)
  {
    if (i == null) return null;
    String symbol = i.getSymbol();
    int pos = symbol.indexOf('_');
    if (pos < 0)
      pos = 3;
    String ret = symbol+" ";
    if (pos < symbol.length())
      ret = symbol.substring(0, pos)+" ";
    else
      Util.log.warning("MWUtil::genOptionTitle() bad symbol: "+symbol);
    ret += Util.formatDate(i.getExpiryDate(), "MMM dd yyyy") + " ";
    ret += i.getStrikePrice() + " ";
    switch (i.getOptionType())
    {
      case CALL:
      	ret += "Call";
      	break;
      case PUT:
      	ret += "Put";
      	break;
    }
    return ret;
  }

}
