/*
 * Three bound checkboxes, for rounded corners and for the horizontal and vertical dividers of a
 * commentary component, each on its own full-width row.
 */
package app.studies.settings;

import config.ConfigDialog;
import config.ConfigPage;

class CommentaryDividersTab extends ConfigPage {
  final CommentarySettingsPage owner;

  public CommentaryDividersTab(CommentarySettingsPage owner, ConfigDialog dialog) {
    this.owner = owner;
    super(dialog, "TAB_GENERAL", "MSG_COMPONENT_GENERAL");
  }

  @Override
  protected void buildControls() {
    addFull(checkBox(owner.getSettings(), "rounded", "LBL_ROUNDED"));
    addFull(checkBox(owner.getSettings(), "showHDiv", "LBL_SHOW_HORIZONTAL_DIVIDER"));
    addFull(checkBox(owner.getSettings(), "showVDiv", "LBL_SHOW_VERTICAL_DIVIDER"));
  }
}
