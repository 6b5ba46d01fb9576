/*
 * Sets every RatioLevel default: enabled, using defaults, no ratio, rounded outline and a fixed
 * line style.
 */
package app.drawing;

import com.melsanex.common.Colors;
import com.melsanex.platform.databean.Settings.Definition;
import com.melsanex.platform.sdk.common.FontInfo;

import styles.RatioLineStyle;
import ui.Fonts;

class RatioLevelDefinition extends Definition {
  @Override
  protected void doMapping() {
    map("enabled", true);
    map("useDefaults", true); 
    map("ratio", (Double)null); 
    map("outline", com.melsanex.platform.common.Enums.OutlineStyle.ROUNDED); 
    map("line", new RatioLineStyle("", null, 1f, null, false)); 
    // No stored value; the supplier builds a default font, black on white, switched off.
    map("fi", (FontInfo)null, () -> new FontInfo(Fonts.getDefaultFont(), Colors.BLACK, Colors.WHITE, false)); 
    mapOldNames("ratio", "value");
  }
}
