package com.melsanex.platform.databean;

import java.awt.Color;

/** A price a chart marks for its DOM, with the colour of the mark. */
public class DOMHighlight
{
  private final float price;
  private final Color color;

  public DOMHighlight(float price, Color color)
  {
    this.price = price;
    this.color = color;
  }

  public float getPrice() { return price; }
  public Color getColor() { return color; }
}
