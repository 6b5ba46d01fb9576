/*
 * Holds a line style that can be switched off and writes it into JSON and reads it back under the
 * keys enabled, color, width and dash. It applies the style to a Graphics2D before drawing.
 */
package com.melsanex.platform.sdk.common;

import com.melsanex.platform.common.ConfigSource;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.util.List;

import org.json.JSONObject;

/** A line setting (grid or marker line) that can be switched off: its colour and width. */
public class LineInfo implements ConfigSource
{
  private boolean enabled;
  private Color color;
  /**
   * Width stays 1 unless the three-argument constructor or fromJSON sets it; dash stays null,
   * which gives a solid line, unless fromJSON reads one.
   */
  private float width = 1;
  private float[] dash;

  public LineInfo(Color color, boolean enabled)
  {
    this.color = color;
    this.enabled = enabled;
  }

  public LineInfo(Color color, boolean enabled, float width)
  {
    this(color, enabled);
    this.width = width;
  }

  public LineInfo(JSONObject json) { fromJSON(json); }

  public boolean isEnabled() { return enabled; }
  public Color getLineColor() { return color; }
  public float getWidth() { return width; }
  public float[] getDash() { return dash; }

  /** Sets the line's colour and width on the graphics. */
  public void apply(Graphics2D g)
  {
    // A null colour leaves the graphics' current colour in place.
    if (color != null) g.setColor(color);
    // Without a dash the stroke is solid at the width. With one, e.g. width 2 and dash {4, 2}, it
    // draws 4 units and skips 2 in turn from phase 0, with butt caps and mitred joins limited at
    // 10.
    g.setStroke(dash == null ? new BasicStroke(width) : new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, dash, 0f));
  }

  @Override
  public List getNVPs() { return java.util.Arrays.asList(nvp("enabled", enabled), nvp("color", color), nvp("width", width), nvp("dash", dash)); }

  @Override
  public void fromJSON(JSONObject json)
  {
    enabled = json.is("enabled");
    color = json.getColor("color");
    width = json.getFloat("width", 1);
    dash = json.getDash("dash");
  }

  @Override
  public boolean equals(Object o) { return o instanceof LineInfo l && l.enabled == enabled && l.width == width && java.util.Objects.equals(l.color, color) && java.util.Arrays.equals(l.dash, dash); }

  /**
   * Dash is left out of the hash since arrays hash by identity, so lines that are equal keep equal
   * hashes.
   */
  @Override
  public int hashCode() { return java.util.Objects.hash(enabled, color, width); }
}
