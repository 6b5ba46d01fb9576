/*
 * Paints each row's value1 right-aligned with wholeFormat, and the result of totals.getBuyPnl() as
 * the footer in the table's footer style.
 */
package app.orderbook;

import com.melsanex.platform.common.Enums.Align;
import com.melsanex.platform.ui.table.CellBounds;
import com.melsanex.platform.ui.table.Table;

import java.awt.Graphics2D;

class BidValueColumn extends OrderBookColumn {
  BidValueColumn(DepthLadderTable model) {
    super(model, "bidValue", "Bid Value", 90);
  }

  public void paintCell(Graphics2D gc, BookLevelPair data, int pos, CellBounds bounds) {
    // A missing bid price or a zero value leaves the cell blank.
    if (data.price1 == 0 || data.value1 == 0) return;
    // The three nulls and the final 0 are passed through as given: no style or colour info is
    // supplied here.
    paintNumberAt(gc, data.value1, p -> model.wholeFormat.format(p), bounds, Align.RIGHT, null, null, null, 0);
  }

  @Override
  public void paintBackground(Graphics2D gc, CellBounds bounds) {
    paintNumberStyled(gc, model.totals.getBuyPnl(), p -> model.wholeFormat.format(p), bounds, Align.RIGHT, ((Table)model).getFooterStyle());
  }

  @Override
  public void paintValue(Graphics2D g, Object data, int pos, CellBounds bounds) {
    paintCell(g, (BookLevelPair)data, pos, bounds);
  }
}
