package com.esignal.jstandard.beans.tick;

/** Stand-in for the eSignal Java SDK (com.esignal.jstandard), which no registry serves: only what the platform calls. */
public class DefaultHistoricalTickRequest extends HistoricalTickRequest
{
  public DefaultHistoricalTickRequest(Long id) { super(id); }
}
