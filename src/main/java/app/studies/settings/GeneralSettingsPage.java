package app.studies.settings;

/** Settings dialog of a drawing with guides and source lines: info, extension, guides and source lines. */
public class GeneralSettingsPage extends StudySettingsPage
{
  public GeneralSettingsPage(SettingsSource study) { super(study); }

  @Override
  protected void addSettingsTab() { generalTab = new GeneralOptionsTab(this, this); }
}
