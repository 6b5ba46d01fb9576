package com.melsanex.platform.ui.draw;

/** The layout of the panes of a chart. */
public class Layout
{
  /** The place and size a pane has among the panes of its chart, kept while panes are rebuilt. */
  public static class TableController
  {
    private double height;

    public TableController(double height) { this.height = height; }

    public double getHeight() { return height; }
  }
}
