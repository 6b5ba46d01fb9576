package com.melsanex.platform.ui.draw;

import market.MarketTick;

/** Hears of the ticks of a replay. */
public interface ReplayListener
{
  default void initReplay(MarketTick first) {}
  default void replayTick(MarketTick tick) {}
}
