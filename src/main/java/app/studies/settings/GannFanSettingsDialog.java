/*
 * Settings dialog for a Gann fan study; its general tab is created only when the Gann feature is
 * licensed.
 */
package app.studies.settings;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.Licensing;

import gann.GannFanStudy;

public class GannFanSettingsDialog extends StudySettingsPage {

  public GannFanSettingsDialog(GannFanStudy study) {
    super(study);
  }

  @Override
  protected void addSettingsTab() {
    // An unlicensed Gann feature returns early and creates no tab.
    if (!Licensing.hasFeature(Enums.Feature.GANN)) return;
    generalTab = new GannFanGeneralTab(this, this);
  }
}
