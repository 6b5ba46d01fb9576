package control;

import com.melsanex.common.Enums;
import com.melsanex.common.ui.fx.CursorProvider;
import com.melsanex.common.util.Destroyable;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;

/**
 * The mouse behaviour of a painted table: turns the node's mouse and scroll events into presses,
 * clicks, double clicks, drags and context menu requests, and names the cursor to show.
 */
public class TableController implements Destroyable
{
  protected final Node node;
  private final ObjectProperty<CursorProvider> cursor = new SimpleObjectProperty<>();
  private boolean dragging;

  public TableController(Node node) { this.node = node; }

  public Node getNode() { return node; }

  public ObjectProperty<CursorProvider> cursorProperty() { return cursor; }

  public void setCursor(CursorProvider c) { cursor.set(c); }

  public void resetCursor() { cursor.set(Enums.Cursor.DEFAULT); }

  /** The cursor for the mouse where the event happened. */
  public CursorProvider getCursor(MouseEvent e) { return Enums.Cursor.DEFAULT; }

  public void updateCursor(MouseEvent e) { setCursor(e == null ? Enums.Cursor.DEFAULT : getCursor(e)); }

  /** Forgets a drag in progress (the node lost the mouse). */
  public void reset() { dragging = false; }

  @Override
  public void destroy() { }

  public void handleMouse(MouseEvent e)
  {
    if (e.getEventType() == MouseEvent.MOUSE_PRESSED)
    {
      dragging = false;
      if (e.isPopupTrigger() || e.getButton() == MouseButton.SECONDARY) showContextMenu(e);
      else mousePressed(e);
    }
    else if (e.getEventType() == MouseEvent.MOUSE_DRAGGED)
    {
      if (e.getButton() != MouseButton.PRIMARY && !e.isPrimaryButtonDown()) return;
      if (!dragging)
      {
        dragging = true;
        dragStarted(e);
      }
      dragged(e);
    }
    else if (e.getEventType() == MouseEvent.MOUSE_RELEASED)
    {
      if (dragging)
      {
        dragging = false;
        dragEnded(e);
      }
      mouseReleased(e);
    }
    else if (e.getEventType() == MouseEvent.MOUSE_CLICKED)
    {
      // A click is a press and release in one place; a drag that ends is no click.
      if (e.getButton() != MouseButton.PRIMARY || !e.isStillSincePress()) return;
      if (e.getClickCount() == 2) mouseDoubleClicked(e);
      else
      {
        mouseClicked(e);
        onRowSelect(e);
        onPrimaryClick(e);
      }
    }
    else if (e.getEventType() == MouseEvent.MOUSE_MOVED) mouseMoved(e);
    else if (e.getEventType() == MouseEvent.MOUSE_ENTERED) mouseEntered(e);
    else if (e.getEventType() == MouseEvent.MOUSE_EXITED) mouseExited(e);
  }

  public void handleScroll(ScrollEvent e)
  {
    if (e.getEventType() == ScrollEvent.SCROLL) scrolled(e);
  }

  public void mousePressed(MouseEvent e) { }
  public void mouseReleased(MouseEvent e) { }
  public void mouseClicked(MouseEvent e) { }
  public void mouseDoubleClicked(MouseEvent e) { }
  public void mouseMoved(MouseEvent e) { }
  public void mouseEntered(MouseEvent e) { }
  public void mouseExited(MouseEvent e) { updateCursor(null); }
  public void dragStarted(MouseEvent e) { }
  public void dragged(MouseEvent e) { }
  public void dragEnded(MouseEvent e) { }
  public void scrolled(ScrollEvent e) { }
  /** A single primary click, after mouseClicked. */
  public void onPrimaryClick(MouseEvent e) { }
  /** A single primary click selects the row under it. */
  public void onRowSelect(MouseEvent e) { }
  public void showContextMenu(MouseEvent e) { }
}
