package com.melsanex.platform.databean;

import base.DataBean;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * The report of one run of a strategy analysis on one instrument (symbol, exchange) with its
 * results, kept as they were stored.
 */
public class BTExecutionReport extends DataBean
{
  private final StrategyAnalysis analysis;
  private JSONObject data = new JSONObject();

  public BTExecutionReport(StrategyAnalysis analysis) { this.analysis = analysis; }

  public BTExecutionReport(StrategyAnalysis analysis, JSONObject json)
  {
    this(analysis);
    fromJSON(json);
  }

  /** Reads the legacy XML form: the report element's attributes. */
  public void readXML(Element e)
  {
    data = new JSONObject();
    for (int i = 0; i < e.getAttributes().getLength(); i++) data.put(e.getAttributes().item(i).getNodeName(), e.getAttributes().item(i).getNodeValue());
  }

  @Override
  public void fromJSON(JSONObject json) { data = new JSONObject(json.toString()); }

  @Override
  public String toJSON() { return data.toString(); }

  @Override
  public BTExecutionReport clone()
  {
    BTExecutionReport copy = (BTExecutionReport) super.clone();
    copy.data = new JSONObject(data.toString());
    return copy;
  }
}
