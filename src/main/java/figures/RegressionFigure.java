/*
 * Fits a least-squares line to the bars' chosen input between START and END and draws it,
 * optionally with a channel around it. calculateLayout fetches the bars in that time span and
 * regresses the input on the bar index. It then measures the residuals and turns the line, plus
 * any offset copies, into pixel segments in lines. paint and hitTest only read that list, which
 * calculateLayout clears first.
 */
package figures;

import app.drawing.RegressionSettings;
import app.studies.settings.RegressionSettingsDialog;
import app.studies.settings.StudySettingsPage;

import bars.Bar;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.Enums.RegressionType;
import com.melsanex.platform.sdk.common.Enums.BarData;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.HitResult;
import com.melsanex.platform.ui.draw.component.DrawingComponent;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.List;

/**
 * The least squares line of the bars' input from START to END; a channel adds parallel lines at
 * the largest distance of a bar from it, a standard deviation channel at stdDev deviations.
 */
public class RegressionFigure extends DrawingComponent
{
  private final List<Line2D> lines = new ArrayList<>();

  public RegressionFigure(RegressionSettings settings, Graph graph) { super(settings, graph); }

  @Override
  public RegressionSettings getSettings() { return (RegressionSettings) getModel(); }

  @Override
  public StudySettingsPage createStateHandler() { return new RegressionSettingsDialog(this); }

  /**
   * Picks the price the fit uses. CLOSE and any input not listed fall through to the close.
   */
  private float input(Bar b)
  {
    return switch (getSettings().getInput()) {
      case OPEN -> b.getOpen(BarData.PRICE);
      case HIGH -> b.getHigh(BarData.PRICE);
      case LOW -> b.getLow(BarData.PRICE);
      case MIDPOINT -> (b.getHigh(BarData.PRICE) + b.getLow(BarData.PRICE)) / 2;
      default -> b.getClose(BarData.PRICE);
    };
  }

  @Override
  protected void calculateLayout()
  {
    lines.clear();
    HitResult s = getCoordinate(Enums.Coordinate.START), e = getCoordinate(Enums.Coordinate.END);
    if (s == null || e == null) return;
    // Min and max let the two points be placed in either time order.
    List<Bar> bars = getGraph().getBars(Math.min(s.getTime(), e.getTime()), Math.max(s.getTime(), e.getTime()));
    int n = bars.size();
    // With fewer than two bars, lines stays empty, so nothing is drawn or hit.
    if (n < 2) return;
    double sx = 0, sy = 0, sxy = 0, sxx = 0;
    for (int i = 0; i < n; i++)
    {
      double y = input(bars.get(i));
      sx += i; sy += y; sxy += i * y; sxx += (double) i * i;
    }
    // Least squares on x = 0..n-1. For example, inputs 10, 12, 14 give sx 3, sy 36, sxy 40 and sxx
    // 5. That makes slope (120-108)/(15-9) = 2 and intercept (36-6)/3 = 10.
    double slope = (n * sxy - sx * sy) / (n * sxx - sx * sx), icpt = (sy - slope * sx) / n;
    // maxDev is the largest absolute residual. var is the sum of squared residuals, and sqrt(var /
    // n) is the standard deviation.
    double maxDev = 0, var = 0;
    for (int i = 0; i < n; i++)
    {
      double d = input(bars.get(i)) - (icpt + slope * i);
      maxDev = Math.max(maxDev, Math.abs(d));
      var += d * d;
    }
    double x1 = getGraph().timeToX(bars.get(0).getStartTime()), x2 = getGraph().timeToX(bars.get(n - 1).getStartTime());
    if (getSettings().isExtended()) x2 = getGraph().getPlotBounds().getMaxX();
    // Scales the index span to the pixel span. Unextended, the ratio is 1 and end is icpt +
    // slope*(n-1). Extended to twice the pixel span, the rise doubles. Math.max(1, ...) keeps the
    // divisor at least 1.
    double end = icpt + slope * (n - 1) * (x2 - x1) / Math.max(1, getGraph().timeToX(bars.get(n - 1).getStartTime()) - x1);
    RegressionType t = getSettings().getRegressionType();
    double off = t == RegressionType.CHANNEL ? maxDev : t == RegressionType.CHANNEL_STD ? getSettings().getStdDev() * Math.sqrt(var / n) : 0;
    // With no offset, one line is made. Otherwise the lower, middle and upper lines are made, so
    // the first and last entries are the outer lines whose bounds are joined.
    for (double o : off == 0 ? new double[] { 0 } : new double[] { -off, 0, off })
      lines.add(new Line2D.Double(x1, getGraph().valueToY(icpt + o), x2, getGraph().valueToY(end + o)));
    setBounds(lines.get(0).getBounds().union(lines.get(lines.size() - 1).getBounds()));
  }

  @Override
  protected void paint(Graphics2D g)
  {
    validate();
    g.setColor(lineColor());
    g.setStroke(new BasicStroke(1.5f));
    for (Line2D l : lines) g.draw(l);
  }

  @Override
  public boolean hitTest(double x, double y)
  {
    for (Line2D l : lines) if (l.ptSegDist(x, y) < 5) return true;
    return false;
  }
}
