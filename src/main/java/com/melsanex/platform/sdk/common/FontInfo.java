package com.melsanex.platform.sdk.common;

import java.awt.Color;
import java.awt.Font;

/** A font with the colour it is drawn in. */
public class FontInfo
{
  private final Font font;
  private final Color color;

  public FontInfo(Font font, Color color)
  {
    this.font = font;
    this.color = color;
  }

  public Font getFont() { return font; }
  public Color getColor() { return color; }
}
