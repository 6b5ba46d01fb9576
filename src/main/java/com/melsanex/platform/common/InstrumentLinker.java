package com.melsanex.platform.common;

import com.melsanex.platform.databean.MWInstrument;

import frame.ChartRegistry;

/** Windows of one link follow each other's instrument. */
public class InstrumentLinker
{
  /** The window changed its instrument: the other open windows of its link take it too. */
  public static void instrumentChanged(ChartRegistry window, MWInstrument instrument)
  {
    if (window.getChartLink() == null || instrument == null) return;
    for (ChartRegistry r : ChartRegistry.getChartsByLink(window.getChartLink()))
      if (r != window && r.getInstrument() != instrument) r.setInstrument(instrument);
  }
}
