package com.esignal.jstandard.event;

import com.esignal.jstandard.beans.history.HistoricalBar;

import java.util.List;

/** Stand-in for the eSignal Java SDK (com.esignal.jstandard), which no registry serves: only what the platform calls. */
public class HistoricalBarEvent
{
  private final List<HistoricalBar> list;

  public HistoricalBarEvent(List<HistoricalBar> list) { this.list = list; }

  public List<HistoricalBar> getHistoricalBarList() { return list; }
}
