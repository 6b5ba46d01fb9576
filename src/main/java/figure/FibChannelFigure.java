/*
 * Builds a Fibonacci channel from the four corner coordinates of its model. updateGeometry turns
 * the corners into pixel points, builds the top and bottom edges, adds one interpolated line and
 * label per ratio, and sets the bounds from the edges. paintRatio calls validate first and then
 * draws from those lists, and isHit tests against the same lists. The three lists are rebuilt on
 * each update, so painting and hit tests use the last geometry computed.
 */
package figure;

import app.drawing.FibChannel;
import app.drawing.RatioLevel;
import app.studies.settings.RatioSettingsDialog;
import app.studies.settings.StudySettingsPage;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.HitResult;
import com.melsanex.platform.ui.draw.component.RatioComponent;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/** A Fibonacci channel: its top and bottom edges and a line at each ratio between them. */
public class FibChannelFigure extends RatioComponent
{
  /**
   * Edges always holds top then bottom, since updateGeometry reads indexes 0 and 1 for the bounds.
   * Levels and labels run in parallel, with one entry per ratio.
   */
  private final List<Line2D> edges = new ArrayList<>(), levels = new ArrayList<>();
  private final List<String> labels = new ArrayList<>();

  public FibChannelFigure(FibChannel channel, Graph graph) { super(channel, graph, Enums.Feature.ADV_FIBONACCI); }

  @Override
  public StudySettingsPage createStateHandler() { return new RatioSettingsDialog(this); }

  /**
   * Returns null while the corner has no coordinate, which updateGeometry takes as nothing to
   * draw.
   */
  private Point2D pt(Enums.Coordinate c)
  {
    HitResult h = getCoordinate(c);
    return h == null ? null : h.toPoint2D(getGraph());
  }

  @Override
  protected void updateGeometry()
  {
    edges.clear();
    levels.clear();
    labels.clear();
    Point2D tl = pt(Enums.Coordinate.TOP_LEFT), tr = pt(Enums.Coordinate.TOP_RIGHT), bl = pt(Enums.Coordinate.BOTTOM_LEFT), br = pt(Enums.Coordinate.BOTTOM_RIGHT);
    // If any corner is missing, the lists stay empty, so nothing is painted and isHit returns
    // false. The bounds keep their earlier value.
    if (tl == null || tr == null || bl == null || br == null) return;
    edges.add(new Line2D.Double(tl, tr));
    edges.add(new Line2D.Double(bl, br));
    for (Object o : getRatioValues())
    {
      double r = ((RatioLevel) o).getRatio();
      // Each end moves from the bottom edge toward the top: r = 0 lies on the bottom edge and r =
      // 1 on the top. For example, bl.y 200, tl.y 100 and r 0.618 give y 138.2.
      levels.add(new Line2D.Double(bl.getX() + (tl.getX() - bl.getX()) * r, bl.getY() + (tl.getY() - bl.getY()) * r,
          br.getX() + (tr.getX() - br.getX()) * r, br.getY() + (tr.getY() - br.getY()) * r));
      labels.add(formatRatio(r));
    }
    java.awt.Rectangle b = edges.get(0).getBounds().union(edges.get(1).getBounds());
    setBounds(b);
  }

  @Override
  protected void paintRatio(Graphics2D g)
  {
    validate();
    g.setStroke(new BasicStroke(1.5f));
    g.setColor((Color) getPaint());
    for (Line2D l : edges) g.draw(l);
    g.setStroke(new BasicStroke(1f));
    g.setColor(getColors().RATIO_FIB_LINE);
    for (int i = 0; i < levels.size(); i++)
    {
      Line2D l = levels.get(i);
      g.draw(l);
      // The label sits 3 pixels right of the line's right end, at that end's height.
      if (isShowLabels()) g.drawString(labels.get(i), (float) l.getX2() + 3, (float) l.getY2());
    }
  }

  @Override
  public boolean isHit(double x, double y)
  {
    // A point within 5 pixels of any edge or level segment counts as a hit.
    for (Line2D l : edges) if (l.ptSegDist(x, y) < 5) return true;
    for (Line2D l : levels) if (l.ptSegDist(x, y) < 5) return true;
    return false;
  }
}
