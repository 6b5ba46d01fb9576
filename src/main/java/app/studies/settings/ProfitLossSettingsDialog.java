/*
 * Settings dialog for a profit/loss study. It sizes the window by how many targets the study has
 * and adds a risk tab and a format tab when the feature is licensed.
 */
package app.studies.settings;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.Licensing;

import figures.ProfitLossStudy;

public class ProfitLossSettingsDialog extends StudySettingsPage {

  public ProfitLossSettingsDialog(ProfitLossStudy study) {
    super(study);
    // The base height is 525. It becomes 685 with a third target, which takes priority over the
    // second-target check, or 595 with only a second target. The value is passed through scale,
    // like the width.
    int height = 525;
    if (study.getSettings().hasTarget3()) height = 685;
    else if (study.getSettings().hasTarget2()) height = 595;
    setWidth(scale(680));
    setHeight(scale(height));
  }

  @Override
  protected void addSettingsTab() {
    // Without the profit/loss feature neither tab is created.
    if (!Licensing.hasFeature(Enums.Feature.PROFIT_LOSS)) return;
    generalTab = new ProfitLossRiskTab(this, this);
    formatTab = new ProfitLossFormatTab(this, this);
  }
}
