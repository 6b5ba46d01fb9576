package com.dxfeed.event.market;

import com.dxfeed.event.EventType;

/** Stand-in for the dxFeed API: the last trade of a symbol in the regular session. */
public class Trade implements EventType
{
  private final String symbol;
  private final double price, size, dayVolume;

  public Trade(String symbol, double price, double size, double dayVolume)
  {
    this.symbol = symbol;
    this.price = price;
    this.size = size;
    this.dayVolume = dayVolume;
  }

  @Override public String getEventSymbol() { return symbol; }
  public double getPrice() { return price; }
  public double getSizeAsDouble() { return size; }
  public double getDayVolumeAsDouble() { return dayVolume; }
}
