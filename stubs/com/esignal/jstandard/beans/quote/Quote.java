package com.esignal.jstandard.beans.quote;

import java.util.EnumMap;
import java.util.Map;

/** Stand-in for the eSignal Java SDK (com.esignal.jstandard), which no registry serves: only what the platform calls. */
public class Quote
{
  private final String symbol;
  private final Map<QUOTEFIELDS, Object> fields = new EnumMap<>(QUOTEFIELDS.class);

  public Quote(String symbol) { this.symbol = symbol; }

  public String getSymbol() { return symbol; }

  /** The field's value (a number; times in ms), or null when the quote has none. */
  public Object getField(QUOTEFIELDS field) { return fields.get(field); }

  public void setField(QUOTEFIELDS field, Object value) { fields.put(field, value); }
}
