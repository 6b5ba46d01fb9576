package com.melsanex.common.ui.dock;

import javafx.scene.Node;
import javafx.scene.control.Label;

/** The icons of the dock's own buttons. */
public enum DockIcon
{
  ADD_TAB("+");

  private final String glyph;

  DockIcon(String glyph) { this.glyph = glyph; }

  public Node get() { return new Label(glyph); }
}
