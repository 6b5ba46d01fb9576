package ladder;

import com.melsanex.platform.common.Enums.Align;
import com.melsanex.platform.ui.table.CellBounds;

import java.awt.Graphics2D;

/** The number of trades at the ask at each price in the profile range. */
class BuyCountColumn extends LadderColumn
{
  BuyCountColumn(LadderTable model) { super(model, "buyCount", "Buys", 50, Align.RIGHT); }

  @Override
  void paintRow(Graphics2D g, LadderRow r, int pos, CellBounds b)
  {
    profile.VolumeRow vr = volumeRow(r);
    if (vr != null && vr.getBuyCount() > 0) paintNumberStyled(g, vr.getBuyCount(), v -> Long.toString(Math.round(v)), b, align, model.askTextStyle);
  }
}
