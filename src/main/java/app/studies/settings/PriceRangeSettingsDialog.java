/*
 * Settings dialog for a price range study, with a general tab gated by licensing.
 */
package app.studies.settings;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.Licensing;

import figures.PriceRangeStudy;

public class PriceRangeSettingsDialog extends StudySettingsPage {

  public PriceRangeSettingsDialog(PriceRangeStudy study) {
    super(study);
  }

  @Override
  protected void addSettingsTab() {
    // The tab is built if either the general components feature or the advanced Fibonacci feature
    // is licensed.
    if (!Licensing.hasFeature(Enums.Feature.GENERAL_COMPONENTS) && !Licensing.hasFeature(Enums.Feature.ADV_FIBONACCI)) return;
    generalTab = new PriceRangeGeneralTab(this, this);
  }
}
