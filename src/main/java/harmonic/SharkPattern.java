package harmonic;

import app.drawing.HarmonicSettings2;

import com.melsanex.platform.common.Enums.HarmonicPattern;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Graph;

/** Formats the Shark pattern as a set of points on the chart */
public class SharkPattern extends BasePattern
{
  /**
   * Builds the default Shark template with five points at bars 0, 50, 100, 150 and 200 and values
   * 100, 0, 38, -21 and 110. The area must be a Graph.
   */
  public SharkPattern(DrawableArea area)
  {
    super(new HarmonicSettings2(HarmonicPattern.SHARK, ((Graph)area).createPoint(0, 100),
        ((Graph)area).createPoint(50, 0), ((Graph)area).createPoint(100, 38),
        ((Graph)area).createPoint(150, -21), ((Graph)area).createPoint(200, 110)), (Graph)area);
  }

}
