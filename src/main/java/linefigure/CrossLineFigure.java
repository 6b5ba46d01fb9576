/*
 * Draws a crosshair: two lines spanning the graph's plot bounds that cross at the model's center
 * coordinate. calculateLayout resolves that point, and paint calls validate before it reads the
 * point.
 */
package linefigure;

import app.drawing.CrossLineModel;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.HitResult;

import figure.GuideFigure;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

/** A horizontal and a vertical line across the price pane through the guide's point. */
public class CrossLineFigure extends GuideFigure
{
  private Point2D center;

  public CrossLineFigure(CrossLineModel model, Graph graph) { super(model, graph); }

  @Override
  protected void calculateLayout()
  {
    HitResult c = getCoordinate(Enums.Coordinate.CENTER);
    center = c == null ? null : c.toPoint2D(getGraph());
    // The bounds are set only when the center resolves. With no center, the old bounds stay and
    // nothing is painted.
    if (center != null) setBounds(getGraph().getPlotBounds());
  }

  @Override
  protected void paint(Graphics2D g)
  {
    validate();
    if (center == null) return;
    Rectangle r = getGraph().getPlotBounds();
    g.setColor(lineColor());
    g.setStroke(new BasicStroke(1f));
    g.draw(new Line2D.Double(r.getMinX(), center.getY(), r.getMaxX(), center.getY()));
    g.draw(new Line2D.Double(center.getX(), r.getMinY(), center.getX(), r.getMaxY()));
  }

  /**
   * A point hits when it is within 4 pixels of either line. For example, with the center at (100,
   * 50), the point (103, 200) hits the vertical line.
   */
  @Override
  public boolean hitTest(double x, double y) { return center != null && (Math.abs(x - center.getX()) < 4 || Math.abs(y - center.getY()) < 4); }
}
