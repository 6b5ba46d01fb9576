/*
 * Settings page for commentary components, gated on account features.
 */
package app.studies.settings;

import app.commentary.CommentarySettings;

import com.melsanex.platform.common.AccountState;

import static com.melsanex.platform.common.Enums.Feature.COMMENTARY;
import static com.melsanex.platform.common.Enums.Feature.GENERAL_COMPONENTS;

public class CommentarySettingsPage extends StudySettingsPage {

  public CommentarySettingsPage(CommentarySettings settings) {
    super(settings);
  }

  @Override
  protected void createTabs() {
    // Returns without a tab only when the account has neither COMMENTARY nor GENERAL_COMPONENTS,
    // so either feature alone is enough.
    if (!AccountState.hasFeature(COMMENTARY) && !AccountState.hasFeature(GENERAL_COMPONENTS)) return;
    generalTab = new CommentaryDividersTab(this, this);
  }
}
