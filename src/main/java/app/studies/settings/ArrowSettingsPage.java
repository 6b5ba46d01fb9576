package app.studies.settings;

import app.config.ArrowSettings;

/** Settings page for arrows. It has no feature gate. */
public class ArrowSettingsPage extends StudySettingsPage
{
  public ArrowSettingsPage(ArrowSettings settings) { super(settings); }

  @Override
  protected void createTabs() { generalTab = new ArrowGeneralTab(this, this); }
}
