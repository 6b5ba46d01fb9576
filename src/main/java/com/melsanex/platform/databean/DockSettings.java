package com.melsanex.platform.databean;

import com.melsanex.common.Enums.TabLocation;

import org.json.JSONObject;

/** The docking panels: where tabs and pages sit, the divider, tab icons and counts. */
public class DockSettings extends Settings
{
  private static final Definition definition = new Definition() {
    @Override
    protected void doMapping()
    {
      map("tabLoc", TabLocation.TOP);
      map("pageLoc", TabLocation.BOTTOM);
      map("dividerSize", 4);
    }
  };

  public DockSettings() {}

  public DockSettings(JSONObject json) { fromJSON(json); }

  @Override
  protected Definition getDefinition() { return definition; }
}
