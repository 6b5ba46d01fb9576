package com.melsanex.platform.ui.draw.component.graph;

import chart.ChartContext;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;

/** A button painted on a chart: a shape, centred in its bounds, that runs its action when clicked. */
public class SortColumn extends GraphComponent
{
  protected Runnable action;
  private Shape shape;

  public SortColumn(ChartContext chart) { super(chart); }

  /** The shape of the button around the origin. */
  public void setShape(Shape s)
  {
    shape = s;
    Rectangle b = s.getBounds();
    setSize(b.width + 6, b.height + 6);
  }

  @Override
  public boolean hitTest(double x, double y) { return getBounds().contains(x, y); }

  @Override
  public void onMouseClick(Point pt, int button) { if (action != null) action.run(); }

  @Override
  protected void paint(Graphics2D g)
  {
    if (shape == null || isHidden()) return;
    Rectangle b = getBounds();
    Rectangle sb = shape.getBounds();
    Shape s = AffineTransform.getTranslateInstance(b.getCenterX() - sb.getCenterX(), b.getCenterY() - sb.getCenterY()).createTransformedShape(shape);
    g.setPaint(isHovered() ? getColors().LINE : new Color(getColors().LINE.getRed(), getColors().LINE.getGreen(), getColors().LINE.getBlue(), 140));
    g.fill(s);
  }
}
