/*
 * Paints each row's ask size (size2) over an optional fill and an optional depth bar, and paints
 * the total sell quantity as the footer through paintBackground.
 */
package app.orderbook;

import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.ui.table.CellBounds;
import com.melsanex.platform.ui.table.Table;

import java.awt.Graphics2D;

class AskSizeColumn extends OrderBookColumn {
  AskSizeColumn(DepthLadderTable model) {
    super(model, "askSize", "Ask Size", 80);
  }

  public void paintCell(Graphics2D gc, BookLevelPair data, int pos, CellBounds bounds) {
    // The fill is drawn before the empty-row check, so every row gets the ask background,
    // including rows with no ask level.
    if (model.settings.askBackgroundProperty().isEnabled()) {
      gc.setColor(model.settings.askBackgroundProperty().getValue());
      gc.fill(UIUtil.rectangle(0, 0, bounds.width(), bounds.height()));
    }
    // Rows with no price2 or a zero size2 keep only the fill: no bar and no number.
    if (data.price2 == 0 || data.size2 == 0) return;
    // The bar length scales size2 against model.displayMax, and its colour comes from the ask row
    // colour and the row position pos.
    if (model.settings.isShowDepthBars())
      paintBar(gc, bounds, model.settings.getAskSizeAlign(), model.settings.getAskSizeAlign(), data.size2, model.displayMax, 0, getRowColor(model.settings.getAskRowColor(), pos));
    paintNumber(gc, data.size2, p -> model.formatTotal(p), bounds, model.settings.getAskSizeAlign());
  }

  @Override
  public void paintBackground(Graphics2D gc, CellBounds bounds) {
    // The footer shows totals.sellQty with the same formatTotal and alignment as the cells, in the
    // table's footer style.
    paintNumberStyled(gc, model.totals.sellQty, p -> model.formatTotal(p), bounds, model.settings.getAskSizeAlign(), ((Table)model).getFooterStyle());
  }

  @Override
  public void paintValue(Graphics2D g, Object data, int pos, CellBounds bounds) {
    paintCell(g, (BookLevelPair)data, pos, bounds);
  }
}
