package com.melsanex.platform.databean;

import org.json.JSONObject;

/** A named group of drawing tools on a toolbar. */
public class ToolGroup extends Settings
{
  public ToolGroup(JSONObject json) { fromJSON(json); }
}
