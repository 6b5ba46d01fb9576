/*
 * Extends the component property set with a two by two grid, cross lines shown and inversion off.
 */
package app.drawing;

import com.melsanex.platform.databean.Settings.Definition;

class CrossSquareDefinition extends Definition {
  @Override
  protected void doMapping() {
    copyFrom(new ComponentModel().getDefinition());
    map("rows", 2);
    map("columns", 2);
    map("showCrossLines", true);
    map("invert", false);
  }
}
