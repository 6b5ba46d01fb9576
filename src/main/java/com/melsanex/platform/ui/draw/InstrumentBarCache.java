package com.melsanex.platform.ui.draw;

import bars.Bar2;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The bars of a second instrument on a chart: in time order, by start time, and looked up by time. */
class InstrumentBarCache
{
  final LiveTicker ticker;
  List bars = new ArrayList();
  Map barMap = new HashMap();
  Map barCache = new HashMap();

  InstrumentBarCache(MWInstrument instrument) { ticker = LiveTicker.get(instrument); }

  void setBars(List list)
  {
    bars = new ArrayList(list);
    barMap = new HashMap();
    for (Object o : bars) barMap.put(((Bar2) o).getStartTime(), o);
    barCache = new HashMap();
  }

  void reset()
  {
    bars = new ArrayList();
    barMap = new HashMap();
    barCache = new HashMap();
  }

  void dispose()
  {
    for (Object o : bars) ((Bar2) o).setPrevious(null);
    reset();
  }

  /** A copy with lists of its own, holding the same bars. */
  InstrumentBarCache copy()
  {
    InstrumentBarCache c = new InstrumentBarCache(ticker.getInstrument());
    c.bars = new ArrayList(bars);
    c.barMap = new HashMap(barMap);
    c.barCache = new HashMap(barCache);
    return c;
  }
}
