package com.t4login.api;

/** Stands in for the T4 (CTS) Java SDK type of this name: only the members the platform calls. */
public class Exchange
{
  private final String exchangeID;

  public Exchange(String exchangeID) { this.exchangeID = exchangeID; }

  public String getExchangeID() { return exchangeID; }
}
