package com.melsanex.platform.common;

/** The span of one bar as sessions cut it: from its start to its end. */
public class SessionBoundary
{
  public final long start, end;

  public SessionBoundary(long start, long end)
  {
    this.start = start;
    this.end = end;
  }

  @Override
  public String toString() { return "SessionBoundary " + start + " - " + end; }
}
