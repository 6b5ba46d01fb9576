package com.melsanex.platform.service;

/** A source file that an instrument's data is read from: its path, time stamp and bar interval in minutes. */
public class DisableAction
{
  private final String file;
  private final long timestamp;
  private int interval;

  public DisableAction(String file, long timestamp)
  {
    this.file = file;
    this.timestamp = timestamp;
  }

  public String getFile() { return file; }
  public long getTimestamp() { return timestamp; }
  public int getInterval() { return interval; }
  public void setInterval(int interval) { this.interval = interval; }
}
