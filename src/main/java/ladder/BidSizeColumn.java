package ladder;

import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.Enums.Align;
import com.melsanex.platform.ui.table.CellBounds;

import java.awt.Graphics2D;

/** The size bid at each price, with a bar of its share of the largest visible size. */
class BidSizeColumn extends LadderColumn
{
  BidSizeColumn(LadderTable model) { super(model, "bidSize", "Bid", 70, Align.RIGHT); }

  @Override
  void paintRow(Graphics2D g, LadderRow r, int pos, CellBounds b)
  {
    if (!isBidRow(r)) return;
    fill(g, model.bidBackground, b);
    // Bid-side depth is kept in askDepthVolumes (see LadderTable.applyDepthBook).
    VolumeSmoother v = (VolumeSmoother)model.askDepthVolumes.get(r.priceInt);
    if (v != null) paintAmount(g, v.getValue(), model.scaleBid, UIUtil.fade(model.settings.getBidColor(), .45), b);
  }

  @Override
  public void paintBackground(Graphics2D g, CellBounds b)
  {
    paintNumberStyled(g, model.totals.bidSize, v -> model.formatVolume(v), b, align, model.getFooterStyle());
  }
}
