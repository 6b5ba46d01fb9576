package com.t4login.api;

import com.t4login.definitions.StrategyType;

/** Stands in for the T4 (CTS) Java SDK type of this name: only the members the platform calls. */
public class MarketPickerGroup
{
  public final StrategyType strategyType;
  public final int a, b;

  public MarketPickerGroup(StrategyType strategyType, int a, int b)
  {
    this.strategyType = strategyType;
    this.a = a;
    this.b = b;
  }
}
