/*
 * Holds a marker style in fields set once by the constructor. Equality compares every field: the
 * enums by identity and the colours by value, with null colours allowed.
 */
package com.melsanex.platform.sdk.common;

import com.melsanex.platform.sdk.common.Enums.MarkerType;
import com.melsanex.platform.sdk.common.Enums.Size;

import java.awt.Color;
import java.util.Objects;

/** How a study's markers are drawn: shape, size, fill and outline. */
public class MarkerInfo
{
  private final MarkerType type;
  private final Size size;
  private final Color fillColor, outlineColor;
  private final boolean enabled;

  public MarkerInfo(MarkerType type, Size size, Color fillColor, Color outlineColor, boolean enabled)
  {
    this.type = type;
    this.size = size;
    this.fillColor = fillColor;
    this.outlineColor = outlineColor;
    this.enabled = enabled;
  }

  public MarkerType getType() { return type; }
  public Size getSize() { return size; }
  public Color getFillColor() { return fillColor; }
  public Color getOutlineColor() { return outlineColor; }
  public boolean isEnabled() { return enabled; }

  @Override
  public boolean equals(Object o)
  {
    // Type and size are enum constants, so == is enough for them.
    return o instanceof MarkerInfo m && type == m.type && size == m.size && enabled == m.enabled && Objects.equals(fillColor, m.fillColor)
        && Objects.equals(outlineColor, m.outlineColor);
  }

  /**
   * Hashes only type, size and enabled, all of which equals also compares, so equal markers hash
   * alike while the colours tell markers apart only within a bucket.
   */
  @Override
  public int hashCode() { return Objects.hash(type, size, enabled); }
}
