/*
 * Paints a row's price2 through the ticker instrument's short format, using the ask alignment, ask
 * style and ask colour info from the ladder settings.
 */
package app.orderbook;

import com.melsanex.platform.sdk.common.TextStyle;
import com.melsanex.platform.ui.table.CellBounds;

import java.awt.Graphics2D;

class AskPriceColumn extends OrderBookColumn {
  TextStyle style;

  AskPriceColumn(DepthLadderTable model) {
    super(model, "askPrice", "Ask", 90);
    // Overrides the base padding of 5.0; getPreferredWidth adds it on both sides, so this column
    // gets 16 instead of 10.
    padding = 8;
  }

  public void paintCell(Graphics2D g, BookLevelPair data, int pos, CellBounds bounds) {
    if (data.price2 == 0) return;
    // price2 is cast to float before formatShort is called, and the trailing null and 0 are passed
    // straight to paintNumberAt.
    paintNumberAt(g, data.price2, p -> model.ticker.getInstrument().formatShort((float)p), 
        bounds, model.settings.getAskPriceAlign(), model.askStyle, null, model.settings.getAskColorInfo(), 0);
  }

  @Override
  public void paintValue(Graphics2D g, Object data, int pos, CellBounds bounds) {
    paintCell(g, (BookLevelPair)data, pos, bounds);
  }
}
