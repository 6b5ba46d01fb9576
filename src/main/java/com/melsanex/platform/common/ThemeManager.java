package com.melsanex.platform.common;

import com.melsanex.common.Util;
import com.melsanex.platform.common.themes.BarTheme;
import com.melsanex.platform.common.themes.ChartTheme;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarSizeType;
import com.melsanex.platform.sdk.common.Enums.IntervalType;

import model.AllowedItem;
import org.w3c.dom.Element;

/** The current themes, and the bar sizes and toolbar items the settings name. */
public class ThemeManager
{
  public static void setTheme(ChartTheme chartTheme, BarTheme barTheme)
  {
    ChartTheme.setTheme(chartTheme);
    BarTheme.setTheme(barTheme);
  }

  /**
   * A bar size element of the legacy settings: attributes type (LINEAR when missing), interval,
   * intervalType (MINUTE when missing) and interval2.
   */
  public static BarSize readBarSize(Element e)
  {
    String type = e.getAttribute("type"), intervalType = e.getAttribute("intervalType");
    return BarSize.getBarSize(Util.isEmpty(type) ? BarSizeType.LINEAR : BarSizeType.valueOf(type),
        Util.isEmpty(intervalType) ? IntervalType.MINUTE : IntervalType.valueOf(intervalType),
        Util.toInt(e.getAttribute("interval")), Util.toInt(e.getAttribute("interval2")), false);
  }

  /**
   * A study guide element of the legacy settings: attributes name, value, width, dash and enabled,
   * child color. The item's key is the guide's name.
   */
  public static com.melsanex.common.ComboItem readGuide(Element e)
  {
    String enabled = e.getAttribute("enabled"), width = e.getAttribute("width");
    com.melsanex.platform.sdk.common.GuideInfo gi = new com.melsanex.platform.sdk.common.GuideInfo(Util.toDouble((Object) e.getAttribute("value")) == null ? 0
        : Util.toDouble((Object) e.getAttribute("value")), Util.readColor(com.melsanex.common.util.XmlUtil.getChild("color", e)),
        Util.isEmpty(width) ? 1f : Util.toFloat(width), Util.readDash(e.getAttribute("dash")), Util.isEmpty(enabled) || Util.toBoolean(enabled));
    return new com.melsanex.common.ComboItem(e.getAttribute("name"), gi);
  }

  /**
   * The size of the bars a chart's bars of that size are built from and saved as: one-minute bars
   * for intraday sizes, daily bars for daily and longer ones. A size that is its own base is given
   * back as it is (the same instance); sizes that are not linear are built from ticks and are
   * their own base.
   */
  public static BarSize toBaseBarSize(BarSize size, com.melsanex.platform.databean.MWInstrument instrument)
  {
    if (size == null || !size.isLinear()) return size;
    BarSize base = size.isIntraday() ? BarSize.getBarSize(1) : BarSize.getBarSize(1440);
    return base.equals(size) ? size : base;
  }

  /** A time as date and time of day in the zone. */
  public static String formatDateTime(long time, java.util.TimeZone tz) { return format("MM/dd/yyyy HH:mm:ss", time, tz); }

  public static String formatDate(long time, java.util.TimeZone tz) { return format("MM/dd/yyyy", time, tz); }

  public static String formatTime(long time, java.util.TimeZone tz) { return format("HH:mm:ss", time, tz); }

  private static String format(String pattern, long time, java.util.TimeZone tz)
  {
    java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(pattern);
    if (tz != null) f.setTimeZone(tz);
    return f.format(new java.util.Date(time));
  }

  /** A volume with thousands grouped; instruments traded in fractions are not rounded here, the volume is whole. */
  public static String formatVolume(long volume, com.melsanex.platform.databean.MWInstrument instrument) { return String.format("%,d", volume); }

  /** True when the account may use bars of that size. */
  public static boolean isSupported(BarSize size)
  {
    if (size == null) return false;
    switch (size.getType())
    {
      case LINEAR: return !Util.in(size.getIntervalType(), IntervalType.SECOND, IntervalType.MILLISECOND) || AccountState.isSecondBarsEnabled();
      case RANGE: return AccountState.isRangeBarsEnabled();
      case RENKO: case HYBRID_RENKO: case NT_RENKO: return AccountState.isRenkoBarsEnabled();
      case POINT_AND_FIGURE: case REVERSAL: return AccountState.isPointAndFigureEnabled();
      case OFA: case OFA_LINEAR: return AccountState.isOrderFlowEnabled();
      default: return AccountState.isTickBarsEnabled();
    }
  }

  /** The toolbar action or drawing tool of that name, or null. */
  public static AllowedItem findItem(String id)
  {
    AllowedItem item = Enums.Action.find(id);
    return item != null ? item : Enums.Tool.find(id);
  }

  // Text of the painted tables
  /** The text laid out in the style. */
  public static support.PriceSample layoutText(String text, com.melsanex.platform.sdk.common.TextStyle style) { return new support.PriceSample(text, style); }

  public static support.PriceSample createText(String text, com.melsanex.platform.sdk.common.TextStyle style) { return layoutText(text, style); }

  public static support.PriceSample layoutNumber(double value, com.melsanex.common.ui.util.DoubleFormatter formatter, com.melsanex.platform.sdk.common.TextStyle style)
  {
    return layoutText(formatter == null ? Util.formatDouble(value) : formatter.format(value), style);
  }

  /** A chevron with its point at (x, y), pointing down for BOTTOM and up otherwise. */
  public static java.awt.Shape createMarker(double x, double y, com.melsanex.platform.sdk.common.Enums.Size size, com.melsanex.platform.sdk.common.Enums.Position position)
  {
    double s = 2 + (size == null ? 2 : size.ordinal());
    double dy = position == com.melsanex.platform.sdk.common.Enums.Position.BOTTOM ? -s : s;
    java.awt.geom.Path2D p = new java.awt.geom.Path2D.Double();
    p.moveTo(x - s, y + dy);
    p.lineTo(x, y);
    p.lineTo(x + s, y + dy);
    return p;
  }

  /** The text of the message key. */
  public static String translate(String key) { return MessageBundle.format(key); }

  // ---- trading panels (order book, DOM) ----

  public static support.PriceSample createLabel(String text, com.melsanex.platform.sdk.common.TextStyle style)
  {
    return layoutText(text, style != null ? style : new com.melsanex.platform.sdk.common.TextStyle(DefaultFonts.getDefaultFont()));
  }

  /** A quantity with as many decimals as its increment has: 0.25 with increment 0.01 gives "0.25". */
  public static String formatQuantity(float quantity, float increment)
  {
    return new java.math.BigDecimal(Float.toString(quantity)).setScale(Util.getPlaces(increment), java.math.RoundingMode.HALF_UP).toPlainString();
  }

  /** A volume in short form: 12345 gives 12.3K, 2500000 gives 2.5M. */
  public static String formatVolume(long volume) { return formatLarge(volume); }

  public static String formatLarge(long value)
  {
    long a = Math.abs(value);
    if (a < 10000) return Long.toString(value);
    if (a < 1000000) return Util.shorten(String.format(java.util.Locale.US, "%.1f", value / 1000.0)) + "K";
    if (a < 1000000000) return Util.shorten(String.format(java.util.Locale.US, "%.1f", value / 1000000.0)) + "M";
    return Util.shorten(String.format(java.util.Locale.US, "%.1f", value / 1000000000.0)) + "B";
  }

  /** The label of a preset quantity tab. */
  public static String quantityLabel(Float quantity, Float increment) { return formatQuantity(quantity, increment != null && increment < 1 ? increment : 1); }

  public static String instrumentQuantityLabel(Float quantity, com.melsanex.platform.databean.MWInstrument instrument)
  {
    return quantityLabel(quantity, instrument.getQuantityInc());
  }

  /** The message of the key with its arguments. */
  public static String getString(String key, Object... args) { return MessageBundle.format(key, args); }

  /** A symbol or name as a feed sent it, without surrounding blanks and NUL characters; null stays null. */
  public static String normalize(String text) { return text == null ? null : text.replaceAll("^[\\s\\x00]+|[\\s\\x00]+$", ""); }

  /** True on a day the US markets are closed: a Saturday, a Sunday, New Year's Day, Independence Day or Christmas (in the zone). */
  public static boolean isHoliday(long time, java.util.TimeZone tz)
  {
    java.util.Calendar c = java.util.Calendar.getInstance(tz);
    c.setTimeInMillis(time);
    int dow = c.get(java.util.Calendar.DAY_OF_WEEK), month = c.get(java.util.Calendar.MONTH), day = c.get(java.util.Calendar.DAY_OF_MONTH);
    return dow == java.util.Calendar.SATURDAY || dow == java.util.Calendar.SUNDAY || (month == 0 && day == 1) || (month == 6 && day == 4) || (month == 11 && day == 25);
  }

  /** True on a day the US markets are closed, in New York. */
  public static boolean isHoliday(long time) { return isHoliday(time, com.melsanex.common.Util.EST); }

  /** The parts of an option symbol of the service, or null when it is none (see OptionSymbolParser). */
  public static com.melsanex.platform.databean.OptionInfo parseOptionSymbol(String symbol, Enums.ServiceType source) { return OptionSymbolParser.parse(symbol, source); }

  // The program's hidden strings are not decoded here: these hand back their input unchanged.
  public static String descramble(String text) { return text; }
  public static String unpackSegment(String text) { return text; }

  /** A socket connected to the host: TLS on port 443, plain on any other port. */
  public static java.net.Socket createSocket(String host, int port) throws java.io.IOException
  {
    if (port == 443)
    {
      javax.net.ssl.SSLSocket s = (javax.net.ssl.SSLSocket) javax.net.ssl.SSLSocketFactory.getDefault().createSocket(host, port);
      javax.net.ssl.SSLParameters p = s.getSSLParameters();
      p.setEndpointIdentificationAlgorithm("HTTPS");
      s.setSSLParameters(p);
      return s;
    }
    return new java.net.Socket(host, port);
  }

  // ---- charts: bar spans, bar lists, formats and markers ----

  /**
   * The span of the bar of the size that the time falls in. Intraday bars are counted from the start
   * of the trading day and end with it at the latest; day bars span the trading day; week and month
   * bars the calendar week and month. Sizes that are not of time span the instant.
   */
  public static SessionBoundary getSessionBoundary(com.melsanex.platform.databean.MWInstrument inst, BarSize size, long t, boolean sessionOnly)
  {
    if (size == null || !size.isLinear() || inst == null) return new SessionBoundary(t, t);
    java.util.TimeZone tz = inst.resolveTimeZone();
    long ms = size.getSizeMillis();
    if (size.isIntraday())
    {
      long sod = inst.getStartOfDay(t, sessionOnly), eod = inst.getEndOfDay(t, sessionOnly);
      long start = sod + Math.floorDiv(t - sod, ms) * ms;
      long end = start + ms;
      if (eod > start && end > eod) end = eod;
      return new SessionBoundary(start, end);
    }
    if (ms < 7 * 86400000L)
    {
      long sod = inst.getStartOfDay(t, sessionOnly);
      return new SessionBoundary(sod, inst.getEndOfDay(t, sessionOnly));
    }
    if (ms < 28 * 86400000L)
    {
      long week = Util.roundWeek(t, tz);
      return new SessionBoundary(week, Util.getNextWeek(week, tz));
    }
    long month = Util.roundMonth(t, tz);
    return new SessionBoundary(month, Util.getNextMonth(month, tz));
  }

  /** The start of the bar the time falls in. */
  public static long alignStart(com.melsanex.platform.databean.MWInstrument inst, BarSize size, long t, boolean sessionOnly)
  {
    return getSessionBoundary(inst, size, t, sessionOnly).start;
  }

  /** The bars of both lists in time order; of two bars starting at the same time the first list's is kept. */
  public static java.util.List mergeBars(java.util.List first, java.util.List second)
  {
    java.util.TreeMap<Long, Object> m = new java.util.TreeMap<>();
    if (second != null) for (Object o : second) m.put(((bars.Bar) o).getStartTime(), o);
    if (first != null) for (Object o : first) m.put(((bars.Bar) o).getStartTime(), o);
    return new java.util.ArrayList<>(m.values());
  }

  /** The index of the first bar that ends after the time (the bar holding it, or the next); -1 when none does. */
  public static int findStartIndex(java.util.List bars, long time)
  {
    if (bars == null) return -1;
    int lo = 0, hi = bars.size() - 1, found = -1;
    while (lo <= hi)
    {
      int mid = (lo + hi) >>> 1;
      if (((bars.Bar) bars.get(mid)).getEndTime() > time) { found = mid; hi = mid - 1; }
      else lo = mid + 1;
    }
    return found;
  }

  /** The index of the last bar starting at or before the time; -1 when the time is before all bars. */
  public static int findBarIndex(java.util.List bars, long time)
  {
    if (bars == null) return -1;
    int lo = 0, hi = bars.size() - 1, found = -1;
    while (lo <= hi)
    {
      int mid = (lo + hi) >>> 1;
      if (((bars.Bar) bars.get(mid)).getStartTime() <= time) { found = mid; lo = mid + 1; }
      else hi = mid - 1;
    }
    return found;
  }

  /** The bar size as charts keep it. */
  public static BarSize normalizeBarSize(BarSize size) { return size; }

  public static BarSize parseBarSize(Element e) { return readBarSize(e); }

  public static boolean isSupportedBarSize(BarSize size) { return isSupported(size); }

  public static String formatDate(long time, com.melsanex.platform.databean.MWInstrument inst, java.util.TimeZone tz)
  {
    return formatDate(time, tz != null ? tz : inst == null ? null : inst.resolveTimeZone());
  }

  public static String formatMonth(long time, java.util.TimeZone tz) { return format("MMM yyyy", time, tz); }

  public static boolean isCurrentYear(long time)
  {
    java.util.Calendar c = java.util.Calendar.getInstance();
    int year = c.get(java.util.Calendar.YEAR);
    c.setTimeInMillis(time);
    return c.get(java.util.Calendar.YEAR) == year;
  }

  /** A number with grouping and up to four decimals. */
  public static String formatNumber(double value)
  {
    java.text.NumberFormat f = java.text.NumberFormat.getNumberInstance();
    f.setMaximumFractionDigits(4);
    return f.format(value);
  }

  /** A whole number with grouping. */
  public static String formatInteger(double value) { return String.format("%,d", Math.round(value)); }

  /** The text of a message key, as the program's messages hold it. */
  public static String formatMessage(String key) { return MessageBundle.format(key); }

  /** The icon of a rollover marker: a triangle pointing into the chart from its top or bottom edge. */
  public static java.awt.Shape createMarkerShape(styles.RollMarker marker, com.melsanex.platform.sdk.common.Enums.Position position)
  {
    int s = Math.max(4, marker.getSize());
    if (position == com.melsanex.platform.sdk.common.Enums.Position.TOP) return new java.awt.Polygon(new int[] { -s / 2, s / 2, 0 }, new int[] { -s, -s, 0 }, 3);
    return new java.awt.Polygon(new int[] { -s / 2, s / 2, 0 }, new int[] { s, s, 0 }, 3);
  }

  /** Fills the marker's icon at the point. */
  public static void drawMarker(java.awt.Graphics2D g, styles.RollMarker marker, java.awt.Shape shape, int x, int y)
  {
    java.awt.geom.AffineTransform at = java.awt.geom.AffineTransform.getTranslateInstance(x, y);
    g.setPaint(marker.getColor());
    g.fill(at.createTransformedShape(shape));
  }
}
