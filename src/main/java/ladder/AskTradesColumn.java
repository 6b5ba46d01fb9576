package ladder;

import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.Enums.Align;
import com.melsanex.platform.ui.table.CellBounds;

import java.awt.Graphics2D;

/** The volume traded at the ask at each price since its last reset. */
class AskTradesColumn extends LadderColumn
{
  AskTradesColumn(LadderTable model) { super(model, "atAsk", "At Ask", 60, Align.LEFT); }

  @Override
  void paintRow(Graphics2D g, LadderRow r, int pos, CellBounds b)
  {
    // Trades at the ask are kept in bidVolumes (see LadderTable.tick).
    Float v = (Float)model.bidVolumes.get(r.priceInt);
    if (v != null) paintAmount(g, v, model.maxBidVolume, UIUtil.fade(model.settings.getAskColor(), .35), b);
  }
}
