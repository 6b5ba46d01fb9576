/*
 * Keeps the strategy panel's settings without mapped keys, so fromJSON stores each JSON value as
 * it comes.
 */
package com.melsanex.platform.databean;

import org.json.JSONObject;

/** The strategy panel. */
public class StrategyPanelSettings extends Settings
{
  public StrategyPanelSettings() {}

  public StrategyPanelSettings(JSONObject json) { fromJSON(json); }

  @Override
  public StrategyPanelSettings clone() { return (StrategyPanelSettings) super.clone(); }
}
