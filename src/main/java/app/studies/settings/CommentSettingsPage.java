/*
 * Settings page for comment studies that always creates the comment text tab, with no account
 * feature check.
 */
package app.studies.settings;

import app.commentary.CommentSettings;

public class CommentSettingsPage extends StudySettingsPage {
  public CommentSettingsPage(CommentSettings settings) {
    super(settings);
  }

  @Override
  protected void createTabs() {
    generalTab = new CommentTab(this, this);
  }
}
