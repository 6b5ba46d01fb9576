/*
 * Makes one bottom-panel control for a trading context. Each widget type becomes an order button,
 * a quantity panel, a TIF chooser or an exit strategy panel. The button actions read the context's
 * account, quantity, TIF, exit strategy and ticker or selected instrument only when clicked, so
 * they act on the panel's current choices. Each node is tagged with its type and context and then
 * given to the context to manage.
 */
package bottompanel;

import app.trading.TradeContext;

import chart.ExitStrategyPanel;

import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.common.Enums.TPWidget;
import com.melsanex.platform.common.OrderActions;
import com.melsanex.platform.service.AccountService;

import controls.QuantityPanel;

import javafx.scene.Node;
import javafx.scene.control.ComboBox;

/** One control of a bottom panel: an order button, the quantity, the TIF or the exit strategy. */
public class BottomPanelWidget
{
  /**
   * Fixed at construction; createNode switches on it.
   */
  private final TPWidget type;

  public BottomPanelWidget(TPWidget type) { this.type = type; }

  public boolean hasWidgetType(TPWidget t) { return type == t; }

  /** The control, acting on the panel; it is registered with the panel, whose trading state enables it. */
  public Node createNode(TradeContext c)
  {
    // This switch expression has no default, so a constant added to TPWidget needs a case here or
    // the code does not compile.
    Node node = switch (type) {
      case BUY_MKT -> c.createBuyButton("BTN_BUY_MKT", e -> AccountService.buyMarket(c.getEffectiveTicker(), c.getAccount(), c.getQuantity(), c.getTif(), c.getExitStrategy(), c));
      case SELL_MKT -> c.createSellButton("BTN_SELL_MKT", e -> AccountService.sellMarket(c.getEffectiveTicker(), c.getAccount(), c.getQuantity(), c.getTif(), c.getExitStrategy(), c));
      case BUY_BID -> c.createBuyButton("BTN_BUY_BID", e -> AccountService.buyAtBid(c.getEffectiveTicker(), c.getAccount(), c.getQuantity(), c.getTif(), 0, c.getExitStrategy(), c));
      case SELL_ASK -> c.createSellButton("BTN_SELL_ASK", e -> AccountService.sellAtAsk(c.getEffectiveTicker(), c.getAccount(), c.getQuantity(), c.getTif(), 0, c.getExitStrategy(), c));
      // Cancel-all and flatten-all act directly and are made with createGlobalButton; flatten,
      // reverse and break-even below run inside c.runAction.
      case CANCEL_ALL -> c.createGlobalButton("BTN_CANCEL_ALL", e -> OrderActions.cancelAll(c.getSelectedInstrument(), c.getAccount(), c));
      case FLATTEN -> c.createButton("BTN_FLATTEN", e -> c.runAction(() -> AccountService.flatten(c.getAccount(), c.getSelectedInstrument(), true, c)));
      case FLATTEN_ALL -> c.createGlobalButton("BTN_FLATTEN_ALL", e -> OrderActions.flattenAll(c.getSelectedInstrument(), c.getAccount(), c));
      case REVERSE -> c.createButton("BTN_REVERSE", e -> c.runAction(() -> AccountService.reverse(c.getAccount(), c.getSelectedInstrument(), c)));
      case BREAK_EVEN -> c.createButton("BTN_BREAK_EVEN", e -> c.runAction(() -> AccountService.breakEven(c.getAccount(), c.getSelectedInstrument(), 0, c)));
      case QUANTITY -> new QuantityPanel(c.selectedInstrumentProperty(), c.quantityProperty(), c.autoExitProperty());
      case TIF_CHOOSER -> {
        ComboBox<TIF> tif = new ComboBox<>();
        tif.getItems().setAll(TIF.DAY, TIF.GTC, TIF.IOC, TIF.FOK);
        // The two-way binding keeps the box and the context's TIF in step, so the order buttons
        // read the TIF shown here.
        tif.valueProperty().bindBidirectional(c.tifProperty());
        yield tif;
      }
      case EXIT_STRATEGY -> new ExitStrategyPanel(c);
    };
    // The tags let code that holds only the node find its widget type and trading context.
    node.getProperties().put("WIDGET_TYPE", type);
    node.getProperties().put("TRADE_CONTEXT", c);
    c.addManagedNode(node);
    return node;
  }
}
