/*
 * Declares the ratio grid's setting keys and defaults by copying everything a fresh RatioSettings
 * defines, then adding the grid switches with only showGrid on.
 */
package app.drawing;

import com.melsanex.platform.databean.Settings.Definition;

class RatioGridDefinition extends Definition {

  @Override
  protected void doMapping() {
    copyFrom(new RatioSettings().getDefinition());
    map("showGrid", true);
    map("showTopFan", false);
    map("showBottomFan", false);
    map("showCrossGrid", false);
    map("invertGrid", false);
    map("showTopArc", false);
    map("showBottomArc", false);
    map("showHDiv", false);
    map("showVDiv", false);
  }

}
