/*
 * Describes one shading either as a list of path-key pairs or as two keys with a value and a shade
 * type, plus a colour and an enabled flag. Each constructor fills only its own form's fields, so
 * the other form's fields keep their defaults: null keys or pairs, value 0, type NONE. The getters
 * only read, and equals and hashCode let instances act as keys in hash-based collections.
 */
package com.melsanex.platform.sdk.common;

import com.melsanex.platform.sdk.common.Enums.ShadeType;

import java.awt.Color;
import java.util.Arrays;
import java.util.Objects;

/**
 * Shading between two paths (key1, key2), or between a path and a value, or between pairs of paths
 * (linePairs: each pair the keys of two paths).
 */
public class ShadeInfo
{
  private String lineKey1, lineKey2;
  private double value;
  /**
   * Stays NONE when the line-pairs constructor is used, because that constructor never sets it.
   */
  private ShadeType shadeType = ShadeType.NONE;
  private String[][] linePairs;
  private final Color color;
  private final boolean enabled;

  public ShadeInfo(String[][] linePairs, Color color, boolean enabled)
  {
    this.linePairs = linePairs;
    this.color = color;
    this.enabled = enabled;
  }

  public ShadeInfo(String key1, String key2, double value, ShadeType type, Color color, boolean enabled)
  {
    lineKey1 = key1;
    lineKey2 = key2;
    this.value = value;
    shadeType = type;
    this.color = color;
    this.enabled = enabled;
  }

  public String getLineKey1() { return lineKey1; }
  public String getLineKey2() { return lineKey2; }
  public double getValue() { return value; }
  public ShadeType getShadeType() { return shadeType; }
  public String[][] getLinePairs() { return linePairs; }
  public Color getColor() { return color; }
  public boolean isEnabled() { return enabled; }

  @Override
  public boolean equals(Object o)
  {
    // deepEquals compares the nested pair arrays by content rather than by reference.
    return o instanceof ShadeInfo s && Objects.equals(lineKey1, s.lineKey1) && Objects.equals(lineKey2, s.lineKey2) && value == s.value
        && shadeType == s.shadeType && Arrays.deepEquals(linePairs, s.linePairs) && Objects.equals(color, s.color) && enabled == s.enabled;
  }

  /**
   * Hashes only fields that equals also compares, so equal objects get equal hashes.
   */
  @Override
  public int hashCode() { return Objects.hash(lineKey1, lineKey2, value, enabled); }
}
