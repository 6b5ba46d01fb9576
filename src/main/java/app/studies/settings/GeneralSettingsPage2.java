/*
 * Settings page for general components, gated on GENERAL_COMPONENTS.
 */
package app.studies.settings;

import app.config.GeneralSettings;

import com.melsanex.platform.common.AccountState;

import static com.melsanex.platform.common.Enums.Feature.GENERAL_COMPONENTS;

public class GeneralSettingsPage2 extends StudySettingsPage {
  public GeneralSettingsPage2(GeneralSettings settings) {
    super(settings);
  }

  @Override
  protected void createTabs() {
    if (!AccountState.hasFeature(GENERAL_COMPONENTS)) return;
    generalTab = new GeneralInfoTab(this, this);
    // This page also builds a source-line tab and hands it the study cast to GeneralSettings; a
    // study of any other type throws ClassCastException here.
    sourceTab = new SourceLineTab(this, (GeneralSettings)getStudy());
  }
}
