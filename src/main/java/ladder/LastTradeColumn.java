package ladder;

import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.Enums.Align;
import com.melsanex.platform.ui.table.CellBounds;

import java.awt.Graphics2D;

/** The volume traded at the last trade price since the price got there, on the colour of its side. */
class LastTradeColumn extends LadderColumn
{
  LastTradeColumn(LadderTable model) { super(model, "lastTrade", "Last", 55, Align.MIDDLE); }

  @Override
  void paintRow(Graphics2D g, LadderRow r, int pos, CellBounds b)
  {
    if (model.lastPrice == 0 || r.price != model.lastPrice) return;
    fill(g, UIUtil.fade(model.lastSideAsk ? model.settings.getAskColor() : model.settings.getBidColor(), .5), b);
    paintNumberStyled(g, model.lastPriceVolume, v -> model.formatVolume(v), b, align, model.textStyle);
  }
}
