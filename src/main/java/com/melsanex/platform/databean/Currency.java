package com.melsanex.platform.databean;

/** A currency of the workspace: its symbol and the name shown for it. */
public class Currency
{
  private final String symbol;
  private final String name;

  public Currency(String symbol, String name)
  {
    this.symbol = symbol;
    this.name = name;
  }

  public String getSymbol() { return symbol; }
  public String getName() { return name; }

  @Override
  public String toString() { return symbol; }
}
