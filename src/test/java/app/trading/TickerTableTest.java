/*
 * Checks that a TickerTable shows one row for a LiveTicker, and that its bid, ask and spread
 * columns read the quotes set before the table was built.
 */
package app.trading;

import static app.trading.StandInSession.fx;
import static org.junit.jupiter.api.Assertions.*;

import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.service.TickType;

import javafx.scene.control.TableColumn;

import org.junit.jupiter.api.Test;

/** The quote table of an instrument. */
class TickerTableTest
{
  @Test
  void tableShowsTheQuotesOfTheInstrument() throws Exception
  {
    app.trading.StandInSession.startFx();
    MWInstrument instr = app.trading.StandInSession.instrument("TTT", 9704, 0.25);
    LiveTicker t = LiveTicker.get(instr);
    t.update(TickType.BID_PRICE, 100);
    t.update(TickType.ASK_PRICE, 100.5);
    // The table is made on the JavaFX thread with fx; bid and ask read back as floats, and the
    // spread as a double of 0.5.
    TickerTable table = fx(() -> { TickerTable x = new TickerTable(); x.setInstrument(t); return x; });
    assertEquals(1, table.getItems().size());
    assertEquals(100f, value(table, "bidPrice"));
    assertEquals(100.5f, value(table, "askPrice"));
    assertEquals(0.5, value(table, "spread"));
  }

  static Object value(TickerTable table, String id)
  {
    // Finds the column by its id and reads its cell in row 0; fail throws, so its return only
    // satisfies the compiler.
    for (Object c : table.getColumns())
      if (id.equals(((TableColumn)c).getId())) return ((TableColumn)c).getCellObservableValue(0).getValue();
    return fail("no column " + id);
  }
}
