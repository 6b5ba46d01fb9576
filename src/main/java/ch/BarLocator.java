package ch;

import com.melsanex.platform.ui.draw.PaintContext;
import com.melsanex.platform.ui.draw.component.graph.AlertSnapshot;

/** Finds the bar under a point of a chart that is painted other than on the screen. */
public interface BarLocator extends PaintContext
{
  AlertSnapshot getSnapshot(double x, double y);
}
