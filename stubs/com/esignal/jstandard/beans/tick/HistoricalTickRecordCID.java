package com.esignal.jstandard.beans.tick;

import java.util.Date;

/** Stand-in for the eSignal Java SDK (com.esignal.jstandard), which no registry serves: only what the platform calls. */
public class HistoricalTickRecordCID extends HistoricalTickRecord
{
  public HistoricalTickRecordCID(Date time, TYPE type, Object value) { super(time, type, value); }
}
