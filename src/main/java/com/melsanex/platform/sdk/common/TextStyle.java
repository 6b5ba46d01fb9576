package com.melsanex.platform.sdk.common;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.image.BufferedImage;

/** How text is painted: its font, its colour and an optional background. Unchanging; the with-methods give copies. */
public class TextStyle
{
  private static final java.awt.Graphics2D measure = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();

  private final Font font;
  private final Color color;
  private final Color background;

  public TextStyle(Font font) { this(font, null, null); }

  public TextStyle(Font font, Color color, Color background)
  {
    this.font = font;
    this.color = color;
    this.background = background;
  }

  public Font getFont() { return font; }
  public Color getColor() { return color; }
  public Color getBackground() { return background; }

  public TextStyle withColor(Color c) { return new TextStyle(font, c, background); }
  public TextStyle withFont(Font f) { return new TextStyle(f, color, background); }
  /** The same font in another style (Font.PLAIN, BOLD, ITALIC). */
  public TextStyle withStyle(int style) { return new TextStyle(font == null ? null : font.deriveFont(style), color, background); }

  /** The metrics of the font (of the default font when there is none). */
  public FontMetrics getFontMetrics()
  {
    synchronized (measure) {
      return measure.getFontMetrics(font != null ? font : new Font(Font.SANS_SERIF, Font.PLAIN, 12));
    }
  }
}
