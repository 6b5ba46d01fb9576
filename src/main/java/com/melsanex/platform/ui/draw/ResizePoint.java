package com.melsanex.platform.ui.draw;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/** A handle of a selected figure that the user drags to reshape it. */
public class ResizePoint
{
  /** Half the width of a handle in pixels. */
  public static final int SIZE = 4;

  public enum ResizeType { GENERIC, MOVE }

  /** How the handle looks: WHITE for the points of a drawing, YELLOW for its adjusters. */
  public enum PointType
  {
    WHITE(Color.WHITE), YELLOW(Color.YELLOW);

    final Color color;

    PointType(Color color) { this.color = color; }
  }

  protected final Object owner;
  private final ResizeType resizeType;
  private final PointType pointType;
  protected double x, y;
  private boolean visible = true, destroyed;

  public ResizePoint(ResizeType resizeType, Object owner, PointType pointType)
  {
    this.resizeType = resizeType;
    this.owner = owner;
    this.pointType = pointType;
  }

  public Object getOwner() { return owner; }
  public ResizeType getResizeType() { return resizeType; }

  public double getX() { return x; }
  public double getY() { return y; }

  public Point2D getLocation() { return new Point2D.Double(x, y); }

  public void setLocation(double x, double y)
  {
    this.x = x;
    this.y = y;
  }

  public void setPosition(double x, double y) { setLocation(x, y); }

  public boolean isVisible() { return visible && !destroyed; }
  public void setVisible(boolean b) { visible = b; }

  public Rectangle2D getBounds() { return new Rectangle2D.Double(x - SIZE, y - SIZE, 2 * SIZE, 2 * SIZE); }

  /** True within a pixel of the handle's square. */
  public boolean contains(double px, double py) { return Math.abs(px - x) <= SIZE + 1 && Math.abs(py - y) <= SIZE + 1; }

  public boolean contains(Point2D p) { return p != null && contains(p.getX(), p.getY()); }

  public void paint(Graphics2D g)
  {
    if (!isVisible()) return;
    Rectangle2D r = getBounds();
    g.setPaint(pointType == null ? Color.WHITE : pointType.color);
    g.fill(r);
    g.setPaint(Color.DARK_GRAY);
    g.setStroke(new java.awt.BasicStroke(1f));
    g.draw(r);
  }

  public boolean isDestroyed() { return destroyed; }

  public void destroy() { destroyed = true; }
}
