/*
 * Paints, for each row, the working orders grouped under its integer price as one rounded box with
 * their open quantity. The Orders column passes no side and shows both; SellOrdersColumn calls
 * paintOrders with false, so the same drawing serves several columns.
 */
package ladder;

import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.Enums.Align;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.ui.table.CellBounds;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.List;

/** All working orders at each price, buys and sells, as "B 2" or "S 1" boxes. */
class OrdersColumn extends LadderColumn
{
  OrdersColumn(LadderTable model) { super(model, "orders", "Orders", 90, Align.MIDDLE); }

  @Override
  void paintRow(Graphics2D g, LadderRow r, int pos, CellBounds b) { paintOrders(this, g, r, b, null); }

  /** Paints the open quantity of the row's orders of the side (both sides when null) in the side's colour. */
  static void paintOrders(LadderColumn c, Graphics2D g, LadderRow r, CellBounds b, Boolean buy)
  {
    List<MWOrder> orders = (List<MWOrder>)c.model.orderGroups.get(r.priceInt);
    if (Util.isEmpty(orders)) return;
    float buyQty = 0, sellQty = 0;
    for (MWOrder o : orders) {
      // Only the unfilled part counts: an order for 5 with 2 filled adds 3.
      float open = o.getQuantity() - o.getFilled();
      if (o.isBuy()) buyQty += open;
      else sellQty += open;
    }
    String text;
    Color color;
    if (buy == null) {
      // With buys of 2 and sells of 1 this reads B, the formatted 2, two spaces, S and the
      // formatted 1; a side with nothing open is left out, and the gap appears only when both
      // sides are present.
      text = (buyQty > 0 ? "B " + c.model.formatVolume(buyQty) : "") + (buyQty > 0 && sellQty > 0 ? "  " : "") + (sellQty > 0 ? "S " + c.model.formatVolume(sellQty) : "");
      // Ties take the bid colour, so equal buy and sell quantities show as a buy.
      color = buyQty >= sellQty ? c.model.settings.getBidColor() : c.model.settings.getAskColor();
    }
    else {
      float qty = buy ? buyQty : sellQty;
      // A side-specific column paints nothing when its side has no open quantity, even if the
      // other side has orders there.
      if (qty == 0) return;
      text = c.model.formatVolume(qty);
      color = buy ? c.model.settings.getBidColor() : c.model.settings.getAskColor();
    }
    g.setColor(color);
    g.fill(UIUtil.createRoundRect(2, 2, b.getWidth() - 4, b.getHeight() - 4, 4));
    c.paintTextColored(g, text, b, Align.MIDDLE, c.model.textStyle, color);
  }
}
