/*
 * Builds one point and one draggable chart handle for each wave the model holds, in the fixed wave
 * order. When at least four points exist, it also adds a ratio figure over the first four.
 * calculateLayout joins consecutive points with lines and unions their label boxes with each
 * part's bounds; hitTest and paint then use those lines and bounds. Dragging a handle lets the
 * first part that claims it react, then re-lays out, and destroy disposes the parts before the
 * base cleanup.
 */
package wave;

import app.drawing.RatioModel;
import app.wave.BaseFigure;
import app.wave.MessageBundle;
import app.wave.WaveRatioFigure;
import chart.ChartPoint;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.Enums.WaveType;
import com.melsanex.platform.common.themes.ChartTheme;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.LabelPainter;
import com.melsanex.platform.ui.draw.ResizePoint;
import com.melsanex.platform.ui.draw.component.ModelComponent;

import drawing.WaveDataModel;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * An Elliott wave count on a chart: the lines joining the ends of its waves, their labels, a
 * draggable point at each end, and the parts drawn with it (the ratio of its third wave to its
 * first).
 */
public class WaveFigure extends ModelComponent
{
  /**
   * Points are created in this order, so the lines join the waves in sequence whatever order the
   * model stores them in.
   */
  private static final WaveType[] ORDER = { WaveType.ORIGIN_M, WaveType.ONE, WaveType.TWO, WaveType.THREE, WaveType.FOUR, WaveType.FIVE };

  private final List<MessageBundle> points = new ArrayList<>();
  private final List<BaseFigure> parts = new ArrayList<>();
  private final List<Line2D> lines = new ArrayList<>();

  public WaveFigure(WaveDataModel model, Graph graph)
  {
    super(model, graph, null);
    MessageBundle prev = null;
    for (WaveType t : ORDER)
    {
      // A wave missing from the model is skipped, and the next point links to the last one
      // present.
      if (model.getWave(t) == null) continue;
      MessageBundle p = new MessageBundle(this, t, prev);
      points.add(p);
      // Each handle is tied to the wave type's coordinate so dragging it moves that wave's end.
      ChartPoint cp = new ChartPoint(this, t.coordinate);
      cp.setDraggable(true);
      handles.add(cp);
      prev = p;
    }
    // With waves missing, the first four points present are passed, not necessarily the origin
    // through the third wave.
    if (points.size() >= 4)
    {
      RatioModel ratio = new RatioModel();
      ratio.setType("W3/W1");
      parts.add(new WaveRatioFigure(ratio, points.get(0), points.get(1), points.get(2), points.get(3), new double[] { 1.618, 2.618 }));
    }
  }

  public WaveDataModel getWaveModel() { return (WaveDataModel) getFigureModel(); }

  public Enums.WaveDegree getWaveDegree() { return getWaveModel().getWaveDegree(); }

  /** The point after the one given, or null. */
  public MessageBundle getPointAfter(MessageBundle p)
  {
    int i = points.indexOf(p);
    // Gives null for the last point and for a point not in this figure.
    return i >= 0 && i + 1 < points.size() ? points.get(i + 1) : null;
  }

  public List<BaseFigure> getParts() { return parts; }

  // ---- what the parts use of the figure ---------------------------------------------------------

  /** A label of a part: the part paints it and ends it, so the figure keeps no hold of it. */
  public void addLabel(LabelPainter label) {}

  public ChartTheme getTheme() { return getPalette(); }

  /**
   * Skips handles already held, so repeated calls from parts never duplicate one.
   */
  public void addResizePoints(ResizePoint[] rps) { for (ResizePoint rp : rps) if (!handles.contains(rp)) handles.add(rp); }

  public void removeResizePoint(ResizePoint rp) { handles.remove(rp); }

  /** The pane the count is drawn on. */
  public Graph getCanvas() { return getGraph(); }

  // ---- layout, hits and painting ----------------------------------------------------------------

  @Override
  protected void calculateLayout()
  {
    lines.clear();
    Rectangle2D b = null;
    Point2D prev = null;
    for (MessageBundle p : points)
    {
      Point2D pt = new Point2D.Double(p.getX(), p.getY());
      if (prev != null) lines.add(new Line2D.Double(prev, pt));
      // A 20 by 32 box centred on the point keeps the label above or below it inside the figure's
      // bounds.
      Rectangle2D r = new Rectangle2D.Double(pt.getX() - 10, pt.getY() - 16, 20, 32);
      b = b == null ? r : b.createUnion(r);
      prev = pt;
    }
    // Handles are moved to the new point positions before the parts compute their geometry.
    for (ResizePoint rp : handles) if (rp instanceof ChartPoint cp) cp.update();
    for (BaseFigure part : parts)
    {
      part.updateGeometry();
      if (part.getBounds() != null) b = b == null ? part.getBounds() : b.createUnion(part.getBounds());
    }
    // A figure with no points and no part bounds gets an empty rectangle, never null.
    setBounds(b == null ? new Rectangle2D.Double() : b);
  }

  @Override
  public boolean hitTest(double x, double y)
  {
    // A click within 5 pixels of any segment counts as a hit.
    for (Line2D l : lines) if (l.ptSegDist(x, y) < 5) return true;
    for (BaseFigure part : parts) if (part.hitTest(x, y)) return true;
    return false;
  }

  @Override
  public void resizePointMoved(ResizePoint point)
  {
    // Only the first part that accepts the drag handles it; the layout is recalculated either way.
    for (BaseFigure part : parts) if (part.dragPoint(point)) break;
    updateLayout();
  }

  @Override
  protected void paint(Graphics2D g)
  {
    g.setPaint(getPalette().LINE);
    g.setStroke(new BasicStroke(1.5f));
    for (Line2D l : lines) g.draw(l);
    g.setFont(g.getFont().deriveFont(java.awt.Font.BOLD));
    for (MessageBundle p : points)
    {
      if (p.getWaveType() == WaveType.ORIGIN_M) continue;
      // The label is the wave type's ordinal, and the origin point gets no label.
      String text = String.valueOf(p.getWaveType().ordinal());
      int w = g.getFontMetrics().stringWidth(text);
      // Low points put the label's baseline one ascent plus 4 pixels below the point; high points
      // put it 6 pixels above.
      double y = p.isLow() ? p.getY() + g.getFontMetrics().getAscent() + 4 : p.getY() - 6;
      g.drawString(text, (float) (p.getX() - w / 2.0), (float) y);
    }
    for (BaseFigure part : parts) part.draw(g);
  }

  @Override
  public void destroy()
  {
    // Parts are disposed and cleared before the base destroy so nothing draws or hits them
    // afterwards.
    for (BaseFigure part : parts) part.dispose();
    parts.clear();
    super.destroy();
  }
}
