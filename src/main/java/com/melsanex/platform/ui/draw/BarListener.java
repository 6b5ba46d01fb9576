package com.melsanex.platform.ui.draw;

import bars.Bar2;
import com.melsanex.platform.databean.MWInstrument;
import market.MarketTick;

/** Hears of a chart's bars: loading, scrolling and the live updates that build them. */
public interface BarListener
{
  /** The visible bars moved by the count; load is set when more history was loaded first. */
  default void barsShifted(int bars, int requestedBarCount, boolean load) {}
  default void onTick(MarketTick tick) {}
  default void onBarUpdate(Bar2 bar) {}
  default void onBarClose(Bar2 bar) {}
  default void onBarOpen(Bar2 bar) {}
  default void onInstrumentBarChanged(MWInstrument instrument) {}
  default void onLoadStart() {}
  default void loadingEnd() {}
  default void onLiveTickerReady() {}
}
