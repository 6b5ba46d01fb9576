package com.melsanex.common.util;

import com.melsanex.platform.sdk.common.Enums.Size;

import java.awt.Shape;
import java.awt.geom.AffineTransform;

/** Shapes painted as markers. */
public class Shapes
{
  /** An arrow head with its tip at (x, y) pointing at the angle (0 to the right, PI to the left). */
  public static Shape createArrow(Size size, double angle, double x, double y)
  {
    double s = 3 + (size == null ? 1 : size.ordinal());
    Shape right = ArrowShapes.rightArrow(0, 0, s);
    return AffineTransform.getTranslateInstance(x, y).createTransformedShape(AffineTransform.getRotateInstance(angle).createTransformedShape(right));
  }
}
