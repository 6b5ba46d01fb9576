/*
 * Draws a price range box between the TOP_LEFT and BOTTOM_RIGHT coordinates. calculateLayout turns
 * them into a pixel rectangle in box. paint validates, fills and outlines the box, then writes the
 * absolute price difference inside. hitTest checks the same box. box is null until both
 * coordinates exist, and paint and hitTest skip it then.
 */
package figures;

import app.drawing.PriceRangeSettings;
import app.studies.settings.PriceRangeSettingsDialog;
import app.studies.settings.StudySettingsPage;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.HitResult;
import com.melsanex.platform.ui.draw.component.DrawingComponent;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/** A box from a top to a bottom price, labelled with the difference, at the side its alignment says. */
public class PriceRangeStudy extends DrawingComponent
{
  private Rectangle2D box;

  public PriceRangeStudy(PriceRangeSettings settings, Graph graph) { super(settings, graph); }

  @Override
  public PriceRangeSettings getSettings() { return (PriceRangeSettings) getModel(); }

  @Override
  public StudySettingsPage createStateHandler() { return new PriceRangeSettingsDialog(this); }

  @Override
  protected void calculateLayout()
  {
    HitResult t = getCoordinate(Enums.Coordinate.TOP_LEFT), b = getCoordinate(Enums.Coordinate.BOTTOM_RIGHT);
    if (t == null || b == null) { box = null; return; }
    var p = t.toPoint2D(getGraph());
    var q = b.toPoint2D(getGraph());
    // Min and abs normalize the rectangle, so it is valid whichever corner was dragged above or
    // left of the other.
    box = new Rectangle2D.Double(Math.min(p.getX(), q.getX()), Math.min(p.getY(), q.getY()), Math.abs(p.getX() - q.getX()), Math.abs(p.getY() - q.getY()));
    setBounds(box.getBounds());
  }

  @Override
  protected void paint(Graphics2D g)
  {
    validate();
    if (box == null) return;
    g.setColor(getPalette().SHAPE_FILL);
    g.fill(box);
    g.setColor(lineColor());
    g.draw(box);
    // Uses the coordinates' price values rather than pixels. Abs makes the label positive: 101.5
    // and 100 give 1.5 in either order.
    double diff = getCoordinate(Enums.Coordinate.TOP_LEFT).getValue() - getCoordinate(Enums.Coordinate.BOTTOM_RIGHT).getValue();
    String text = getGraph().formatPriceDiff(Math.abs(diff));
    int w = g.getFontMetrics().stringWidth(text);
    Enums.Align a = getSettings().getRangeAlign();
    // LEFT starts 3 px inside the left edge, and RIGHT ends 3 px inside the right edge. Any other
    // alignment centres the text width on the box.
    double x = a == Enums.Align.LEFT ? box.getMinX() + 3 : a == Enums.Align.RIGHT ? box.getMaxX() - w - 3 : box.getCenterX() - w / 2.0;
    g.setColor(getPalette().TEXT_FOREGROUND);
    g.drawString(text, (float) x, (float) box.getCenterY());
  }

  @Override
  public boolean hitTest(double x, double y) { return box != null && box.contains(x, y); }
}
