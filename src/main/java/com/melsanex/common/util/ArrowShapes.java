package com.melsanex.common.util;

import java.awt.Shape;
import java.awt.geom.Path2D;

/** Small filled arrow heads, as sort and scroll markers. */
public class ArrowShapes
{
  /** An arrow pointing up, w wide each side of x, h high, centred on y. */
  public static Shape upArrow(double x, double y, double w, double h) { return triangle(x - w, y + h / 2, x + w, y + h / 2, x, y - h / 2); }

  public static Shape downArrow(double x, double y, double w, double h) { return triangle(x - w, y - h / 2, x + w, y - h / 2, x, y + h / 2); }

  /** An arrow pointing left with its tip at (x, y), size s. */
  public static Shape leftArrow(double x, double y, double s) { return triangle(x + s, y - s, x + s, y + s, x, y); }

  /** An arrow pointing right with its tip at (x, y), size s. */
  public static Shape rightArrow(double x, double y, double s) { return triangle(x - s, y - s, x - s, y + s, x, y); }

  private static Shape triangle(double x1, double y1, double x2, double y2, double x3, double y3)
  {
    Path2D p = new Path2D.Double();
    p.moveTo(x1, y1);
    p.lineTo(x2, y2);
    p.lineTo(x3, y3);
    p.closePath();
    return p;
  }
}
