package app.trading;

import javafx.beans.InvalidationListener;
import javafx.scene.control.Label;

/** Shows the profit or loss of the trading panel's position, green above zero and red below. */
public class PlBar extends Label
{
  private final TradeContext context;
  private final InvalidationListener listener = o -> com.melsanex.common.ui.UIUtil.runOnFxThread(this::refresh);

  public PlBar(TradeContext context)
  {
    this.context = context;
    getStyleClass().add("pl-label");
    setMinWidth(context.scale(80));
    context.plProperty().addListener(listener);
    refresh();
  }

  private void refresh()
  {
    double pl = context.plProperty().get();
    setText(String.format("%,.2f", pl));
    setStyle(pl > 0 ? "-fx-text-fill: #1e9e48;" : pl < 0 ? "-fx-text-fill: #c0392b;" : "");
  }

  public void destroy() { context.plProperty().removeListener(listener); }
}
