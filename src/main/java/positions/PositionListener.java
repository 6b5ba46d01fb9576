package positions;

import com.melsanex.platform.databean.Position;

/**
 * Told of the positions' life: opened, updated by a fill, closed and removed. Panels name these
 * events differently, so each event is offered under each of its names; a listener implements the
 * names it uses and Positions calls them all.
 */
public interface PositionListener
{
  default void onPositionOpened(Position p) { }
  default void positionAdded(Position p) { }

  default void onPositionUpdated(Position p) { }
  default void onPositionChanged(Position p) { }
  default void positionUpdated(Position p) { }

  default void onPositionClosed(Position p) { }
  default void positionClosed(Position p) { }

  default void onPositionCleared(Position p) { }
  default void positionRemoved(Position p) { }
}
