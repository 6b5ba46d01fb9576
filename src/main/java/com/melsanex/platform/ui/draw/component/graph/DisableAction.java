/*
 * Marks an execution on a chart with a filled triangle next to the fill's time and price. Buys and
 * buy-to-covers get a green triangle below the point, pointing up; all other actions get a red one
 * above, pointing down. Each paint maps the point through the graph and stores the marker's
 * rectangle as the figure's bounds.
 */
package com.melsanex.platform.ui.draw.component.graph;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.databean.Execution;
import com.melsanex.platform.ui.draw.Figure;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.HitResult;

import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import model.BaseDataModel;

/** The marker of a fill on a chart: a triangle at the fill's time and price, up for buys, down for sells. */
public class DisableAction extends Figure
{
  private final Graph graph;
  private final Execution execution;

  public DisableAction(Graph graph, Execution execution)
  {
    super(graph);
    this.graph = graph;
    this.execution = execution;
    // The id comes from the graph's model, not from the execution.
    setID(graph.getModel().newId());
  }

  public Execution getExecution() { return execution; }

  /** The fill's time and price. */
  public HitResult getHitResult() { return new HitResult(execution.getTime(), execution.getPrice()); }

  @Override
  public BaseDataModel getFigureModel() { return null; }

  @Override
  public boolean isSelectable() { return false; }

  @Override
  protected void paint(Graphics2D g)
  {
    // Skips painting until the graph reports ready, so the bounds keep their last value.
    if (!graph.isReady()) return;
    Point2D p = getHitResult().toPoint2D(graph);
    int x = (int) p.getX(), y = (int) p.getY();
    boolean buy = execution.getAction() == Enums.OrderAction.BUY || execution.getAction() == Enums.OrderAction.BUY_TO_COVER;
    // For a buy at y=100 the tip is at 101 and the base at 109; a sell mirrors this, with the base
    // at 91 and the tip at 99.
    Polygon t = buy ? new Polygon(new int[] { x - 5, x + 5, x }, new int[] { y + 9, y + 9, y + 1 }, 3)
        : new Polygon(new int[] { x - 5, x + 5, x }, new int[] { y - 9, y - 9, y - 1 }, 3);
    g.setPaint(buy ? graph.getColors().GREEN_LINE : graph.getColors().RED_LINE);
    g.fill(t);
    // The 12 by 20 box centred on the point covers either triangle with a pixel to spare on each
    // side.
    setBounds(new Rectangle2D.Double(x - 6, y - 10, 12, 20));
  }
}
