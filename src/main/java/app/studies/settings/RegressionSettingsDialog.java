/*
 * Settings dialog for a regression figure, with a general tab gated by licensing.
 */
package app.studies.settings;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.Licensing;

import figures.RegressionFigure;

public class RegressionSettingsDialog extends StudySettingsPage {

  public RegressionSettingsDialog(RegressionFigure figure) {
    super(figure);
  }

  @Override
  protected void addSettingsTab() {
    // The tab is built if the general components feature is licensed or any licence is present.
    if (!Licensing.hasFeature(Enums.Feature.GENERAL_COMPONENTS) && !Licensing.hasLicense()) return;
    generalTab = new RegressionGeneralTab(this, this);
  }
}
