package com.melsanex.platform.databean;

import bars.Bar;
import bars.Bar2;
import bars.BaseBar;
import com.melsanex.common.Util;
import com.melsanex.platform.common.SessionBoundary;
import com.melsanex.platform.common.ThemeManager;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarData;
import com.melsanex.platform.service.AccountService;
import com.melsanex.platform.service.BarDataRequest;
import com.melsanex.platform.service.DataStartLookup;
import com.melsanex.platform.service.DisableAction;
import com.melsanex.platform.service.srvc.BaseService;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.function.Consumer;

import market.MarketTick;
import market.TickFactory;

/**
 * Where charts get their bars: from the logged in service that supplies the instrument, else
 * from the instrument's own data files (its daily and intraday source files). File bars, and a
 * service's bars of a size it offers when the size asked for is not one, are combined into the bars
 * of the size asked for, cut by the instrument's sessions.
 */
public class DataHome
{
  /** The bars of the request that start from the start to the end time, in time order. */
  public static List getBarsByTime(BarDataRequest req, long start, long end)
  {
    List bars = load(req, start, end);
    List out = new ArrayList();
    for (Object o : bars)
    {
      Bar b = (Bar) o;
      if (b.getStartTime() >= start && b.getStartTime() <= end) out.add(b);
    }
    return out;
  }

  /**
   * The last bars of the request, up to the count, that start before the end time (and not before
   * tickStart, when it is set). The span asked of the source grows until it has enough bars or
   * reaches back ten times as far.
   */
  public static List getBarsByCount(BarDataRequest req, long end, int count, long tickStart)
  {
    if (count <= 0) return new ArrayList();
    BarSize size = req.getBarSize();
    long span = Math.max(size.getSizeMillis(), 60000L) * count * 3 / 2;
    List out = new ArrayList();
    for (int i = 0; i < 4; i++)
    {
      long start = end - span;
      if (tickStart > 0 && start < tickStart) start = tickStart;
      out = new ArrayList();
      for (Object o : load(req, start, end))
      {
        Bar b = (Bar) o;
        if (b.getStartTime() < end && (tickStart <= 0 || b.getStartTime() >= tickStart)) out.add(b);
      }
      if (out.size() >= count || start <= tickStart || req.isCancelled()) break;
      span *= 3;
    }
    return out.size() > count ? Util.subList(out, out.size() - count, out.size()) : out;
  }

  /**
   * The trades of the request from the start to the end time. No service of the program hands out
   * past trades, and data files hold bars, so there are none: replays then run on bars.
   */
  public static List getTicks(BarDataRequest req, long start, long end) { return new ArrayList(); }

  /**
   * Makes four ticks of each bar (each a quarter of its volume): the open at its start, at a
   * quarter of its span the high of a falling bar (the low of a rising one), at half the other
   * extreme, and the close at three quarters. Ticks outside the start and end are left out.
   */
  public static void buildTicks(Consumer<MarketTick> consumer, List bars, LiveTicker ticker, boolean modelTicks, BarData data, boolean sessionOnly, long start, long end)
  {
    if (bars == null) return;
    for (Object o : bars)
    {
      Bar2 b = (Bar2) o;
      long t0 = b.getStartTime(), d = Math.max(4, b.getEndTime() - t0);
      boolean up = b.getClose(data) >= b.getOpen(data);
      float[][] quarters = {
        { b.getOpen(data), b.getOpenBid(), b.getOpenAsk() },
        up ? new float[] { b.getLow(data), b.getLowBid(), b.getLowAsk() } : new float[] { b.getHigh(data), b.getHighBid(), b.getHighAsk() },
        up ? new float[] { b.getHigh(data), b.getHighBid(), b.getHighAsk() } : new float[] { b.getLow(data), b.getLowBid(), b.getLowAsk() },
        { b.getClose(data), b.getCloseBid(), b.getCloseAsk() } };
      for (int q = 0; q < 4; q++)
      {
        long t = t0 + d * q / 4;
        if (t < start || (end > 0 && t > end)) continue;
        MarketTick tick = TickFactory.create(quarters[q][0], b.getVolume() / 4, quarters[q][1], quarters[q][2], t);
        tick.setSynthetic(true);
        tick.setTicker(ticker);
        consumer.accept(tick);
      }
    }
  }

  // ---- sources --------------------------------------------------------------------------------

  /** How many bars of history a chart asks of a service when it asks from the start of history. */
  static final int SERVICE_HISTORY_BARS = 1500;

  private static List load(BarDataRequest req, long start, long end)
  {
    BaseService s = AccountService.getDataService(req.getInstrument());
    if (s != null)
    {
      // "From the start of history" (start 0) asks a service for a bounded span: services page
      // back until an empty page, which a long-listed market may not reach for years of bars.
      if (start <= 0) start = end - Math.max(req.getBarSize().getSizeMillis(), 60000L) * SERVICE_HISTORY_BARS;
      // The service is asked for a bar size it offers: another size is combined from the largest
      // offered size that divides it.
      int minutes = offeredSize(s.getSettings().getBarSizes(req.getInstrument()), req);
      BarDataRequest asked = minutes == req.getPeriod() ? req : new BarDataRequest(req.getRequester(), req.getInstrument(), minutes, req.isAllHours());
      List l = new ArrayList(s.getBars2(asked, start, end));
      l.sort((a, b) -> Long.compare(((Bar) a).getStartTime(), ((Bar) b).getStartTime()));
      return asked == req ? l : combine(l, req, start, end);
    }
    return loadFiles(req, start, end);
  }

  /** The bar size in minutes to ask of a service that offers the sizes (none listed: any size). */
  static int offeredSize(int[] offered, BarDataRequest req)
  {
    int minutes = req.getPeriod(), best = minutes;
    if (offered.length == 0 || !req.getBarSize().isLinear() || minutes <= 0) return minutes;
    for (int m : offered)
    {
      if (m == minutes) return minutes;
      if (m > 0 && minutes % m == 0 && (best == minutes || m > best)) best = m;
    }
    return best;
  }

  /** The bars of the instrument's source files, combined into the size asked for. */
  static List loadFiles(BarDataRequest req, long start, long end)
  {
    MWInstrument inst = req.getInstrument();
    BarSize size = req.getBarSize();
    if (!size.isLinear()) return new ArrayList();
    DisableAction best = null;
    for (DisableAction f : DataStartLookup.getSourceFiles(inst))
    {
      int interval = f.getInterval() > 0 ? f.getInterval() : 1;
      if (interval > Math.max(1, size.getIntervalMinutes()) || !new File(f.getFile()).isFile()) continue;
      if (best == null || interval > Math.max(1, best.getInterval())) best = f;
    }
    if (best == null) return new ArrayList();
    return combine(readFile(new File(best.getFile()), best.getInterval() > 0 ? best.getInterval() : 1, inst), req, start, end);
  }

  /** Bars of a smaller size, in time order, combined into the bars of the size asked for, cut by the instrument's sessions. */
  static List combine(List bars, BarDataRequest req, long start, long end)
  {
    MWInstrument inst = req.getInstrument();
    BarSize size = req.getBarSize();
    TreeMap<Long, BaseBar> out = new TreeMap<>();
    boolean sessionOnly = !req.isAllHours();
    for (Object o : bars)
    {
      Bar2 b = (Bar2) o;
      if (b.getStartTime() > end) break;
      if (!inst.isInsideTradingHours(b.getStartTime(), sessionOnly) && size.isIntraday()) continue;
      SessionBoundary sb = ThemeManager.getSessionBoundary(inst, size, b.getStartTime(), sessionOnly);
      if (sb.start < start - size.getSizeMillis()) continue;
      BaseBar agg = out.get(sb.start);
      if (agg == null)
      {
        agg = new BaseBar(size, sb.start, b.getHigh(), b.getLow(), b.getOpen(), b.getClose(), b.getVolume());
        agg.setEndTime(sb.end);
        agg.setInstrument(inst);
        out.put(sb.start, agg);
      }
      else
      {
        agg.setHigh(Math.max(agg.getHigh(), b.getHigh()));
        agg.setLow(Math.min(agg.getLow(), b.getLow()));
        agg.setClose(b.getClose());
        agg.setVolume(agg.getVolume() + b.getVolume());
      }
    }
    return new ArrayList(out.values());
  }

  /**
   * The bars of a data file: one a line, "date[,time],open,high,low,close[,volume]", the date as
   * yyyy-MM-dd, MM/dd/yyyy or yyyyMMdd and the time as HH:mm[:ss], in the instrument's time zone.
   * Lines that do not read so (a header) are skipped.
   */
  static List<BaseBar> readFile(File file, int intervalMinutes, MWInstrument inst)
  {
    List<BaseBar> bars = new ArrayList<>();
    String text = Util.readFile(file);
    if (text == null) return bars;
    TimeZone tz = inst.resolveTimeZone();
    BarSize size = BarSize.getBarSize(intervalMinutes);
    for (String line : text.split("\\R"))
    {
      List<String> f = Util.tokenize(line, line.indexOf(';') >= 0 ? ';' : ',');
      if (f.size() < 5) continue;
      try
      {
        int i = 1;
        String when = f.get(0);
        if (f.get(1).contains(":")) when += " " + f.get(i++);
        if (f.size() < i + 4) continue;
        long t = parseTime(when, tz);
        float o = Float.parseFloat(f.get(i)), h = Float.parseFloat(f.get(i + 1)), l = Float.parseFloat(f.get(i + 2)), c = Float.parseFloat(f.get(i + 3));
        double v = f.size() > i + 4 ? Double.parseDouble(f.get(i + 4)) : 0;
        BaseBar b = new BaseBar(size, t, h, l, o, c, v);
        if (b.isValid(inst)) bars.add(b);
      }
      catch (NumberFormatException | ParseException ignored)
      {
      }
    }
    bars.sort(BaseBar::compareTo);
    return bars;
  }

  private static long parseTime(String when, TimeZone tz) throws ParseException
  {
    String[] patterns = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "MM/dd/yyyy HH:mm:ss", "MM/dd/yyyy HH:mm", "MM/dd/yyyy", "yyyyMMdd HH:mm:ss", "yyyyMMdd HH:mm", "yyyyMMdd" };
    for (String p : patterns)
    {
      if (p.length() != when.length()) continue;
      SimpleDateFormat f = new SimpleDateFormat(p);
      f.setLenient(false);
      f.setTimeZone(tz);
      try { return f.parse(when).getTime(); }
      catch (ParseException ignored) { }
    }
    throw new ParseException(when, 0);
  }
}
