/*
 * Draws a trade's risk and reward. calculateLayout turns the START and END times into x1 and x2,
 * then sets the bounds to span the stop and each enabled target price. paint fills one coloured
 * zone for the stop and one for each target, then draws the entry line across. x1 and x2 are
 * shared between the two methods, so paint relies on validate having run calculateLayout.
 */
package figures;

import app.drawing.ProfitLossSettings;
import app.studies.settings.ProfitLossSettingsDialog;
import app.studies.settings.StudySettingsPage;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.HitResult;
import com.melsanex.platform.ui.draw.component.DrawingComponent;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

/** The risk and reward of a trade: the stop's zone below (or above) the entry and the targets' zones beyond it, from START to END. */
public class ProfitLossStudy extends DrawingComponent
{
  /**
   * Either order is allowed, because zone and the bounds use min and abs.
   */
  private double x1, x2;

  public ProfitLossStudy(ProfitLossSettings settings, Graph graph) { super(settings, graph); }

  @Override
  public ProfitLossSettings getSettings() { return (ProfitLossSettings) getModel(); }

  @Override
  public StudySettingsPage createStateHandler() { return new ProfitLossSettingsDialog(this); }

  @Override
  protected void calculateLayout()
  {
    HitResult s = getCoordinate(Enums.Coordinate.START), e = getCoordinate(Enums.Coordinate.END);
    // If either coordinate is missing, x1, x2 and the bounds keep their earlier values.
    if (s == null || e == null) return;
    x1 = getGraph().timeToX(s.getTime());
    x2 = getGraph().timeToX(e.getTime());
    ProfitLossSettings ps = getSettings();
    // The vertical extent is the span of the stop and the enabled targets. For example, stop 95,
    // target1 110 and target2 120 give lo 95 and hi 120.
    double hi = Math.max(ps.getStopPrice(), ps.getTarget1Price()), lo = Math.min(ps.getStopPrice(), ps.getTarget1Price());
    if (ps.hasTarget2()) { hi = Math.max(hi, ps.getTarget2Price()); lo = Math.min(lo, ps.getTarget2Price()); }
    if (ps.hasTarget3()) { hi = Math.max(hi, ps.getTarget3Price()); lo = Math.min(lo, ps.getTarget3Price()); }
    double top = getGraph().valueToY(hi);
    double bottom = getGraph().valueToY(lo);
    setBounds(new Rectangle2D.Double(Math.min(x1, x2), Math.min(top, bottom), Math.abs(x2 - x1), Math.abs(bottom - top)).getBounds());
  }

  /**
   * Fills the x1 to x2 band between two prices with the colour stored in the settings under
   * fillKey. The cast requires that key to hold a Color.
   */
  private void zone(Graphics2D g, double from, double to, String fillKey)
  {
    double y1 = getGraph().valueToY(from), y2 = getGraph().valueToY(to);
    g.setColor((Color) getSettings().get(fillKey));
    g.fill(new Rectangle2D.Double(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1)));
  }

  @Override
  protected void paint(Graphics2D g)
  {
    validate();
    ProfitLossSettings s = getSettings();
    zone(g, s.getEntryPrice(), s.getStopPrice(), "stopFill");
    zone(g, s.getEntryPrice(), s.getTarget1Price(), "target1Fill");
    // Target 2's zone starts at target 1 and target 3's at target 2, so the zones stack outward
    // from the entry.
    if (s.hasTarget2()) zone(g, s.getTarget1Price(), s.getTarget2Price(), "target2Fill");
    if (s.hasTarget3()) zone(g, s.getTarget2Price(), s.getTarget3Price(), "target3Fill");
    double y = getGraph().valueToY(s.getEntryPrice());
    g.setColor(lineColor());
    g.draw(new Line2D.Double(x1, y, x2, y));
  }

  /**
   * A hit is any point inside the bounds rectangle, not only points on a zone or the entry line.
   */
  @Override
  public boolean hitTest(double x, double y) { return getBounds().contains(x, y); }
}
