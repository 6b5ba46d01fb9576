package bars;

import market.MarketTick;

/** Builds a chart's bars from live or replayed ticks. */
public interface BarBuilder
{
  /**
   * Takes the tick into the last bar, or opens the bars it starts. Returns the new bars, or null
   * when the tick went into the last bar (or was dropped).
   */
  Bar2[] build(MarketTick tick, Bar2 last, BarDataSource source);
}
