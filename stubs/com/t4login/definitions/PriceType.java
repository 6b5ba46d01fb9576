package com.t4login.definitions;

/** Stands in for the T4 (CTS) Java SDK type of this name: only the members the platform calls. */
public enum PriceType
{
  Limit("Limit"), SyntheticLimit("Synthetic limit"), Market("Market"), SyntheticMarket("Synthetic market"),
  MarketIfTouched("Market if touched"), StopLimit("Stop limit"), StopSameLimit("Stop same limit"),
  SyntheticStopLimit("Synthetic stop limit"), StopMarket("Stop market"), SyntheticStopMarket("Synthetic stop market");

  private final String description;
  PriceType(String description) { this.description = description; }
  public String getDescription() { return description; }

  public boolean isLimit() { return this == Limit || this == SyntheticLimit || isStopLimit(); }
  public boolean isStopLimit() { return this == StopLimit || this == StopSameLimit || this == SyntheticStopLimit; }
  public boolean isStop() { return isStopLimit() || this == StopMarket || this == SyntheticStopMarket; }
}
