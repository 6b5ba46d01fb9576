package com.melsanex.platform.ui.draw;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/** Something on a drawing layer that the cursor can hover over. */
public interface HitTarget
{
  /** The cursor is over the target; true when its look changed and its bounds need a repaint. */
  boolean hoverAt(Point2D point);

  /** The cursor left the target; true when its look changed. */
  boolean hoverEnd(Point2D point);

  Rectangle2D getBounds();

  boolean isDestroyed();
}
