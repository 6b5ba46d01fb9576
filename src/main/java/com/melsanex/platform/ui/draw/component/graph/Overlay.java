package com.melsanex.platform.ui.draw.component.graph;

import com.melsanex.common.ui.UIUtil;

import defaults.AppDefaults;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;

/** A labelled box on the time axis at a time, e.g. the time of a guide line. */
class Overlay
{
  private final TimeAxis axis;
  private final String id;
  private long time;
  private Paint border, fill, text;
  private Font font;
  private Rectangle bounds;

  Overlay(TimeAxis axis, String id, long time, Paint border, Paint fill, Paint text)
  {
    this.axis = axis;
    this.id = id;
    this.time = time;
    this.border = border;
    this.fill = fill;
    this.text = text;
  }

  String getId() { return id; }

  void setTime(long time) { this.time = time; }
  void setBorderColor(Paint p) { border = p; }
  void setFillColor(Paint p) { fill = p; }
  void setTextColor(Paint p) { text = p; }
  void setFont(Font f) { font = f; }

  /** Draws the box with the time's label centred on the time's x in the axis band. */
  void draw(Graphics2D g, Rectangle axisRect)
  {
    Font f = font != null ? font : AppDefaults.getAxisFont();
    FontMetrics fm = UIUtil.getFontMetrics(f);
    String label = axis.formatTimeLabel(time);
    int w = fm.stringWidth(label) + 8, x = (int) axis.timeToIndex(time) + axisRect.x;
    bounds = new Rectangle(x - w / 2, axisRect.y + 1, w, axisRect.height - 2);
    if (fill != null)
    {
      g.setPaint(fill);
      g.fill(bounds);
    }
    if (border != null)
    {
      g.setPaint(border);
      g.draw(bounds);
    }
    g.setFont(f);
    g.setPaint(text);
    g.drawString(label, bounds.x + 4, bounds.y + (bounds.height + fm.getAscent()) / 2 - 1);
  }

  /** True when the x lies within the box last drawn. */
  boolean contains(int x) { return bounds != null && x >= bounds.x && x <= bounds.getMaxX(); }
}
