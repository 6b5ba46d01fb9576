/*
 * General tab for wedges. It holds the wedge type, a lines editor, a line-method choice and four
 * display checkboxes, all bound to the owner's settings.
 */
package app.studies.settings;

import config.ConfigDialog;
import config.ConfigPage;

import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums;

import javafx.scene.control.ComboBox;

class WedgeGeneralTab extends ConfigPage {
  final WedgeSettingsPage owner;

  public WedgeGeneralTab(WedgeSettingsPage owner, ConfigDialog dialog) {
    this.owner = owner;
    super(dialog, "TAB_GENERAL", "MSG_COMPONENT_GENERAL");
  }

  @Override
  protected void buildControls() {
    // The boolean useAngle property is offered as two values, with TRUE first, instead of as a
    // checkbox.
    ComboBox angleOrPrice = comboBox(owner.getSettings(), "useAngle", Util.list(Boolean.TRUE, Boolean.FALSE));
    // Values that Util.toBoolean reads as true show the translated LBL_ANGLE, and all others show
    // LBL_TIME_PRICE.
    setFormatter(angleOrPrice, o -> Util.toBoolean(o) ? translate("LBL_ANGLE") : translate("LBL_TIME_PRICE"));

    addLabeled("LBL_TYPE", comboBox(owner.getSettings(), "wedgeType", Enums.WedgeType.values()));
    addLabeled("LBL_LINES", createLinesEditor(owner.getSettings(), "lines"));
    addLabeled("LBL_LINE_METHOD", angleOrPrice);
    addLabeled("", checkBox(owner.getSettings(), "info", "LBL_SHOW_INFO"));
    addLabeled("", checkBox(owner.getSettings(), "showAngle", "LBL_SHOW_ANGLE"));
    addLabeled("", checkBox(owner.getSettings(), "showMidLines", "LBL_SHOW_MIDDLE_LINE"));
    addLabeled("", checkBox(owner.getSettings(), "extended", "LBL_EXTEND"));
  }
}
