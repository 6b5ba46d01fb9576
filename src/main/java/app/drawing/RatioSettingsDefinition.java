/*
 * Lists each settings key for ratio drawings with its default value, after first copying every key
 * that ComponentModel's definition maps. It also maps the older attribute names srcLines and
 * rangeLines to their current keys. The boolean defaults match the initial values of the cached
 * fields in RatioSettings. startOffset and endOffset default to the same 0.2 constants that
 * onChange applies when retracement or extension is switched on.
 */
package app.drawing;

import com.melsanex.platform.common.Enums.Align;
import com.melsanex.platform.common.Enums.OutlineStyle;
import com.melsanex.platform.common.Enums.RatioOrigin;
import com.melsanex.platform.databean.Settings;

import java.awt.Color;

import styles.RatioLineStyle;

class RatioSettingsDefinition extends Settings.Definition {
    @Override protected void doMapping() {
        // A new ComponentModel is built only to reach its definition, so the keys mapped below are
        // added on top of the base keys.
        copyFrom(new ComponentModel().getDefinition());
        map("showRatios", false);
        map("showExtRatios", false);
        map("retracement", false);
        map("circles", false);
        map("arcs", false);
        map("halfArcs", false);
        map("fan", false);
        map("fanExt", false);
        map("gannFan", false);
        map("extension", false);
        map("showExtended", true);
        map("gannRatio", false);
        map("showSrcLines", true);
        map("showRangeLines", true);
        map("fillRatios", false);
        map("altColors", false);
        map("showPrice", true);
        map("useDefaults", true);
        map("showLabels", true);
        map("extendRatioLeft", false);
        map("extendRatioRight", false);
        map("labelAlign", Align.RIGHT);
        // The cast picks the Color overload of map for a null default.
        map("labelColor", (Color)null);
        map("ratioLine", new RatioLineStyle(1f));
        map("ratioOrigin", RatioOrigin.END);
        map("startOrigin", false);
        map("ratioLeft", 0d);
        map("ratioWidth", 125d);
        map("startOffset", RatioSettings.DEFAULT_START_OFFSET);
        map("endOffset", RatioSettings.DEFAULT_END_OFFSET);
        map("labelOutline", OutlineStyle.ROUNDED);
        map("ratioFillAlpha", 25);

        // Values stored under the old names are read into showSrcLines and showRangeLines.
        mapOldNames("showSrcLines", "srcLines");
        mapOldNames("showRangeLines", "rangeLines");
    }
}
