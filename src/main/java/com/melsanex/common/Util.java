package com.melsanex.common;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.logging.Logger;

import org.w3c.dom.Element;

/** Static helpers used throughout the platform. */
public class Util
{
  public static final Logger log = Logger.getLogger("com.melsanex");

  public static boolean isEmpty(String s) { return s == null || s.trim().isEmpty(); }
  public static boolean isEmpty(Collection<?> c) { return c == null || c.isEmpty(); }
  public static boolean isEmpty(Object[] a) { return a == null || a.length == 0; }
  public static boolean isEmpty(Map<?, ?> m) { return m == null || m.isEmpty(); }
  /** True for null, and for an empty text, collection, array or map. */
  public static boolean isEmpty(Object o)
  {
    if (o instanceof String s) return isEmpty(s);
    if (o instanceof Collection<?> c) return isEmpty(c);
    if (o instanceof Object[] a) return isEmpty(a);
    if (o instanceof Map<?, ?> m) return isEmpty(m);
    return o == null;
  }

  public static boolean compare(Object a, Object b) { return Objects.equals(a, b); }
  public static boolean compareIgnoreCase(String a, String b) { return a == null ? b == null : a.equalsIgnoreCase(b); }

  /** True when the texts are equal ignoring case in their first n characters (a shorter text compares whole). */
  public static boolean compareIgnoreCase(String a, String b, int n)
  {
    if (a == null || b == null) return a == b;
    return compareIgnoreCase(a.substring(0, Math.min(n, a.length())), b.substring(0, Math.min(n, b.length())));
  }

  /** True when the value equals one of the others. */
  public static boolean in(Object value, Object... others)
  {
    for (Object o : others) if (Objects.equals(value, o)) return true;
    return false;
  }

  /** A new list of the items, which can grow. */
  public static List list(Object... items) { return new ArrayList<>(Arrays.asList(items)); }

  public static void add(List list, Object... items) { list.addAll(Arrays.asList(items)); }

  /** A new list of the items from one index up to another, the end held within the list. */
  public static List subList(List list, int from, int to) { return new ArrayList<>(list.subList(from, Math.min(to, list.size()))); }

  public static void sort(List list) { Collections.sort(list); }

  public static String trim(String s) { return s == null ? null : s.trim(); }

  /** The text of the value; "" for null, as its callers compare, concatenate and show it. */
  public static String toString(Object o) { return o == null ? "" : o.toString(); }

  public static String replace(String s, String find, String with) { return s == null ? null : s.replace(find, with); }

  /** True when the text holds the part; false when either is null. */
  public static boolean contains(String s, String part) { return s != null && part != null && s.contains(part); }

  /** The text without the character repeated at its end. */
  public static String stripTrailing(String s, char c)
  {
    if (s == null) return null;
    int end = s.length();
    while (end > 0 && s.charAt(end - 1) == c) end--;
    return s.substring(0, end);
  }

  /** The text without the character repeated at its start. */
  public static String stripLeading(String s, char c)
  {
    if (s == null) return null;
    int i = 0;
    while (i < s.length() && s.charAt(i) == c) i++;
    return s.substring(i);
  }

  /** True when the text starts with the part, letter case aside; false when either is null. */
  public static boolean startsWithIgnoreCase(String s, String part) { return s != null && part != null && s.regionMatches(true, 0, part, 0, part.length()); }

  /** True for an ASCII letter or digit. */
  public static boolean isAsciiLetterOrDigit(char c) { return c < 128 && Character.isLetterOrDigit(c); }

  /** The SHA-256 hash of the text's UTF-8 bytes, in lower-case hex. */
  public static String hashSHA256(String s)
  {
    try
    {
      return java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-256").digest(s.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
    }
    catch (java.security.NoSuchAlgorithmException e)
    {
      throw new IllegalStateException(e);
    }
  }

  /** The message of the error, else its class name. */
  public static String getMessage(Throwable t)
  {
    if (t == null) return null;
    return isEmpty(t.getMessage()) ? t.getClass().getSimpleName() : t.getMessage();
  }

  public static final java.util.TimeZone UTC = java.util.TimeZone.getTimeZone("UTC");

  /** The time rounded down to the second, minute or hour. */
  public static long roundSecond(long time) { return time - Math.floorMod(time, 1000L); }
  public static long roundMinute(long time) { return time - Math.floorMod(time, 60000L); }
  public static long roundHour(long time) { return time - Math.floorMod(time, 3600000L); }

  /** The time rounded up to the hour. */
  public static long roundHourUp(long time)
  {
    long down = roundHour(time);
    return down == time ? time : down + 3600000L;
  }

  /** "Y", "T", "TRUE", "YES" and "1" (any case) are true. */
  public static boolean toBoolean(Object o)
  {
    Boolean b = toBoolean(toString(o), null);
    return b != null && b;
  }

  public static Boolean toBoolean(String s, Boolean def)
  {
    if (isEmpty(s)) return def;
    s = s.trim().toUpperCase();
    return s.equals("Y") || s.equals("T") || s.equals("TRUE") || s.equals("YES") || s.equals("1");
  }

  public static Integer toInteger(Object o)
  {
    if (o == null || o instanceof Integer) return (Integer) o;
    if (o instanceof Number) return ((Number) o).intValue();
    return isEmpty(o.toString()) ? null : Integer.valueOf(o.toString().trim());
  }

  /** The number, or def when there is none or it is no number. */
  public static double toDouble(Object o, double def)
  {
    try
    {
      Double d = toDouble(o);
      return d == null ? def : d;
    }
    catch (NumberFormatException e)
    {
      return def;
    }
  }

  public static Double toDouble(Object o)
  {
    if (o == null || o instanceof Double) return (Double) o;
    if (o instanceof Number) return ((Number) o).doubleValue();
    return isEmpty(o.toString()) ? null : Double.valueOf(o.toString().trim());
  }

  /** The whole number of a text or number; 0 for none. */
  public static int toInt(Object o)
  {
    if (o instanceof Number n) return n.intValue();
    String s = toString(o);
    if (isEmpty(s)) return 0;
    try { return Integer.parseInt(s.trim()); }
    catch (NumberFormatException ex) { return (int) Double.parseDouble(s.trim()); }
  }

  public static boolean isAllDigits(String s) { return !isEmpty(s) && s.trim().chars().allMatch(Character::isDigit); }

  public static boolean isValidEmail(String s) { return s != null && s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"); }

  /** A colour element: its text, or its attribute rgb, of "r,g,b[,a]" or "#rrggbb"; null for none. */
  public static Color readColor(Element e)
  {
    if (e == null) return null;
    String s = e.hasAttribute("rgb") ? e.getAttribute("rgb") : e.getTextContent();
    if (isEmpty(s)) return null;
    s = s.trim();
    if (s.startsWith("#")) return new Color(Integer.parseInt(s.substring(1), 16));
    List<String> t = tokenize(s, ',');
    return new Color(toInt(t.get(0)), toInt(t.get(1)), toInt(t.get(2)), t.size() > 3 ? toInt(t.get(3)) : 255);
  }

  /** A dash pattern of "on,off,..."; null for none. */
  public static float[] readDash(String s)
  {
    List<String> t = tokenize(s, ',');
    if (t.isEmpty()) return null;
    float[] dash = new float[t.size()];
    for (int i = 0; i < dash.length; i++) dash[i] = toFloat(t.get(i));
    return dash;
  }

  public static File getHomeDirectory() { return new File(System.getProperty("user.home")); }

  /** The file's text, or null when it cannot be read. */
  public static String readFile(File file)
  {
    try { return Files.readString(file.toPath(), StandardCharsets.UTF_8); }
    catch (IOException ex)
    {
      log.warning("Unable to read " + file + ": " + ex);
      return null;
    }
  }

  /** Writes the text, making the file's folder when missing. */
  public static void writeFile(File file, String text)
  {
    try
    {
      File dir = file.getAbsoluteFile().getParentFile();
      if (dir != null) dir.mkdirs();
      Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
    }
    catch (IOException ex)
    {
      throw new UncheckedIOException(ex);
    }
  }

  /** Writes the text unless the file already holds it; true when written. */
  public static boolean compareAndWrite(File file, String text)
  {
    if (file.exists() && text.equals(readFile(file))) return false;
    writeFile(file, text);
    return true;
  }

  public static float toFloat(String s) { return isEmpty(s) ? 0f : Float.parseFloat(s.trim()); }

  /** The number of the text; 0 for an empty text (as toFloat). */
  public static double toDouble(String s) { return isEmpty(s) ? 0 : Double.parseDouble(s.trim()); }

  public static List<Object> toList(Object[] a) { return a == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(a)); }

  /** Splits on the separator, trimming each token and dropping empty ones. */
  public static List<String> tokenize(String s, char sep)
  {
    List<String> tokens = new ArrayList<>();
    if (s == null) return tokens;
    for (String t : s.split(java.util.regex.Pattern.quote(String.valueOf(sep))))
      if (!t.trim().isEmpty()) tokens.add(t.trim());
    return tokens;
  }

  /** Expands nested arrays and collections in a varargs list into one flat array. */
  public static Object[] flattenArgs(Object[] args)
  {
    if (args == null) return null;
    List<Object> out = new ArrayList<>();
    for (Object a : args)
    {
      if (a instanceof Object[]) out.addAll(Arrays.asList(flattenArgs((Object[]) a)));
      else if (a instanceof Collection) out.addAll(Arrays.asList(flattenArgs(((Collection<?>) a).toArray())));
      else out.add(a);
    }
    return out.toArray();
  }

  public static String stackTrace(Throwable t)
  {
    StringWriter sw = new StringWriter();
    t.printStackTrace(new PrintWriter(sw));
    return sw.toString();
  }

  public static boolean deleteDirectory(File dir)
  {
    File[] files = dir.listFiles();
    if (files != null)
      for (File f : files)
        if (f.isDirectory()) deleteDirectory(f); else f.delete();
    return dir.delete();
  }

  // ---- Dates and times (charts): midnights and calendar boundaries in a time zone ----

  public static final TimeZone EST = TimeZone.getTimeZone("America/New_York");
  /** US Central time (Chicago). */
  public static final TimeZone CT = TimeZone.getTimeZone("America/Chicago");
  public static final java.util.Calendar ESTCal = java.util.Calendar.getInstance(EST);

  private static java.util.Calendar cal(long t, TimeZone tz)
  {
    java.util.Calendar c = java.util.Calendar.getInstance(tz == null ? TimeZone.getDefault() : tz);
    c.setTimeInMillis(t);
    return c;
  }

  private static long startOfDay(java.util.Calendar c)
  {
    c.set(java.util.Calendar.HOUR_OF_DAY, 0);
    c.set(java.util.Calendar.MINUTE, 0);
    c.set(java.util.Calendar.SECOND, 0);
    c.set(java.util.Calendar.MILLISECOND, 0);
    return c.getTimeInMillis();
  }

  public static long getMidnight(long t) { return getMidnight(t, TimeZone.getDefault()); }
  public static long getMidnight(long t, TimeZone tz) { return startOfDay(cal(t, tz)); }
  public static long getTodayMidnight() { return getMidnight(System.currentTimeMillis()); }
  public static long getNextDayMidnight(long t) { return getNextDayMidnight(t, TimeZone.getDefault()); }

  public static long getNextDayMidnight(long t, TimeZone tz)
  {
    java.util.Calendar c = cal(t, tz);
    c.add(java.util.Calendar.DAY_OF_MONTH, 1);
    return startOfDay(c);
  }

  /** The start of the year of the time. */
  public static long roundYear(long t, TimeZone tz)
  {
    java.util.Calendar c = cal(t, tz);
    c.set(java.util.Calendar.DAY_OF_YEAR, 1);
    return startOfDay(c);
  }

  /** The start of the half year (January or July) of the time. */
  public static long round6Months(long t, TimeZone tz)
  {
    java.util.Calendar c = cal(t, tz);
    c.set(java.util.Calendar.MONTH, c.get(java.util.Calendar.MONTH) < 6 ? 0 : 6);
    c.set(java.util.Calendar.DAY_OF_MONTH, 1);
    return startOfDay(c);
  }

  public static long roundMonth(long t, TimeZone tz)
  {
    java.util.Calendar c = cal(t, tz);
    c.set(java.util.Calendar.DAY_OF_MONTH, 1);
    return startOfDay(c);
  }

  /** The Sunday midnight that starts the week of the time. */
  public static long roundWeek(long t, TimeZone tz)
  {
    java.util.Calendar c = cal(t, tz);
    c.add(java.util.Calendar.DAY_OF_MONTH, java.util.Calendar.SUNDAY - c.get(java.util.Calendar.DAY_OF_WEEK));
    return startOfDay(c);
  }

  public static long getNextYear(long t, TimeZone tz) { return add(roundYear(t, tz), tz, java.util.Calendar.YEAR, 1); }
  public static long getNext6Months(long t, TimeZone tz) { return add(round6Months(t, tz), tz, java.util.Calendar.MONTH, 6); }
  public static long getNextMonth(long t, TimeZone tz) { return add(roundMonth(t, tz), tz, java.util.Calendar.MONTH, 1); }
  public static long getNextWeek(long t, TimeZone tz) { return add(roundWeek(t, tz), tz, java.util.Calendar.DAY_OF_MONTH, 7); }
  public static long getStartOfYear(long t, TimeZone tz) { return roundYear(t, tz); }
  public static long getStartOfNextYear(long t, TimeZone tz) { return getNextYear(t, tz); }
  public static long getStartOfWeek(long t, TimeZone tz) { return roundWeek(t, tz); }
  public static long getStartOfNextWeek(long t, TimeZone tz) { return getNextWeek(t, tz); }

  private static long add(long t, TimeZone tz, int field, int amount)
  {
    java.util.Calendar c = cal(t, tz);
    c.add(field, amount);
    return c.getTimeInMillis();
  }

  /** Midnight of the day in the calendar's zone; month counts from 0. */
  public static long toDate(java.util.Calendar calendar, int day, int month, int year)
  {
    java.util.Calendar c = (java.util.Calendar) calendar.clone();
    c.clear();
    c.set(year, month, day);
    return c.getTimeInMillis();
  }

  /** The day of the week of the time in the calendar's zone. */
  public static Enums.DayOfWeek getDayOfWeekEnum(java.util.Calendar calendar, long t)
  {
    java.util.Calendar c = (java.util.Calendar) (calendar == null ? java.util.Calendar.getInstance() : calendar).clone();
    c.setTimeInMillis(t);
    return Enums.DayOfWeek.values()[c.get(java.util.Calendar.DAY_OF_WEEK) - 1];
  }

  /** Formats the time with the pattern in the zone; the pattern is shared, so it is used under its lock. */
  public static String format(long t, java.text.SimpleDateFormat format, TimeZone tz)
  {
    synchronized (format)
    {
      format.setTimeZone(tz == null ? TimeZone.getDefault() : tz);
      return format.format(new java.util.Date(t));
    }
  }

  private static String format(long t, String pattern, TimeZone tz)
  {
    java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(pattern);
    f.setTimeZone(tz == null ? TimeZone.getDefault() : tz);
    return f.format(new java.util.Date(t));
  }

  public static String formatMMDDYYYY(long t) { return format(t, "MM/dd/yyyy", null); }
  public static String formatMMDDYYYYHHMM(long t) { return formatMMDDYYYYHHMM(t, null); }
  public static String formatMMDDYYYYHHMM(long t, TimeZone tz) { return format(t, "MM/dd/yyyy HH:mm", tz); }
  public static String formatMMDDYYYYHHMMSS(long t) { return formatMMDDYYYYHHMMSS(t, null); }
  public static String formatMMDDYYYYHHMMSS(long t, TimeZone tz) { return format(t, "MM/dd/yyyy HH:mm:ss", tz); }
  public static String formatYYYYMMMDDHHSS(long t) { return format(t, "yyyy-MMM-dd HH:mm:ss", null); }
  public static String formatMMMDDHH(long t) { return format(t, "MMM dd HH:mm", null); }
  public static String formatMMDDYYYYEST(long t) { return format(t, "MM/dd/yyyy", EST); }
  public static String formatDate(long t, String pattern) { return format(t, pattern, null); }
  public static String formatDate(java.util.Date d, String pattern) { return d == null ? null : format(d.getTime(), pattern, null); }

  /** Formats the time with the pattern in the pattern's own zone, under its lock. */
  public static String format(long t, java.text.SimpleDateFormat format) { synchronized (format) { return format.format(new java.util.Date(t)); } }

  /** The date of the text in the pattern (local zone unless the text names one). */
  public static java.util.Date parseDate(String text, String pattern) throws java.text.ParseException { return new java.text.SimpleDateFormat(pattern).parse(text); }

  /** Midnight (local zone) of the day; month counts from 0. */
  public static long toDate(int day, int month, int year) { return toDate(java.util.Calendar.getInstance(), day, month, year); }

  public static long getMidnightEST(long t) { return getMidnight(t, EST); }
  public static long getESTTodayMidnight() { return getMidnightEST(System.currentTimeMillis()); }

  public static long getPrevDayMidnight(long t, TimeZone tz)
  {
    java.util.Calendar c = cal(t, tz);
    c.add(java.util.Calendar.DAY_OF_MONTH, -1);
    return startOfDay(c);
  }

  /** The day of the week of the time as the Calendar numbers it (1 is Sunday, 7 is Saturday). */
  public static int getDayOfWeek(long t, TimeZone tz) { return cal(t, tz).get(java.util.Calendar.DAY_OF_WEEK); }
  public static int getDayOfWeek(java.util.Calendar calendar, long t) { return getDayOfWeek(t, calendar.getTimeZone()); }

  /** The year, month (from 0) and day of the month of the date in the local zone. */
  public static int getYear(java.util.Date d) { return cal(d.getTime(), null).get(java.util.Calendar.YEAR); }
  public static int getMonth(java.util.Date d) { return cal(d.getTime(), null).get(java.util.Calendar.MONTH); }
  public static int getDayOfMonth(java.util.Date d) { return cal(d.getTime(), null).get(java.util.Calendar.DAY_OF_MONTH); }

  // ---- Numbers ----

  /** The value rounded to the number of decimal places. */
  public static double roundDouble(double d, int places)
  {
    if (Double.isNaN(d) || Double.isInfinite(d)) return d;
    return new java.math.BigDecimal(Double.toString(d)).setScale(places, java.math.RoundingMode.HALF_UP).doubleValue();
  }

  /** The value rounded to the nearest multiple of the precision (e.g. 0.25). */
  public static double round(double d, double precision)
  {
    if (precision <= 0) return d;
    return roundDouble(Math.round(d / precision) * precision, getPlaces(precision));
  }

  /** The number of decimal places of the value, e.g. 2 for 0.25 and 0 for 5. */
  public static int getPlaces(double d)
  {
    String s = java.math.BigDecimal.valueOf(Math.abs(d)).stripTrailingZeros().toPlainString();
    int i = s.indexOf('.');
    return i < 0 ? 0 : s.length() - i - 1;
  }

  public static String formatDouble(double d) { return Double.isFinite(d) ? formatDouble(d, getPlaces(roundDouble(d, 8))) : Double.toString(d); }

  /** The value with exactly that many decimal places; NaN and the infinities as Double writes them. */
  public static String formatDouble(double d, int places)
  {
    if (!Double.isFinite(d)) return Double.toString(d);
    return new java.math.BigDecimal(Double.toString(roundDouble(d, places))).setScale(places, java.math.RoundingMode.HALF_UP).toPlainString();
  }

  /** The value rounded to the precision, with the places of the precision. */
  public static String formatDouble(double d, double precision) { return formatDouble(round(d, precision), getPlaces(precision)); }

  /** A fraction as a percentage, e.g. 0.0125 with 2 places is "1.25%". */
  public static String formatPercent(double d, int places) { return formatDouble(d * 100, places) + "%"; }

  /** As formatPercent, trailing zeros dropped: 0.015 with 2 places gives 1.5%. */
  public static String formatPercentShort(double d, int places) { return shorten(formatDouble(d * 100, places)) + "%"; }

  /** The largest step at or below the value; the first step when all are above it. */
  /** Closes each of the resources that is there, ignoring failures. */
  public static void close(AutoCloseable... resources)
  {
    for (AutoCloseable c : resources)
    {
      try
      {
        if (c != null) c.close();
      }
      catch (Exception e) { }
    }
  }

  public static boolean isValidNumber(double d) { return !Double.isNaN(d) && !Double.isInfinite(d); }

  public static double min(double... values)
  {
    double m = Double.MAX_VALUE;
    for (double v : values) if (v < m) m = v;
    return m;
  }

  public static double max(double... values)
  {
    double m = -Double.MAX_VALUE;
    for (double v : values) if (v > m) m = v;
    return m;
  }

  public static long toLong(Object o)
  {
    if (o instanceof Number n) return n.longValue();
    String s = toString(o);
    return isEmpty(s) ? 0 : Long.parseLong(s.trim());
  }

  public static boolean toBoolean(Boolean b, boolean def) { return b == null ? def : b; }

  /** The value as toBoolean reads it; the default for null. */
  public static boolean toBoolean(Object o, boolean def) { return o == null ? def : toBoolean(o); }

  /** A whole number from low to high, both included. */
  public static int random(int low, int high) { return java.util.concurrent.ThreadLocalRandom.current().nextInt(low, high + 1); }

  // ---- Collections and geometry ----

  /** Collections.binarySearch over a list of comparable items. */
  public static int binarySearch(List list, Object key) { return Collections.binarySearch((List<Comparable<Object>>) list, key); }

  /** The list reversed, in place; returned for chaining. */
  public static <T> List<T> reverse(List<T> list)
  {
    Collections.reverse(list);
    return list;
  }

  public static boolean isEmpty(com.melsanex.common.util.ElementList l) { return l == null || l.isEmpty(); }
  public static boolean isEmpty(double[] a) { return a == null || a.length == 0; }
  public static boolean isEmpty(int[] a) { return a == null || a.length == 0; }
  public static boolean isEmpty(long[] a) { return a == null || a.length == 0; }

  /** A copy of the rectangle grown by n on every side. */
  public static java.awt.Rectangle expand(java.awt.Rectangle r, int n) { return new java.awt.Rectangle(r.x - n, r.y - n, r.width + 2 * n, r.height + 2 * n); }

  // ---- Other ----

  public static String newGUID() { return java.util.UUID.randomUUID().toString(); }

  /** The number in base 36 (digits and lower-case letters). */
  public static String radix36(long value) { return Long.toString(value, 36); }
  public static boolean isWindows() { return System.getProperty("os.name", "").toLowerCase().startsWith("windows"); }
  public static boolean isMacOSX() { return System.getProperty("os.name", "").toLowerCase().startsWith("mac"); }

  /** Prints where it was called from, to find the caller of an unexpected path. */
  public static void printStackTrace() { new Exception("stack trace").printStackTrace(); }

  /** Logs the stack of the current thread as a warning. */
  public static void dumpStackTrace() { log.warning(stackTrace(new Exception("stack trace"))); }

  /** The decimals a float step such as a tick needs, read from its float form: 0.01f gives 2. */
  public static int getPlaces(float step)
  {
    if (Float.isNaN(step) || Float.isInfinite(step)) return 0;
    return Math.max(0, new java.math.BigDecimal(Float.toString(step)).stripTrailingZeros().scale());
  }

  /** The last element of a list, or null when there is none. */
  public static Object last(List list) { return list == null || list.isEmpty() ? null : list.get(list.size() - 1); }

  /** A decimal number without trailing zeros after the point: 12.50 gives 12.5, 3.00 gives 3. */
  public static String shorten(String s)
  {
    if (s == null || s.indexOf('.') < 0) return s;
    s = s.replaceAll("0+$", "");
    return s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
  }

  /** The items' texts joined with the separator. */
  public static <T> String separate(List<T> items, String sep, java.util.function.Function<T, String> text)
  {
    StringBuilder sb = new StringBuilder();
    for (T item : items) {
      if (sb.length() > 0) sb.append(sep);
      sb.append(text.apply(item));
    }
    return sb.toString();
  }

  public static String separate(Object[] items, String sep) { return separate(Arrays.asList(items), sep); }

  /** The text without the characters of chars at its start and end. */
  public static String strip(String s, String chars) { return stripLeading(stripTrailing(s, chars), chars); }

  public static String stripLeading(String s, String chars)
  {
    if (s == null) return null;
    int i = 0;
    while (i < s.length() && chars.indexOf(s.charAt(i)) >= 0) i++;
    return s.substring(i);
  }

  public static String stripTrailing(String s, String chars)
  {
    if (s == null) return null;
    int i = s.length();
    while (i > 0 && chars.indexOf(s.charAt(i - 1)) >= 0) i--;
    return s.substring(0, i);
  }

  /** Inflates zlib-compressed bytes. */
  public static byte[] decompress(byte[] data) throws java.io.IOException
  {
    java.util.zip.Inflater inflater = new java.util.zip.Inflater();
    inflater.setInput(data);
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    try
    {
      while (!inflater.finished())
      {
        int n = inflater.inflate(buf);
        if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) throw new java.io.EOFException("Truncated compressed data");
        out.write(buf, 0, n);
      }
    }
    catch (java.util.zip.DataFormatException e)
    {
      throw new java.io.IOException(e);
    }
    finally
    {
      inflater.end();
    }
    return out.toByteArray();
  }

  /** The bytes for a log: printable characters as they are, others as [hex]. */
  public static String toMixed(byte[] data)
  {
    StringBuilder sb = new StringBuilder();
    for (byte b : data)
      if (b >= 32 && b < 127) sb.append((char) b);
      else sb.append(String.format("[%02x]", b & 0xff));
    return sb.toString();
  }

  /** Runs the task on a new daemon thread of that name. */
  public static Thread runOnThread(String name, Runnable task)
  {
    Thread t = new Thread(task, name);
    t.setDaemon(true);
    t.start();
    return t;
  }

  /** The items' texts joined with the separator. */
  public static String separate(Collection<?> items, String sep)
  {
    StringBuilder sb = new StringBuilder();
    for (Object item : items)
    {
      if (sb.length() > 0) sb.append(sep);
      sb.append(item);
    }
    return sb.toString();
  }

  /** As toBoolean(String, null): null for an empty text. */
  public static Boolean toBooleanObj(String s) { return toBoolean(s, null); }

  /** The number with at most that many decimals, trailing zeros dropped: 2.50 gives 2.5. */
  public static String formatDoubleShort(double d, int places) { return shorten(formatDouble(d, places)); }

  /** The index of the part in the text, letter case aside; -1 when absent. */
  public static int indexOfIgnoreCase(String s, String part) { return s.toUpperCase().indexOf(part.toUpperCase()); }

  /** The date in the format, in the time zone. */
  public static String formatDate(java.util.Date date, String format, TimeZone tz)
  {
    java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(format);
    f.setTimeZone(tz);
    return f.format(date);
  }

  public static String formatDate(long time, String format, TimeZone tz) { return formatDate(new java.util.Date(time), format, tz); }

  /** The date of the text in the format, read in New York time. */
  public static java.util.Date parseDateEST(String text, String format) throws java.text.ParseException
  {
    java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(format);
    f.setTimeZone(EST);
    return f.parse(text);
  }

  /** The time as month, day and time of day ("Mar 05 14:30:15") in the local zone. */
  public static String formatMMMDDHHSS(long time) { return new java.text.SimpleDateFormat("MMM dd HH:mm:ss").format(new java.util.Date(time)); }

  /** A money format for the currency; coins that are no ISO currency keep the dollar sign. */
  public static java.text.NumberFormat getCurrencyFormat(String currency)
  {
    java.text.NumberFormat f = java.text.NumberFormat.getCurrencyInstance(java.util.Locale.US);
    try { f.setCurrency(java.util.Currency.getInstance(currency)); }
    catch (Exception e) { Util.log.fine("no ISO currency: " + currency); }
    return f;
  }

  /** A copy of a map whose nested maps and lists are copied too. */
  public static Map copy(Map map)
  {
    Map out = new java.util.LinkedHashMap();
    for (Object o : map.entrySet()) {
      Map.Entry e = (Map.Entry)o;
      Object v = e.getValue();
      if (v instanceof Map) v = copy((Map)v);
      else if (v instanceof List) v = new ArrayList((List)v);
      out.put(e.getKey(), v);
    }
    return out;
  }

  public static <T> T[] clone(T[] array) { return array == null ? null : array.clone(); }

  public static float toFloat(Object o) { return o == null ? 0f : o instanceof Number ? ((Number)o).floatValue() : toFloat(o.toString()); }
}
