/*
 * Settings page for brace studies that adds its general tab only for accounts with the COMMENTARY
 * feature.
 */
package app.studies.settings;

import app.commentary.BraceSettings;

import com.melsanex.platform.common.AccountState;

import static com.melsanex.platform.common.Enums.Feature.COMMENTARY;

public class BraceSettingsPage extends StudySettingsPage {
  public BraceSettingsPage(BraceSettings settings) {
    super(settings);
  }

  @Override
  protected void createTabs() {
    if (!AccountState.hasFeature(COMMENTARY)) return;
    // The page is passed twice: once as the tab's owner and once as the dialog the tab belongs to.
    generalTab = new BraceGeneralTab(this, this);
  }
}
