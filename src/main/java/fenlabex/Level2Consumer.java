package fenlabex;

import com.melsanex.common.Util;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.service.DepthLevel;
import com.melsanex.platform.service.MessageConsumer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds the depth books from the Level 2 lines: each market maker's quote (2 summary, Z update:
 * symbol, market maker, bid, ask, bid size, ask size, ...) replaces the one it sent before, and
 * the book of the symbol's ticker becomes the sizes at each price summed over the market makers.
 */
class Level2Consumer extends MessageConsumer
{
  private final FenlaBexListener listener;
  /** The quotes by symbol and market maker: bid, ask, bid size, ask size. */
  private final Map<String, Map<String, float[]>> quotes = new HashMap<>();

  Level2Consumer(FenlaBexListener listener, String name)
  {
    super(name);
    this.listener = listener;
  }

  @Override
  protected void process(Object message, long time)
  {
    String[] f = ((String) message).split(",", -1);
    if (f[0].equals("n") || f[0].equals("E")) Util.log.warning("FenlaBexListener: " + message);
    if (!(f[0].equals("2") || f[0].equals("Z")) || f.length < 7) return;
    LiveTicker ticker = listener.feed.findTicker(f[1]);
    if (ticker == null) return;
    Map<String, float[]> makers = quotes.computeIfAbsent(f[1], k -> new HashMap<>());
    makers.put(f[2], new float[] { Util.toFloat(f[3]), Util.toFloat(f[4]), Util.toFloat(f[5]), Util.toFloat(f[6]) });
    MWInstrument inst = ticker.getInstrument();
    TreeMap<Float, Float> bids = new TreeMap<>(Comparator.reverseOrder()), asks = new TreeMap<>();
    for (float[] q : makers.values())
    {
      if (inst.isValueValid(q[0]) && q[2] > 0) bids.merge(inst.round(q[0]), q[2], Float::sum);
      if (inst.isValueValid(q[1]) && q[3] > 0) asks.merge(inst.round(q[1]), q[3], Float::sum);
    }
    ticker.getDepthBook().update(levels(inst, bids, true), levels(inst, asks, false));
    listener.feed.notifyDepthUpdate(ticker);
  }

  private static List levels(MWInstrument inst, TreeMap<Float, Float> side, boolean bid)
  {
    List list = new ArrayList();
    side.forEach((price, size) -> list.add(new DepthLevel(price, inst.priceToInt(price), size, bid, null)));
    return list;
  }
}
