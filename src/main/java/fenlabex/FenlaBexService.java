package fenlabex;

import com.melsanex.common.MWException;
import com.melsanex.common.Util;
import com.melsanex.common.util.RegistryUtil;
import com.melsanex.platform.common.ConnectionErrorCode;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.MessageBundle;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.service.BarDataRequest;
import com.melsanex.platform.service.ConnectionInfo;
import com.melsanex.platform.service.QuoteUpdate;
import com.melsanex.platform.service.srvc.AbstractDataService;
import com.melsanex.platform.ui.console.Console;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import bars.BaseBar;
import market.TickFactory;

/**
 * The data service of the local FenlaBex feed client on 127.0.0.1: its listener streams the Level 1
 * quotes and news and the Level 2 depth; history comes from the client's lookup port (ports from
 * the registry, see RegistryUtil): HDT daily and HIT interval bars, HTT ticks, each answered with
 * "id,LH,..." records up to "id,!ENDMSG!"; SLM lists the market centers (exchangeNames).
 */
public class FenlaBexService extends AbstractDataService
{
  private static final String KEY = "SOFTWARE\\DTN\\IQFEED\\Startup";

  /** The market centers by their number, as the feed lists them. */
  static final Map exchangeNames = new ConcurrentHashMap();

  /** The minimum tick and point value of futures by root symbol. */
  private static final Map<String, double[]> FUTURES = Map.of("ES", new double[] {.25, 50}, "NQ", new double[] {.25, 20}, "YM", new double[] {1, 5},
      "CL", new double[] {.01, 1000}, "GC", new double[] {.1, 100}, "ZB", new double[] {.03125, 1000});

  private final FenlaBexListener listener = new FenlaBexListener(this);
  private final AtomicInteger requestIds = new AtomicInteger();
  /** The loss of the feed was reported (once, whichever of the sockets found it). */
  private volatile boolean lossReported;
  private final SimpleDateFormat requestFormat = format("yyyyMMdd HHmmss"), dayFormat = format("yyyy-MM-dd"), timeFormat = format("yyyy-MM-dd HH:mm:ss"),
      tickFormat = format("yyyy-MM-dd HH:mm:ss.SSS");

  public FenlaBexService() { super(new ServiceDescriptor()); }

  private static SimpleDateFormat format(String pattern)
  {
    SimpleDateFormat f = new SimpleDateFormat(pattern);
    f.setTimeZone(Util.EST);
    return f;
  }

  // ---------------------------------------------------------------------------------------------
  // Connection

  /** Lists the market centers on the lookup port, then (unless only checking) starts the listener. */
  @Override
  public boolean connect(ConnectionInfo info, boolean init) throws MWException
  {
    disconnect();
    for (String[] m : lookup("SLM", null)) if (m.length > 2 && m[0].equals("LM")) exchangeNames.put(m[1], m[2]);
    if (init) return true;
    lossReported = false;
    listener.start();
    connected = true;
    onConnect();
    return true;
  }

  /** Stops the listener (also after the feed was lost); a connected service reports the disconnect. */
  @Override
  public void disconnect()
  {
    boolean was = connected;
    disconnecting = true;
    try
    {
      listener.stop();
    }
    finally
    {
      connected = false;
      if (was) onDisconnect();
      disconnecting = false;
    }
  }

  void markDisconnected() { connected = false; }

  /** The feed could not be reached again: the user is told. */
  void notifyDisconnected()
  {
    if (lossReported) return;
    lossReported = true;
    onDisconnect();
    Console.getInstance().showError(getSettings().getDisplayName(), MessageBundle.format("MSG_FENLABEX_DISCONNECTED"));
  }

  @Override
  protected void updateSubscriptions(List add, List remove, List addDepth, List removeDepth, List addMsgLines, List removeMsgLines)
  {
    for (Object t : add) listener.subscribe((LiveTicker) t);
    for (Object t : remove) listener.unsubscribe((LiveTicker) t);
    for (Object t : addDepth) listener.subscribeLevel2(((LiveTicker) t).getSymbol(getSourceType()));
    for (Object t : removeDepth) listener.unsubscribeLevel2(((LiveTicker) t).getSymbol(getSourceType()));
  }

  void processQuote(QuoteUpdate quote) { publishQuote(quote); }

  long parseDateTime(String text, SimpleDateFormat format)
  {
    try
    {
      synchronized (format) { return format.parse(text).getTime(); }
    }
    catch (Exception e)
    {
      Util.log.warning("FenlaBexService::parseDateTime() invalid time: " + text);
      return 0;
    }
  }

  // ---------------------------------------------------------------------------------------------
  // History

  @Override
  public List getHistoricalData(BarDataRequest req, long startTime, long endTime)
  {
    int period = req.getPeriod();
    BarSize size = BarSize.getBarSize(period);
    String sym = req.getInstrument().getHistoricalSymbol(getSourceType());
    boolean daily = period >= 1440;
    String id = "B" + requestIds.incrementAndGet();
    String cmd = daily ? "HDT," + sym + "," + formatDate(startTime, requestFormat).substring(0, 8) + "," + formatDate(endTime, requestFormat).substring(0, 8) + ",,1," + id
        : "HIT," + sym + "," + period * 60 + "," + formatDate(startTime, requestFormat) + "," + formatDate(endTime, requestFormat) + ",,,,1," + id;
    List bars = new ArrayList();
    // id,LH,time,high,low,open,close,volume,...
    for (String[] f : lookup(cmd, id))
    {
      long time = parseDateTime(f[2], daily ? dayFormat : timeFormat);
      BaseBar bar = new BaseBar(size, time, Util.toFloat(f[3]), Util.toFloat(f[4]), Util.toFloat(f[5]), Util.toFloat(f[6]), Util.toLong(f[daily ? 7 : 8]));
      if (time > 0 && bar.isValid(req.getInstrument())) bars.add(bar);
    }
    return bars;
  }

  @Override
  public List getTickData(BarDataRequest req, long startTime, long endTime)
  {
    String sym = req.getInstrument().getHistoricalSymbol(getSourceType());
    String id = "T" + requestIds.incrementAndGet();
    List ticks = new ArrayList();
    // id,LH,time,last,size,total volume,bid,ask,...
    for (String[] f : lookup("HTT," + sym + "," + formatDate(startTime, requestFormat) + "," + formatDate(endTime, requestFormat) + ",,,,1," + id, id))
    {
      long time = parseDateTime(f[2].length() > 23 ? f[2].substring(0, 23) : f[2], tickFormat);
      if (time > 0) ticks.add(TickFactory.create(Util.toFloat(f[3]), Util.toDouble(f[4]), Util.toFloat(f[6]), Util.toFloat(f[7]), time));
    }
    return ticks;
  }

  /**
   * Sends the request on the lookup port and returns its records (those of the request id, or all
   * without one) up to !ENDMSG!. No data is an empty list; another error throws.
   */
  private List<String[]> lookup(String cmd, String id) throws MWException
  {
    int port = RegistryUtil.getInt(KEY, "LookupPort", 9100);
    List<String[]> records = new ArrayList<>();
    try (Socket s = new Socket("127.0.0.1", port); BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
        PrintWriter out = new PrintWriter(s.getOutputStream()))
    {
      s.setSoTimeout(60000);
      out.print("S,SET PROTOCOL,6.0\r\n" + cmd + "\r\n");
      out.flush();
      for (String line; (line = in.readLine()) != null; )
      {
        String[] f = line.split(",", -1);
        if (id != null && !f[0].equals(id)) continue;
        String type = id == null ? f[0] : f.length > 1 ? f[1] : "";
        if (type.equals("!ENDMSG!")) return records;
        if (type.equals("E"))
        {
          if (line.contains("!NO_DATA!")) return records;
          throw new MWException(ConnectionErrorCode.E_LOAD_DATA, line);
        }
        records.add(f);
      }
      throw new MWException(ConnectionErrorCode.E_LOAD_DATA, cmd);
    }
    catch (IOException e)
    {
      throw new MWException(e, ConnectionErrorCode.E_FENLABEX_CREATE_SOCKETS, new Object[] { Util.getMessage(e) });
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Instruments

  /** The feed takes any symbol: its fundamental message sets the instrument's type, tick and exchange. */
  @Override
  protected boolean isCustomSymbolSupported() { return true; }

  /** The instrument type of the feed's security type. */
  static Enums.InstrumentType parseInstrumentType(String type)
  {
    switch (type.trim().toUpperCase())
    {
      case "EQUITY": return Enums.InstrumentType.STOCK;
      case "INDEX": return Enums.InstrumentType.INDEX;
      case "FUTURE": return Enums.InstrumentType.FUTURE;
      case "IEOPTION": case "OPTION": return Enums.InstrumentType.OPTION;
      case "FOPTION": return Enums.InstrumentType.FUTURE_OPTION;
      case "MUTUAL": return Enums.InstrumentType.MUTUAL_FUND;
      case "MONEY": return Enums.InstrumentType.MM_FUND;
      case "BONDS": return Enums.InstrumentType.BOND;
      case "SPREAD": return Enums.InstrumentType.SPREAD;
      default: return Enums.InstrumentType.UNKNOWN;
    }
  }

  /** The minimum tick of the future (.01 when the root is not listed). */
  static double getMinTick(String symbol, String exchange) { double[] f = future(symbol); return f == null ? .01 : f[0]; }

  /** The point value of the future (1 when the root is not listed). */
  static double getPointValue(String symbol, String exchange) { double[] f = future(symbol); return f == null ? 1 : f[1]; }

  /** The root of a future such as @ESZ25 or ESH6 (without the month code and year). */
  private static double[] future(String symbol)
  {
    if (symbol == null) return null;
    String root = symbol.startsWith("@") ? symbol.substring(1) : symbol;
    root = root.replaceFirst("[FGHJKMNQUVXZ]\\d{1,2}$", "");
    return FUTURES.get(root);
  }
}
