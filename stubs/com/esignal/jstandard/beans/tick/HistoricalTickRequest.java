package com.esignal.jstandard.beans.tick;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Stand-in for the eSignal Java SDK (com.esignal.jstandard), which no registry serves: only what the platform calls. */
public abstract class HistoricalTickRequest
{
  public enum PERIOD { TICK, INTRADAY }

  private final Long id;
  private Date beginDate, endDate;
  private PERIOD period;
  private final List<Object> options = new ArrayList<>();

  protected HistoricalTickRequest(Long id) { this.id = id; }

  public Long getId() { return id; }
  public Date getBeginDate() { return beginDate; }
  public void setBeginDate(Date d) { beginDate = d; }
  public Date getEndDate() { return endDate; }
  public void setEndDate(Date d) { endDate = d; }
  public PERIOD getPeriod() { return period; }
  public void setPeriod(PERIOD p) { period = p; }
  public void addOption(Object option) { options.add(option); }
  public List<Object> getOptions() { return options; }
}
