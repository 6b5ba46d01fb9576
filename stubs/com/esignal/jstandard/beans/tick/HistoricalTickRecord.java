package com.esignal.jstandard.beans.tick;

import java.util.Date;

/** Stand-in for the eSignal Java SDK (com.esignal.jstandard), which no registry serves: only what the platform calls. */
public class HistoricalTickRecord
{
  public enum TYPE { QUOTE, TRADE }

  private final Date time;
  private final TYPE type;
  private final Object value;

  /** A record of the time: a QuoteTickRecord or a TradeTickRecord as its value. */
  public HistoricalTickRecord(Date time, TYPE type, Object value)
  {
    this.time = time;
    this.type = type;
    this.value = value;
  }

  public Date getTime() { return time; }
  public TYPE getType() { return type; }
  public Object getValue() { return value; }
}
