package com.melsanex.common;

/** Enumerations shared below the platform, each a nested type. */
public class Enums
{
  public enum DayOfWeek { SUN, MON, TUE, WED, THU, FRI, SAT }

  public enum TabLocation { TOP, BOTTOM, LEFT, RIGHT }
}
