/*
 * Paints a row's totalValue with formatTotal and the bid size alignment, leaving the cell blank
 * when price1 or totalValue is zero.
 */
package app.orderbook;

import com.melsanex.platform.ui.table.CellBounds;

import java.awt.Graphics2D;

class BidSumColumn extends OrderBookColumn {
  BidSumColumn(DepthLadderTable model) {
    super(model, "bidSum", "Bid Sum", 80);
  }

  public void paintCell(Graphics2D gc, BookLevelPair data, int pos, CellBounds bounds) {
    if (data.price1 == 0 || data.totalValue == 0) return;
    paintNumber(gc, data.totalValue, p -> model.formatTotal(p), bounds, model.settings.getBidSizeAlign());
  }

  @Override
  public void paintValue(Graphics2D g, Object data, int pos, CellBounds bounds) {
    paintCell(g, (BookLevelPair)data, pos, bounds);
  }
}
