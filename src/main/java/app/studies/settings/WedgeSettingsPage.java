/*
 * Settings page for wedges, gated on account features.
 */
package app.studies.settings;

import app.config.WedgeSettings;

import com.melsanex.platform.common.AccountState;

import static com.melsanex.platform.common.Enums.Feature.GENERAL_COMPONENTS;

public class WedgeSettingsPage extends StudySettingsPage {

  public WedgeSettingsPage(WedgeSettings settings) {
    super(settings);
  }

  @Override
  protected void createTabs() {
    // Skips the tab only when the account has neither GENERAL_COMPONENTS nor pro status, so either
    // one is enough.
    if (!AccountState.hasFeature(GENERAL_COMPONENTS) && !AccountState.isPro()) return;
    generalTab = new WedgeGeneralTab(this, this);
  }
}
