package com.t4login.datetime;

import java.util.Date;

/** Stands in for the T4 (CTS) Java SDK type of this name: only the members the platform calls. */
public class NDateTime
{
  /** The ticks (100 ns since 0001-01-01) of 1970-01-01. */
  public static final long EPOCH_TICKS = 621355968000000000L;

  private final long ticks;

  public NDateTime(long ticks) { this.ticks = ticks; }

  public static NDateTime fromEpochMS(long ms) { return new NDateTime(EPOCH_TICKS + ms * 10000L); }

  public long getTicks() { return ticks; }
  public long toEpochMS() { return (ticks - EPOCH_TICKS) / 10000L; }
  public Date toJavaDate() { return new Date(toEpochMS()); }
}
