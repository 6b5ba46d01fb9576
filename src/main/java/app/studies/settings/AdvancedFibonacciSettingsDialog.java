/*
 * Settings dialog for an advanced Fibonacci drawing component; it adds its general tab only when
 * the advanced Fibonacci feature is licensed.
 */
package app.studies.settings;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.Licensing;

import com.melsanex.platform.ui.draw.component.AdvancedFibonacciComponent;

public class AdvancedFibonacciSettingsDialog extends StudySettingsPage {

  public AdvancedFibonacciSettingsDialog(AdvancedFibonacciComponent drawingComponent) {
    super(drawingComponent);
  }

  @Override
  protected void addSettingsTab() {
    // Without the feature no general tab is created, so generalTab is left as it was.
    if (!Licensing.hasFeature(Enums.Feature.ADV_FIBONACCI)) return;
    generalTab = new FibonacciGridTab(this, this);
  }
}
