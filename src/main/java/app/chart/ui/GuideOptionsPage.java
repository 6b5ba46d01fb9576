package app.chart.ui;

import config.ConfigDialog;
import config.ConfigPage;

/** The options of guides that have them: how far the guide's line reaches. */
public class GuideOptionsPage extends ConfigPage
{
  private final PropertiesDialog owner;

  public GuideOptionsPage(PropertiesDialog owner, ConfigDialog dialog)
  {
    super(dialog, "TAB_OPTIONS", "MSG_GUIDE_OPTIONS");
    this.owner = owner;
  }

  @Override
  protected void buildControls()
  {
    addFull(checkBox(owner.getGuide(), "extended", "LBL_EXTEND"));
    addFull(checkBox(owner.getGuide(), "extendLeft", "LBL_EXTEND_LINE_LEFT"));
  }
}
