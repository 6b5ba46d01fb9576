package com.melsanex.platform.sdk.common;

/** The enumerations of the study and bar interfaces, each a nested type. */
public class Enums
{
  public enum BarData { PRICE, BID, ASK, MIDPOINT }

  public enum BarSizeType
  {
    LINEAR, OFA, OFA_LINEAR, RENKO, HYBRID_RENKO, NT_RENKO, RANGE, POINT_AND_FIGURE, REVERSAL, CONSTANT_VOLUME, BID_ASK, TICK;

    /** True for the types that can be built from a service's history bars rather than from ticks. */
    public boolean supportsHistoricalBars()
    {
      return this == LINEAR || this == RENKO || this == HYBRID_RENKO || this == NT_RENKO || this == RANGE || this == POINT_AND_FIGURE || this == REVERSAL;
    }

    /** Bars that close on price, ticks or volume can start anew each day; linear bars close on time anyway. */
    public boolean supportsRestartDaily() { return this != LINEAR && this != OFA_LINEAR && this != BID_ASK; }
  }

  public enum IntervalType { MILLISECOND, SECOND, MINUTE, HOUR, DAY, WEEK, MONTH }

  /** The values of a bar a study can read. */
  public enum BarInput
  {
    OPEN, HIGH, LOW, CLOSE, MIDPOINT;

    /** The name as a word: "Close" for CLOSE. */
    public String getLabel() { return name().charAt(0) + name().substring(1).toLowerCase(); }

    /** The inputs a price chart can be drawn from. */
    public static BarInput[] getPriceInputs() { return values(); }
  }

  /** The kinds of moving average. */
  public enum MAMethod { SMA, EMA }

  /** How a study path is coloured. */
  public enum ColorPolicy { SOLID, HIGHER_LOWER, ABOVE_BELOW, GRADIENT }

  public enum MarkerType { ARROW, TRIANGLE, CIRCLE, SQUARE }

  /** How the points of a path are drawn. */
  public enum PointType { DOT, CIRCLE, SQUARE, TRIANGLE }

  public enum PositionType { LONG, SHORT, BOTH }

  public enum PriceBarType { OHLC, CANDLE, LINE }

  /** Where a path is shaded. */
  public enum ShadeType { NONE, ABOVE, BELOW, BOTH }

  public enum Size { VERY_SMALL, SMALL, MEDIUM, LARGE, VERY_LARGE }

  /** Time in force of a strategy's orders. */
  public enum TIF { DAY, GTC, IOC, FOK }

  /** Order types of a strategy's orders. */
  public enum OrderType { MARKET, LIMIT, STOP, STOP_LIMIT }

  /** Where on a chart something is placed. */
  public enum Position { TOP, BOTTOM }
}
