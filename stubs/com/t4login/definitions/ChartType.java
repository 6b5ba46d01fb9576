package com.t4login.definitions;

/** Stands in for the T4 (CTS) Java SDK type of this name: only the members the platform calls. */
public enum ChartType
{
  Bar(1);

  private final int value;
  ChartType(int value) { this.value = value; }
  public int getValue() { return value; }
}
