/*
 * Channel setting defaults: all ratio-settings mappings, plus horizontal and showRange off and
 * range aligned to the middle.
 */
package app.drawing;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.databean.Settings;

class FibChannelDefinition extends Settings.Definition {
  @Override
  protected void doMapping() {
    copyFrom(new RatioSettings().getDefinition());

    map("horizontal", false);
    map("showRange", false);
    map("rangeAlign", Enums.Align.MIDDLE);
  }
  
}
