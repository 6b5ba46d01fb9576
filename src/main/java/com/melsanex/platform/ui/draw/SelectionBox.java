package com.melsanex.platform.ui.draw;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/** The rectangle the user drags out to select the figures inside it. */
public class SelectionBox
{
  private final DrawableArea area;
  private double startX, startY;
  private int filterX, filterY;
  private Rectangle2D bounds;

  public SelectionBox(DrawableArea area) { this.area = area; }

  /** Starts at the point; drags shorter than the filter distances select nothing. */
  public void start(int x, int y, int filterX, int filterY)
  {
    startX = x;
    startY = y;
    this.filterX = filterX;
    this.filterY = filterY;
    bounds = null;
  }

  /** The box now spans the rectangle. */
  public void update(Rectangle2D b)
  {
    Rectangle2D old = bounds;
    bounds = b;
    if (old != null) area.repaintRegion(old.createUnion(b));
    else area.repaintRegion(b);
  }

  /** The box, or null while it is smaller than the filter distances. */
  public Rectangle2D getBounds()
  {
    if (bounds == null || (bounds.getWidth() < filterX && bounds.getHeight() < filterY)) return null;
    return bounds;
  }

  public double getStartX() { return startX; }
  public double getStartY() { return startY; }

  public void paint(Graphics2D g)
  {
    Rectangle2D b = getBounds();
    if (b == null) return;
    g.setPaint(new Color(0, 120, 215, 40));
    g.fill(b);
    g.setPaint(new Color(0, 120, 215));
    g.setStroke(new BasicStroke(1f));
    g.draw(b);
  }
}
