/*
 * General tab for braces with two combo boxes bound to the owner's settings: brace type offers
 * every BraceType constant and orientation offers every Orientation constant.
 */
package app.studies.settings;

import config.ConfigDialog;
import config.ConfigPage;

import com.melsanex.common.Enums.Orientation;
import com.melsanex.platform.common.Enums;

class BraceGeneralTab extends ConfigPage {
  final BraceSettingsPage owner;

  public BraceGeneralTab(BraceSettingsPage owner, ConfigDialog dialog) {
    // owner is set before the superclass constructor runs, so it is already non-null if that
    // constructor builds the controls.
    this.owner = owner;
    super(dialog, "TAB_GENERAL", "MSG_COMPONENT_GENERAL");
  }

  @Override
  protected void buildControls() {
    addLabeled("LBL_TYPE", comboBox(owner.getSettings(), "braceType", Enums.BraceType.values()));
    addLabeled("LBL_ORIENTATION", comboBox(owner.getSettings(), "orientation", Orientation.values()));
  }
}
