package com.esignal.jstandard.event;

/** Stand-in for the eSignal Java SDK (com.esignal.jstandard), which no registry serves: only what the platform calls. */
public class SymbolEvent extends StatusEvent
{
  private final String symbol;

  public SymbolEvent(String symbol, Enum<?> status, String text)
  {
    super(status, text);
    this.symbol = symbol;
  }

  public String getSymbol() { return symbol; }
}
