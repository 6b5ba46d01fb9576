package com.melsanex.platform.databean;

import org.json.JSONObject;

/** A named group of drawing tools on a toolbar. */
public class ToolGroup extends Settings implements model.AllowedItem
{
  public ToolGroup(JSONObject json) { fromJSON(json); }

  @Override
  public String getName() { return (String) get("name"); }

  /** True when each tool of the group (its "tools", by name) exists and may be used. */
  @Override
  public boolean isAllowed()
  {
    Object tools = get("tools");
    if (!(tools instanceof java.util.List<?> l)) return true;
    for (Object t : l)
    {
      com.melsanex.platform.common.Enums.Tool tool = com.melsanex.platform.common.Enums.Tool.find(String.valueOf(t));
      if (tool == null || !tool.isAllowed()) return false;
    }
    return true;
  }
}
