package com.melsanex.platform.ui.draw;

/** Hears of the figures added to, changed on and removed from a drawing layer. */
public interface MessageBundle
{
  default void figureAdded(DrawableArea area, Figure figure) {}

  default void figureRemoved(DrawableArea area, Figure figure) {}

  default void figureChanged(DrawableArea area, Figure figure) {}
}
