/*
 * General tab for a GeneralSettingsPage owner. It shows four checkboxes bound by property name to
 * the owner's settings: info, extended, guides and source lines.
 */
package app.studies.settings;

import config.ConfigDialog;
import config.ConfigPage;

class GeneralOptionsTab extends ConfigPage {
  final GeneralSettingsPage owner;

  public GeneralOptionsTab(GeneralSettingsPage gui, ConfigDialog dialog) {
    super(dialog, "TAB_GENERAL", "MSG_COMPONENT_GENERAL");
    owner = gui;
  }

  @Override
  protected void buildContent() {
    addRow(createCheckBox(owner.getSettings(), "info", "LBL_SHOW_INFO"));
    addRow(createCheckBox(owner.getSettings(), "extended", "LBL_EXTEND"));
    addRow(createCheckBox(owner.getSettings(), "showGuides", "LBL_SHOW_GUIDES"));
    addRow(createCheckBox(owner.getSettings(), "showSource", "LBL_SHOW_SRC_LINES"));
  }
}
