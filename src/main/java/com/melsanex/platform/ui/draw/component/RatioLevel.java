package com.melsanex.platform.ui.draw.component;

import app.drawing.FibRatio;
import com.melsanex.platform.ui.draw.LabelPainter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

/**
 * A level of a ratio drawing as painted: its line across the chart and its label. A level whose
 * line falls outside the plot has no line (the clipped line is null) and keeps its label, which is
 * centred on the level's y.
 */
public class RatioLevel
{
  private final Object owner;
  private final Line2D line;
  private final LabelPainter label;
  private final Stroke stroke;
  private final Color color;
  private final boolean highlighted;

  public RatioLevel(Object owner, Line2D line, LabelPainter label, Stroke stroke, Color color)
  {
    this.owner = owner;
    this.line = line;
    this.label = label;
    this.stroke = stroke != null ? stroke : new BasicStroke(1f);
    this.color = color;
    this.highlighted = false;
  }

  /** A level of a wave ratio: the line style comes from the ratio. */
  public RatioLevel(Object owner, Line2D line, LabelPainter label, Color color, FibRatio fib, boolean highlighted)
  {
    this.owner = owner;
    this.line = line;
    this.label = label;
    this.stroke = fib != null && fib.getLine() != null ? fib.getLine().getStroke() : new BasicStroke(1f);
    this.color = color;
    this.highlighted = highlighted;
  }

  /** The y of the level's line, or of its label's middle when the line lies outside the plot. */
  public double getY() { return line != null ? line.getY1() : label.getBounds().getCenterY(); }
  public double getLevelY() { return getY(); }
  public double getValue() { return getY(); }

  public Rectangle2D getLabelBounds() { return label.getBounds(); }

  public double getTop() { return Math.min(getY(), label.getTop()); }
  public double getBottom() { return Math.max(getY(), label.getBottom()); }
  public double getMinY() { return getTop(); }
  public double getMaxY() { return getBottom(); }

  public boolean isHighlighted() { return highlighted; }

  /** True within 4 pixels of the line, or on the label. */
  public boolean contains(double x, double y) { return line != null && line.ptSegDist(x, y) < 4 || label.contains(x, y); }

  public void draw(Graphics2D g)
  {
    Stroke s = g.getStroke();
    g.setStroke(stroke);
    g.setPaint(color != null ? color : Color.GRAY);
    if (line != null) g.draw(line);
    g.setStroke(s);
    label.draw(g);
  }
}
