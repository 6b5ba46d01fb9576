package com.esignal.jstandard.beans.history;

import java.util.Date;

/** Stand-in for the eSignal Java SDK (com.esignal.jstandard), which no registry serves: only what the platform calls. */
public abstract class HistoricalBarRequest
{
  public enum PERIOD { DAILY }

  private final Long id;
  private Date beginDate, endDate;
  private PERIOD period;

  protected HistoricalBarRequest(Long id) { this.id = id; }

  public Long getId() { return id; }
  public Date getBeginDate() { return beginDate; }
  public void setBeginDate(Date d) { beginDate = d; }
  public Date getEndDate() { return endDate; }
  public void setEndDate(Date d) { endDate = d; }
  public PERIOD getPeriod() { return period; }
  public void setPeriod(PERIOD p) { period = p; }
}
