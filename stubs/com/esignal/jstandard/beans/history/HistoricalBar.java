package com.esignal.jstandard.beans.history;

import java.util.Date;

/** Stand-in for the eSignal Java SDK (com.esignal.jstandard), which no registry serves: only what the platform calls. */
public class HistoricalBar
{
  private final Date date;
  private final Double open, high, low, close;
  private final Long volume;
  private final Integer openInterest;
  private final int barLength;

  public HistoricalBar(Date date, int barLength, double open, double high, double low, double close, long volume, int openInterest)
  {
    this.date = date;
    this.barLength = barLength;
    this.open = open;
    this.high = high;
    this.low = low;
    this.close = close;
    this.volume = volume;
    this.openInterest = openInterest;
  }

  public Date getDate() { return date; }
  public Double getOpen() { return open; }
  public Double getHigh() { return high; }
  public Double getLow() { return low; }
  public Double getClose() { return close; }
  public Long getVolume() { return volume; }
  public Integer getOpenInterest() { return openInterest; }
  /** The bar length in minutes. */
  public int getBarLength() { return barLength; }
}
