package control;

import javafx.event.EventHandler;
import javafx.scene.input.InputEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;

/** Hands a node's mouse and scroll events to its current table controller. */
public class InputHandler implements EventHandler<InputEvent>
{
  private TableController controller;

  public TableController getController() { return controller; }

  public void setController(TableController controller)
  {
    if (this.controller != null) this.controller.reset();
    this.controller = controller;
  }

  /** Forgets any drag in progress. */
  public void reset() { if (controller != null) controller.reset(); }

  @Override
  public void handle(InputEvent e)
  {
    TableController c = controller;
    if (c == null) return;
    if (e instanceof MouseEvent me) c.handleMouse(me);
    else if (e instanceof ScrollEvent se) c.handleScroll(se);
  }
}
