package com.esignal.jstandard.event;

import java.util.List;

/** Stand-in for the eSignal Java SDK (com.esignal.jstandard), which no registry serves: only what the platform calls. */
public class HistoricalTickEvent
{
  private final List<?> list;

  /** Tick records (HistoricalTickRecord), or HistoricalBar items for an intraday request. */
  public HistoricalTickEvent(List<?> list) { this.list = list; }

  public List<?> getHistoricalTickList() { return list; }
}
