package ladder;

import com.melsanex.platform.common.Enums.Align;
import com.melsanex.platform.ui.table.CellBounds;

import java.awt.Graphics2D;
import java.util.HashMap;
import java.util.Map;

/** How the size bid at each price last changed: "+5" when it grew, "-3" when it shrank. */
class BidChangeColumn extends LadderColumn
{
  private final Map<Integer, float[]> sizes = new HashMap<>();

  BidChangeColumn(LadderTable model) { super(model, "bidDelta", "Bid +/-", 55, Align.RIGHT); }

  @Override
  void paintRow(Graphics2D g, LadderRow r, int pos, CellBounds b)
  {
    VolumeSmoother v = (VolumeSmoother)model.askDepthVolumes.get(r.priceInt);
    paintChange(this, sizes, g, r, v == null ? 0 : v.getValue(), b);
  }

  /** Keeps the row's size and last change (size, change) and paints the change in its side's colour. */
  static void paintChange(LadderColumn c, Map<Integer, float[]> sizes, Graphics2D g, LadderRow r, float size, CellBounds b)
  {
    float[] s = sizes.computeIfAbsent(r.priceInt, k -> new float[] {size, 0});
    if (s[0] != size) {
      s[1] = size - s[0];
      s[0] = size;
    }
    if (s[1] == 0 || size == 0) return;
    String text = (s[1] > 0 ? "+" : "") + c.model.formatVolume(s[1]);
    c.paintTextColored(g, text, b, c.align(), c.model.textStyle, null);
  }
}
