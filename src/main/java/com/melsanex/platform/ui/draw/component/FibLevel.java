package com.melsanex.platform.ui.draw.component;

import defaults.AppDefaults;

import java.awt.Color;
import java.awt.Font;

/** One ratio a ratio drawing draws a level for: the ratio, its colour and the font of its label. */
public class FibLevel
{
  public final double ratio;
  /** The ratio, as the level is measured with it. */
  public final double value;
  public final Color color;
  private final Font font;

  public FibLevel(double ratio, Color color, Font font)
  {
    this.ratio = ratio;
    this.value = ratio;
    this.color = color;
    this.font = font;
  }

  public Font getFont() { return font != null ? font : AppDefaults.getLevelFont(); }

  @Override
  public String toString() { return "FibLevel " + ratio; }
}
