/*
 * Shows the last change in size at each price, read from bidDepthVolumes (the map AskSizeColumn
 * shows as the ask size), and hands the painting to BidChangeColumn.paintChange.
 */
package ladder;

import com.melsanex.platform.common.Enums.Align;
import com.melsanex.platform.ui.table.CellBounds;

import java.awt.Graphics2D;
import java.util.HashMap;
import java.util.Map;

/** How the size offered at each price last changed. */
class AskChangeColumn extends LadderColumn
{
  /**
   * For each price, holds the last seen size and its last change.
   */
  private final Map<Integer, float[]> sizes = new HashMap<>();

  AskChangeColumn(LadderTable model) { super(model, "askDelta", "Ask +/-", 55, Align.LEFT); }

  @Override
  void paintRow(Graphics2D g, LadderRow r, int pos, CellBounds b)
  {
    VolumeSmoother v = (VolumeSmoother)model.bidDepthVolumes.get(r.priceInt);
    BidChangeColumn.paintChange(this, sizes, g, r, v == null ? 0 : v.getValue(), b);
  }
}
