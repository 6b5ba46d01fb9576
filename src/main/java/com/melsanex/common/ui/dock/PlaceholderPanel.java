package com.melsanex.common.ui.dock;

import javafx.scene.control.Label;

/** Stands where a saved panel could not be made again. */
public class PlaceholderPanel extends DockPanel
{
  public PlaceholderPanel(String title) { super(title, new Label(title)); }
}
