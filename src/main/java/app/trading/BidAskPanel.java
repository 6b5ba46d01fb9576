/*
 * Label that shows the panel's signed position and average price, such as "+2 @ 101.25", and
 * redraws whenever either context property changes. destroy must be called when the label is
 * dropped so that the properties stop calling it.
 */
package app.trading;

import com.melsanex.platform.databean.MWInstrument;

import javafx.beans.InvalidationListener;
import javafx.scene.control.Label;

/** Shows the trading panel's position: its signed size and average price, e.g. "+2 @ 101.25". */
public class BidAskPanel extends Label
{
  private final TradeContext context;
  /**
   * One listener serves both properties, and any invalidation re-renders the label on the FX
   * thread.
   */
  private final InvalidationListener listener = o -> com.melsanex.common.ui.UIUtil.runOnFxThread(this::refresh);

  public BidAskPanel(TradeContext context)
  {
    this.context = context;
    getStyleClass().add("position-label");
    setMinWidth(context.scale(90));
    context.positionProperty().addListener(listener);
    context.avgPriceProperty().addListener(listener);
    refresh();
  }

  private void refresh()
  {
    float qty = context.positionProperty().get();
    // A flat position shows "0" and clears the colour; the average price is not read.
    if (qty == 0) {
      setText("0");
      setStyle("");
      return;
    }
    MWInstrument instr = context.getSelectedInstrument();
    float avg = context.avgPriceProperty().get();
    String price = instr == null ? Float.toString(avg) : instr.formatShort(avg);
    setText((qty > 0 ? "+" : "") + com.melsanex.common.Util.shorten(Float.toString(qty)) + " @ " + price);
    setStyle(qty > 0 ? "-fx-text-fill: #2d6cc0;" : "-fx-text-fill: #c0392b;");
  }

  public void destroy()
  {
    context.positionProperty().removeListener(listener);
    context.avgPriceProperty().removeListener(listener);
  }
}
