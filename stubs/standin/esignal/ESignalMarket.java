package standin.esignal;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the eSignal market data behind the SDK stand-in (com.esignal.jstandard) and the
 * symbol search stand-in (SymbolSearchServer): the symbols they know, the users the SDK login
 * accepts (setting -Designal.users=name:password,...; by default demo:demo123), and prices from a
 * deterministic walk seeded by the symbol, so a symbol's quotes, bars and ticks agree at any time.
 */
public final class ESignalMarket
{
  /** A known symbol: the eSignal symbol, its type as the search names it, description, exchange, currency, tick and base price. */
  public record Symbol(String symbol, String type, String description, String exchange, String currency, double tick, double base) { }

  public static final List<Symbol> SYMBOLS = List.of(
      new Symbol("IBM", "Stock", "International Business Machines", "NYSE", "USD", 0.01, 140),
      new Symbol("AAPL", "Stock", "Apple Inc", "NASDAQ", "USD", 0.01, 180),
      new Symbol("MSFT", "Stock", "Microsoft Corp", "NASDAQ", "USD", 0.01, 400),
      new Symbol("SPY", "Fund", "SPDR S&P 500 ETF Trust", "ARCA", "USD", 0.01, 450),
      new Symbol("$SPX", "Index", "S&P 500 Index", "CBOE", "USD", 0.01, 4500),
      new Symbol("ES #F", "Future", "E-mini S&P 500 Continuous", "CME", "USD", 0.25, 4500),
      new Symbol("NQ #F", "Future", "E-mini Nasdaq-100 Continuous", "CME", "USD", 0.25, 15000),
      new Symbol("EUR A0-FX", "Forex", "Euro / US Dollar", "FOREX", "USD", 0.00001, 1.1),
      new Symbol("GBP A0-FX", "Forex", "British Pound / US Dollar", "FOREX", "USD", 0.00001, 1.3));

  private ESignalMarket() { }

  /** The known symbol, in any case, or null. */
  public static Symbol find(String symbol)
  {
    for (Symbol s : SYMBOLS) if (s.symbol().equalsIgnoreCase(symbol)) return s;
    return null;
  }

  /** The symbols whose symbol or description contains the text, of the type and exchange when given. */
  public static List<Symbol> search(String text, String type, String exchange)
  {
    String t = text == null ? "" : text.toUpperCase();
    List<Symbol> list = new ArrayList<>();
    for (Symbol s : SYMBOLS)
      if ((s.symbol().toUpperCase().contains(t) || s.description().toUpperCase().contains(t))
          && (type == null || s.type().equalsIgnoreCase(type)) && (exchange == null || s.exchange().equalsIgnoreCase(exchange)))
        list.add(s);
    return list;
  }

  /** True when the setting esignal.users names the user with this password. */
  public static boolean accepts(String user, String password)
  {
    for (String entry : System.getProperty("esignal.users", "demo:demo123").split(","))
    {
      int i = entry.indexOf(':');
      if (i > 0 && entry.substring(0, i).trim().equals(user) && entry.substring(i + 1).equals(password)) return true;
    }
    return false;
  }

  // The walk: the log price is a sum of noise over time scales of 2^k seconds, each level moving
  // linearly between its values at the cell edges, weighted by the square root of the scale.

  private static final int LEVELS = 27;
  private static final double SIGMA = 0.000034;

  /** The price at the time (ms), to the symbol's tick. */
  public static double price(Symbol s, long time)
  {
    long sec = Math.floorDiv(time, 1000);
    long seed = s.symbol().hashCode();
    double w = 0;
    for (int k = 0; k < LEVELS; k++)
    {
      long cell = sec >> k;
      double frac = (sec - (cell << k)) / (double) (1L << k);
      double a = noise(seed, k, cell), b = noise(seed, k, cell + 1);
      w += (a + (b - a) * frac) * Math.sqrt(1L << k);
    }
    return round(s, s.base() * Math.exp(SIGMA * w));
  }

  public static double round(Symbol s, double price) { return Math.round(price / s.tick()) * s.tick(); }

  /** The volume traded in the minute starting at the time. */
  public static long volume(Symbol s, long time) { return 100 + (long) ((noise(s.symbol().hashCode() + 7, 0, Math.floorDiv(time, 60000)) + 1) * 500); }

  /** A size (1 to 50 lots of 100) for the time and level. */
  public static int size(Symbol s, long time, int level) { return 100 * (1 + (int) ((noise(s.symbol().hashCode() + 13 + level, 0, Math.floorDiv(time, 1000)) + 1) * 24.5)); }

  /** The bar from start for so many ms, from the prices at each minute: open, high, low, close, volume. */
  public static double[] bar(Symbol s, long start, long length)
  {
    double open = price(s, start), high = open, low = open, close = open, volume = 0;
    for (long t = start; t < start + length; t += 60000)
    {
      close = price(s, t);
      high = Math.max(high, close);
      low = Math.min(low, close);
      volume += volume(s, t);
    }
    return new double[] { open, high, low, close, volume };
  }

  /** A number in [-1, 1) fixed by the seed, level and cell (splitmix64). */
  static double noise(long seed, int k, long cell)
  {
    long z = seed * 0x9E3779B97F4A7C15L + k * 0x632BE59BD9B4E019L + cell * 0xBF58476D1CE4E5B9L;
    z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
    z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
    z ^= z >>> 31;
    return (z >>> 11) * 0x1.0p-53 * 2 - 1;
  }
}
