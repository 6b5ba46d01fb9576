/*
 * Draws lines through one anchored chart point. calculateLayout turns the CENTER coordinate into a
 * screen origin and takes the plot bounds as the drawing's bounds. paint then draws a horizontal
 * line and a vertical line through that origin, and two diagonals that run out to the plot's right
 * edge.
 */
package gann;

import app.drawing.GannSettings;
import app.studies.settings.GannSettingsDialog;
import app.studies.settings.StudySettingsPage;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.HitResult;
import com.melsanex.platform.ui.draw.component.DrawingComponent;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

/** Gann lines from an origin: horizontal, vertical, and the diagonals rising and falling by degrees (price) per bar. */
public class GannStudy extends DrawingComponent
{
  /**
   * Screen position of the anchor; it is null while the drawing has no CENTER coordinate, and then
   * paint draws nothing and hitTest returns false.
   */
  private Point2D origin;

  public GannStudy(GannSettings settings, Graph graph) { super(settings, graph); }

  @Override
  public GannSettings getSettings() { return (GannSettings) getModel(); }

  @Override
  public StudySettingsPage createStateHandler() { return new GannSettingsDialog(this); }

  @Override
  protected void calculateLayout()
  {
    HitResult c = getCoordinate(Enums.Coordinate.CENTER);
    origin = c == null ? null : c.toPoint2D(getGraph());
    if (origin != null) setBounds(getGraph().getPlotBounds());
  }

  @Override
  protected void paint(Graphics2D g)
  {
    validate();
    if (origin == null) return;
    Rectangle r = getGraph().getPlotBounds();
    g.setColor(lineColor());
    g.setStroke(new BasicStroke(1f));
    g.draw(new Line2D.Double(r.getMinX(), origin.getY(), r.getMaxX(), origin.getY()));
    g.draw(new Line2D.Double(origin.getX(), r.getMinY(), origin.getX(), r.getMaxY()));
    double price = getCoordinate(Enums.Coordinate.CENTER).getValue(), step = getSettings().getDegrees();
    double barWidth = Math.max(1, getGraph().getBarDataSource().getBarWidth());
    // Counts the bars between the origin and the right edge. For example, 200 px at 10 px a bar
    // gives 20 bars, so with 0.5 degrees per bar the diagonals end 10 above and 10 below the
    // anchor price.
    double bars = (r.getMaxX() - origin.getX()) / barWidth;
    g.draw(new Line2D.Double(origin.getX(), origin.getY(), r.getMaxX(), getGraph().valueToY(price + step * bars)));
    g.draw(new Line2D.Double(origin.getX(), origin.getY(), r.getMaxX(), getGraph().valueToY(price - step * bars)));
  }

  /**
   * Tests only the horizontal and vertical lines, each within 4 px; the diagonals are never hit.
   */
  @Override
  public boolean hitTest(double x, double y) { return origin != null && (Math.abs(x - origin.getX()) < 4 || Math.abs(y - origin.getY()) < 4); }
}
