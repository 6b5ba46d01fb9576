package com.melsanex.platform.service;

import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarSizeType;

/** A request for the bars of an instrument: who asks, the bar size and whether hours outside the session count. */
public class BarDataRequest
{
  private final Object requester;
  private final MWInstrument instrument;
  private final BarSize barSize;
  private final boolean allHours;
  private volatile boolean cancelled;

  public BarDataRequest(Object requester, MWInstrument instrument, BarSize barSize, boolean allHours)
  {
    this.requester = requester;
    this.instrument = instrument;
    this.barSize = barSize;
    this.allHours = allHours;
  }

  /** Linear bars of so many minutes; 0 minutes asks for ticks. */
  public BarDataRequest(Object requester, MWInstrument instrument, int minutes, boolean allHours)
  {
    this(requester, instrument, minutes == 0 ? BarSize.getBarSize(BarSizeType.TICK, 1) : BarSize.getBarSize(minutes), allHours);
  }

  public Object getRequester() { return requester; }
  public MWInstrument getInstrument() { return instrument; }
  public BarSize getBarSize() { return barSize; }
  /** The bar length in minutes. */
  public int getPeriod() { return barSize.getIntervalMinutes(); }
  public boolean isTickBased() { return barSize.getType() == BarSizeType.TICK; }
  public boolean isAllHours() { return allHours; }
  /** The bar length in minutes, as the history services ask for it. */
  public int getBarMinutes() { return getPeriod(); }
  /** The bar length in minutes, as the broker services ask for it. */
  public int getInterval() { return getPeriod(); }
  /** The bar length in minutes, as the data services ask for it. */
  public int getBarInterval() { return getPeriod(); }
  /** Whether prices adjusted for splits are asked for: none of the program's requests asks. */
  public boolean isSplitAdjusted() { return false; }
  /** Only the regular session's hours count. */
  public boolean isRTHOnly() { return !allHours; }
  public boolean isCancelled() { return cancelled; }
  public void cancel() { cancelled = true; }

  /** Cancels the request; the flag says whether a running load may be interrupted (loads stop at their next check either way). */
  public void cancel(boolean interrupt) { cancel(); }

  /** The request's work is done; what it held is let go. */
  public void release() { }

  private int priority;

  /** Requests of a higher priority are served first by services that queue them. */
  public int getPriority() { return priority; }
  public void setPriority(int priority) { this.priority = priority; }
}
