package com.melsanex.platform.ui.table;

/** The size of a cell, or of a table's drawing area. */
public class CellBounds
{
  private final double width, height;

  public CellBounds(double width, double height)
  {
    this.width = width;
    this.height = height;
  }

  public double getWidth() { return width; }
  public double getHeight() { return height; }
  public double width() { return width; }
  public double height() { return height; }
}
