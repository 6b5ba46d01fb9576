package com.melsanex.platform.ui.draw;

import bars.Bar;

/** Hears of updates to the chart's current bar. */
public interface BarUpdateListener
{
  void onBarUpdate(Bar bar);
}
