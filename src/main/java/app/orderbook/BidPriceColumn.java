/*
 * Paints a row's price1 through the ticker instrument's short format, using the bid alignment, bid
 * style and bid colour info from the ladder settings.
 */
package app.orderbook;

import com.melsanex.platform.ui.table.CellBounds;

import java.awt.Graphics2D;

class BidPriceColumn extends OrderBookColumn {
  BidPriceColumn(DepthLadderTable model) {
    super(model, "bidPrice", "Bid", 90);
    // Overrides the base padding of 5.0; getPreferredWidth adds it on both sides.
    padding = 8;
  }

  public void paintCell(Graphics2D g, BookLevelPair data, int pos, CellBounds bounds) {
    if (data.price1 == 0) return;
    paintNumberAt(g, data.price1, p -> model.ticker.getInstrument().formatShort((float)p), 
        bounds, model.settings.getBidPriceAlign(), model.bidStyle, null, model.settings.getBidColorInfo(), 0);
  }

  @Override
  public void paintValue(Graphics2D g, Object data, int pos, CellBounds bounds) {
    paintCell(g, (BookLevelPair)data, pos, bounds);
  }
}
