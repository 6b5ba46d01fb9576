package app.studies.settings;

import app.drawing.StudyModel;

import java.awt.Color;

/** Settings dialog of the VWAP study's standard deviation bands. */
public class VwapSettingsPage extends StudySettingsPage
{
  public VwapSettingsPage(StudyModel study) { super(study); }

  /** The colour of a band's line until one is picked. */
  public Color getDefaultLineColor() { return new Color(0, 90, 200); }

  @Override
  protected void createTabs() { generalTab = new VwapBandsTab(this, this); }
}
