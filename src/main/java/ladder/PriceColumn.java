package ladder;

import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.Enums.Align;
import com.melsanex.platform.ui.table.CellBounds;

import java.awt.Graphics2D;

/** The price of each row; the row of the last trade is marked with the side it traded on. */
class PriceColumn extends LadderColumn
{
  PriceColumn(LadderTable model) { super(model, "price", "Price", 80, Align.MIDDLE); }

  @Override
  void paintRow(Graphics2D g, LadderRow r, int pos, CellBounds b)
  {
    if (r.tradeSide != null || (model.lastPrice != 0 && r.price == model.lastPrice))
      fill(g, UIUtil.fade(model.lastSideAsk ? model.settings.getAskColor() : model.settings.getBidColor(), .35), b);
    paintTextStyled(g, model.formatPrice(r.price), b, align, model.textStyle);
  }
}
