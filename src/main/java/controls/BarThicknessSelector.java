package controls;

import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;

/** The width of the bars' lines, 0.5 to 5 pixels. */
public class BarThicknessSelector extends Spinner<Double>
{
  public BarThicknessSelector(float width)
  {
    setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(0.5, 5, width <= 0 ? 1 : width, 0.5));
    setPrefWidth(80);
  }
}
