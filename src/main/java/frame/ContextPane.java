package frame;

import javafx.geometry.Pos;
import javafx.scene.layout.HBox;

/** The bar at the bottom of a window: its info, tool and status parts side by side. */
public class ContextPane extends HBox
{
  public ContextPane()
  {
    setAlignment(Pos.CENTER_LEFT);
    getStyleClass().add("context-pane");
  }
}
