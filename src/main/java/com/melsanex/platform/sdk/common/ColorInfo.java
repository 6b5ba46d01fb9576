/*
 * Holds a colour together with an on/off flag as a value object. Through ConfigSource it lists its
 * two fields for writing and reads them back from JSON.
 */
package com.melsanex.platform.sdk.common;

import com.melsanex.platform.common.ConfigSource;

import java.awt.Color;
import java.util.List;

import org.json.JSONObject;

/** A colour setting that can be switched off: off, the default colour applies. */
public class ColorInfo implements ConfigSource
{
  private boolean enabled;
  private Color color;

  public ColorInfo(boolean enabled, Color color)
  {
    this.enabled = enabled;
    this.color = color;
  }

  public ColorInfo(JSONObject json) { fromJSON(json); }

  /**
   * Does the same as the first constructor, with the arguments in the other order.
   */
  public ColorInfo(Color color, boolean enabled) { this(enabled, color); }

  public boolean isEnabled() { return enabled; }
  public Color getValue() { return color; }
  public Color getColor() { return color; }

  /**
   * The names enabled and color here are the keys fromJSON reads back, so the two methods must
   * change together.
   */
  @Override
  public List getNVPs() { return java.util.Arrays.asList(nvp("enabled", enabled), nvp("color", color)); }

  @Override
  public void fromJSON(JSONObject json)
  {
    enabled = json.is("enabled");
    color = json.getColor("color");
  }

  /**
   * Compares both the flag and the colour, and hashCode uses the same two fields, so equal objects
   * hash alike.
   */
  @Override
  public boolean equals(Object o) { return o instanceof ColorInfo c && c.enabled == enabled && java.util.Objects.equals(c.color, color); }

  @Override
  public int hashCode() { return java.util.Objects.hash(enabled, color); }
}
