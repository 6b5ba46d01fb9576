/*
 * General tab for range drawings. It holds a lines editor, a range-alignment box paired with its
 * enable checkbox, and six bound display checkboxes placed on rows with an empty label key. The
 * alignment box is editable only while the range is shown and the page itself is enabled.
 */
package app.studies.settings;

import config.ConfigDialog;
import config.ConfigPage;

import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;

class RangeGeneralTab extends ConfigPage {
  final RangeSettingsPage owner;

  public RangeGeneralTab(RangeSettingsPage owner, ConfigDialog dialog) {
    this.owner = owner;
    super(dialog, "TAB_GENERAL", "MSG_COMPONENT_GENERAL");
  }

  @Override
  protected void buildControls() {
    ComboBox rangeAlign = comboBox(owner.getSettings(), "rangeAlign");
    CheckBox showRange = checkBox(owner.getSettings(), "showRange", "LBL_ENABLED");
    addLabeled("LBL_LINES", createLinesEditor(owner.getSettings(), "lines"));
    // The alignment box and its enable checkbox share one labelled row.
    addLabeled("LBL_SHOW_RANGE", hbox(rangeAlign, showRange));

    addLabeled("", checkBox(owner.getSettings(), "info", "LBL_SHOW_INFO"));
    addLabeled("", checkBox(owner.getSettings(), "showAngle", "LBL_SHOW_ANGLE"));
    addLabeled("", checkBox(owner.getSettings(), "showMidLines", "LBL_SHOW_MIDDLE_LINE"));
    addLabeled("", checkBox(owner.getSettings(), "horizontal", "LBL_HORIZONTAL"));
    addLabeled("", checkBox(owner.getSettings(), "extended", "LBL_EXTEND"));
    addLabeled("", checkBox(owner.getSettings(), "extendLeft", "LBL_EXTEND_LINE_LEFT"));

    addEnableRule(() -> {
      // For example, showRange unchecked disables the box even on an enabled page.
      rangeAlign.setDisable(!showRange.isSelected() || isDisable());
    });
  }
}
