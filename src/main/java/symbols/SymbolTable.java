package symbols;

import com.melsanex.platform.databean.MWInstrument;

import java.util.ArrayList;
import java.util.List;

/** The symbols a service knows in advance, made from its settings' default instruments. */
public class SymbolTable
{
  private final List<SymbolEntry> entries = new ArrayList<>();

  public SymbolTable(List instruments)
  {
    for (Object o : instruments)
    {
      MWInstrument i = (MWInstrument) o;
      entries.add(new SymbolEntry(i.getSymbol(), i.getDescription(), i.getExchange(), i.getCurrency()));
    }
  }

  public List<SymbolEntry> getEntries() { return new ArrayList<>(entries); }
}
