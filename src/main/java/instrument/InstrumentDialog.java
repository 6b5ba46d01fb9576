/*
 * Builds a dialog titled with the instrument's display symbol that lists its symbol, key, minimum
 * tick and quantity increment, with a single close button.
 */
package instrument;

import com.melsanex.platform.common.ThemeManager;
import com.melsanex.platform.databean.MWInstrument;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

/** Shows the definition of an instrument. */
public class InstrumentDialog extends Dialog<ButtonType>
{
  public InstrumentDialog(MWInstrument instr)
  {
    setTitle(ThemeManager.translate("EDIT_INSTRUMENT") + " - " + instr.getSymbolDisplay());
    GridPane grid = new GridPane();
    grid.setHgap(10);
    grid.setVgap(4);
    // Each row pairs a translation key for the label with the instrument's value as text; the loop
    // places them in columns 0 and 1 of row i.
    String[][] rows = { { "LBL_SYMBOL", instr.getSymbol() }, { "LBL_KEY", instr.getKey() },
        { "LBL_MIN_TICK", String.valueOf(instr.getMinTick()) }, { "LBL_QUANTITY_INC", String.valueOf(instr.getQuantityInc()) } };
    for (int i = 0; i < rows.length; i++)
    {
      grid.add(new Label(ThemeManager.translate(rows[i][0])), 0, i);
      grid.add(new Label(rows[i][1]), 1, i);
    }
    getDialogPane().setContent(grid);
    getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
  }
}
