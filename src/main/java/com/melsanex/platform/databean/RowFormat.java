package com.melsanex.platform.databean;

import javafx.scene.layout.Background;

/** How a table row is drawn: its style class and its background. */
public class RowFormat
{
  private final String styleClass;
  private Background background;

  public RowFormat(String styleClass) { this.styleClass = styleClass; }

  public String getStyleClass() { return styleClass; }

  public Background getBackground() { return background; }

  public void setBackground(Background background) { this.background = background; }
}
