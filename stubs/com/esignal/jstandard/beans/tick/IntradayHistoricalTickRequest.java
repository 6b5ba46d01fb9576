package com.esignal.jstandard.beans.tick;

/** Stand-in for the eSignal Java SDK (com.esignal.jstandard), which no registry serves: only what the platform calls. */
public class IntradayHistoricalTickRequest extends HistoricalTickRequest
{
  private final int interval;

  /** Bars of the interval in minutes. */
  public IntradayHistoricalTickRequest(Long id, int interval)
  {
    super(id);
    this.interval = interval;
  }

  public int getInterval() { return interval; }
}
