package ladder;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Follows the ladder's ticker: a quote change repaints the rows of the old and new price, and the
 * first usable quote of a ticker that had none builds the rows around it.
 */
class TickerPropertyListener implements PropertyChangeListener
{
  final LadderTable table;

  TickerPropertyListener(LadderTable table) { this.table = table; }

  @Override
  public void propertyChange(PropertyChangeEvent e)
  {
    if (table.ticker == null) return;
    if (table.zeroMid || table.model.isEmpty()) {
      if (table.ticker.getMidOrLast() == 0) return;
      table.zeroMid = false;
      table.scheduleRepaint();
      return;
    }
    if (e.getOldValue() instanceof Number o) table.markRowAt(table.roundPrice(o.floatValue(), null));
    if (e.getNewValue() instanceof Number n) table.markRowAt(table.roundPrice(n.floatValue(), null));
    table.refreshView();
  }
}
