package ladder;

import market.MarketTick;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * The trades since the start of the tick history window, summed per ladder row and side. It is
 * filled from the ticker's recorded trades, then from each live trade.
 */
class TickAggregator implements Consumer<MarketTick>
{
  final LadderTable table;
  final long start;
  final long end = Long.MAX_VALUE;
  /** Set by each trade; the ladder takes note of it and clears it. */
  boolean changed;
  private final Map<Integer, float[]> volumes = new ConcurrentHashMap<>();

  TickAggregator(LadderTable table)
  {
    this.table = table;
    start = System.currentTimeMillis() - (long)(table.settings.getTickHistory().getDouble() * 60000);
  }

  void onTick(MarketTick tick)
  {
    if (tick.getTime() < start || tick.getTime() > end) return;
    int p = table.ticker.getInstrument().priceToInt(table.roundPrice(tick.getPrice(), null));
    float[] v = volumes.computeIfAbsent(p, k -> new float[2]);
    v[tick.isAskTick() ? 0 : 1] += tick.getVolumeAsFloat();
    changed = true;
  }

  @Override
  public void accept(MarketTick tick) { onTick(tick); }

  /** The volume traded at the ask (bought) on the row. */
  float getBuyVolume(int priceInt)
  {
    float[] v = volumes.get(priceInt);
    return v == null ? 0 : v[0];
  }

  /** The volume traded at the bid (sold) on the row. */
  float getSellVolume(int priceInt)
  {
    float[] v = volumes.get(priceInt);
    return v == null ? 0 : v[1];
  }
}
