/*
 * Paints each row's bid size (size1) over an optional fill and an optional depth bar, and paints
 * the total buy quantity as the footer through paintBackground.
 */
package app.orderbook;

import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.ui.table.CellBounds;
import com.melsanex.platform.ui.table.Table;

import java.awt.Graphics2D;

class BidSizeColumn extends OrderBookColumn {
  BidSizeColumn(DepthLadderTable model) {
    super(model, "bidSize", "Bid Size", 80);
  }

  public void paintCell(Graphics2D gc, BookLevelPair data, int pos, CellBounds bounds) {
    // The fill is drawn before the empty-row check, so every row gets the bid background,
    // including rows with no bid level.
    if (model.settings.bidBackgroundProperty().isEnabled()) {
      gc.setColor(model.settings.bidBackgroundProperty().getValue());
      gc.fill(UIUtil.rectangle(0, 0, bounds.width(), bounds.height()));
    }

    if (data.price1 == 0 || data.size1 == 0) return;
    // The bar length scales size1 against model.displayMax, and its colour comes from the bid row
    // colour and the row position pos.
    if (model.settings.isShowDepthBars())
      paintBar(gc, bounds, model.settings.getBidSizeAlign(), model.settings.getBidSizeAlign(), data.size1, model.displayMax, 0, getRowColor(model.settings.getBidRowColor(), pos));
    paintNumber(gc, data.size1, p -> model.formatTotal(p), bounds, model.settings.getBidSizeAlign());
  }

  @Override
  public void paintBackground(Graphics2D gc, CellBounds bounds) {
    // The footer shows totals.buyQty with the same formatTotal and alignment as the cells.
    paintNumberStyled(gc, model.totals.buyQty, p -> model.formatTotal(p), bounds, model.settings.getBidSizeAlign(), ((Table)model).getFooterStyle());
  }

  @Override
  public void paintValue(Graphics2D g, Object data, int pos, CellBounds bounds) { 
    paintCell(g, (BookLevelPair)data, pos, bounds);
  }
}
