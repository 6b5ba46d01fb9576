package com.esignal.jstandard.beans.tick;

/** Stand-in for the eSignal Java SDK (com.esignal.jstandard), which no registry serves: only what the platform calls. */
public class TradeTickRecord
{
  private final Double price;
  private final long volume;

  public TradeTickRecord(double price, long volume)
  {
    this.price = price;
    this.volume = volume;
  }

  public Double getPrice() { return price; }
  public long getVolume() { return volume; }
}
