/*
 * General tab for a harmonic pattern. Most controls are bound by property name, some to the
 * owner's settings and some to the pattern's HarmonicSettings2. The show-lines checkbox and the
 * fill colour are plain controls seeded from the pattern, and they are kept in fields so that
 * isChanged and applyChanges can compare and write them by hand before deferring to the base
 * class.
 */
package app.studies.settings;

import app.drawing.HarmonicSettings2;
import config.ConfigDialog;
import config.ConfigPage;
import controls.ColorButton;

import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums;

import static com.melsanex.platform.common.Enums.HarmonicPattern.*;

import harmonic.BasePattern;

import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;

class HarmonicGeneralTab2 extends ConfigPage {
  final HarmonicSettingsPage owner;
  private CheckBox showLines;
  private ColorButton fillPicker;

  public HarmonicGeneralTab2(HarmonicSettingsPage owner, ConfigDialog dialog) {
    this.owner = owner;
    super(dialog, "TAB_GENERAL", "MSG_COMPONENT_GENERAL");
  }

  @Override
  protected void buildControls() {
    BasePattern pattern = (BasePattern)owner.getStudy();
    HarmonicSettings2 settings = pattern.getHarmonicSettings();

    // The pattern choice is limited to these eight patterns.
    ComboBox type = comboBox(owner.getSettings(), "gartleyType",
        new Enums.HarmonicPattern[] {GARTLEY, BAT, ALT_BAT, BUTTERFLY, CRAB, DEEP_CRAB, SHARK, CYPHER});
    CheckBox autoDetect = checkBox(owner.getSettings(), "autoDetect", "LBL_AUTO_DETECT");

    // Read per pattern key, so the checkbox starts from this pattern's own lines flag.
    showLines = checkBoxWithValue("LBL_SHOW_LINES", settings.isShowLines(pattern.getPatternKey()));
    CheckBox showRegions = checkBox(owner.getSettings(), "showRegions", "LBL_SHOW_REGIONS");
    fillPicker = colorButton(pattern.getFillColor());

    addLabeled("LBL_TYPE", hbox(type, autoDetect));
    addSpanned(checkBox(settings, "info", "LBL_SHOW_INFO"), 2);
    addSpanned(checkBox(settings, "showRatios", "LBL_SHOW_RATIOS"), 2);
    addSpanned(showLines, 2);
    addSpanned(checkBox(settings, "showRanges", "LBL_SHOW_RANGES"), 2);
    addSpanned(checkBox(settings, "showRangeLabel", "LBL_SHOW_RANGE_LABEL"), 2);
    addSpanned(hbox(showRegions, createSpacer(10), createPlainLabel("LBL_FILL"), fillPicker), 2);

    // Both controls also follow the page's own disabled state, and the type box stays locked while
    // auto-detect is checked.
    addEnableRule(() -> {
      fillPicker.setDisable(isDisable() || !showRegions.isSelected());
      type.setDisable(isDisable() || autoDetect.isSelected());
    });
  }

  @Override
  protected boolean isChanged() {
    BasePattern pattern = (BasePattern)owner.getStudy();
    // A difference in either hand-managed control is reported at once; only when both match does
    // the base check of the bound controls decide.
    if (((HarmonicSettings2)owner.getSettings()).isShowLines(owner.getStudy().getPatternKey()) != showLines.isSelected()) return true;
    if (!Util.compare(pattern.getFillColor(), fillPicker.getColor())) return true;
    return super.isChanged();
  }

  @Override
  protected void applyChanges() {
    HarmonicSettings2 settings = (HarmonicSettings2)owner.getSettings();
    // The hand-managed values are written before super.applyChanges stores the bound ones.
    settings.setShowLines(showLines.isSelected());
    settings.setFillColor(fillPicker.getColor());
    super.applyChanges();
  }
}
