package com.esignal.jstandard.event;

import com.esignal.jstandard.beans.marketdepth.MarketDepth;

import java.util.List;

/** Stand-in for the eSignal Java SDK (com.esignal.jstandard), which no registry serves: only what the platform calls. */
public class MarketDepthEvent extends StatusEvent
{
  private final List<MarketDepth> list;

  public MarketDepthEvent(List<MarketDepth> list)
  {
    super(null, null);
    this.list = list;
  }

  public List<MarketDepth> getMarketDepthList() { return list; }
}
