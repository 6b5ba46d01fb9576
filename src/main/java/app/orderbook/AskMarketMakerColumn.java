/*
 * Paints the ask-side market-maker names (names2) of a depth row, left-aligned, under a translated
 * header with a minimum width of 100.
 */
package app.orderbook;

import com.melsanex.platform.common.Enums.Align;
import com.melsanex.platform.common.ThemeManager;
import com.melsanex.platform.ui.table.CellBounds;

import java.awt.Graphics2D;

class AskMarketMakerColumn extends OrderBookColumn {
  AskMarketMakerColumn(DepthLadderTable model) {
    super(model, "askMM", ThemeManager.translate("LBL_ASK_MM_NAME"), 100);    
  }

  public void paintCell(Graphics2D gc, BookLevelPair data, int pos, CellBounds bounds) {
    // A zero price2 is treated as an empty ask side, so the cell stays blank even if names2 holds
    // text.
    if (data.price2 == 0) return;
    paintTextAligned(gc, data.names2, bounds, Align.LEFT);
  }

  @Override
  public void paintValue(Graphics2D g, Object data, int pos, CellBounds bounds) {
    paintCell(g, (BookLevelPair)data, pos, bounds);
  }
}
