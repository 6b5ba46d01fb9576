/*
 * General tab with three full-width checkboxes bound to the owner's settings: show info, extend,
 * and extend the line to the left.
 */
package app.studies.settings;

import config.ConfigDialog;
import config.ConfigPage;

class GeneralInfoTab extends ConfigPage {
  final GeneralSettingsPage2 owner;

  public GeneralInfoTab(GeneralSettingsPage2 owner, ConfigDialog dialog) {
    this.owner = owner;
    super(dialog, "TAB_GENERAL", "MSG_COMPONENT_GENERAL");
  }

  @Override
  protected void buildControls() {
    addFull(checkBox(owner.getSettings(), "info", "LBL_SHOW_INFO"));
    addFull(checkBox(owner.getSettings(), "extended", "LBL_EXTEND"));
    addFull(checkBox(owner.getSettings(), "extendLeft", "LBL_EXTEND_LINE_LEFT"));
  }
}
