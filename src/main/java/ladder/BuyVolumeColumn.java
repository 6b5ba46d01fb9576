package ladder;

import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.Enums.Align;
import com.melsanex.platform.ui.table.CellBounds;

import java.awt.Graphics2D;

/** The volume bought (traded at the ask) at each price: from the tick history when kept, else the profile. */
class BuyVolumeColumn extends LadderColumn
{
  BuyVolumeColumn(LadderTable model) { super(model, "bidVol", "Buy Vol", 65, Align.RIGHT); }

  @Override
  void paintRow(Graphics2D g, LadderRow r, int pos, CellBounds b)
  {
    TickAggregator tt = model.tickTracker;
    profile.VolumeRow vr = volumeRow(r);
    double v = tt != null ? tt.getBuyVolume(r.priceInt) : vr == null ? 0 : vr.getBuyVolume();
    paintAmount(g, v, model.getSecondaryBidVolume(), UIUtil.fade(model.settings.getAskColor(), .35), b);
  }
}
