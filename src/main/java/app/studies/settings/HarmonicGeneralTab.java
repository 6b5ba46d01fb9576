/*
 * Builds the general tab for harmonic studies. It offers a pattern type picker limited to two
 * patterns and checkboxes bound by name to the study's settings. The show-lines checkbox is built
 * from a value rather than a property name, so it has its own change check and apply action.
 */
package app.studies.settings;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.Enums.HarmonicPattern;
import com.melsanex.platform.common.Licensing;

import app.drawing.HarmonicSettings2;
import config.ConfigDialog;
import config.ConfigPage;
import harmonic.HarmonicStudy;

import javafx.scene.control.CheckBox;

class HarmonicGeneralTab extends ConfigPage {
  final HarmonicPage owner;

  public HarmonicGeneralTab(HarmonicPage gui, ConfigDialog dialog) {
    super(dialog, "TAB_GENERAL", "MSG_COMPONENT_GENERAL");
    owner = gui;
  }

  @Override
  protected void buildContent() {
    // Licence check inside buildContent: with no harmonic feature the tab is left with no rows.
    if (!Licensing.hasFeature(Enums.Feature.HARMONIC)) return;
    HarmonicStudy study = (HarmonicStudy) owner.getStudy();
    HarmonicSettings2 settings = study.getSettings();
    // The box starts from settings.showLines(study.isShowLines()); the same call is used again in
    // the change check below.
    CheckBox cb = createCheckBox("LBL_SHOW_LINES", settings.showLines(study.isShowLines()));
    addLabeledRow("LBL_TYPE", createComboBox(settings, "gartleyType", new HarmonicPattern[] { HarmonicPattern.ABCD, HarmonicPattern.ALT_ABCD }));
    addLabeledRow("", createCheckBox(settings, "info", "LBL_SHOW_INFO"));
    addLabeledRow("", createCheckBox(settings, "showRatios", "LBL_SHOW_RATIOS"));
    addLabeledRow("", cb);
    addLabeledRow("", createCheckBox(settings, "showRanges", "LBL_SHOW_RANGES"));
    addLabeledRow("", createCheckBox(settings, "showRangeLabel", "LBL_SHOW_RANGE_LABEL"));
    // Reports a change when the box's state differs from that computed value, and apply writes the
    // box state back through showLines.
    addChangeCheck(() -> settings.showLines(study.isShowLines()) != cb.isSelected());
    addApplyAction(() -> {
      settings.showLines(cb.isSelected());
    });
  }
}
