/*
 * Dialog that edits an instrument's preset quantities and default quantity and, on OK, writes them
 * into a preset the instrument owns and registers it. The fields open with the instrument's
 * current values. With no instrument they open empty, the title has no symbol and OK changes
 * nothing.
 */
package app.trading;

import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.common.ThemeManager;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.OrderPreset;

import presets.ListenerRegistry;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

/**
 * Edits the order presets of an instrument: the preset quantities offered by the quick-send tabs
 * and the default quantity. Saving registers the preset, which refreshes the open panels.
 */
public class InstrumentConfigDialog extends Dialog<ButtonType>
{
  final TextField quantities = new TextField();
  final TextField defaultQuantity = new TextField();
  private final MWInstrument instrument;

  public InstrumentConfigDialog(MWInstrument instrument)
  {
    this.instrument = instrument;
    setTitle(ThemeManager.translate("LBL_ORDER_PRESETS") + (instrument == null ? "" : " - " + instrument.getSymbol()));
    quantities.setPromptText("1, 2, 5");
    if (instrument != null) {
      quantities.setText(Util.separate(instrument.getPresetQuantities(), ", ", q -> Util.shorten(q.toString())));
      defaultQuantity.setText(Util.shorten(Float.toString(instrument.getDefaultQuantity())));
    }
    GridPane grid = new GridPane();
    grid.setHgap(8);
    grid.setVgap(8);
    grid.addRow(0, new Label(ThemeManager.translate("LBL_PRESET_QUANTITIES")), quantities);
    grid.addRow(1, new Label(ThemeManager.translate("LBL_DEFAULT_QUANTITY")), defaultQuantity);
    getDialogPane().setContent(grid);
    getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
    // Saving happens only for OK; the pressed button is still returned as the result.
    setResultConverter(b -> {
      if (b == ButtonType.OK) save();
      return b;
    });
  }

  /** Stores the entered values in the instrument's own preset; entries that are no positive number are dropped. */
  void save()
  {
    if (instrument == null) return;
    List<Float> list = new ArrayList<>();
    // Each comma-separated entry is trimmed and parsed. For example, "1, 2, x, -3, 2" gives [1.0,
    // 2.0] in the order entered, logs "x" and silently drops -3 and the repeated 2.
    for (String s : Util.tokenize(quantities.getText(), ',')) {
      try {
        float q = Float.parseFloat(s.trim());
        if (q > 0 && !list.contains(q)) list.add(q);
      }
      catch (NumberFormatException e) { Util.log.info("not a quantity: " + s); }
    }
    OrderPreset preset = instrument.getOrderPreset();
    // A missing preset, or one with no instrument of its own, is replaced by a new preset for this
    // instrument. The new preset keeps the old preset's order type and quantity increment, or uses
    // limit orders when there was no preset.
    if (preset == null || preset.getInstrument() == null) {
      OrderPreset own = new OrderPreset(instrument, instrument.getType());
      own.setOrderType(preset == null ? OrderType.LMT : preset.getOrderType());
      if (preset != null) own.setQuantityInc(preset.getQuantityInc());
      preset = own;
    }
    // An empty list leaves the preset's current quantities, and an unparsable or non-positive
    // default leaves its current quantity.
    if (!list.isEmpty()) preset.setQuantities(list);
    try {
      float def = Float.parseFloat(defaultQuantity.getText().trim());
      if (def > 0) preset.setQuantity(def);
    }
    catch (NumberFormatException e) { Util.log.info("not a quantity: " + defaultQuantity.getText()); }
    ListenerRegistry.register(preset);
  }
}
