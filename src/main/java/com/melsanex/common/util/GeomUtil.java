package com.melsanex.common.util;

import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/** Plane geometry for painted figures, in pixels (y grows downward). */
public class GeomUtil
{
  /** The angle of the line from p1 to p2 in radians, as Graphics2D rotates (clockwise on screen). */
  public static double angle(Point2D p1, Point2D p2) { return Math.atan2(p2.getY() - p1.getY(), p2.getX() - p1.getX()); }

  /** The distance of the point from the line segment. */
  public static double distance(double x, double y, Line2D line) { return line.ptSegDist(x, y); }

  /** Rise over run of the line through the points; infinite for a vertical line. */
  public static double slope(Point2D p1, Point2D p2) { return (p2.getY() - p1.getY()) / (p2.getX() - p1.getX()); }

  /**
   * The part of the segment inside the rectangle (Liang-Barsky), or null when none of it is. A
   * null rectangle leaves the segment whole.
   */
  public static Line2D clipLine(double x1, double y1, double x2, double y2, Rectangle2D r)
  {
    if (r == null) return new Line2D.Double(x1, y1, x2, y2);
    double dx = x2 - x1, dy = y2 - y1, t0 = 0, t1 = 1;
    double[] p = { -dx, dx, -dy, dy };
    double[] q = { x1 - r.getMinX(), r.getMaxX() - x1, y1 - r.getMinY(), r.getMaxY() - y1 };
    for (int i = 0; i < 4; i++)
    {
      if (p[i] == 0)
      {
        if (q[i] < 0) return null;
        continue;
      }
      double t = q[i] / p[i];
      if (p[i] < 0) { if (t > t1) return null; if (t > t0) t0 = t; }
      else { if (t < t0) return null; if (t < t1) t1 = t; }
    }
    return new Line2D.Double(x1 + t0 * dx, y1 + t0 * dy, x1 + t1 * dx, y1 + t1 * dy);
  }
}
