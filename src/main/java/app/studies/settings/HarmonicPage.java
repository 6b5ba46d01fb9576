package app.studies.settings;

import harmonic.HarmonicStudy;

/** Settings dialog of an ABCD harmonic study; its tab checks the HARMONIC feature itself. */
public class HarmonicPage extends StudySettingsPage
{
  public HarmonicPage(HarmonicStudy study) { super(study); }

  @Override
  protected void addSettingsTab() { generalTab = new HarmonicGeneralTab(this, this); }
}
