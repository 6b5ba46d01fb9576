package controls;

import javafx.scene.control.Spinner;

/** The number of lines a drawing shows (e.g. a channel's parallel lines), 1 to 10. */
public class LinesEditor extends Spinner<Integer>
{
  public LinesEditor() { super(1, 10, 2); setPrefWidth(80); }

  public int getLines() { return getValue(); }

  public void setLines(int n) { getValueFactory().setValue(Math.max(1, Math.min(10, n))); }
}
