/*
 * Holds a font setting with its text colour, background colour and on/off flag, and turns it into
 * JSON and back through the ConfigSource pair getNVPs and fromJSON. Both use the same four keys,
 * so a value that is written reads back equal. Equality and hash cover all four fields.
 */
package com.melsanex.platform.sdk.common;

import java.awt.Color;
import java.awt.Font;

/**
 * A font with the colour it is drawn in, and the background behind it; enabled says the font is
 * used rather than the default one. Kept as JSON {"font", "color", "bg", "enabled"}.
 */
public class FontInfo implements com.melsanex.platform.common.ConfigSource
{
  private Font font;
  private Color color, bgColor;
  private boolean enabled = true;

  /**
   * Leaves bgColor null and enabled at its initial true.
   */
  public FontInfo(Font font, Color color)
  {
    this.font = font;
    this.color = color;
  }

  public FontInfo(Font font, Color color, Color bgColor, boolean enabled)
  {
    this(font, color);
    this.bgColor = bgColor;
    this.enabled = enabled;
  }

  /**
   * Every field comes from the JSON, so fromJSON overwrites the initial true of enabled.
   */
  public FontInfo(org.json.JSONObject json) { fromJSON(json); }

  public FontInfo(Font font, Color color, boolean enabled) { this(font, color, null, enabled); }

  public Font getFont() { return font; }
  public Color getColor() { return color; }
  public Color getBgColor() { return bgColor; }
  public boolean isEnabled() { return enabled; }

  @Override
  public java.util.List getNVPs()
  {
    // The keys here must match the ones read in fromJSON: renaming one on one side only loses that
    // field on reload.
    return com.melsanex.common.Util.list(nvp("font", font), nvp("color", color), nvp("bg", bgColor), nvp("enabled", enabled));
  }

  @Override
  public void fromJSON(org.json.JSONObject json)
  {
    font = json.getFont("font");
    color = json.getColor("color");
    bgColor = json.getColor("bg");
    enabled = json.is("enabled", true);
  }

  @Override
  public boolean equals(Object o)
  {
    // Objects.equals lets any of the three objects be null on both sides and still match.
    return o instanceof FontInfo f && java.util.Objects.equals(font, f.font) && java.util.Objects.equals(color, f.color)
        && java.util.Objects.equals(bgColor, f.bgColor) && enabled == f.enabled;
  }

  @Override
  public int hashCode() { return java.util.Objects.hash(font, color, bgColor, enabled); }
}
