package study;

import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.sdk.common.AggregateFilter;

/**
 * The tick filter of a study: ticks of one order (aggregateOrderId) or within so many milliseconds
 * (aggPeriod, 0 for none) are merged, and ticks smaller than minSize or larger than maxSize (0 for
 * no bound) are left out.
 */
public class TickAggregateFilter implements AggregateFilter
{
  private final boolean aggregateOrderId;
  private final long aggPeriod;
  private final float minSize, maxSize;
  private final Object source;
  private final Ticker ticker;

  public TickAggregateFilter(boolean aggregateOrderId, long aggPeriod, float minSize, float maxSize, Object source, Ticker ticker)
  {
    this.aggregateOrderId = aggregateOrderId;
    this.aggPeriod = aggPeriod;
    this.minSize = minSize;
    this.maxSize = maxSize;
    this.source = source;
    this.ticker = ticker;
  }

  public boolean isAggregateOrderId() { return aggregateOrderId; }
  public long getAggPeriod() { return aggPeriod; }
  public float getMinSize() { return minSize; }
  public float getMaxSize() { return maxSize; }
  public Ticker getTicker() { return ticker; }
}
