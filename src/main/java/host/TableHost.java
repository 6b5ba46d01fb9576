package host;

import javafx.scene.input.MouseEvent;

/** A node that hosts a painted table and passes it the mouse. */
public interface TableHost
{
  void handleMouse(MouseEvent e);
}
