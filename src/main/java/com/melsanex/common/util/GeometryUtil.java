package com.melsanex.common.util;

import java.awt.geom.Line2D;

/** Distances of points from the lines of figures, in pixels. */
public class GeometryUtil
{
  /** The distance of the point from the line segment. */
  public static double distanceTo(double x, double y, Line2D line) { return line.ptSegDist(x, y); }

  /** The distance of the point from the line segment. */
  public static double distanceToLine(double x, double y, Line2D line) { return line.ptSegDist(x, y); }
}
