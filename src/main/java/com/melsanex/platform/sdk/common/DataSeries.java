package com.melsanex.platform.sdk.common;

import com.melsanex.platform.sdk.common.Enums.BarInput;

/** The bars of an instrument at a bar size with the values studies computed for each bar (by value key). */
public interface DataSeries
{
  int size();

  BarSize getBarSize();

  Instrument getInstrument();

  /** The index of the bar that starts at the time (or holds it), or -1. */
  int findIndex(long time);

  long getStartTime(int index);

  /** The value stored under the key at the bar, or null (also for an index out of range). */
  Object getValue(int index, Object key);

  /** True once the bar at the index is closed. */
  boolean isBarComplete(int index);

  /** The bar's input (open, high, low, close, ...) at the index, or null out of range. */
  Double getDouble(int index, BarInput input);
}
