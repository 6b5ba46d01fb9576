/*
 * Label that shows the spread of the ticker orders go to, in ticks, for example "(2)". follow
 * re-attaches the quote listener whenever the context's ticker or selected instrument changes, so
 * quotes from the old ticker stop updating the label.
 */
package app.trading;

import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.Ticker;

import java.beans.PropertyChangeListener;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.Label;

/** Shows the spread of the traded instrument: ask minus bid, in ticks. */
public class SpreadBar extends Label
{
  private final TradeContext context;
  private Ticker ticker;
  private final PropertyChangeListener quoteListener = e -> UIUtil.runOnFxThread(this::refresh);
  private final ChangeListener tickerListener = (obs, o, n) -> follow();

  public SpreadBar(TradeContext context)
  {
    this.context = context;
    getStyleClass().add("spread-label");
    setMinWidth(context.scale(40));
    context.tickerProperty().addListener(tickerListener);
    context.selectedInstrumentProperty().addListener(tickerListener);
    follow();
  }

  private void follow()
  {
    // Detaches from the old ticker first so that only the current ticker's quotes refresh the
    // label.
    if (ticker != null) ticker.removePropertyChangeListener(quoteListener);
    ticker = context.getEffectiveTicker();
    if (ticker != null) ticker.addPropertyChangeListener(quoteListener);
    UIUtil.runOnFxThread(this::refresh);
  }

  private void refresh()
  {
    // Reads the field once, since follow may swap it.
    Ticker t = ticker;
    // The label stays blank until both sides are quoted above zero.
    if (t == null || t.getBidPrice() <= 0 || t.getAskPrice() <= 0) {
      setText("");
      return;
    }
    MWInstrument instr = t.getInstrument();
    // The spread is the difference of the tick indexes; for example, bid 100.25 and ask 100.75 on
    // a 0.25 tick give 2.
    int ticks = instr.priceToInt(t.getAskPrice()) - instr.priceToInt(t.getBidPrice());
    setText("(" + ticks + ")");
  }

  public void destroy()
  {
    context.tickerProperty().removeListener(tickerListener);
    context.selectedInstrumentProperty().removeListener(tickerListener);
    if (ticker != null) ticker.removePropertyChangeListener(quoteListener);
    ticker = null;
  }
}
