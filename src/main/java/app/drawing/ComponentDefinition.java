/*
 * Declares the property set of drawing components: it starts from a copy of the base data model's
 * definition, then adds each component key with its default. The info and showMidLines keys
 * default to null with a fallback read from the global chart settings, and each stored vexps entry
 * is rebuilt as a VisibilityExpression.
 */
package app.drawing;

import com.melsanex.platform.common.Enums.Align;
import com.melsanex.platform.common.GlobalSettings;
import com.melsanex.platform.databean.Settings.Definition;
import com.melsanex.platform.databean.VisibilityExpression;

import java.util.ArrayList;

import model.BaseDataModel;

class ComponentDefinition extends Definition {
  @Override
  protected void doMapping() {
    copyFrom(new BaseDataModel().getDefinition());
    map("srcId", (String)null);
    map("extended", false);
    map("extendLeft", false);
    map("info", (Boolean)null, () -> GlobalSettings.getChartSettings().is("info"));
    map("showAngle", false);
    map("showPercentMove", false);
    map("showMidLines", (Boolean)null, () -> GlobalSettings.getChartSettings().is("middleLine"));
    map("align", Align.class, null);
    map("lines", 2);
    map("vexps", new ArrayList(), (o, s) -> new VisibilityExpression(o));
    map("visibleCurrentBSOnly", false);
    map("visibleGTECurrentBS", false);
    map("visibleLTECurrentBS", false);
  }
}
