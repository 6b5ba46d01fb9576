package ladder;

import com.melsanex.platform.common.Enums.Align;
import com.melsanex.platform.ui.table.CellBounds;

import java.awt.Graphics2D;

/** The working buy orders at each price (their open quantity); a click here buys at the row's price. */
class BuyOrdersColumn extends LadderColumn
{
  BuyOrdersColumn(LadderTable model) { super(model, "buyOrders", "Buy", 60, Align.MIDDLE); }

  @Override
  void paintRow(Graphics2D g, LadderRow r, int pos, CellBounds b) { OrdersColumn.paintOrders(this, g, r, b, Boolean.TRUE); }
}
