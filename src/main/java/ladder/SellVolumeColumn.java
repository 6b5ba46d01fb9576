package ladder;

import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.Enums.Align;
import com.melsanex.platform.ui.table.CellBounds;

import java.awt.Graphics2D;

/** The volume sold (traded at the bid) at each price: from the tick history when kept, else the profile. */
class SellVolumeColumn extends LadderColumn
{
  SellVolumeColumn(LadderTable model) { super(model, "askVol", "Sell Vol", 65, Align.LEFT); }

  @Override
  void paintRow(Graphics2D g, LadderRow r, int pos, CellBounds b)
  {
    TickAggregator tt = model.tickTracker;
    profile.VolumeRow vr = volumeRow(r);
    double v = tt != null ? tt.getSellVolume(r.priceInt) : vr == null ? 0 : vr.getSellVolume();
    paintAmount(g, v, model.getPeakAskVolume(), UIUtil.fade(model.settings.getBidColor(), .35), b);
  }
}
