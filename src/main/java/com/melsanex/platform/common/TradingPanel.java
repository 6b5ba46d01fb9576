package com.melsanex.platform.common;

/** A panel that is told when a setting it shows has changed. */
public interface TradingPanel
{
  void updated(Enums.ConfigOption option);
}
