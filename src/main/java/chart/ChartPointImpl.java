package chart;

import com.melsanex.platform.common.Enums.Coordinate;
import com.melsanex.platform.ui.draw.component.ModelComponent;

/** The chart point of a coordinate of a drawing, as the ratio drawings make them. */
public class ChartPointImpl extends ChartPoint
{
  public ChartPointImpl(ModelComponent owner, Coordinate coordinate) { super(owner, coordinate); }
}
