package profile;

import com.melsanex.platform.databean.MWInstrument;

import market.MarketTick;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/** The volume traded at each price of an instrument over a span of trades, lowest price first. */
public class VolumeProfile
{
  private final MWInstrument instrument;
  private final TreeMap<Integer, VolumeRow> rows = new TreeMap<>();
  private int tickCount;

  public VolumeProfile(MWInstrument instrument) { this.instrument = instrument; }

  public synchronized void add(MarketTick tick)
  {
    float price = instrument.round(tick.getPrice());
    rows.computeIfAbsent(instrument.priceToInt(price), k -> new VolumeRow(this, price, price)).add(tick);
    tickCount++;
  }

  /** The number of trades counted. */
  public synchronized int getTickCount() { return tickCount; }

  public synchronized List<VolumeRow> getRows() { return new ArrayList<>(rows.values()); }

  /** The row of the price, or null when nothing traded there. */
  public synchronized VolumeRow getRow(float price) { return rows.get(instrument.priceToInt(price)); }

  public synchronized float getStartPrice() { return rows.isEmpty() ? 0 : rows.firstEntry().getValue().getPrice(); }

  public float getMaxVolume() { return max(r -> r.getVolume()); }
  public float getMaxBuyVolume() { return max(r -> r.getBuyVolume()); }
  public float getMaxSellVolume() { return max(r -> r.getSellVolume()); }
  public float getMaxDelta() { return rows.isEmpty() ? 0 : max(r -> r.getDelta()); }
  public float getMinDelta() { return rows.isEmpty() ? 0 : -max(r -> -r.getDelta()); }

  private synchronized float max(java.util.function.Function<VolumeRow, Float> value)
  {
    float max = rows.isEmpty() ? 0 : -Float.MAX_VALUE;
    for (VolumeRow r : rows.values()) max = Math.max(max, value.apply(r));
    return max;
  }

  /**
   * The first and last row index (in getRows order) of the value area: from the row of most
   * volume outward, taking the larger neighbour each step, until the share of all volume is held.
   */
  public synchronized int[] getValueAreaIndexes(double share)
  {
    List<VolumeRow> list = new ArrayList<>(rows.values());
    if (list.isEmpty()) return new int[] {0, 0};
    double total = 0;
    int poc = 0;
    for (int i = 0; i < list.size(); i++) {
      total += list.get(i).getVolume();
      if (list.get(i).getVolume() > list.get(poc).getVolume()) poc = i;
    }
    int low = poc, high = poc;
    double sum = list.get(poc).getVolume();
    while (sum < total * share && (low > 0 || high < list.size() - 1)) {
      double below = low > 0 ? list.get(low - 1).getVolume() : -1;
      double above = high < list.size() - 1 ? list.get(high + 1).getVolume() : -1;
      if (above >= below) sum += list.get(++high).getVolume();
      else sum += list.get(--low).getVolume();
    }
    return new int[] {low, high};
  }

  public synchronized float getValueAreaHigh(int[] indexes)
  {
    List<VolumeRow> list = new ArrayList<>(rows.values());
    return list.isEmpty() ? 0 : list.get(indexes[1]).getPrice();
  }

  public synchronized float getValueAreaLow(int[] indexes)
  {
    List<VolumeRow> list = new ArrayList<>(rows.values());
    return list.isEmpty() ? 0 : list.get(indexes[0]).getPrice();
  }
}
