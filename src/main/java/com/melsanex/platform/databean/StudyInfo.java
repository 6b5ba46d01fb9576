package com.melsanex.platform.databean;

/** What the program knows of a study or strategy before it is made: its ID, its kind and whether it can run here. */
public class StudyInfo
{
  private final String id;
  private final boolean strategy, supported;

  public StudyInfo(String id, boolean strategy, boolean supported)
  {
    this.id = id;
    this.strategy = strategy;
    this.supported = supported;
  }

  public String getID() { return id; }
  public boolean isStrategy() { return strategy; }
  public boolean isSupported() { return supported; }
}
