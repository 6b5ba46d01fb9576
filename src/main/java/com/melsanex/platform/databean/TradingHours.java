package com.melsanex.platform.databean;

import com.melsanex.common.Enums.DayOfWeek;
import com.melsanex.common.Util;

import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The weekly trading hours of instruments, registered by ID: for each day of the week the hours of
 * the regular session and of the extended one (null on days without trading), in the time zone of
 * the exchange. The extended hours, where none are given, are the regular ones.
 */
public class TradingHours
{
  private static final Map<String, TradingHours> registry = new ConcurrentHashMap<>();

  private final TimeZone timeZone;
  private final DailyHours[] regular = new DailyHours[7], extended = new DailyHours[7];

  public TradingHours(TimeZone timeZone) { this.timeZone = timeZone; }

  public static void register(String id, TradingHours hours) { registry.put(id, hours); }

  /** The hours of that ID, or null. */
  public static TradingHours get(String id) { return id == null ? null : registry.get(id); }

  public void setHours(DayOfWeek day, DailyHours regularHours, DailyHours extendedHours)
  {
    regular[day.ordinal()] = regularHours;
    extended[day.ordinal()] = extendedHours;
  }

  public TimeZone getTimeZone() { return timeZone; }

  public Calendar getCalendar() { return Calendar.getInstance(timeZone == null ? TimeZone.getDefault() : timeZone); }

  public DailyHours getRegularHours(DayOfWeek day) { return regular[day.ordinal()]; }

  /** The hours of the day, of the extended session when ext is set. */
  public DailyHours getHours(boolean ext, DayOfWeek day, long time)
  {
    DailyHours h = ext ? extended[day.ordinal()] : null;
    return h != null ? h : regular[day.ordinal()];
  }

  public boolean isTradeOnSunday(boolean ext) { return getHours(ext, DayOfWeek.SUN, 0) != null; }

  /** The length in minutes of the first weekday session (of the extended one when ext is set); a whole day when there are no hours. */
  public int getMinutesInDay(boolean ext)
  {
    for (DayOfWeek day : DayOfWeek.values())
    {
      DailyHours h = getHours(ext, day, 0);
      if (h == null || day == DayOfWeek.SUN || day == DayOfWeek.SAT) continue;
      long len = h.getEndTime1() - h.getStartTime1();
      return (int) ((len <= 0 ? len + 86400000L : len) / 60000L);
    }
    return 24 * 60;
  }

  /** The session of the trading day whose calendar day starts at the midnight, or null. */
  private long[] session(long midnight, boolean ext)
  {
    DailyHours h = getHours(ext, Util.getDayOfWeekEnum(getCalendar(), midnight + 3600000L), midnight);
    if (h == null) return null;
    long start = midnight + h.getStartTime1(), end = midnight + h.getEndTime1();
    return new long[] { start, end <= start ? end + 86400000L : end };
  }

  /** The midnight of the calendar day n days from the one of the time. */
  private long day(long t, int n)
  {
    Calendar c = getCalendar();
    c.setTimeInMillis(Util.getMidnight(t, getTimeZone()));
    c.add(Calendar.DAY_OF_MONTH, n);
    return c.getTimeInMillis();
  }

  /** The session the time lies in, else the next one (looking two weeks ahead), else null. */
  private long[] sessionAtOrAfter(long t, boolean ext)
  {
    for (int n = -1; n <= 14; n++)
    {
      long[] s = session(day(t, n), ext);
      if (s != null && t < s[1]) return s;
    }
    return null;
  }

  /** The last session starting at or before the time (looking two weeks back), else null. */
  private long[] sessionAtOrBefore(long t, boolean ext)
  {
    for (int n = 1; n >= -14; n--)
    {
      long[] s = session(day(t, n), ext);
      if (s != null && s[0] <= t) return s;
    }
    return null;
  }

  public boolean isInside(long t, boolean ext)
  {
    long[] s = sessionAtOrAfter(t, ext);
    return s != null && t >= s[0] && t < s[1];
  }

  /** The start of the session the time lies in, or of the last one before it. */
  public long getStartOfDay(long t, boolean ext)
  {
    long[] s = sessionAtOrBefore(t, ext);
    return s == null ? Util.getMidnight(t, getTimeZone()) : s[0];
  }

  /** The end of the session the time lies in, or of the next one. */
  public long getEndOfDay(long t, boolean ext)
  {
    long[] s = sessionAtOrAfter(t, ext);
    return s == null ? day(t, 1) : s[1];
  }

  /** The start of the first session that starts after the time. */
  public long getStartOfNextDay(long t, boolean ext)
  {
    for (int n = 0; n <= 14; n++)
    {
      long[] s = session(day(t, n), ext);
      if (s != null && s[0] > t) return s[0];
    }
    return day(t, 1);
  }

  /** The time the sessions cover between the two times. */
  public long calcTradingTime(long t1, long t2, boolean ext)
  {
    long sum = 0, t = t1;
    for (int i = 0; i < 10000 && t < t2; i++)
    {
      long[] s = sessionAtOrAfter(t, ext);
      if (s == null || s[0] >= t2) break;
      sum += Math.min(s[1], t2) - Math.max(s[0], t);
      t = s[1];
    }
    return sum;
  }
}
