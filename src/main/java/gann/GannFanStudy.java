/*
 * Draws a Gann fan. calculateLayout converts START and END to pixel points and bounds the segment
 * between them. paint draws one line from START for each ratio in ANGLES. start and end are null
 * until their coordinates exist, and paint then draws nothing.
 */
package gann;

import app.drawing.ComponentModel;
import app.studies.settings.GannFanSettingsDialog;
import app.studies.settings.StudySettingsPage;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.HitResult;
import com.melsanex.platform.ui.draw.component.DrawingComponent;

import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

/** A Gann fan: lines from START at the Gann angles (1x8 to 8x1) of the move from START to END. */
public class GannFanStudy extends DrawingComponent
{
  /**
   * Multipliers of the vertical move. Each line ends at END's x with the rise scaled, so ratio 1
   * passes through END.
   */
  private static final double[] ANGLES = { 1 / 8.0, 1 / 4.0, 1 / 3.0, 1 / 2.0, 1, 2, 3, 4, 8 };
  private Point2D start, end;

  public GannFanStudy(ComponentModel settings, Graph graph) { super(settings, graph); }

  @Override
  public StudySettingsPage createStateHandler() { return new GannFanSettingsDialog(this); }

  @Override
  protected void calculateLayout()
  {
    HitResult s = getCoordinate(Enums.Coordinate.START), e = getCoordinate(Enums.Coordinate.END);
    start = s == null ? null : s.toPoint2D(getGraph());
    end = e == null ? null : e.toPoint2D(getGraph());
    if (start != null && end != null) setBounds(new Line2D.Double(start, end).getBounds());
  }

  @Override
  protected void paint(Graphics2D g)
  {
    validate();
    if (start == null || end == null) return;
    g.setColor(lineColor());
    double dx = end.getX() - start.getX(), dy = end.getY() - start.getY();
    // For example, dx 100 and dy -40: ratio 2 ends 80 pixels above START, and ratio 1/2 ends 20
    // pixels above.
    for (double a : ANGLES) g.draw(new Line2D.Double(start.getX(), start.getY(), start.getX() + dx, start.getY() + dy * a));
  }
}
