/*
 * General tab of the arrow settings dialog. It binds an arrowhead toggle, a four-value size choice
 * and an info toggle to the owner page's settings, and keeps the size choice disabled while the
 * arrowhead is off.
 */
package app.studies.settings;

import config.ConfigDialog;
import config.ConfigPage;

import com.melsanex.platform.common.Enums;

import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;

class ArrowGeneralTab extends ConfigPage {
  final ArrowSettingsPage owner;

  public ArrowGeneralTab(ArrowSettingsPage owner, ConfigDialog dialog) {
    this.owner = owner;
    super(dialog, "TAB_GENERAL", "MSG_COMPONENT_GENERAL");
  }

  @Override
  protected void buildControls() {
    CheckBox showArrow = checkBox(owner.getSettings(), "showArrow", "LBL_SHOW_ARROWHEAD");
    ComboBox size = comboBox(owner.getSettings(), "size",
        new Enums.Size[] {Enums.Size.SMALL, Enums.Size.MEDIUM, Enums.Size.LARGE, Enums.Size.EXTRA_LARGE});

    // The size box and its arrowhead checkbox share one labelled row.
    addLabeled("LBL_ARROW_SIZE", hbox(size, showArrow));
    addLabeled("", checkBox(owner.getSettings(), "info", "LBL_SHOW_INFO"));

    // The page re-runs this rule, so the size box is only editable while showArrow is checked.
    addEnableRule(() -> size.setDisable(! showArrow.isSelected()));
  }
}
