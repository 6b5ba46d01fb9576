package ladder;

import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.Enums.Align;
import com.melsanex.platform.ui.table.CellBounds;

import java.awt.Color;
import java.awt.Graphics2D;

/** The volume traded at each price in the profile range, with a bar of its share of the largest. */
class VolumeColumn extends LadderColumn
{
  VolumeColumn(LadderTable model) { super(model, "volume", "Volume", 70, Align.RIGHT); }

  @Override
  void paintRow(Graphics2D g, LadderRow r, int pos, CellBounds b)
  {
    profile.VolumeRow vr = volumeRow(r);
    if (vr != null) paintAmount(g, vr.getVolume(), model.getPeakBidVolume(), UIUtil.fade(new Color(128, 128, 128), .4), b);
  }
}
