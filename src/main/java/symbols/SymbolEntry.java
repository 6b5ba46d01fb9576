package symbols;

import lombok.Getter;

/** A symbol a service knows in advance: its description, group (exchange) and currency. */
@Getter
public class SymbolEntry
{
  private final String symbol, description, group, currency;

  public SymbolEntry(String symbol, String description, String group, String currency)
  {
    this.symbol = symbol;
    this.description = description;
    this.group = group;
    this.currency = currency;
  }
}
