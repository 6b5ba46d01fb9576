package com.melsanex.platform.service;

/** Conversions between the symbols of the services and the platform's. */
public class SymbolUtil
{
  /** The platform's form of a currency pair: "BTC-USD" becomes "BTC/USD". */
  public static String toMWSymbol(String symbol) { return symbol == null ? null : symbol.replace('-', '/'); }

  /** The base currency of a pair (BTC of BTC/USD or BTC-USD); the symbol itself when it is no pair. */
  public static String getBaseCurrency(String symbol)
  {
    if (symbol == null) return null;
    int i = symbol.indexOf('/');
    if (i < 0) i = symbol.indexOf('-');
    return i < 0 ? symbol : symbol.substring(0, i);
  }

  /** The six letters of a currency pair ("EUR/USD", "EUR.USD" or "EURUSD" give "EURUSD"). */
  /** The name a crypto pair is shown and found by: "btc-usd" gives "BTC/USD". */
  public static String h(String pair) { return pair == null ? null : toMWSymbol(pair.trim()).toUpperCase(); }

  private static final java.util.Set<String> FIAT = java.util.Set.of("USD", "EUR", "GBP", "JPY", "CAD", "AUD", "CHF", "CNY", "KRW", "USDT", "USDC");

  /** The price step of a crypto pair: a cent when priced in money (or a stable coin), else a satoshi. */
  public static double c_3(String pair)
  {
    String p = h(pair);
    int i = p == null ? -1 : p.indexOf('/');
    return i >= 0 && FIAT.contains(p.substring(i + 1)) ? 0.01 : 0.00000001;
  }

  public static String toCurrencyPair(String symbol) { return symbol == null ? null : symbol.replaceAll("[^A-Za-z]", "").toUpperCase(); }

  /** A pip: a hundredth of a yen for pairs quoted in yen, else 0.0001. */
  public static double getForexPointSize(String pair) { return pair != null && pair.endsWith("JPY") ? 0.01 : 0.0001; }

  /** The smallest price step of a pair: a tenth of a pip. */
  public static double getForexMinTick(String pair) { return getForexPointSize(pair) / 10; }

  private static final java.util.Map<String, Double> FUTURE_TICKS = java.util.Map.of("ES", 0.25, "NQ", 0.25, "YM", 1.0, "CL", 0.01, "GC", 0.1);

  /** The smallest price step of the future's root symbol; 0.01 for roots not listed. */
  public static double getFutureMinTick(String root) { return FUTURE_TICKS.getOrDefault(root, 0.01); }

  /**
   * The expiry of a future from its symbol: the root, a month code (F G H J K M N Q U V X Z) and
   * the year's last one or two digits (ESZ5, ESZ25), taken as the third Friday of that month in
   * the coming decade. Null when the symbol does not read so.
   */
  public static java.util.Date getFutureExpiry(String root, String symbol, com.melsanex.platform.common.Enums.ServiceType sourceType)
  {
    if (root == null || symbol == null || symbol.length() < root.length() + 2) return null;
    int month = "FGHJKMNQUVXZ".indexOf(symbol.charAt(root.length()));
    String digits = symbol.substring(root.length() + 1);
    if (month < 0 || !digits.matches("\\d{1,2}")) return null;
    java.util.Calendar c = java.util.Calendar.getInstance(com.melsanex.common.Util.EST);
    int year = c.get(java.util.Calendar.YEAR), mod = digits.length() == 1 ? 10 : 100;
    year = year - year % mod + Integer.parseInt(digits);
    if (year < c.get(java.util.Calendar.YEAR) - 1) year += mod;
    c.clear();
    c.set(year, month, 1);
    c.set(java.util.Calendar.DAY_OF_WEEK, java.util.Calendar.FRIDAY);
    c.set(java.util.Calendar.DAY_OF_WEEK_IN_MONTH, 3);
    return c.getTime();
  }

  /** The root of a future's symbol: the symbol without its month code and year ("/ESZ21" gives "/ES"); the symbol itself when it has none. */
  public static String getBaseSymbol(String symbol)
  {
    if (symbol == null) return null;
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("(.+)[FGHJKMNQUVXZ]\\d{1,2}").matcher(symbol);
    return m.matches() ? m.group(1) : symbol;
  }

  /** A future expires within this many days counts as expiring. */
  static final int EXPIRING_DAYS = 7;

  /** True for a contract that expires within EXPIRING_DAYS days. */
  public static boolean isExpiring(com.melsanex.platform.databean.MWInstrument instrument)
  {
    if (instrument == null || instrument.getExpiryDate() == null) return false;
    long left = instrument.getExpiryDate().getTime() - System.currentTimeMillis();
    return left < EXPIRING_DAYS * 86400000L;
  }

  /** The registered contract of the same root that expires next after this one, or null. */
  public static com.melsanex.platform.databean.MWInstrument nextContract(com.melsanex.platform.databean.MWInstrument instrument)
  {
    if (instrument == null || instrument.getExpiryDate() == null) return null;
    com.melsanex.platform.databean.MWInstrument next = null;
    for (com.melsanex.platform.databean.MWInstrument i : com.melsanex.platform.databean.MWInstrument.getAll()) {
      if (i == instrument || i.getExpiryDate() == null || !i.getCommonBase().equals(instrument.getCommonBase())) continue;
      if (!i.getExpiryDate().after(instrument.getExpiryDate())) continue;
      if (next == null || i.getExpiryDate().before(next.getExpiryDate())) next = i;
    }
    return next;
  }

  /** No instrument is linked to another for cross trading in this program. */
  public static boolean hasCrossInstrument(com.melsanex.platform.databean.MWInstrument instrument) { return getCrossInstrument(instrument) != null; }

  public static com.melsanex.platform.databean.MWInstrument getCrossInstrument(com.melsanex.platform.databean.MWInstrument instrument) { return null; }

  /** True for instruments made from others (spreads, indicators), which have no contracts of their own. */
  public static boolean isSynthetic(com.melsanex.platform.databean.MWInstrument instrument)
  {
    return instrument != null && (instrument.getType() == com.melsanex.platform.common.Enums.InstrumentType.SPREAD || instrument.getType() == com.melsanex.platform.common.Enums.InstrumentType.INDICATOR);
  }
}
