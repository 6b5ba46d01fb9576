/*
 * Paints a row's totalSize on the ask side with the ask size alignment, and leaves the cell blank
 * when price2 or totalSize is zero.
 */
package app.orderbook;

import java.awt.Graphics2D;

import com.melsanex.platform.ui.table.CellBounds;

class AskSumColumn extends OrderBookColumn {
  AskSumColumn(DepthLadderTable model) {
    super(model, "askSum", "Ask Sum", 80);
  }

  public void paintCell(Graphics2D gc, BookLevelPair data, int pos, CellBounds bounds) {
    // Both checks are needed: a zero total is left blank rather than printed as 0.
    if (data.price2 == 0 || data.totalSize == 0) return;
    paintNumber(gc, data.totalSize, p -> model.formatTotal(p), bounds, model.settings.getAskSizeAlign());
  }

  @Override
  public void paintValue(Graphics2D g, Object data, int pos, CellBounds bounds) {
    paintCell(g, (BookLevelPair)data, pos, bounds);
  }
}
