package chart;

import com.melsanex.platform.common.Enums.Coordinate;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.HitResult;
import com.melsanex.platform.ui.draw.ResizePoint;
import com.melsanex.platform.ui.draw.component.ModelComponent;

import java.awt.geom.Point2D;

/**
 * A point of a drawing that the user can drag: the handle of one coordinate of the drawing's model.
 * Its place in pixels follows the coordinate; moving it puts the time and value at the new place
 * into the model.
 */
public class ChartPoint extends ResizePoint
{
  private final Coordinate coordinate;
  private boolean draggable;

  public ChartPoint(ModelComponent owner, Coordinate coordinate)
  {
    super(ResizeType.GENERIC, owner, PointType.WHITE);
    this.coordinate = coordinate;
  }

  public ModelComponent getComponent() { return (ModelComponent) owner; }
  public Coordinate getCoordinate() { return coordinate; }

  /** The pane of the drawing. */
  public DrawableArea getArea() { return getComponent().getGraph(); }

  private Graph graph() { return getComponent().getGraph(); }

  public HitResult getHitResult() { return getComponent().getCoordinate(coordinate); }

  /** Puts the handle where the coordinate is now. */
  public void update()
  {
    HitResult hr = getHitResult();
    if (hr == null || graph() == null) return;
    Point2D p = hr.toPoint2D(graph());
    super.setLocation(p.getX(), p.getY());
  }

  /** Moves the handle and puts the time and value at its new place into the model. */
  @Override
  public void setLocation(double x, double y)
  {
    super.setLocation(x, y);
    if (graph() != null) getComponent().setCoordinate(coordinate, graph().toCoordinate(new Point2D.Double(x, y)));
  }

  /** The place of the handle in pixels. */
  public Point2D getPoint()
  {
    update();
    return getLocation();
  }

  public Point2D toPoint2D() { return getPoint(); }

  @Override
  public double getX()
  {
    update();
    return super.getX();
  }

  @Override
  public double getY()
  {
    update();
    return super.getY();
  }

  public double getPrice(Graph g) { return getValue(g); }

  /** The value of the coordinate. */
  public double getValue(Graph g)
  {
    HitResult hr = getHitResult();
    return hr != null ? hr.getValue() : g.yToValue(super.getY());
  }

  /** Places the point on the bar of the index (counted from the first loaded bar). */
  public void setBar(long bar)
  {
    Graph g = graph();
    if (g == null) return;
    long time = g.getTimeAxisTime((int) bar);
    HitResult hr = getHitResult();
    getComponent().setCoordinate(coordinate, new HitResult(time, hr == null ? 0 : hr.getValue()));
  }

  /** Places the point at the y, keeping its time. */
  public void setY(double y)
  {
    Graph g = graph();
    HitResult hr = getHitResult();
    if (g == null || hr == null) return;
    getComponent().setCoordinate(coordinate, new HitResult(hr.getTime(), g.yToValue(y)));
  }

  /** The index of the bar the point is on (counted from the first loaded bar). */
  public long getBarIndex(Graph g)
  {
    HitResult hr = getHitResult();
    return hr == null ? -1 : g.getBarIndex(hr.getTime());
  }

  public boolean isDraggable() { return draggable; }
  public void setDraggable(boolean b) { draggable = b; }
  public void setMovable(boolean b) { draggable = b; }
}
