package com.melsanex.platform.ui.draw;

import java.awt.geom.Point2D;

/** Follows the cursor over a drawing layer. */
public interface CursorListener
{
  /** An event of the layer's interaction, e.g. the cursor leaving it. */
  default void onEvent(DrawableArea area, Object type) {}

  /** The cursor moved to the point, over the target (null over no figure). */
  default void cursorMoved(DrawableArea area, HitTarget target, Point2D point) {}

  /** The readouts of the cursor position are to be updated for the point. */
  default void updateCursorText(DrawableArea area, PaintContext ctx, Point2D point) {}
}
