package support;

import com.melsanex.platform.sdk.common.TextStyle;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;

/** A text laid out in a style: its size, and drawing it with its top left at a point. */
public class PriceSample
{
  private final String text;
  private final TextStyle style;
  private final FontMetrics metrics;

  public PriceSample(String text, TextStyle style)
  {
    this.text = text == null ? "" : text;
    this.style = style;
    this.metrics = style.getFontMetrics();
  }

  public String getText() { return text; }
  public double getWidth() { return metrics.stringWidth(text); }
  /** The line height. */
  public double getHeight() { return metrics.getHeight(); }
  /** The height of the glyphs, without leading. */
  public double getTextHeight() { return metrics.getAscent() + metrics.getDescent(); }

  public void draw(Graphics2D g, double x, double y)
  {
    Font font = style.getFont();
    if (style.getBackground() != null)
    {
      g.setColor(style.getBackground());
      g.fill(new java.awt.geom.Rectangle2D.Double(x, y, getWidth(), getHeight()));
    }
    if (font != null) g.setFont(font);
    if (style.getColor() != null) g.setColor(style.getColor());
    g.drawString(text, (float) x, (float) (y + metrics.getAscent()));
  }
}
