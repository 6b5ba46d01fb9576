package ladder;

import com.melsanex.platform.common.Enums.Align;
import com.melsanex.platform.ui.table.CellBounds;

import java.awt.Graphics2D;

/** The working sell orders at each price (their open quantity); a click here sells at the row's price. */
class SellOrdersColumn extends LadderColumn
{
  SellOrdersColumn(LadderTable model) { super(model, "sellOrders", "Sell", 60, Align.MIDDLE); }

  @Override
  void paintRow(Graphics2D g, LadderRow r, int pos, CellBounds b) { OrdersColumn.paintOrders(this, g, r, b, Boolean.FALSE); }
}
