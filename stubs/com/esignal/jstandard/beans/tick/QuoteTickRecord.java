package com.esignal.jstandard.beans.tick;

/** Stand-in for the eSignal Java SDK (com.esignal.jstandard), which no registry serves: only what the platform calls. */
public class QuoteTickRecord
{
  private final Double bidPrice, askPrice;
  private final int bidSize, askSize;

  public QuoteTickRecord(double bidPrice, int bidSize, double askPrice, int askSize)
  {
    this.bidPrice = bidPrice;
    this.bidSize = bidSize;
    this.askPrice = askPrice;
    this.askSize = askSize;
  }

  public Double getBidPrice() { return bidPrice; }
  public Double getAskPrice() { return askPrice; }
  public int getBidSize() { return bidSize; }
  public int getAskSize() { return askSize; }
}
