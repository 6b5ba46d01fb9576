package com.melsanex.platform.databean;

import com.melsanex.platform.ui.draw.Graph;

import java.util.HashMap;
import java.util.Map;

/**
 * An alert as it was before a template replaced the studies it watches: its JSON, its graph, and
 * the values of the inputs its conditions read (by input key).
 */
public class AlertSnapshot
{
  public final String json;
  public final Graph graph;
  public final Map<String, Object> inputValues = new HashMap<>();

  public AlertSnapshot(String json, Graph graph)
  {
    this.json = json;
    this.graph = graph;
  }
}
