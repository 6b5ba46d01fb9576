package com.t4login.api;

/** Stands in for the T4 (CTS) Java SDK type of this name: only the members the platform calls. */
public class MarketPickerMarket
{
  public final String MarketID;

  public MarketPickerMarket(String marketID) { MarketID = marketID; }
}
