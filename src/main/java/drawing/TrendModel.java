/*
 * Models a trend line by its START and END coordinates, stored through the inherited coordinate
 * setters. The accessors read and write just those two slots, and createFigure draws the model as
 * a TrendLine.
 */
package drawing;

import app.drawing.ComponentModel;
import com.melsanex.platform.common.Enums.Coordinate;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Figure;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.HitResult;
import com.melsanex.platform.ui.draw.component.graph.TrendLine;

/** A fixed line between two points of a chart. */
public class TrendModel extends ComponentModel
{
  public TrendModel(HitResult start, HitResult end)
  {
    setStart(start);
    setEnd(end);
  }

  public HitResult getStart() { return getCoordinate(Coordinate.START); }
  public void setStart(HitResult hr) { setCoordinate(Coordinate.START, hr); }
  public HitResult getEnd() { return getCoordinate(Coordinate.END); }
  public void setEnd(HitResult hr) { setCoordinate(Coordinate.END, hr); }

  @Override
  public String getTypeName() { return "trend"; }

  /**
   * Throws ClassCastException when the area is not a Graph.
   */
  @Override
  public Figure createFigure(DrawableArea area) { return new TrendLine(this, (Graph) area); }
}
