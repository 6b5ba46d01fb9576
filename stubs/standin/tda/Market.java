package standin.tda;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the TD Ameritrade stand-ins (TdaXmlServer, TdaJsonServer): the market they answer from.
 * Each symbol's price follows a deterministic walk seeded by the symbol: a daily level, and within
 * the day a walk of one step a minute (from a generator seeded by the symbol and the day), read
 * between the minutes in a straight line. Quotes, bars and option prices all come from it, so the
 * same time always gives the same price. Option symbols read SYM_MMDDYY[C|P]STRIKE; their price
 * is the intrinsic value plus a time value.
 */
class Market
{
  static final TimeZone EST = TimeZone.getTimeZone("America/New_York");
  static final Pattern EQUITY = Pattern.compile("\\$?[A-Z]{1,5}([./][A-Z]{1,2})?");
  static final Pattern OPTION = Pattern.compile("([A-Z]{1,5})_(\\d{2})(\\d{2})(\\d{2})([CP])(\\d+(?:\\.\\d+)?)");

  private static final Map<String, double[]> paths = new LinkedHashMap<>(16, 0.75f, true) {
    @Override protected boolean removeEldestEntry(Map.Entry<String, double[]> e) { return size() > 64; }
  };

  static boolean isEquity(String symbol) { return symbol != null && EQUITY.matcher(symbol).matches(); }
  static boolean isOption(String symbol) { return symbol != null && OPTION.matcher(symbol).matches(); }
  static boolean isKnown(String symbol) { return isEquity(symbol) || isOption(symbol); }

  static long seed(String symbol)
  {
    long h = 1125899906842597L;
    for (char c : symbol.toCharArray()) h = 31 * h + c;
    return h;
  }

  /** The exchange the symbol is listed on: NYSE or NASDAQ, by its seed. */
  static String exchange(String symbol) { return (seed(symbol) & 1) == 0 ? "NYSE" : "NASDAQ"; }

  static double round(double price) { return Math.round(price * 100) / 100.0; }

  /** The price of the symbol at the time. */
  static double price(String symbol, long time)
  {
    Matcher m = OPTION.matcher(symbol);
    if (m.matches()) return optionPrice(m, time);
    Calendar c = cal(time);
    long day = day(c);
    double[] path = path(symbol, day);
    double minute = (c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)) + (c.get(Calendar.SECOND) * 1000 + c.get(Calendar.MILLISECOND)) / 60000.0;
    int i = (int) minute;
    double v = path[i] + (path[i + 1] - path[i]) * (minute - i);
    return round(level(symbol, day) * Math.exp(v));
  }

  /** The bar from the start, of that many minutes: open, high, low, close, volume. */
  static double[] bar(String symbol, long start, long minutes)
  {
    double open = price(symbol, start), close = price(symbol, start + minutes * 60000 - 1000);
    double high = Math.max(open, close), low = Math.min(open, close), volume = 0;
    for (long t = start; t < start + minutes * 60000; t += Math.max(60000, minutes * 60000 / 390))
    {
      double p = price(symbol, t);
      high = Math.max(high, p);
      low = Math.min(low, p);
      volume += 100 + Math.floorMod(seed(symbol) ^ (t / 60000), 5000);
    }
    return new double[] { open, high, low, close, volume };
  }

  /** The bars of that many minutes (of whole days: 1440 or more) from begin to end, in the session hours (extended: 4:00 to 20:00, else 9:30 to 16:00) of weekdays. */
  static List<long[]> barTimes(long begin, long end, int minutes, boolean extended)
  {
    List<long[]> times = new ArrayList<>();
    Calendar c = cal(begin);
    c.set(Calendar.HOUR_OF_DAY, 0);
    c.set(Calendar.MINUTE, 0);
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);
    for (; c.getTimeInMillis() <= end; c.add(Calendar.DAY_OF_MONTH, 1))
    {
      int dow = c.get(Calendar.DAY_OF_WEEK);
      if (dow == Calendar.SATURDAY || dow == Calendar.SUNDAY) continue;
      long midnight = c.getTimeInMillis();
      long from = midnight + (extended ? 240 : 570) * 60000L, to = midnight + (extended ? 1200 : 960) * 60000L;
      if (minutes >= 1440) times.add(new long[] { midnight, from, (to - from) / 60000 });
      else for (long t = from; t + minutes * 60000L <= to; t += minutes * 60000L) if (t >= begin && t <= end) times.add(new long[] { t, t, minutes });
    }
    return times;
  }

  /** The expiries of the symbol's options: the third Friday of each of the next six months (EST midnight). */
  static List<Long> expiries(long now)
  {
    List<Long> list = new ArrayList<>();
    Calendar c = cal(now);
    for (int i = 0; list.size() < 6; i++)
    {
      Calendar f = cal(now);
      f.clear();
      f.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + i, 1);
      f.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
      f.set(Calendar.DAY_OF_WEEK_IN_MONTH, 3);
      if (f.getTimeInMillis() + 86400000L > now) list.add(f.getTimeInMillis());
    }
    return list;
  }

  /** The strikes around the price: ten, each a step apart (2.5 below 50, else 5). */
  static List<Double> strikes(double price)
  {
    double step = price < 50 ? 2.5 : 5;
    double first = Math.floor(price / step) * step - 4 * step;
    List<Double> list = new ArrayList<>();
    for (int i = 0; i < 10; i++) if (first + i * step > 0) list.add(first + i * step);
    return list;
  }

  static String optionSymbol(String underlying, long expiry, boolean call, double strike)
  {
    Calendar c = cal(expiry);
    return String.format("%s_%02d%02d%02d%s%s", underlying, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.YEAR) % 100,
        call ? "C" : "P", new java.math.BigDecimal(strike).stripTrailingZeros().toPlainString());
  }

  /** The underlying, expiry (EST midnight), call flag and strike of an option symbol; null for none. */
  static Object[] option(String symbol)
  {
    Matcher m = OPTION.matcher(symbol);
    if (!m.matches()) return null;
    Calendar c = cal(0);
    c.clear();
    c.set(2000 + Integer.parseInt(m.group(4)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)));
    return new Object[] { m.group(1), c.getTimeInMillis(), m.group(5).equals("C"), Double.parseDouble(m.group(6)) };
  }

  private static double optionPrice(Matcher m, long time)
  {
    Object[] o = option(m.group());
    double s = price((String) o[0], time), k = (Double) o[3];
    double days = Math.max(0, ((Long) o[1] - time) / 86400000.0);
    double intrinsic = (Boolean) o[2] ? Math.max(0, s - k) : Math.max(0, k - s);
    return round(Math.max(0.01, intrinsic + s * 0.02 * Math.sqrt(days / 30)));
  }

  private static double level(String symbol, long day)
  {
    long s = seed(symbol);
    double base = 20 + Math.floorMod(s, 180);
    return base * Math.exp(0.25 * Math.sin(day / 40.0 + (s & 7)) + 0.1 * Math.sin(day / 9.0 + ((s >> 3) & 7)));
  }

  private static synchronized double[] path(String symbol, long day)
  {
    return paths.computeIfAbsent(symbol + "|" + day, k -> {
      Random r = new Random(seed(symbol) * 1000003 + day);
      double[] p = new double[1441];
      for (int i = 1; i < p.length; i++) p[i] = p[i - 1] + r.nextGaussian() * 0.0008;
      return p;
    });
  }

  private static long day(Calendar c) { return (c.getTimeInMillis() + c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET)) / 86400000L; }

  static Calendar cal(long time)
  {
    Calendar c = Calendar.getInstance(EST);
    c.setTimeInMillis(time);
    return c;
  }
}
