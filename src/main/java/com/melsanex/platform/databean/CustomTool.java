package com.melsanex.platform.databean;

import com.melsanex.platform.common.Enums;

import org.json.JSONObject;

/** A drawing tool the user set up from one of the built-in tools ("tool") with settings of its own. */
public class CustomTool extends Settings implements model.AllowedItem
{
  public CustomTool(JSONObject json) { fromJSON(json); }

  @Override
  public String getName() { return (String) get("name"); }

  /** True when the tool it is made from exists and may be used. */
  public boolean isAllowed()
  {
    Enums.Tool tool = Enums.Tool.find((String) get("tool"));
    return tool != null && tool.isAllowed();
  }
}
