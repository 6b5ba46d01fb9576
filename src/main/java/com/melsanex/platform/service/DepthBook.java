package com.melsanex.platform.service;

import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;

import market.BookUpdate;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

/**
 * The market depth of one instrument: the bid and ask levels, keyed by their price in ticks. A
 * level whose size goes to zero leaves the book.
 */
public class DepthBook
{
  private final LiveTicker ticker;
  private final TreeMap<Integer, DepthLevel> asks = new TreeMap<>();
  private final TreeMap<Integer, DepthLevel> bids = new TreeMap<>(Comparator.reverseOrder());

  public DepthBook(LiveTicker ticker) { this.ticker = ticker; }

  public LiveTicker getTicker() { return ticker; }

  /** The ask levels, lowest price first. */
  public synchronized List<DepthLevel> getAsks() { return new ArrayList<>(asks.values()); }

  /** The bid levels, highest price first. */
  public synchronized List<DepthLevel> getBids() { return new ArrayList<>(bids.values()); }

  public void updateAsk(float price, float size) { update(asks, price, size, 0, false); }

  public void updateBid(float price, float size) { update(bids, price, size, 0, true); }

  public synchronized void clear()
  {
    asks.clear();
    bids.clear();
  }

  /** Replaces the bid and the ask levels with those given (DepthLevel); a null list leaves its side as it is. */
  public synchronized void update(List bidLevels, List askLevels)
  {
    if (bidLevels != null) replace(bids, bidLevels);
    if (askLevels != null) replace(asks, askLevels);
  }

  private static void replace(TreeMap<Integer, DepthLevel> side, List levels)
  {
    side.clear();
    for (Object o : levels) side.put(((DepthLevel) o).getPriceInt(), (DepthLevel) o);
  }

  /** Applies a feed update: a snapshot replaces the book, otherwise the levels given change. */
  public synchronized void apply(BookUpdate update)
  {
    if (update.isSnapshot()) clear();
    for (BookUpdate.Entry e : update.getAsks()) update(asks, e.price, e.size, e.count, false);
    for (BookUpdate.Entry e : update.getBids()) update(bids, e.price, e.size, e.count, true);
  }

  private synchronized void update(TreeMap<Integer, DepthLevel> side, float price, float size, int count, boolean bid)
  {
    MWInstrument instr = ticker == null ? null : ticker.getInstrument();
    int priceInt = instr == null ? sortableKey(price) : instr.priceToInt(price);
    if (size <= 0) {
      side.remove(priceInt);
      return;
    }
    DepthLevel level = new DepthLevel(instr == null ? price : instr.round(price), priceInt, size, bid, null);
    level.setOrderCount(count);
    side.put(priceInt, level);
  }

  /** An int key for a price, distinct for distinct prices and ordered as the prices are. */
  private static int sortableKey(float price)
  {
    int bits = Float.floatToIntBits(price + 0.0f);
    return bits ^ ((bits >> 31) & 0x7fffffff);
  }
}
