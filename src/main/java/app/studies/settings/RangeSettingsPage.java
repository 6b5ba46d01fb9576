/*
 * Settings page for range drawings that always adds the range general tab, with no account feature
 * check.
 */
package app.studies.settings;

import app.config.RangeSettings;

public class RangeSettingsPage extends StudySettingsPage {

  public RangeSettingsPage(RangeSettings settings) {
    super(settings);
  }

  @Override
  protected void createTabs() {
    generalTab = new RangeGeneralTab(this, this);
  }
}
