package app.trading;

import com.melsanex.platform.common.ThemeManager;

import config.ConfigDialog;

/** The settings dialog of a time and sales panel: its General and Filter pages. */
public class BaseSettings extends ConfigDialog
{
  final InstrumentPanelSettings context;

  public BaseSettings(InstrumentPanelSettings context)
  {
    this.context = context;
    setTitle(ThemeManager.translate("LBL_TIME_AND_SALES") + " - " + context.getInstrument().getSymbolDisplay());
  }

  @Override
  protected void buildPages()
  {
    addPage(new GeneralTab(this, this));
    addPage(new FilterTab(this, this));
  }
}
