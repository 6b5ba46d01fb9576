/*
 * Settings page for harmonic patterns; the general tab is created only for accounts with the
 * HARMONIC feature, and otherwise createTabs adds nothing.
 */
package app.studies.settings;

import harmonic.BasePattern;

import com.melsanex.platform.common.AccountState;

import static com.melsanex.platform.common.Enums.Feature.HARMONIC;

public class HarmonicSettingsPage extends StudySettingsPage {
  public HarmonicSettingsPage(BasePattern pattern) {
    super(pattern);
  }

  @Override
  protected void createTabs() {
    if (!AccountState.hasFeature(HARMONIC)) return;
    generalTab = new HarmonicGeneralTab2(this, this);
  }
}
