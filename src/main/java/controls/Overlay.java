package controls;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.layout.StackPane;

/**
 * The layer of a dialog that shows a pane (a message, an error) over the dialog's content, which
 * it shades and keeps from input while the pane is up.
 */
public class Overlay extends StackPane
{
  private static final String ON_HIDDEN = "overlay.onHidden";

  public Overlay()
  {
    setVisible(false);
    setStyle("-fx-background-color: rgba(0, 0, 0, 0.35);");
  }

  /** Shows the pane over the content, in place of the one shown before. */
  public void showPane(Node pane)
  {
    hidePane();
    StackPane.setAlignment(pane, Pos.CENTER);
    getChildren().setAll(pane);
    setVisible(true);
  }

  /** Hides the pane shown; what it asked to run when hidden (onHidden) runs. */
  public void hidePane()
  {
    if (getChildren().isEmpty()) return;
    Node pane = getChildren().get(0);
    getChildren().clear();
    setVisible(false);
    Object r = pane.getProperties().remove(ON_HIDDEN);
    if (r instanceof Runnable run) run.run();
  }

  /** Runs the task once the pane is hidden. */
  public static void onHidden(Node pane, Runnable task) { pane.getProperties().put(ON_HIDDEN, task); }
}
