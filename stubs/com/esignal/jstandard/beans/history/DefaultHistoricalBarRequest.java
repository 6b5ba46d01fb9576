package com.esignal.jstandard.beans.history;

/** Stand-in for the eSignal Java SDK (com.esignal.jstandard), which no registry serves: only what the platform calls. */
public class DefaultHistoricalBarRequest extends HistoricalBarRequest
{
  public DefaultHistoricalBarRequest(Long id) { super(id); }
}
