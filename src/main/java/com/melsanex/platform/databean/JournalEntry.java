package com.melsanex.platform.databean;

/** A message of the program's journal and when it was written. */
public class JournalEntry
{
  private final long time;
  private final String message;

  public JournalEntry(long time, String message)
  {
    this.time = time;
    this.message = message;
  }

  public long getTime() { return time; }
  public String getMessage() { return message; }
}
