/*
 * Paints the bid-side market-maker names (names1) of a depth row, right-aligned, under a
 * translated header with a minimum width of 100.
 */
package app.orderbook;

import com.melsanex.platform.common.Enums.Align;
import com.melsanex.platform.common.ThemeManager;
import com.melsanex.platform.ui.table.CellBounds;

import java.awt.Graphics2D;

class BidMarketMakerColumn extends OrderBookColumn {
  BidMarketMakerColumn(DepthLadderTable model) {
    super(model, "bidMM", ThemeManager.translate("LBL_BID_MM_NAME"), 100);
  }

  public void paintCell(Graphics2D gc, BookLevelPair data, int pos, CellBounds bounds) {
    // A zero price1 is treated as an empty bid side, so the cell stays blank even if names1 holds
    // text.
    if (data.price1 == 0) return;
    paintTextAligned(gc, data.names1, bounds, Align.RIGHT);
  }

  @Override
  public void paintValue(Graphics2D g, Object data, int pos, CellBounds bounds) {
    paintCell(g, (BookLevelPair)data, pos, bounds);
  }
}
