/*
 * Holds one guide line's value, colour, width, dash and on/off flag in fields set once by the
 * constructor, and compares guides by value.
 */
package com.melsanex.platform.sdk.common;

import java.awt.Color;
import java.util.Objects;

/** A study's guide: a horizontal line at a value (e.g. 70 and 30 on an oscillator), its colour, width and dash. */
public class GuideInfo
{
  private final double value;
  private final Color color;
  private final float width;
  private final float[] dash;
  private final boolean enabled;

  public GuideInfo(double value, Color color, float width, float[] dash, boolean enabled)
  {
    this.value = value;
    this.color = color;
    this.width = width;
    // The dash array is kept as passed and getDash hands out the same array, so changing it from
    // outside changes this guide and what equals sees.
    this.dash = dash;
    this.enabled = enabled;
  }

  public double getValue() { return value; }
  public Color getColor() { return color; }
  public float getWidth() { return width; }
  public float[] getDash() { return dash; }
  public boolean isEnabled() { return enabled; }

  @Override
  public boolean equals(Object o)
  {
    return o instanceof GuideInfo g && value == g.value && Objects.equals(color, g.color) && width == g.width
        && java.util.Arrays.equals(dash, g.dash) && enabled == g.enabled;
  }

  /**
   * Dash is left out because arrays hash by identity; guides that are equal, with dash arrays that
   * match by content, still get equal hashes.
   */
  @Override
  public int hashCode() { return Objects.hash(value, color, width, enabled); }
}
