/*
 * Paints the open position only on the row whose integer price equals the ladder's position price,
 * and only while the quantity is not zero.
 */
package ladder;

import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.Enums.Align;
import com.melsanex.platform.ui.table.CellBounds;

import java.awt.Graphics2D;

/** The position at the row of its average price: "+2" long, "-1" short. */
class PositionColumn extends LadderColumn
{
  PositionColumn(LadderTable model) { super(model, "position", "Position", 65, Align.MIDDLE); }

  @Override
  void paintRow(Graphics2D g, LadderRow r, int pos, CellBounds b)
  {
    float qty = model.positionQuantity;
    if (qty == 0 || r.priceInt != model.positionPriceInt) return;
    // A long position uses the bid colour and gains a plus sign; a short one uses the ask colour
    // with no sign added here.
    fill(g, UIUtil.fade(qty > 0 ? model.settings.getBidColor() : model.settings.getAskColor(), .6), b);
    paintTextStyled(g, (qty > 0 ? "+" : "") + model.formatVolume(qty), b, align, model.textStyle);
  }
}
