package com.melsanex.platform.ui.draw.component.graph;

import com.melsanex.common.ui.UIUtil;

import defaults.AppDefaults;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * A tag on a value axis at a value, e.g. the last value of an indicator: a box of the label colour
 * spanning the axis side, with the value as text and an outline when shown. Top labels are drawn
 * over the others; built-in ones over the user's.
 */
public class AxisLabel
{
  private final VerticalAxis axis;
  private final String name;
  private double value;
  private Paint textColor, outlineColor, labelColor;
  private boolean showOutline, showLabel = true, top, builtIn, underlay;
  Font font;
  private Rectangle bounds, textBounds;

  public AxisLabel(VerticalAxis axis, String name, double value, Paint textColor, Paint outlineColor, boolean showOutline, Paint labelColor, Font font)
  {
    this.axis = axis;
    this.name = name;
    this.value = value;
    this.textColor = textColor;
    this.outlineColor = outlineColor;
    this.showOutline = showOutline;
    this.labelColor = labelColor;
    this.font = font;
  }

  public String getName() { return name; }
  public double getValue() { return value; }
  public void setValue(double v) { value = v; }
  public Font getFont() { return font; }
  public void setFont(Font f) { font = f; }
  public void setTextColor(Paint p) { textColor = p; }
  public void setLabelColor(Paint p) { labelColor = p; }
  public void setShowLabel(boolean b) { showLabel = b; }
  public boolean isTop() { return top; }
  public void setTop(boolean b) { top = b; }
  public boolean isBuiltIn() { return builtIn; }
  public void setBuiltIn(boolean b) { builtIn = b; }
  public boolean isUnderlay() { return underlay; }

  /** Forgets where the label was drawn. */
  public void reset()
  {
    bounds = null;
    textBounds = null;
  }

  private Font font() { return font != null ? font : AppDefaults.getDefaultFont(); }

  /** The width of the label's text. */
  public int getLabelWidth() { return UIUtil.getFontMetrics(font()).stringWidth(axis.formatLabel(value)) + 8; }

  /** Draws the label on each side shown, when its value lies on the axis. */
  public void draw(Graphics2D g, Rectangle leftBounds, Rectangle rightBounds)
  {
    reset();
    if (!showLabel || value > axis.getMaxValue() || value < axis.getMinValue()) return;
    if (rightBounds != null) drawOn(g, rightBounds);
    if (leftBounds != null) drawOn(g, leftBounds);
  }

  private void drawOn(Graphics2D g, Rectangle side)
  {
    FontMetrics fm = UIUtil.getFontMetrics(font());
    String text = axis.formatLabel(value);
    int h = fm.getHeight() + 2, y = (int) Math.round(axis.valueToY(value));
    Rectangle box = new Rectangle(side.x + 1, y - h / 2, Math.max(side.width - 2, fm.stringWidth(text) + 6), h);
    g.setPaint(labelColor != null ? labelColor : Color.DARK_GRAY);
    g.fill(box);
    if (showOutline && outlineColor != null)
    {
      g.setPaint(outlineColor);
      g.draw(box);
    }
    g.setFont(font());
    g.setPaint(textColor != null ? textColor : Color.WHITE);
    g.drawString(text, box.x + 4, box.y + (h + fm.getAscent()) / 2 - 2);
    bounds = bounds == null ? box : bounds.union(box);
    Rectangle tb = new Rectangle(box.x + 4, box.y, fm.stringWidth(text), h);
    textBounds = textBounds == null ? tb : textBounds.union(tb);
  }

  public Rectangle getBounds() { return bounds; }
  public Rectangle getTextBounds() { return textBounds; }

  public boolean contains(Point p) { return bounds != null && bounds.contains(p); }
}
