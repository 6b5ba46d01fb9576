package com.melsanex.platform.sdk.common;

/** The enumerations of the study and bar interfaces, each a nested type. */
public class Enums
{
  public enum BarData { PRICE, BID, ASK, MIDPOINT }

  public enum BarSizeType { LINEAR, OFA, OFA_LINEAR, RENKO, HYBRID_RENKO, NT_RENKO, RANGE, POINT_AND_FIGURE, REVERSAL, CONSTANT_VOLUME, BID_ASK, TICK }

  public enum IntervalType { MILLISECOND, SECOND, MINUTE, HOUR, DAY, WEEK, MONTH }
}
