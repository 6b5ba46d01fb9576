package com.dxfeed.event.option;

import com.dxfeed.event.EventType;

/** Stand-in for the dxFeed API: the option statistics of an underlying symbol. */
public class Underlying implements EventType
{
  private final String symbol;
  private final double callVolume, putVolume, volatility;

  /**
   * dxFeed fills Underlying through setters; this stub has none, only this constructor.
   */
  public Underlying(String symbol, double callVolume, double putVolume, double volatility)
  {
    this.symbol = symbol;
    this.callVolume = callVolume;
    this.putVolume = putVolume;
    this.volatility = volatility;
  }

  @Override public String getEventSymbol() { return symbol; }
  public double getCallVolume() { return callVolume; }
  public double getPutVolume() { return putVolume; }
  public double getVolatility() { return volatility; }
}
