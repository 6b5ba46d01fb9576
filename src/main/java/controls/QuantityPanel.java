package controls;

import com.melsanex.common.Util;
import com.melsanex.platform.databean.MWInstrument;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.FloatProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.layout.HBox;

/**
 * The order quantity of a trading panel, typed or stepped by the instrument's quantity increment.
 * It follows and sets the panel's quantity, and is disabled while the given flag is set (an exit
 * strategy then decides the quantity).
 */
public class QuantityPanel extends HBox
{
  private final ObjectProperty instrument;
  private FloatProperty quantity;
  private final BooleanProperty disabled;
  final Spinner<Double> spinner = new Spinner<>();
  private final SpinnerValueFactory.DoubleSpinnerValueFactory factory = new SpinnerValueFactory.DoubleSpinnerValueFactory(0, 1e9, 1, 1);
  private boolean updating;

  private final ChangeListener instrumentListener = (obs, o, n) -> updateStep();
  private final ChangeListener<Number> quantityListener = (obs, o, n) -> show(n.floatValue());
  private final ChangeListener<Boolean> disabledListener = (obs, o, n) -> setDisable(n);
  private final ChangeListener<Double> spinnerListener = (obs, o, n) -> {
    if (updating || n == null) return;
    this.quantity.set(n.floatValue());
  };

  public QuantityPanel(ObjectProperty instrument, FloatProperty quantity, BooleanProperty disabled)
  {
    this.instrument = instrument;
    this.quantity = quantity;
    this.disabled = disabled;
    spinner.setValueFactory(factory);
    spinner.setEditable(true);
    spinner.setPrefWidth(90);
    // a typed value counts once the field loses the focus or Enter is pressed
    spinner.getEditor().setOnAction(e -> commitText());
    spinner.focusedProperty().addListener((obs, o, n) -> { if (!n) commitText(); });
    getChildren().add(spinner);
    updateStep();
    show(quantity.get());
    instrument.addListener(instrumentListener);
    quantity.addListener(quantityListener);
    spinner.valueProperty().addListener(spinnerListener);
    if (disabled != null) {
      disabled.addListener(disabledListener);
      setDisable(disabled.get());
    }
  }

  private void commitText()
  {
    try {
      factory.setValue(Double.parseDouble(spinner.getEditor().getText().trim()));
    }
    catch (NumberFormatException e) {
      show(quantity.get());
    }
  }

  private void updateStep()
  {
    MWInstrument i = (MWInstrument)instrument.get();
    factory.setAmountToStepBy(i == null ? 1 : i.getQuantityInc());
  }

  private void show(float qty)
  {
    updating = true;
    factory.setValue((double)qty);
    spinner.getEditor().setText(Util.shorten(Float.toString(qty)));
    updating = false;
  }

  /** The quantity shown, which orders are placed with. */
  public float getQuantity() { return quantity.get(); }

  public float getQuantityValue() { return getQuantity(); }

  public void destroy()
  {
    instrument.removeListener(instrumentListener);
    quantity.removeListener(quantityListener);
    if (disabled != null) disabled.removeListener(disabledListener);
  }
}
