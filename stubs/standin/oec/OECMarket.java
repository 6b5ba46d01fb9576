package standin.oec;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SplittableRandom;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the OEC (futures and forex) market: the contracts the server knows, their option
 * chains, and their prices. The futures of each product are the next four quarterly contracts
 * (ESH7 ...), expiring on the third Friday of their month; each has calls and puts on eleven
 * strikes around its price, for its own month and the month before (ESH7 C4500, ESG7 P4475 ...).
 * Prices are a deterministic walk seeded by the symbol: day closes walk from a fixed start day,
 * and within a day the price moves from the day before's close to the day's close with seeded
 * minute noise, so a time always gives the same price.
 */
public class OECMarket
{
  private static final long DAY = 86400000L;
  private static final long START_DAY = 19723; // 2024-01-01, in days since 1970
  private static final String MONTHS = "FGHJKMNQUVXZ";

  /** A product: its type, exchange, currency, tick, point value, starting price, margin per contract and name. */
  record Product(String code, String type, String exchange, String currency, double tick, double pointValue, double base, double margin, String name) { }

  /** A contract: the fields of its CONTRACT / OPTION record. */
  record Contract(String symbol, Product product, String type, String underlying, long expiry, double strike, String putCall)
  {
    boolean isOption() { return putCall != null; }
    int precision() { return Math.max(0, java.math.BigDecimal.valueOf(product.tick()).stripTrailingZeros().scale()); }
  }

  private final Map<String, Product> products = new LinkedHashMap<>();
  private final Map<String, Contract> contracts = new ConcurrentHashMap<>();
  private final Map<String, List<Contract>> options = new ConcurrentHashMap<>(); // future -> options
  private final Map<String, double[]> closes = new ConcurrentHashMap<>();

  public OECMarket()
  {
    add(new Product("ES", "FUTURE", "CME", "USD", 0.25, 50, 4500, 12000, "E-mini S&P 500"));
    add(new Product("NQ", "FUTURE", "CME", "USD", 0.25, 20, 15000, 17000, "E-mini Nasdaq-100"));
    add(new Product("CL", "FUTURE", "NYMEX", "USD", 0.01, 1000, 75, 6000, "Crude Oil"));
    add(new Product("GC", "FUTURE", "COMEX", "USD", 0.1, 100, 2000, 8000, "Gold"));
    add(new Product("EUR/USD", "FOREX", "FX", "USD", 0.00001, 100000, 1.08, 2000, "Euro / US Dollar"));
  }

  private void add(Product p)
  {
    products.put(p.code(), p);
    if (!p.type().equals("FUTURE"))
    {
      contracts.put(p.code(), new Contract(p.code(), p, p.type(), p.code(), 0, 0, null));
      return;
    }
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    c.setTimeInMillis(System.currentTimeMillis());
    int month = c.get(Calendar.MONTH), year = c.get(Calendar.YEAR);
    for (int n = 0; n < 4; )
    {
      if (month % 3 == 2 && thirdFriday(year, month) > System.currentTimeMillis())
      {
        String sym = p.code() + MONTHS.charAt(month) + (year % 10);
        contracts.put(sym, new Contract(sym, p, "FUTURE", p.code(), thirdFriday(year, month), 0, null));
        n++;
      }
      if (++month == 12) { month = 0; year++; }
    }
  }

  private static long thirdFriday(int year, int month)
  {
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    c.clear();
    c.set(year, month, 1);
    int first = (Calendar.FRIDAY - c.get(Calendar.DAY_OF_WEEK) + 7) % 7 + 1;
    c.set(Calendar.DAY_OF_MONTH, first + 14);
    return c.getTimeInMillis();
  }

  public Contract get(String symbol) { return symbol == null ? null : contracts.get(symbol); }

  /** The futures and forex pairs whose symbol or product starts with the text, futures in expiry order. */
  public List<Contract> lookup(String text)
  {
    List<Contract> list = new ArrayList<>();
    for (Contract c : contracts.values())
      if (!c.isOption() && (c.symbol().startsWith(text) || c.product().code().equals(text))) list.add(c);
    list.sort((a, b) -> a.expiry() != b.expiry() ? Long.compare(a.expiry(), b.expiry()) : a.symbol().compareTo(b.symbol()));
    return list;
  }

  /** The options on the future (empty for other contracts); made once, around its price then. */
  public synchronized List<Contract> getOptions(String future)
  {
    Contract f = get(future);
    if (f == null || !f.type().equals("FUTURE")) return new ArrayList<>();
    return options.computeIfAbsent(future, key -> {
      List<Contract> list = new ArrayList<>();
      double step = f.product().tick() * 100;
      double atm = Math.round(price(future, System.currentTimeMillis()) / step) * step;
      Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
      c.setTimeInMillis(f.expiry());
      for (int m = 0; m < 2; m++)
      {
        int month = c.get(Calendar.MONTH) - m, year = c.get(Calendar.YEAR);
        if (month < 0) { month += 12; year--; }
        long expiry = thirdFriday(year, month);
        String code = f.product().code() + MONTHS.charAt(month) + (year % 10);
        for (int k = -5; k <= 5; k++)
          for (String pc : new String[] { "C", "P" })
          {
            double strike = round(atm + k * step, f.product().tick());
            Contract o = new Contract(code + " " + pc + plain(strike, f.precision()), f.product(), "FUTURE_OPTION", future, expiry, strike, pc);
            contracts.put(o.symbol(), o);
            list.add(o);
          }
      }
      return list;
    });
  }

  // ---------------------------------------------------------------------------------------------
  // Prices

  /** The price of the contract at the time, on its tick. */
  public double price(String symbol, long time)
  {
    Contract c = get(symbol);
    if (c == null) return 0;
    if (c.isOption())
    {
      double s = price(c.underlying(), time);
      double years = Math.max(0, c.expiry() - time) / (365.0 * DAY);
      double intrinsic = c.putCall().equals("C") ? s - c.strike() : c.strike() - s;
      return round(Math.max(0, intrinsic) + 0.2 * s * Math.sqrt(years) * 0.4, c.product().tick());
    }
    long minute = Math.floorDiv(time, 60000L), day = Math.floorDiv(minute, 1440);
    double c0 = dayClose(symbol, c.product().base(), day - 1), c1 = dayClose(symbol, c.product().base(), day);
    double f = Math.floorMod(minute, 1440) / 1440.0;
    double noise = (hash(symbol, minute) - 0.5) * 0.004 * c0 * Math.sin(Math.PI * f);
    return round(c0 + (c1 - c0) * f + noise, c.product().tick());
  }

  /** The contracts traded in the minute of the time (10 to 99). */
  public int volume(String symbol, long time) { return 10 + (int)(hash(symbol + "#v", Math.floorDiv(time, 60000L)) * 90); }

  /** The close of the day (days since 1970). */
  public double dayClose(String symbol, long day)
  {
    Contract c = get(symbol);
    return c == null ? 0 : round(dayClose(symbol, c.product().base(), day), c.product().tick());
  }

  private double dayClose(String symbol, double base, long day)
  {
    int n = (int)Math.max(0, day - START_DAY);
    double[] a = closes.get(symbol);
    if (a == null || a.length <= n)
    {
      a = new double[n + 400];
      SplittableRandom r = new SplittableRandom(symbol.hashCode());
      a[0] = base;
      for (int i = 1; i < a.length; i++) a[i] = a[i - 1] * (1 + (r.nextDouble() - 0.5) * 0.02);
      closes.put(symbol, a);
    }
    return a[n];
  }

  /** A number from 0 to 1, the same for the same text and index. */
  static double hash(String s, long i)
  {
    long h = s.hashCode() * 0x9E3779B97F4A7C15L + i * 0xC2B2AE3D27D4EB4FL;
    h ^= h >>> 33; h *= 0xFF51AFD7ED558CCDL; h ^= h >>> 33;
    return (h >>> 11) / (double)(1L << 53);
  }

  static double round(double v, double tick) { return Math.round(v / tick) * tick; }

  static String plain(double v, int places) { return new java.math.BigDecimal(fmt(v, places)).stripTrailingZeros().toPlainString(); }

  static String fmt(double v, int places) { return new java.math.BigDecimal(v).setScale(places, java.math.RoundingMode.HALF_UP).toPlainString(); }
}
