package app.studies.settings;

import config.ConfigDialog;
import config.ConfigPage;

import model.BaseDataModel;

/** How a guide's line and label are drawn: line colour, width and dash, and the label's colours. */
public class AppearancePage extends ConfigPage
{
  private final BaseDataModel settings;

  private AppearancePage(ConfigDialog dialog, BaseDataModel settings)
  {
    super(dialog, "TAB_APPEARANCE", "MSG_COMPONENT_APPEARANCE");
    this.settings = settings;
  }

  /** The page for settings that have a line (a guide's), else null. */
  static AppearancePage of(ConfigDialog dialog, BaseDataModel settings)
  {
    return settings != null && settings.hasProperty("lineColor") ? new AppearancePage(dialog, settings) : null;
  }

  @Override
  protected void buildControls()
  {
    addLabeled("LBL_LINE_COLOR", colorButton(settings, "lineColor"));
    addLabeled("LBL_LINE_WIDTH", spinner(settings, "width", 0.5, 10, 0.5));
    addLabeled("", checkBox(settings, "useLineColor", "LBL_USE_LINE_COLOR"));
    addLabeled("LBL_LABEL_COLOR", colorButton(settings, "labelColor"));
    addLabeled("LBL_TEXT_COLOR", colorButton(settings, "textColor"));
  }
}
