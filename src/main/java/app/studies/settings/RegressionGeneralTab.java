/*
 * Builds the general tab for a regression figure. It offers a regression type, bar input, a lines
 * editor, a confidence level choice and three checkboxes. An enable rule keyed on the selected
 * type decides which of the lines editor and confidence box can be edited.
 */
package app.studies.settings;

import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums.RegressionType;
import com.melsanex.platform.sdk.common.Enums.BarInput;

import app.drawing.RegressionSettings;
import config.ConfigDialog;
import config.ConfigPage;
import controls.LinesEditor;

import javafx.scene.control.ComboBox;

class RegressionGeneralTab extends ConfigPage {
  final RegressionSettingsDialog owner;

  public RegressionGeneralTab(RegressionSettingsDialog gui, ConfigDialog dialog) {
    super(dialog, "TAB_GENERAL", "MSG_COMPONENT_GENERAL");
    owner = gui;
  }

  @Override
  protected void buildContent() {
    RegressionSettings settings = (RegressionSettings)owner.getSettings();
    ComboBox<?> type = createComboBox(settings, "regressionType", RegressionType.values());
    // The confidence box offers eight fixed doubles, each shown through its own label key by the
    // formatter below.
    ComboBox<?> std = createComboBox(owner.getSettings(), "stdDev", Util.list(0.67449, 1.0, 1.281552, 1.644854, 1.959964, 2.575829, 2.810, 3.0));
    // Exact double equality works here because the box values come from the same literals tested
    // below.
    setFormatter(std, value -> {
      double val = Util.toDouble(value);
      if (val == 0.67449) return translate("SET_REG_STD_50P");
      if (val == 1.0) return translate("SET_REG_STD_10");
      if (val == 1.281552) return translate("SET_REG_STD_80P");
      if (val == 1.644854) return translate("SET_REG_STD_90P");
      if (val == 1.959964) return translate("SET_REG_STD_95P");
      if (val == 2.575829) return translate("SET_REG_STD_99P");
      if (val == 2.810) return translate("SET_REG_STD_995P");
      if (val == 3.0) return translate("SET_REG_STD_30");
      // A value outside the list, such as one stored earlier, is shown as its plain decimal text.
      return "" + val;
    });
    LinesEditor linesEditor = createLinesEditor(owner.getSettings(), "lines");
    addLabeledRow("LBL_TYPE", type);
    addLabeledRow("LBL_INPUT", createComboBox(settings, "input", new BarInput[] { BarInput.OPEN, BarInput.HIGH, BarInput.LOW, BarInput.CLOSE, BarInput.MIDPOINT }));
    addLabeledRow("LBL_LINES", linesEditor);
    addLabeledRow("LBL_CONFIDENCE", std);
    addRow(label(""), createCheckBox(settings, "info", "LBL_SHOW_INFO"));
    addRow(label(""), createCheckBox(settings, "extended", "LBL_EXTEND"));
    addRow(label(""), createCheckBox(settings, "extendLeft", "LBL_EXTEND_LINE_LEFT"));
    // For example, LINE disables the lines editor, and any type but CHANNEL_STD disables the
    // confidence box. So CHANNEL_STD is the only type where both can be edited.
    addEnableRule(() -> {
      RegressionType t = (RegressionType)type.getValue();
      linesEditor.setDisable(t == RegressionType.LINE);
      std.setDisable(t != RegressionType.CHANNEL_STD);
    });
  }
}
