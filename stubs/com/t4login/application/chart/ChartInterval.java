package com.t4login.application.chart;

/** Stands in for the T4 (CTS) Java SDK type of this name: only the members the platform calls. */
public enum ChartInterval
{
  Minute(2), Day(4);

  private final int value;
  ChartInterval(int value) { this.value = value; }
  public int getValue() { return value; }

  public static ChartInterval of(int value) { for (ChartInterval i : values()) if (i.value == value) return i; return null; }
}
