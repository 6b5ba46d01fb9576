/*
 * Models a session line as a single START coordinate that holds the session time at price 0.
 * getTime reads that time back, and createFigure draws the model as a SessionLine on the graph.
 */
package drawing;

import app.drawing.ComponentModel;
import com.melsanex.platform.common.Enums.Coordinate;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Figure;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.HitResult;
import com.melsanex.platform.ui.draw.component.graph.SessionLine;

/** A line at the time a session starts or ends. */
public class SessionModel extends ComponentModel
{
  public SessionModel(long time) { setCoordinate(Coordinate.START, new HitResult(time, 0)); }

  public long getTime()
  {
    HitResult hr = getCoordinate(Coordinate.START);
    // Returns 0 when the START coordinate is unset.
    return hr == null ? 0 : hr.getTime();
  }

  @Override
  public String getTypeName() { return "session"; }

  @Override
  public Figure createFigure(DrawableArea area) { return new SessionLine(this, (Graph) area); }
}
