package com.melsanex.platform.service;

import com.melsanex.common.Util;
import com.melsanex.platform.databean.MWInstrument;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * The rollover times of a futures instrument: its contracts expire each quarter, on the third
 * Friday of March, June, September and December, and the chart rolls to the next one a week
 * before. Times are from the start given up to a year past now.
 */
public class RollCalculator
{
  public static List<RollEntry> getRollTimes(MWInstrument instrument, BarDataRequest req, long start)
  {
    List<RollEntry> list = new ArrayList<>();
    if (instrument == null || !instrument.isFuture()) return list;
    TimeZone tz = instrument.resolveTimeZone();
    Calendar c = Calendar.getInstance(tz);
    c.setTimeInMillis(start);
    c.set(Calendar.DAY_OF_MONTH, 1);
    long end = System.currentTimeMillis() + 366L * 86400000L;
    for (int i = 0; i < 400 && c.getTimeInMillis() < end; i++)
    {
      if (c.get(Calendar.MONTH) % 3 == 2)
      {
        Calendar f = (Calendar) c.clone();
        int firstFriday = (Calendar.FRIDAY - f.get(Calendar.DAY_OF_WEEK) + 7) % 7 + 1;
        f.set(Calendar.DAY_OF_MONTH, firstFriday + 14);
        long roll = Util.getMidnight(f.getTimeInMillis(), tz) - 7 * 86400000L;
        if (roll >= start) list.add(new RollEntry(roll));
      }
      c.add(Calendar.MONTH, 1);
    }
    return list;
  }
}
