package com.melsanex.platform.ui.draw.component.graph;

import com.melsanex.platform.databean.Alert;
import com.melsanex.platform.ui.draw.Graph;

/** Redraws a graph once an alert of it was rebuilt, so that the alert shows again. */
public class GraphUpdateAction implements Runnable
{
  private final Graph graph;
  private final Alert alert;

  public GraphUpdateAction(Graph graph, Alert alert)
  {
    this.graph = graph;
    this.alert = alert;
  }

  @Override
  public void run() { if (!alert.isDestroyed()) graph.scheduleUpdate(); }
}
