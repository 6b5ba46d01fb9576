package com.melsanex.platform.databean.ofa;

import com.melsanex.platform.databean.Settings;

import org.json.JSONObject;

/** Settings of the delta shown on order-flow bars, kept by key. */
public class DeltaSettings extends Settings
{
  public DeltaSettings() {}

  public DeltaSettings(JSONObject json) { fromJSON(json); }
}
