package com.melsanex.platform.databean;

/** The trading hours of one day: from the start to the end, in milliseconds after midnight (a start may be negative, the evening before). */
public class DailyHours
{
  private final long startTime1, endTime1;

  public DailyHours(long startTime1, long endTime1)
  {
    this.startTime1 = startTime1;
    this.endTime1 = endTime1;
  }

  public long getStartTime1() { return startTime1; }
  public long getEndTime1() { return endTime1; }
}
