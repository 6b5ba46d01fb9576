package com.melsanex.platform.service;

import com.melsanex.platform.databean.MWInstrument;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The source files registered for each instrument. */
public class DataStartLookup
{
  private static final Map<MWInstrument, List<DisableAction>> sourceFiles = new ConcurrentHashMap<>();

  public static void addSourceFile(MWInstrument instrument, DisableAction file)
  {
    sourceFiles.computeIfAbsent(instrument, k -> new ArrayList<>()).add(file);
  }

  public static List<DisableAction> getSourceFiles(MWInstrument instrument) { return sourceFiles.getOrDefault(instrument, List.of()); }

  /** The earliest bar time a service holds for the instrument and bar length (minutes), with or without the hours outside the session. */
  private static final Map<String, Long> dataStarts = new ConcurrentHashMap<>();

  private static String startKey(MWInstrument instrument, int period, boolean allHours) { return instrument.getKey() + "|" + period + "|" + allHours; }

  /** The known start of the data, or 0 when none is known. The first argument (a data source) is not used. */
  public static long getDataStart(Object source, MWInstrument instrument, int period, boolean allHours)
  {
    return dataStarts.getOrDefault(startKey(instrument, period, allHours), 0L);
  }

  public static void setDataStart(MWInstrument instrument, int period, long time, boolean allHours)
  {
    dataStarts.put(startKey(instrument, period, allHours), time);
  }

  /** As markDataStart. */
  public static void update(List bars) { markDataStart(bars); }

  /** Puts the service's bars in time order (see adjust), so that the first is where its data starts. */
  public static void markDataStart(List bars) { adjust(bars); }

  /** Puts a service's bars in time order, oldest first, keeping the last of bars that start at the same time. */
  public static void adjust(List list)
  {
    java.util.TreeMap<Long, Object> byStart = new java.util.TreeMap<>();
    for (Object o : list) byStart.put(((bars.BaseBar) o).getStartTime(), o);
    list.clear();
    list.addAll(byStart.values());
  }

  /** The earliest data time known for the instrument at any bar length; -1 when none is known. */
  public static long getStart(MWInstrument instrument)
  {
    String prefix = instrument.getKey() + "|";
    long min = Long.MAX_VALUE;
    for (Map.Entry<String, Long> e : dataStarts.entrySet()) if (e.getKey().startsWith(prefix) && e.getValue() > 0) min = Math.min(min, e.getValue());
    return min == Long.MAX_VALUE ? -1 : min;
  }

  /** The known start of the data for the bar length (minutes) as a chart requests it; -1 when none is known. */
  public static long lookup(Object requester, MWInstrument instrument, int period, boolean hoursFlag)
  {
    long t = getDataStart(requester, instrument, period, hoursFlag);
    return t > 0 ? t : -1;
  }

  /** Bars the user edited, by instrument and bar size, in time order: what the bar data store holds. */
  private static final Map<String, java.util.TreeMap<Long, Object>> editedBars = new ConcurrentHashMap<>();

  private static String barKey(MWInstrument instrument, com.melsanex.platform.sdk.common.BarSize size) { return instrument.getKey() + "|" + size; }

  /**
   * Stores the bars (bars.Bar2) of the instrument in place of those it held at their times; with
   * persist false (a replay) nothing is stored.
   */
  public static void saveBars(MWInstrument instrument, List bars, boolean persist) throws com.melsanex.common.MWException
  {
    if (!persist) return;
    for (Object o : bars)
    {
      bars.Bar2 b = (bars.Bar2) o;
      if (b.getBarSize() == null) throw new com.melsanex.common.MWException("A bar without a bar size cannot be saved: " + b);
      editedBars.computeIfAbsent(barKey(instrument, b.getBarSize()), k -> new java.util.TreeMap<>()).put(b.getStartTime(), b);
    }
  }

  /** The stored bars of the request's instrument and size that start from start to end. */
  public static List getBars(BarDataRequest request, long start, long end)
  {
    java.util.TreeMap<Long, Object> m = editedBars.get(barKey(request.getInstrument(), request.getBarSize()));
    return m == null ? new ArrayList() : new ArrayList(m.subMap(start, true, end, true).values());
  }

  /** Forgets a stored bar. */
  public static void removeBar(MWInstrument instrument, bars.Bar2 bar)
  {
    java.util.TreeMap<Long, Object> m = editedBars.get(barKey(instrument, bar.getBarSize()));
    if (m != null) m.remove(bar.getStartTime());
  }
}
