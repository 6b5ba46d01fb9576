package ladder;

import com.melsanex.platform.common.Enums.Align;
import com.melsanex.platform.ui.table.CellBounds;

import java.awt.Graphics2D;

/** The number of trades at the bid at each price in the profile range. */
class SellCountColumn extends LadderColumn
{
  SellCountColumn(LadderTable model) { super(model, "sellCount", "Sells", 50, Align.RIGHT); }

  @Override
  void paintRow(Graphics2D g, LadderRow r, int pos, CellBounds b)
  {
    profile.VolumeRow vr = volumeRow(r);
    if (vr != null && vr.getSellCount() > 0) paintNumberStyled(g, vr.getSellCount(), v -> Long.toString(Math.round(v)), b, align, model.bidTextStyle);
  }
}
