package ladder;

import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.Enums.Align;
import com.melsanex.platform.ui.table.CellBounds;

import java.awt.Graphics2D;

/** The volume traded at the bid at each price since its last reset. */
class BidTradesColumn extends LadderColumn
{
  BidTradesColumn(LadderTable model) { super(model, "atBid", "At Bid", 60, Align.RIGHT); }

  @Override
  void paintRow(Graphics2D g, LadderRow r, int pos, CellBounds b)
  {
    // Trades at the bid are kept in askVolumes (see LadderTable.tick).
    Float v = (Float)model.askVolumes.get(r.priceInt);
    if (v != null) paintAmount(g, v, model.maxAskVolume, UIUtil.fade(model.settings.getBidColor(), .35), b);
  }
}
