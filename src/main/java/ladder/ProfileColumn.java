package ladder;

import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.Enums.Align;
import com.melsanex.platform.ui.table.CellBounds;

import java.awt.Graphics2D;

/** The volume profile as bars: the bought part in the ask colour, the sold part in the bid colour. */
class ProfileColumn extends LadderColumn
{
  ProfileColumn(LadderTable model) { super(model, "profile", "Profile", 80, Align.LEFT); }

  @Override
  void paintRow(Graphics2D g, LadderRow r, int pos, CellBounds b)
  {
    profile.VolumeRow vr = volumeRow(r);
    double max = model.getPeakBidVolume();
    if (vr == null || max <= 0) return;
    double sold = vr.getSellVolume() / max * b.getWidth();
    double bought = vr.getBuyVolume() / max * b.getWidth();
    g.setColor(UIUtil.fade(model.settings.getBidColor(), .6));
    g.fill(UIUtil.createRect(0, 2, sold, b.getHeight() - 4));
    g.setColor(UIUtil.fade(model.settings.getAskColor(), .6));
    g.fill(UIUtil.createRect(sold, 2, bought, b.getHeight() - 4));
  }
}
