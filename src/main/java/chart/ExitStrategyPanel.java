/*
 * Lays out, in a row spaced 5 apart, a check box for attaching exits and a choice of every exit
 * strategy, both bound both ways to the trade context, so a change in the panel or in the context
 * shows in the other.
 */
package chart;

import app.trading.TradeContext;

import com.melsanex.platform.databean.ExitStrategy;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.HBox;

/** Picks the exit strategy a trading panel attaches to its new orders, and switches attaching on or off. */
public class ExitStrategyPanel extends HBox
{
  public ExitStrategyPanel(TradeContext context)
  {
    super(5);
    setAlignment(Pos.CENTER);
    setPadding(new Insets(2, 5, 2, 5));
    ComboBox<ExitStrategy> strategies = new ComboBox<>();
    strategies.getItems().setAll(ExitStrategy.getAll());
    strategies.valueProperty().bindBidirectional(context.exitStrategyProperty());
    CheckBox attach = new CheckBox(context.translate("LBL_EXIT_STRATEGY"));
    attach.selectedProperty().bindBidirectional(context.autoExitProperty());
    // The choice is greyed out while attaching is off and follows the check box each time it
    // changes.
    strategies.disableProperty().bind(attach.selectedProperty().not());
    getChildren().setAll(attach, strategies);
  }
}
