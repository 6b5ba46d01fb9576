/*
 * Paints each row's value2 right-aligned with the table's wholeFormat, and the result of
 * totals.getSellPnl() as the footer in the footer style.
 */
package app.orderbook;

import com.melsanex.platform.common.Enums.Align;
import com.melsanex.platform.ui.table.CellBounds;
import com.melsanex.platform.ui.table.Table;

import java.awt.Graphics2D;

class AskValueColumn extends OrderBookColumn {
  AskValueColumn(DepthLadderTable model) {
    super(model, "askValue", "Ask Value", 90);
  }

  public void paintCell(Graphics2D gc, BookLevelPair data, int pos, CellBounds bounds) {
    // A missing ask price or a zero value leaves the cell blank, so zero values are never printed.
    if (data.price2 == 0 || data.value2 == 0) return;
    paintNumber(gc, data.value2, p -> model.wholeFormat.format(p), bounds, Align.RIGHT);
  }

  @Override
  public void paintBackground(Graphics2D gc, CellBounds bounds) {
    // The footer uses the same formatter and right alignment as the cells, so it lines up under
    // the row values.
    paintNumberStyled(gc, model.totals.getSellPnl(), p -> model.wholeFormat.format(p), bounds, Align.RIGHT, ((Table)model).getFooterStyle());
  }

  @Override
  public void paintValue(Graphics2D g, Object data, int pos, CellBounds bounds) {
    paintCell(g, (BookLevelPair)data, pos, bounds);
  }
}
