/*
 * Base for the depth-ladder columns: holds the owning DepthLadderTable, sets the default padding
 * of 5.0, and sizes a column to the widest formatted text in the visible rows. The cell text comes
 * from formatCell, applied to the BookLevelPair at each row position.
 */
package app.orderbook;

import com.melsanex.common.Util;
import com.melsanex.platform.ui.table.AbstractColumn;

import support.PriceSample;

abstract class OrderBookColumn extends AbstractColumn {
  final DepthLadderTable model;

  OrderBookColumn(DepthLadderTable model, String id, String shortName, double minWidth) {
    super(id, shortName, minWidth);
    this.model = model;
    padding = 5.0;
  }

  @Override
  public double getPreferredWidth() {
    // -1 is a sentinel meaning no visible row has produced text yet.
    double width = -1.0;
    // Widest text among the visible rows
    for(int i = model.getFirstVisibleRow(); i <= model.getLastVisibleRow(); i++) {
      String txt = getCellText(i);
      if (Util.isEmpty(txt)) continue;
      PriceSample sample = layoutText(txt, null);
      if (sample.getWidth() > width) {
        width = sample.getWidth();
      }
    }
    // When no visible row gives non-empty text, the superclass width is used and the title width
    // is not measured.
    if (width < 0) return super.getPreferredWidth();
    double titleWidth = measureLabel();
    if (width < titleWidth) width = titleWidth;
    // Example: widest cell text 40, title 55, padding 5.0 gives 55 + 5 * 2 = 65.
    return width + padding * 2.0;
  }

  @Override
  protected String getCellText(int rowPos) {
    BookLevelPair row = (BookLevelPair)model.model.getRow(rowPos);
    // A missing row returns null text, which the width loop skips.
    return (row == null) ? null : formatCell(row);
  }

  /**
   * The default returns null for every row, so getPreferredWidth falls back to the superclass
   * unless a subclass overrides it.
   */
  protected String formatCell(BookLevelPair data) { return null; }
}
