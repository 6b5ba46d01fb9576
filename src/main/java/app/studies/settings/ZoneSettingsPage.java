/*
 * Settings page for zones. The general tab is created when the account has GENERAL_COMPONENTS or
 * ASPEN_PL, and createTabs returns without one only when both are missing.
 */
package app.studies.settings;

import app.config.ZoneSettings;

import com.melsanex.platform.common.AccountState;

import static com.melsanex.platform.common.Enums.Feature.ASPEN_PL;
import static com.melsanex.platform.common.Enums.Feature.GENERAL_COMPONENTS;

public class ZoneSettingsPage extends StudySettingsPage {

  public ZoneSettingsPage(ZoneSettings settings) {
    super(settings);
  }

  @Override
  protected void createTabs() {
    if (!AccountState.hasFeature(GENERAL_COMPONENTS) && !AccountState.hasFeature(ASPEN_PL)) return;
    generalTab = new ZoneGeneralTab(this, this);
  }
}
