package bars;

import com.melsanex.platform.common.SessionBoundary;
import com.melsanex.platform.common.ThemeManager;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.BarSize;

import market.MarketTick;

/**
 * The bar builder for a chart's bar size: time bars open at the session-aligned start of the bar
 * a tick falls in; tick bars take so many ticks each.
 */
public class BarBuilderFactory
{
  public static BarBuilder create(BarDataSource source)
  {
    BarSize size = source.getBarSize();
    if (size != null && size.isTick()) return BarBuilderFactory::buildTickBar;
    return BarBuilderFactory::buildTimeBar;
  }

  /** Ticks before the last bar are dropped; a tick past its end opens the bar it falls in. */
  static Bar2[] buildTimeBar(MarketTick tick, Bar2 last, BarDataSource source)
  {
    MWInstrument inst = source.getInstrument2();
    long t = tick.getTime();
    if (last != null && t < last.getStartTime()) return null;
    if (last != null && t < last.getEndTime())
    {
      last.update(tick, inst);
      return null;
    }
    SessionBoundary sb = ThemeManager.getSessionBoundary(inst, source.getBarSize(), t, source.isExtendedHours());
    Bar2 bar = Bar2.create(inst, source.getBarSize(), sb.start, tick.getPrice(), tick.getBidPrice(), tick.getAskPrice());
    bar.setEndTime(sb.end);
    bar.setClosed(false);
    bar.update(tick, inst);
    return new Bar2[] { bar };
  }

  /** A full tick bar closes; the next tick opens a new one. */
  static Bar2[] buildTickBar(MarketTick tick, Bar2 last, BarDataSource source)
  {
    MWInstrument inst = source.getInstrument2();
    int ticks = Math.max(1, source.getBarSize().getInterval());
    if (last instanceof IntradayBar ib && !ib.isClosed() && ib.getCount() < ticks)
    {
      ib.update(tick, inst);
      if (ib.getCount() >= ticks) ib.setClosed(true);
      return null;
    }
    IntradayBar bar = new IntradayBar(source.getBarSize(), tick.getTime(), tick.getPrice());
    bar.setInstrument(inst);
    bar.update(tick, inst);
    if (bar.getCount() >= ticks) bar.setClosed(true);
    return new Bar2[] { bar };
  }
}
