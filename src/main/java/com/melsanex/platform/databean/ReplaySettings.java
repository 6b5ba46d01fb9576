package com.melsanex.platform.databean;

import org.json.JSONObject;

/** The replay of recorded market data. */
public class ReplaySettings extends Settings
{
  public ReplaySettings() {}

  public ReplaySettings(JSONObject json) { fromJSON(json); }
}
