package com.melsanex.platform.sdk.common;

import com.melsanex.platform.sdk.common.Enums.BarSizeType;
import com.melsanex.platform.sdk.common.Enums.IntervalType;

import java.util.Objects;

/**
 * The size of a chart's bars: linear bars span an interval of time (so many minutes, days, ...);
 * the other types span an amount of ticks, price or volume, with a second amount (the reversal of
 * point and figure, hybrid renko and order flow bars) where the type has one.
 */
public class BarSize implements Comparable<BarSize>
{
  private final BarSizeType type;
  private final IntervalType intervalType;
  private final int interval, interval2;
  private final boolean points;

  private BarSize(BarSizeType type, IntervalType intervalType, int interval, int interval2, boolean points)
  {
    this.type = type;
    this.intervalType = intervalType;
    this.interval = interval;
    this.interval2 = interval2;
    this.points = points;
  }

  /** Linear bars of so many minutes. */
  public static BarSize getBarSize(int minutes) { return getBarSize(BarSizeType.LINEAR, IntervalType.MINUTE, minutes); }

  /** Bars of the type and amount; linear amounts are minutes. */
  public static BarSize getBarSize(BarSizeType type, int interval) { return getBarSize(type, interval, 0); }

  public static BarSize getBarSize(BarSizeType type, int interval, int interval2) { return getBarSize(type, interval, interval2, false); }

  /** Bars of the type and amount, counted in points rather than ticks when points is set. */
  public static BarSize getBarSize(BarSizeType type, int interval, boolean points) { return getBarSize(type, interval, 0, points); }

  /** Bars of the type, amount and second amount, the amounts counted in points rather than ticks when points is set. */
  public static BarSize getBarSize(BarSizeType type, int interval, int interval2, boolean points)
  {
    return getBarSize(type, IntervalType.MINUTE, interval, interval2, points);
  }

  public static BarSize getBarSize(BarSizeType type, IntervalType intervalType, int interval) { return getBarSize(type, intervalType, interval, 0, false); }

  public static BarSize getBarSize(BarSizeType type, IntervalType intervalType, int interval, int interval2, boolean points)
  {
    return new BarSize(type, intervalType, interval, interval2, points);
  }

  /** The bar size of a text written by toString. */
  public static BarSize parse(String text)
  {
    String[] p = text.split(":");
    return new BarSize(BarSizeType.valueOf(p[0]), IntervalType.valueOf(p[1]), Integer.parseInt(p[2]),
        p.length > 3 ? Integer.parseInt(p[3]) : 0, p.length > 4 && p[4].equals("points"));
  }

  public BarSizeType getType() { return type; }
  public IntervalType getIntervalType() { return intervalType; }

  /** The length of a linear bar in whole minutes; 0 for other types. */
  public int getIntervalMinutes() { return isLinear() ? (int) (seconds() / 60) : 0; }

  public boolean isLinear() { return type == BarSizeType.LINEAR; }
  public boolean isRange() { return type == BarSizeType.RANGE; }
  public boolean isRenko() { return type == BarSizeType.RENKO; }
  public boolean isHybridRenko() { return type == BarSizeType.HYBRID_RENKO; }
  public boolean isPointAndFigure() { return type == BarSizeType.POINT_AND_FIGURE; }
  public boolean isReversal() { return type == BarSizeType.REVERSAL; }
  public boolean isOFAProbe() { return type == BarSizeType.OFA; }
  public boolean isOFALinear() { return type == BarSizeType.OFA_LINEAR; }
  public boolean isConstantVolume() { return type == BarSizeType.CONSTANT_VOLUME; }

  private double seconds()
  {
    switch (intervalType)
    {
      case MILLISECOND: return interval / 1000.0;
      case SECOND: return interval;
      case MINUTE: return interval * 60.0;
      case HOUR: return interval * 3600.0;
      case DAY: return interval * 86400.0;
      case WEEK: return interval * 604800.0;
      default: return interval * 2592000.0;
    }
  }

  /** By type, then linear bars by length and the others by amount. */
  @Override
  public int compareTo(BarSize o)
  {
    int c = type.compareTo(o.type);
    if (c == 0) c = isLinear() ? Double.compare(seconds(), o.seconds()) : Integer.compare(interval, o.interval);
    return c != 0 ? c : Integer.compare(interval2, o.interval2);
  }

  @Override
  public boolean equals(Object o)
  {
    return o instanceof BarSize b && type == b.type && intervalType == b.intervalType && interval == b.interval
        && interval2 == b.interval2 && points == b.points;
  }

  @Override
  public int hashCode() { return Objects.hash(type, intervalType, interval, interval2, points); }

  /** TYPE:INTERVALTYPE:interval[:interval2[:points]], as parse reads it. */
  @Override
  public String toString()
  {
    return type + ":" + intervalType + ":" + interval + (interval2 != 0 || points ? ":" + interval2 : "") + (points ? ":points" : "");
  }

  // ---- as charts lay out bars ----

  /** The amount of the size: minutes, seconds, ... of linear bars, ticks of tick bars, etc. */
  public int getInterval() { return interval; }
  public int getInterval2() { return interval2; }

  /** The second amount: the reversal of point and figure, reversal and hybrid renko bars, the rotation of order flow bars. */
  public int getReverseInterval() { return interval2; }

  /** True when the amounts count in points rather than ticks. */
  public boolean isIntervalPoints() { return points; }

  public boolean isTick() { return type == BarSizeType.TICK; }
  public boolean isBidAsk() { return type == BarSizeType.BID_ASK; }

  /** Linear bars span a fixed length of time; the others close on ticks, price or volume. */
  public boolean isFixedSize() { return isLinear(); }

  /** Linear bars shorter than a day. */
  public boolean isIntraday() { return isLinear() && seconds() < 86400; }

  /** The length of a linear bar in milliseconds; 0 for other types. */
  public long getSizeMillis() { return isLinear() ? Math.round(seconds() * 1000) : 0; }

  public long getIntervalMillis() { return getSizeMillis(); }

  public int getIntervalSeconds() { return isLinear() ? (int) seconds() : 0; }
}
