package com.esignal.jstandard.event;

/** Stand-in for the eSignal Java SDK (com.esignal.jstandard), which no registry serves: only what the platform calls. */
public class StatusEvent
{
  private final Enum<?> status;
  private final String text;

  public StatusEvent(Enum<?> status, String text)
  {
    this.status = status;
    this.text = text;
  }

  public Enum<?> getStatus() { return status; }
  public int getStatusCode() { return status == null ? 0 : status.ordinal(); }
  public String getStatusType() { return status == null ? null : status.getDeclaringClass().getSimpleName(); }
  public String getStatusString() { return text; }
}
