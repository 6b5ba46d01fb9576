package ladder;

import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.Enums.Align;
import com.melsanex.platform.ui.table.CellBounds;

import java.awt.Graphics2D;

/** Bought minus sold at each price, with a bar in the colour of the side that won. */
class DeltaColumn extends LadderColumn
{
  DeltaColumn(LadderTable model) { super(model, "deltaVol", "Delta", 65, Align.RIGHT); }

  @Override
  void paintRow(Graphics2D g, LadderRow r, int pos, CellBounds b)
  {
    profile.VolumeRow vr = volumeRow(r);
    if (vr == null) return;
    double scale = Math.max(Math.abs(model.getMaxDelta()), Math.abs(model.getMinDelta()));
    float d = vr.getDelta();
    paintAmount(g, d, scale, UIUtil.fade(d >= 0 ? model.settings.getAskColor() : model.settings.getBidColor(), .35), b);
  }
}
