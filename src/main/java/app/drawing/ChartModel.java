package app.drawing;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.ui.draw.DrawingPanel;
import com.melsanex.platform.ui.draw.FigureData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The drawings of a chart, with their order and undo history. */
public class ChartModel extends FigureData.Model
{
  private final List<DrawingPanel> panels = new CopyOnWriteArrayList<>();
  private final List<GraphDescriptor> graphs = new CopyOnWriteArrayList<>();

  /** The panels that show this model. */
  public List<DrawingPanel> getPanels() { return panels; }

  public MWInstrument getInstrument() { return panels.isEmpty() ? null : panels.get(0).getInstrument(); }

  /** The panes of the chart, the main one first. */
  public List<GraphDescriptor> getGraphDescriptors() { return new ArrayList<>(graphs); }

  /** The main pane, with the studies overlaid on the price bars; made when missing. */
  public GraphDescriptor getMainGraph()
  {
    for (GraphDescriptor gd : graphs) if (gd.isGroup()) return gd;
    GraphDescriptor gd = new GraphDescriptor((Enums.Graph) null);
    graphs.add(0, gd);
    return gd;
  }

  public void clearGraphs() { graphs.clear(); }

  public void removeGraph(GraphDescriptor gd) { graphs.remove(gd); }

  /** Adds the pane at the top or at the bottom. */
  public void addGraph(GraphDescriptor gd, boolean top)
  {
    if (top) graphs.add(0, gd);
    else graphs.add(gd);
  }
}
