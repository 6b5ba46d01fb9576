package bars;

import com.melsanex.platform.common.Enums.BarType;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarData;

/**
 * A bar as charts read it: its time span and size, its prices by the data they are built from
 * (trades, bid, ask or their midpoint) and by bar type (percent-change bars give the change from
 * a base bar), its volume and the bar before it.
 */
public interface Bar
{
  long getStartTime();
  long getEndTime();
  BarSize getBarSize();

  default long getDuration() { return getEndTime() - getStartTime(); }

  /** True when the time falls within the bar: from its start, before its end. */
  default boolean contains(long time) { return time >= getStartTime() && time < getEndTime(); }

  float getOpen(BarData data);
  float getHigh(BarData data);
  float getLow(BarData data);
  float getClose(BarData data);

  float getOpen(BarData data, BarType type);
  float getHigh(BarData data, BarType type);
  float getLow(BarData data, BarType type);
  float getClose(BarData data, BarType type);

  double getVolume();

  Bar getPrevious();

  /** True once the bar can no longer change. */
  boolean isComplete();

  /** True for bars of so many ticks. */
  default boolean isCountBased() { return getBarSize() != null && getBarSize().isTick(); }

  /** True for bars of so much volume. */
  default boolean isVolumeBased() { return getBarSize() != null && getBarSize().isConstantVolume(); }

  /** A bar of the size starting at the time, to search bars by time. */
  static Bar forTime(BarSize size, long time) { return new BaseBar(size, time); }
}
