package controls;

import app.trading.TradeContext;

import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.layout.HBox;

/** The user's own action buttons of a trading panel; each runs its action against the panel. */
public class ActionBar extends HBox
{
  /** One user action: a label and what it does to the panel. */
  public record Action(String label, java.util.function.Consumer<TradeContext> run) {}

  public ActionBar(TradeContext context) { this(context, List.of()); }

  public ActionBar(TradeContext context, List<Action> actions)
  {
    super(2);
    for (Action a : actions) {
      Button b = new Button(a.label());
      b.setOnAction(e -> a.run().accept(context));
      getChildren().add(b);
    }
  }
}
