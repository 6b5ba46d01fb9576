package com.melsanex.platform.ui.draw.component.graph;

import bars.Bar;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.ui.draw.PaintContext;

/** The bar of an instrument at a point of a chart, as cursor readouts show it. */
public class AlertSnapshot implements PaintContext
{
  private final Bar bar;
  private final MWInstrument instrument;

  public AlertSnapshot(Bar bar, MWInstrument instrument)
  {
    this.bar = bar;
    this.instrument = instrument;
  }

  public Bar getBar() { return bar; }
  public MWInstrument getInstrument() { return instrument; }
}
