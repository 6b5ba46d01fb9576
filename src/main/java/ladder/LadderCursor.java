package ladder;

import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.common.OrderActions;
import com.melsanex.platform.common.ThemeManager;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.service.AccountService;
import com.melsanex.platform.ui.table.AbstractColumn;
import com.melsanex.platform.ui.table.PropertyTableMouseHandler;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.TextInputDialog;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

/**
 * The mouse on the DOM ladder. While click trading is armed (the escape toggle), a click in the
 * buy or bid column buys at the row's price and one in the sell or ask column sells there: a limit
 * order on the passive side of the market, a stop order beyond it. A right click on a row's orders
 * cancels them, and dragging an order to another row moves it there. A click in the notes column
 * edits the row's note.
 */
class LadderCursor extends PropertyTableMouseHandler
{
  final LadderTable ladder;
  private LadderRow hoverRow;
  /** The orders being dragged to another price, or null. */
  private List<MWOrder> dragOrders;

  LadderCursor(LadderTable ladder, Node node)
  {
    super(node, ladder);
    this.ladder = ladder;
  }

  LadderRow getHoverRow() { return hoverRow; }

  /** Forgets the row under the mouse and any drag, as when the rows are rebuilt. */
  void clear()
  {
    hoverRow = null;
    dragOrders = null;
  }

  /** Shows whether clicks trade. */
  void update() { updateCursor(null); }

  private boolean isArmed()
  {
    DomPanel panel = ladder.getSource();
    return panel != null && panel.getEscapeToggle().activeProperty().get();
  }

  @Override
  public void mouseMoved(MouseEvent e)
  {
    super.mouseMoved(e);
    Object row = ladder.getItemAt(e.getX(), e.getY());
    if (row != hoverRow) {
      hoverRow = (LadderRow)row;
      ladder.refreshView();
    }
  }

  @Override
  public void mouseClicked(MouseEvent e)
  {
    Object item = ladder.getItemAt(e.getX(), e.getY());
    AbstractColumn col = ladder.getColumnAt(e.getX());
    if (!(item instanceof LadderRow row) || col == null) {
      if (e.getButton() == MouseButton.PRIMARY) super.mouseClicked(e);
      return;
    }
    String prop = col.getProperty();
    if (Util.compare(prop, "notes")) {
      editNote(row);
      return;
    }
    Boolean buy = sideOf(prop);
    if (e.getButton() == MouseButton.SECONDARY) {
      List<MWOrder> orders = ordersAt(row, buy);
      if (!orders.isEmpty()) ladder.getSource().runAction(() -> { for (MWOrder o : orders) OrderActions.cancelOrder(o); });
      return;
    }
    if (buy == null || e.getButton() != MouseButton.PRIMARY || !isArmed()) return;
    placeOrder(row, buy);
  }

  /** The table sends a right press here, not to mouseClicked: on the ladder it cancels the row's orders. */
  @Override
  public void showContextMenu(MouseEvent e) { mouseClicked(e); }

  /** true for the buy side columns, false for the sell side, null for the others. */
  static Boolean sideOf(String property)
  {
    if (Util.in(property, "buyOrders", "bidSize")) return Boolean.TRUE;
    if (Util.in(property, "sellOrders", "askSize")) return Boolean.FALSE;
    return null;
  }

  /** The order type for a click at the price: limit below the ask (buys) or above the bid (sells), else stop. */
  static OrderType orderTypeAt(boolean buy, float price, float bid, float ask)
  {
    if (buy) return ask > 0 && price >= ask ? OrderType.STP : OrderType.LMT;
    return bid > 0 && price <= bid ? OrderType.STP : OrderType.LMT;
  }

  private void placeOrder(LadderRow row, boolean buy)
  {
    DomPanel panel = ladder.getSource();
    float price = row.price;
    OrderType type = orderTypeAt(buy, price, ladder.ticker.getBidPrice(), ladder.ticker.getAskPrice());
    float qty = panel.getQuantity();
    panel.runAction(() -> AccountService.placeOrderAt(panel.getActiveTicker(), panel.getAccount(), buy, type, qty, price, panel.getTif(), panel.getExitStrategy(), panel));
  }

  /** The working orders on the row, of the side (or both when null). */
  List<MWOrder> ordersAt(LadderRow row, Boolean buy)
  {
    List<MWOrder> list = new ArrayList<>();
    List orders = (List)ladder.orderGroups.get(row.priceInt);
    if (orders != null)
      for (MWOrder o : (List<MWOrder>)orders) if (buy == null || o.isBuy() == buy) list.add(o);
    return list;
  }

  @Override
  public void dragStarted(MouseEvent e)
  {
    dragOrders = null;
    Object item = ladder.getItemAt(e.getX(), e.getY());
    AbstractColumn col = ladder.getColumnAt(e.getX());
    if (item instanceof LadderRow row && col != null && isArmed() && Util.in(col.getProperty(), "buyOrders", "sellOrders", "orders")) {
      List<MWOrder> orders = ordersAt(row, sideOf(col.getProperty()));
      if (!orders.isEmpty()) {
        dragOrders = orders;
        return;
      }
    }
    super.dragStarted(e);
  }

  @Override
  public void dragged(MouseEvent e)
  {
    if (dragOrders == null) {
      super.dragged(e);
      return;
    }
    Object item = ladder.getItemAt(e.getX(), e.getY());
    if (item != hoverRow && item instanceof LadderRow) {
      hoverRow = (LadderRow)item;
      ladder.refreshView();
    }
  }

  @Override
  public void dragEnded(MouseEvent e)
  {
    List<MWOrder> orders = dragOrders;
    dragOrders = null;
    if (orders == null) {
      super.dragEnded(e);
      return;
    }
    Object item = ladder.getItemAt(e.getX(), e.getY());
    if (!(item instanceof LadderRow row)) return;
    DomPanel panel = ladder.getSource();
    for (MWOrder o : orders)
      if (ladder.orderPrice(o) != row.price) panel.runAction(() -> OrderActions.moveOrder(o, row.price, panel));
  }

  private void editNote(LadderRow row)
  {
    OrderEntry note = ladder.getOrderAt(row.priceInt);
    TextInputDialog dialog = new TextInputDialog(note == null ? "" : note.getText());
    dialog.setTitle(ThemeManager.translate("TITLE_DOM_NOTE"));
    dialog.setHeaderText(ladder.formatPrice(row.price));
    dialog.showAndWait().ifPresent(text -> {
      if (Util.isEmpty(text)) ladder.removeOrderAt(row.priceInt);
      else if (note != null) note.setText(text);
      else ladder.addOrder(row.priceInt, new OrderEntry(text));
      ladder.invalidateLayout();
      UIUtil.runLater(() -> ladder.getSource().updateNotes());
    });
  }
}
