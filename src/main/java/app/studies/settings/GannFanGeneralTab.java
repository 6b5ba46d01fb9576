package app.studies.settings;

import config.ConfigDialog;
import config.ConfigPage;

/** General tab of the Gann fan dialog: info, extension and the angle labels. */
class GannFanGeneralTab extends ConfigPage
{
  final GannFanSettingsDialog owner;

  public GannFanGeneralTab(GannFanSettingsDialog gui, ConfigDialog dialog)
  {
    super(dialog, "TAB_GENERAL", "MSG_COMPONENT_GENERAL");
    owner = gui;
  }

  @Override
  protected void buildContent()
  {
    addRow(createCheckBox(owner.getSettings(), "info", "LBL_SHOW_INFO"));
    addRow(createCheckBox(owner.getSettings(), "extended", "LBL_EXTEND"));
    addRow(createCheckBox(owner.getSettings(), "showLabels", "LBL_SHOW_LABELS"));
  }
}
