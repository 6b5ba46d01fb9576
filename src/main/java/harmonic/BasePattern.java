package harmonic;

import app.drawing.HarmonicSettings2;
import app.studies.settings.HarmonicSettingsPage;
import app.studies.settings.StudySettingsPage;
import chart.ChartPoint;
import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.GlobalSettings;
import com.melsanex.platform.ui.draw.Graph;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import styles.RatioLineStyle;

/**
 * A harmonic pattern on a chart: its points X, A, B, C and D with their labels and ratios, the
 * legs between them, the ratio lines across two legs (each with the ratio of its second leg to
 * its first) and the two triangles X-A-B and B-C-D filled.
 */
public class BasePattern extends PatternDrawing
{
  private final List<Line2D> legs = new ArrayList<>();
  private final List<RatioLine> connectors = new ArrayList<>();
  private final List<FilledTriangle> triangles = new ArrayList<>();

  public BasePattern(HarmonicSettings2 settings, Graph graph)
  {
    super(settings, graph, Enums.Feature.HARMONIC);
    for (Enums.HarmonicPoint hp : Enums.HarmonicPoint.values())
    {
      PatternPoint p = new PatternPoint(this, hp);
      points.add(p);
      handles.add(p.getPoint());
    }
    PatternPoint x = points.get(0), a = points.get(1), b = points.get(2), c = points.get(3), d = points.get(4);
    b.addRatio("XA", x.getPoint(), a.getPoint());
    c.addRatio("AB", a.getPoint(), b.getPoint());
    d.addRatio("BC", b.getPoint(), c.getPoint());
    d.addRatio("XA", x.getPoint(), a.getPoint(), a.getPoint());
  }

  @Override
  public String getTypeName() { return localize("CMP_HARMONIC") + " " + getHarmonicSettings().getPattern(); }

  @Override
  public StudySettingsPage createStateHandler() { return new HarmonicSettingsPage(this); }

  /** The kind of the pattern, under which settings per kind are kept. */
  @Override
  public String getPatternKey() { return getHarmonicSettings().getPattern() == null ? null : getHarmonicSettings().getPattern().name(); }

  /** The colour its regions are shaded in. */
  public java.awt.Color getFillColor() { return getHarmonicSettings().getFillColor(); }

  @Override
  protected void calculateLayout()
  {
    Graph g = getGraph();
    for (PatternPoint p : points) p.update();
    legs.clear();
    connectors.clear();
    triangles.clear();
    Rectangle2D b = null;
    for (int i = 1; i < points.size(); i++) legs.add(createLine(pos(i - 1), pos(i)));
    // the ratio lines: X-B, A-C and B-D carry the ratio of a leg to the one before, X-D that of A-D to X-A
    int[][] pairs = { { 0, 2, 0, 1, 1, 2 }, { 1, 3, 1, 2, 2, 3 }, { 2, 4, 2, 3, 3, 4 }, { 0, 4, 0, 1, 1, 4 } };
    for (int[] c : pairs)
    {
      double ref = Math.abs(value(c[3]) - value(c[2])), leg = Math.abs(value(c[5]) - value(c[4]));
      String ratio = ref == 0 ? "" : Util.formatDouble(leg / ref, 3);
      String diff = isShowValues() ? g.formatPriceDiff(Math.abs(value(c[1]) - value(c[0]))) : "";
      RatioLine l = new RatioLine(this, ratio, diff, pos(c[0]), pos(c[1]));
      connectors.add(l);
      Rectangle2D r = new Rectangle2D.Double(l.getMinX(), l.getMinY(), l.getMaxX() - l.getMinX(), l.getMaxY() - l.getMinY());
      b = b == null ? r : b.createUnion(r);
    }
    triangles.add(new FilledTriangle(this, pos(0), pos(1), pos(2), fill("ratio1Fill")));
    triangles.add(new FilledTriangle(this, pos(2), pos(3), pos(4), fill("ratio2Fill")));
    for (PatternPoint p : points)
    {
      Rectangle2D r = new Rectangle2D.Double(p.getLeft(), p.getTop(), p.getRight() - p.getLeft(), p.getBottom() - p.getTop());
      b = b == null ? r : b.createUnion(r);
    }
    setBounds(b == null ? new Rectangle2D.Double() : b);
  }

  private double value(int i) { return points.get(i).getValue(); }

  private Point2D pos(int i) { return points.get(i).getPosition(); }

  /** The fill of the harmonic settings, else a translucent one of the chart's line colour. */
  private Color fill(String key)
  {
    Color c = (Color) GlobalSettings.getHarmonicSettings().get(key);
    if (c != null) return c;
    Color l = getChartTheme().RATIO_FIB_LINE;
    return new Color(l.getRed(), l.getGreen(), l.getBlue(), 40);
  }

  @Override
  public boolean hitTest(double x, double y)
  {
    for (PatternPoint p : points) if (p.hitTest(x, y)) return true;
    for (Line2D l : legs) if (l.ptSegDist(x, y) < 5) return true;
    if (getStyle().isShowLineRatios()) for (RatioLine l : connectors) if (l.line != null && l.line.ptSegDist(x, y) < 5) return true;
    return false;
  }

  @Override
  public void resizePointMoved(com.melsanex.platform.ui.draw.ResizePoint point) { updateLayout(); }

  @Override
  protected void paint(Graphics2D g)
  {
    for (FilledTriangle t : triangles) t.draw(g);
    if (getStyle().isShowLineRatios()) for (RatioLine l : connectors) l.draw(g);
    if (getHarmonicSettings().isShowLines())
    {
      RatioLineStyle style = (RatioLineStyle) GlobalSettings.getHarmonicSettings().get("line");
      Color c = style.getColor();
      g.setPaint(c != null ? c : getChartTheme().LINE);
      g.setStroke(style.getStroke());
      for (Line2D l : legs) g.draw(l);
    }
    for (PatternPoint p : points) p.draw(g);
  }

  /** The chart point of the pattern's point. */
  public ChartPoint getPoint(Enums.HarmonicPoint hp) { return points.get(hp.ordinal()).getPoint(); }
}
