/*
 * Maps the regression keys and their defaults on top of every key copied from the ratio settings
 * definition.
 */
package app.drawing;

import com.melsanex.platform.common.Enums.RegressionType;
import com.melsanex.platform.databean.Settings;
import com.melsanex.platform.sdk.common.Enums.BarInput;

class RegressionSettingsDefinition extends Settings.Definition {
    @Override protected void doMapping() {
        copyFrom(new RatioSettings().getDefinition());
        map("regressionType", RegressionType.LINE);
        map("input", BarInput.CLOSE);
        map("stdDev", 1.0);
    }
}
