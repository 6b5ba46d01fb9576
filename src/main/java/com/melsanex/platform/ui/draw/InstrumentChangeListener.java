package com.melsanex.platform.ui.draw;

import com.melsanex.platform.databean.InstrumentListener;
import com.melsanex.platform.databean.MWInstrument;

/** Tells a chart's data of changes to its instruments: the live quote is read again. */
class InstrumentChangeListener implements InstrumentListener
{
  private final DataManager data;

  InstrumentChangeListener(DataManager data) { this.data = data; }

  @Override
  public void instrumentChanged(MWInstrument instrument) { data.notifyPriceProperties(); }
}
