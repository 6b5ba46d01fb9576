package ladder;

import com.melsanex.platform.service.DepthBook;
import com.melsanex.platform.service.DepthLevel;

import java.util.List;

/**
 * One price row of the DOM ladder. Its depth (size and order count on each side) is read from the
 * ladder's current book, summing the levels that fall on the row when it groups several ticks.
 */
class LadderRow
{
  final LadderTable table;
  final float price;
  final int priceInt;
  final int index;
  boolean dirty = true;
  boolean askMarked, bidMarked;
  /** The side of the last trade on the row: true at the ask, false at the bid, null for none. */
  Boolean tradeSide;

  LadderRow(LadderTable table, float price, int index)
  {
    this.table = table;
    this.price = price;
    this.index = index;
    this.priceInt = table.ticker.getInstrument().priceToInt(price);
  }

  float getBidSize() { return (float)sum(true, false); }
  float getAskSize() { return (float)sum(false, false); }
  int getBidCount() { return (int)sum(true, true); }
  int getAskCount() { return (int)sum(false, true); }

  private double sum(boolean bid, boolean count)
  {
    DepthBook book = table.getDepthSource();
    if (book == null) return 0;
    List<DepthLevel> levels = bid ? book.getBids() : book.getAsks();
    double total = 0;
    for (DepthLevel l : levels) {
      if (table.roundPrice(l.getPrice(), bid) != price) continue;
      total += count ? l.getOrderCount() : l.getSize();
    }
    return total;
  }

  @Override
  public String toString() { return "row " + index + " @ " + price; }
}
