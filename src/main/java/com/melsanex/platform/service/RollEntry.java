package com.melsanex.platform.service;

/** A futures rollover: the time the chart moves to the next contract. */
public class RollEntry
{
  private final long time;

  public RollEntry(long time) { this.time = time; }

  public long getTime() { return time; }
}
