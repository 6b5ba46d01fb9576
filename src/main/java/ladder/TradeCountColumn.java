/*
 * Paints, right-aligned, the trade count of the volume-profile row that covers each ladder row.
 */
package ladder;

import com.melsanex.platform.common.Enums.Align;
import com.melsanex.platform.ui.table.CellBounds;

import java.awt.Graphics2D;

/** The number of trades at each price in the profile range. */
class TradeCountColumn extends LadderColumn
{
  TradeCountColumn(LadderTable model) { super(model, "trades", "Trades", 55, Align.RIGHT); }

  @Override
  void paintRow(Graphics2D g, LadderRow r, int pos, CellBounds b)
  {
    profile.VolumeRow vr = volumeRow(r);
    // Rows with no profile row or a zero count stay blank; the count is rounded and shown as a
    // whole number, not through the volume format.
    if (vr != null && vr.getTradeCount() > 0) paintNumberStyled(g, vr.getTradeCount(), v -> Long.toString(Math.round(v)), b, align, model.textStyle);
  }
}
