package com.melsanex.common.ui.fx;

/** Something that names the mouse cursor to show over it. */
public interface CursorProvider
{
  javafx.scene.Cursor getCursor();

  /** The cursor, in the large size when asked (the size follows the system). */
  default javafx.scene.Cursor get(boolean large) { return getCursor(); }
}
