package bars;

import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.BarSize;

import market.MarketTick;

/** A bar of so many ticks: it counts the ticks taken in. */
public class IntradayBar extends BaseBar
{
  private int count;

  public IntradayBar(BarSize barSize, long startTime, float price)
  {
    super(barSize, startTime, price, price, price, price, 0);
  }

  public int getCount() { return count; }

  /** A tick bar ends with its last tick, so it is closed once full rather than at a time. */
  @Override
  public boolean isComplete() { return isClosed(); }

  @Override
  public long getEndTime() { return Math.max(super.getEndTime(), getStartTime()); }

  @Override
  public boolean update(MarketTick tick, MWInstrument instrument)
  {
    count++;
    if (tick.getTime() > getStartTime()) setEndTime(tick.getTime());
    super.update(tick, instrument);
    return true;
  }
}
