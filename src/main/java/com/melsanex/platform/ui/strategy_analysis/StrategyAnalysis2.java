package com.melsanex.platform.ui.strategy_analysis;

import market.MarketTick;

/** A strategy analysis that runs along a chart's replay, fed each replayed tick. */
public interface StrategyAnalysis2
{
  void replayTick(MarketTick tick);
}
