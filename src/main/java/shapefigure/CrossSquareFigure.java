/*
 * calculateLayout turns the two control points into the box and the component bounds. paint calls
 * validate before reading the box, and hitTest uses the same box, so drawing and hit testing agree
 * on one rectangle.
 */
package shapefigure;

import app.drawing.CrossSquareModel;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.HitResult;
import com.melsanex.platform.ui.draw.component.DrawingComponent;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

/** A square between two control points, divided into rows and columns, with its diagonals when cross lines are on. */
public class CrossSquareFigure extends DrawingComponent
{
  private Rectangle2D box;

  public CrossSquareFigure(CrossSquareModel model, Graph graph) { super(model, graph); }

  private CrossSquareModel square() { return (CrossSquareModel) getModel(); }

  @Override
  protected void calculateLayout()
  {
    HitResult a = getCoordinate(Enums.Coordinate.CONTROL1), b = getCoordinate(Enums.Coordinate.CONTROL2);
    // Without both control points the box is cleared, so paint draws nothing and hitTest returns
    // false.
    if (a == null || b == null) { box = null; return; }
    var p = a.toPoint2D(getGraph());
    var q = b.toPoint2D(getGraph());
    // Taking min and abs makes the rectangle the same whichever way it was dragged: points (50,80)
    // and (10,20) give x 10, y 20, width 40 and height 60.
    box = new Rectangle2D.Double(Math.min(p.getX(), q.getX()), Math.min(p.getY(), q.getY()), Math.abs(p.getX() - q.getX()), Math.abs(p.getY() - q.getY()));
    setBounds(box.getBounds());
  }

  @Override
  protected void paint(Graphics2D g)
  {
    validate();
    if (box == null) return;
    g.setColor(lineColor());
    g.setStroke(new BasicStroke(1f));
    g.draw(box);
    // Counts below 1 are raised to 1, so no division by zero occurs and no inner line is drawn.
    int rows = Math.max(1, square().getRows()), cols = Math.max(1, square().getColumns());
    for (int i = 1; i < rows; i++)
    {
      // With 3 rows, minY 20 and height 60, the lines fall at y 40 and y 60.
      double y = box.getMinY() + box.getHeight() * i / rows;
      g.draw(new Line2D.Double(box.getMinX(), y, box.getMaxX(), y));
    }
    for (int i = 1; i < cols; i++)
    {
      double x = box.getMinX() + box.getWidth() * i / cols;
      g.draw(new Line2D.Double(x, box.getMinY(), x, box.getMaxY()));
    }
    if (square().isShowCrossLines())
    {
      // One diagonal runs corner to corner and the other runs the opposite way.
      g.draw(new Line2D.Double(box.getMinX(), box.getMinY(), box.getMaxX(), box.getMaxY()));
      g.draw(new Line2D.Double(box.getMinX(), box.getMaxY(), box.getMaxX(), box.getMinY()));
    }
  }

  @Override
  public boolean hitTest(double x, double y) { return box != null && box.contains(x, y); }
}
