package controls;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;

/**
 * A panel of settings controls (spinners, choice boxes) laid out by the subclass; applySettings
 * writes the controls back. Its texts are translated by the window it is shown in.
 */
public abstract class JsonSettingsReader extends BorderPane
{
  protected final ColumnMenuItemSource source;
  private final List<Spinner<?>> spinners = new ArrayList<>();

  protected JsonSettingsReader(ColumnMenuItemSource source)
  {
    this.source = source;
    disabledProperty().addListener(o -> updateDisabledState());
  }

  /** Writes the controls' values to the settings. */
  public abstract void applySettings();

  /** Enables or disables the controls as the panel is. */
  public void updateDisabledState() { }

  /** True while a spinner holds text that is no number. */
  public boolean hasErrors()
  {
    for (Spinner<?> s : spinners)
    {
      try { s.getValueFactory().getConverter().fromString(s.getEditor().getText()); }
      catch (RuntimeException ex) { return true; }
    }
    return false;
  }

  protected Spinner<Integer> createIntSpinner(int value, int min, int max, int step) { return add(new Spinner<>(min, max, value, step)); }

  protected Spinner<Double> createDoubleSpinner(double value, double min, double max, double step) { return add(new Spinner<>(min, max, value, step)); }

  private <T> Spinner<T> add(Spinner<T> s)
  {
    s.setEditable(true);
    s.setPrefWidth(100);
    spinners.add(s);
    return s;
  }

  protected ComboBox createComboBox(Object[] items, Object value)
  {
    ComboBox c = new ComboBox();
    c.getItems().setAll(items);
    c.setValue(value);
    return c;
  }

  protected GridPane createGridPane()
  {
    GridPane g = new GridPane();
    g.setHgap(8);
    g.setVgap(6);
    return g;
  }

  protected Label createLabel(String key) { return new Label(source.translate(key)); }

  /** Puts the focus on the node once the layout is done. */
  protected void focusNode(Node node) { Platform.runLater(node::requestFocus); }
}
