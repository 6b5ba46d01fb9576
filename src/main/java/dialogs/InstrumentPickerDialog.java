/*
 * Shows every instrument from MWInstrument.getAll in a multi-select list with OK and Cancel
 * buttons. The result converter records whether OK closed the dialog, so callers check isCancelled
 * before reading getSelectedInstruments.
 */
package dialogs;

import com.melsanex.platform.common.ThemeManager;
import com.melsanex.platform.databean.MWInstrument;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;

/** Lets the user pick instruments among those known. */
public class InstrumentPickerDialog extends Dialog<ButtonType>
{
  private final ListView<MWInstrument> list = new ListView<>();
  /**
   * Starts true, so the dialog counts as cancelled until the result converter has run.
   */
  private boolean cancelled = true;

  public InstrumentPickerDialog()
  {
    setTitle(ThemeManager.translate("IMPORT_INSTRUMENTS"));
    list.getItems().setAll(MWInstrument.getAll());
    list.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
    getDialogPane().setContent(list);
    getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
    setResultConverter(b -> {
      // Any button other than OK, Cancel included, marks the dialog cancelled.
      cancelled = b != ButtonType.OK;
      return b;
    });
  }

  public boolean isCancelled() { return cancelled; }

  /**
   * Returns a copy of the selection, which later selection changes leave as it is.
   */
  public List<MWInstrument> getSelectedInstruments() { return new ArrayList<>(list.getSelectionModel().getSelectedItems()); }
}
