package com.melsanex.platform.ui.draw.component.graph;

/** The distances between the ticks of a value axis and the decimal places of their labels. */
public class TickSpacing
{
  final VerticalAxis axis;
  public double majorSpacing, minorSpacing;
  public int decimalPlaces;

  public TickSpacing(VerticalAxis axis) { this.axis = axis; }

  @Override
  public String toString() { return "TickSpacing major: " + majorSpacing + " minor: " + minorSpacing + " places: " + decimalPlaces; }
}
