/*
 * Shows an instrument panel settings node as a console dock panel titled by its instrument and
 * saved through the time and sales serializer; destroying the panel destroys that content first.
 */
package com.melsanex.platform.ui.console.dock;

import com.melsanex.common.Enums.Icon;
import com.melsanex.common.ui.dock.DockFactory;

import app.trading.InstrumentPanelSettings;

/** Dock panel of the time and sales of an instrument. */
public class TimeAndSalesPanel extends ConsolePanel
{
  public TimeAndSalesPanel(InstrumentPanelSettings tss)
  {
    super(tss);
    setFactoryName("timeAndSalesFactory");
    // With no instrument, the title is only the translated label and no settings button is added.
    setTitle(translate("LBL_TIME_AND_SALES") + (tss.getInstrument() == null ? "" : ": " + tss.getInstrument().getSymbolDisplay()));
    if (tss.getInstrument() != null) addAction("LBL_SETTINGS", Icon.PREFERENCES, e -> tss.showSettings());
  }

  @Override
  public InstrumentPanelSettings getContent() { return (InstrumentPanelSettings) super.getContent(); }

  @Override
  public void destroy()
  {
    // The content is destroyed before the base class destroys any inner station's panels.
    getContent().destroy();
    super.destroy();
  }

  public static DockFactory createDockFactory() { return new TimeAndSalesSerializer(); }
}
