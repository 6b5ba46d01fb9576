package ladder;

import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.Enums.Align;
import com.melsanex.platform.ui.table.CellBounds;

import java.awt.Graphics2D;

/** The size offered at each price, with a bar of its share of the largest visible size. */
class AskSizeColumn extends LadderColumn
{
  AskSizeColumn(LadderTable model) { super(model, "askSize", "Ask", 70, Align.LEFT); }

  @Override
  void paintRow(Graphics2D g, LadderRow r, int pos, CellBounds b)
  {
    if (!isAskRow(r)) return;
    fill(g, model.askBackground, b);
    // Ask-side depth is kept in bidDepthVolumes (see LadderTable.applyDepthBook).
    VolumeSmoother v = (VolumeSmoother)model.bidDepthVolumes.get(r.priceInt);
    if (v != null) paintAmount(g, v.getValue(), model.scaleAsk, UIUtil.fade(model.settings.getAskColor(), .45), b);
  }

  @Override
  public void paintBackground(Graphics2D g, CellBounds b)
  {
    paintNumberStyled(g, model.totals.askSize, v -> model.formatVolume(v), b, align, model.getFooterStyle());
  }
}
