/*
 * Order ticket that either builds a new order from its fields or edits the quantity and price of
 * an existing one. In both cases the order is sent only after the dialog closes with OK. For an
 * existing order the other fields show its values but are disabled, so only quantity and price can
 * change it. The owner argument is not used.
 */
package app.trading;

import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.common.OrderActions;
import com.melsanex.platform.common.ThemeManager;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.service.AccountService;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

/**
 * The order ticket: a new order (account, instrument, buy or sell, type, quantity, price, TIF) or
 * the quantity and price of an order that exists. OK sends it.
 */
public class OrderDialog extends Dialog<ButtonType>
{
  private final MWOrder order;
  private final ComboBox<Account> account = new ComboBox<>();
  private final ComboBox<MWInstrument> instrument = new ComboBox<>();
  private final ComboBox<String> side = new ComboBox<>();
  private final ComboBox<OrderType> type = new ComboBox<>();
  private final ComboBox<TIF> tif = new ComboBox<>();
  private final TextField quantity = new TextField(), price = new TextField();

  public OrderDialog(MWOrder order) { this(order, null); }

  /** owner: what the ticket was opened from (a chart); the ticket does not depend on it. */
  public OrderDialog(MWOrder order, Object owner)
  {
    this.order = order;
    setTitle(ThemeManager.translate(order == null ? "CREATE_ORDER" : "EDIT_ORDER_TICKET"));
    account.getItems().setAll(AccountService.getVisibleAccounts(null));
    instrument.getItems().setAll(MWInstrument.getAll());
    side.getItems().setAll("BUY", "SELL");
    type.getItems().setAll(OrderType.MKT, OrderType.LMT, OrderType.STP);
    tif.getItems().setAll(TIF.DAY, TIF.GTC, TIF.IOC, TIF.FOK);
    if (order == null)
    {
      // New orders default to the first visible account, buy, market and GTC; no instrument is
      // preselected.
      if (!account.getItems().isEmpty()) account.setValue(account.getItems().get(0));
      side.setValue("BUY");
      type.setValue(OrderType.MKT);
      tif.setValue(TIF.GTC);
    }
    else
    {
      account.setValue(order.getAccount());
      instrument.setValue(order.getAcctInstrument());
      side.setValue(order.isBuy() ? "BUY" : "SELL");
      type.setValue(order.getType());
      tif.setValue(order.getTif());
      quantity.setText(Util.formatDouble(order.getQuantity()));
      price.setText(Util.formatDouble(order.getTriggerPrice()));
      for (javafx.scene.Node n : new javafx.scene.Node[] { account, instrument, side, type, tif }) n.setDisable(true);
    }
    GridPane grid = new GridPane();
    grid.setHgap(8);
    grid.setVgap(4);
    // Each pair is a label key and its control, laid out with the label in column 0 and the
    // control in column 1 of row i.
    Object[][] rows = { { "LBL_ACCOUNT", account }, { "LBL_INSTRUMENT", instrument }, { "LBL_ACTION", side }, { "LBL_TYPE", type },
        { "LBL_QUANTITY", quantity }, { "LBL_PRICE", price }, { "LBL_TIF", tif } };
    for (int i = 0; i < rows.length; i++)
    {
      grid.add(new Label(ThemeManager.translate((String) rows[i][0])), 0, i);
      grid.add((javafx.scene.Node) rows[i][1], 1, i);
    }
    getDialogPane().setContent(grid);
    getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
    // Runs on close rather than in a result converter, so the ticket is already gone when the
    // order is sent or an error is shown.
    setOnHidden(e -> { if (getResult() == ButtonType.OK) send(); });
  }

  private void send()
  {
    try
    {
      float qty = Util.toFloat(quantity.getText());
      // A blank price becomes 0, for example for a market order.
      float p = Util.isEmpty(price.getText()) ? 0 : Util.toFloat(price.getText());
      if (order == null)
      {
        // The side box gives buy when it reads "BUY" and sell otherwise; the order goes to the
        // ticker of the chosen instrument.
        MWOrder o = AccountService.createOrder(LiveTicker.get(instrument.getValue()), account.getValue(), "BUY".equals(side.getValue()), type.getValue(), qty, p, tif.getValue());
        AccountService.placeOrder(o, null);
      }
      else
      {
        order.setQuantity(qty);
        // The single price field goes to the stop price of stop orders and to the limit price of
        // all other orders.
        if (order.isStop()) order.setStopPrice(p);
        else order.setLimitPrice(p);
        // Marks the order as changed before it is transmitted again.
        order.setAdjusted(true);
        OrderActions.transmitOrder(order);
      }
    }
    catch (Exception ex)
    {
      // Any failure in parsing, creating or sending shows its translated message in an error
      // alert.
      new Alert(Alert.AlertType.ERROR, ThemeManager.translate(Util.getMessage(ex))).show();
    }
  }
}
