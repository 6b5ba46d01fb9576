package standin.mbtrading;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.SplittableRandom;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for what the MB Trading servers share: the broker's users (user name, password and
 * accounts), the session tokens the token service hands out, and the market. Prices are a
 * deterministic walk seeded by the symbol: day closes walk from a fixed start date, and each
 * day's minute path is a seeded bridge from the day before's close to the day's close. Quotes,
 * history bars and ticks, and the acceptor's fills all read the same path, so a time always gives
 * the same price. Times are New York time, as the broker's are.
 */
public class MBMarket
{
  static final TimeZone EST = TimeZone.getTimeZone("America/New_York");
  private static final long DAY = 86400000L;
  private static final long START_DAY = 10957; // 2000-01-01, in days since 1970

  /** A user: the password and the accounts. */
  record User(String password, List<String> accounts) { }

  private final Map<String, User> users = new ConcurrentHashMap<>();
  private final Map<String, String> tokens = new ConcurrentHashMap<>(); // token -> user
  private final Map<String, double[]> closes = new ConcurrentHashMap<>(); // symbol -> day closes since START_DAY
  private final Map<String, double[]> paths = new ConcurrentHashMap<>(); // symbol:day -> 1441 minute prices

  public MBMarket() { addUser("demo", "demo123", "DEMO1", "DEMO2"); }

  public void addUser(String name, String password, String... accounts) { users.put(name, new User(password, List.of(accounts))); }

  /** The user's accounts when the password is the user's, else null. */
  List<String> login(String name, String password)
  {
    User u = name == null ? null : users.get(name);
    return u != null && u.password().equals(password) ? u.accounts() : null;
  }

  /** As login, for a password sent as its SHA-256 hash (hex). */
  List<String> loginHashed(String name, String hash)
  {
    User u = name == null ? null : users.get(name);
    return u != null && sha256(u.password()).equalsIgnoreCase(hash) ? u.accounts() : null;
  }

  String newToken(String user)
  {
    String t = UUID.randomUUID().toString();
    tokens.put(t, user);
    return t;
  }

  boolean isToken(String token) { return token != null && tokens.containsKey(token); }

  static String sha256(String s)
  {
    try
    {
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
    }
    catch (Exception e)
    {
      throw new IllegalStateException(e);
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Symbols

  static boolean isForex(String symbol) { return symbol.indexOf('/') > 0; }
  static boolean isFuture(String symbol) { return symbol.startsWith("/"); }

  static double tick(String symbol) { return isForex(symbol) ? (symbol.endsWith("JPY") ? 0.001 : 0.00001) : isFuture(symbol) ? 0.25 : 0.01; }

  static String group(String symbol) { return isForex(symbol) ? "FX" : isFuture(symbol) ? "CME" : "NASDAQ"; }

  static String round(String symbol, double price)
  {
    double t = tick(symbol);
    return java.math.BigDecimal.valueOf(Math.round(price / t) * t).setScale((int) Math.max(0, Math.round(-Math.log10(t))), java.math.RoundingMode.HALF_UP).toPlainString();
  }

  private static long seed(String symbol, long n) { return symbol.hashCode() * 1000003L + n; }

  // ---------------------------------------------------------------------------------------------
  // The walk

  /** The close of the day (days since 1970) in the walk of the symbol's day closes. */
  private double dayClose(String symbol, long day)
  {
    double[] c = closes.computeIfAbsent(symbol, s -> {
      int days = (int) (System.currentTimeMillis() / DAY - START_DAY + 400);
      double[] a = new double[days];
      double base = isForex(s) ? 0.8 + Math.floorMod(s.hashCode(), 60) / 100.0 : isFuture(s) ? 1000 + Math.floorMod(s.hashCode(), 4000) : 20 + Math.floorMod(s.hashCode(), 480);
      SplittableRandom r = new SplittableRandom(seed(s, 0));
      a[0] = base;
      for (int i = 1; i < days; i++) a[i] = Math.max(tick(s) * 10, a[i - 1] * Math.exp(0.012 * gauss(r)));
      return a;
    });
    int i = (int) Math.max(0, Math.min(c.length - 1, day - START_DAY));
    return c[i];
  }

  /** The day's 1441 minute prices, from the day before's close to the day's close. */
  private double[] path(String symbol, long day)
  {
    return paths.computeIfAbsent(symbol + ":" + day, k -> {
      double from = dayClose(symbol, day - 1), to = dayClose(symbol, day);
      SplittableRandom r = new SplittableRandom(seed(symbol, day));
      double[] w = new double[1441];
      for (int i = 1; i <= 1440; i++) w[i] = w[i - 1] + gauss(r);
      double[] p = new double[1441];
      for (int i = 0; i <= 1440; i++)
      {
        double bridge = w[i] - w[1440] * i / 1440.0; // 0 at both ends
        p[i] = Math.max(tick(symbol) * 5, from + (to - from) * i / 1440.0 + bridge * from * 0.0006);
      }
      return p;
    });
  }

  private static double gauss(SplittableRandom r) { return r.nextDouble(-1, 1) + r.nextDouble(-1, 1) + r.nextDouble(-1, 1); }

  private static long localDay(long time) { return Math.floorDiv(time + EST.getOffset(time), DAY); }

  private static int minuteOfDay(long time) { return (int) (Math.floorMod(time + EST.getOffset(time), DAY) / 60000); }

  /** The price of the symbol at the time: between the minute's price and the next. */
  double price(String symbol, long time)
  {
    double[] p = path(symbol, localDay(time));
    int m = minuteOfDay(time);
    double f = Math.floorMod(time, 60000L) / 60000.0;
    return p[m] + (p[m + 1] - p[m]) * f;
  }

  /** The bid at the time: a tick below the price. */
  double bid(String symbol, long time) { return price(symbol, time) - tick(symbol); }

  /** The ask at the time: a tick above the price. */
  double ask(String symbol, long time) { return price(symbol, time) + tick(symbol); }

  /** The day's open, high, low and last price up to the time, and its volume. */
  double[] session(String symbol, long time)
  {
    double[] p = path(symbol, localDay(time));
    int m = minuteOfDay(time);
    double hi = p[0], lo = p[0];
    for (int i = 1; i <= m; i++)
    {
      hi = Math.max(hi, p[i]);
      lo = Math.min(lo, p[i]);
    }
    return new double[] {p[0], hi, lo, price(symbol, time), m * 1000L + 500};
  }

  /** True for a minute of the session: weekdays 09:30-16:00, or 04:00-20:00 with the hours outside it. */
  static boolean inSession(long time, boolean extended)
  {
    java.util.Calendar c = java.util.Calendar.getInstance(EST);
    c.setTimeInMillis(time);
    int dow = c.get(java.util.Calendar.DAY_OF_WEEK);
    if (dow == java.util.Calendar.SATURDAY || dow == java.util.Calendar.SUNDAY) return false;
    int m = minuteOfDay(time);
    return extended ? m >= 240 && m < 1200 : m >= 570 && m < 960;
  }

  /** A bar of the minutes from the start: open, high, low, close and volume; null when no minute of it is in the session. */
  double[] bar(String symbol, long start, int minutes, boolean extended)
  {
    double[] b = null;
    for (int i = 0; i < minutes; i++)
    {
      long t = start + i * 60000L;
      if (!inSession(t, extended)) continue;
      double[] p = path(symbol, localDay(t));
      int m = minuteOfDay(t);
      SplittableRandom r = new SplittableRandom(seed(symbol, t / 60000));
      double o = p[m], c = p[m + 1], hi = Math.max(o, c) + r.nextDouble() * tick(symbol) * 4, lo = Math.min(o, c) - r.nextDouble() * tick(symbol) * 4;
      long v = 100 * (1 + r.nextInt(50));
      if (b == null) b = new double[] {o, hi, lo, c, v};
      else
      {
        b[1] = Math.max(b[1], hi);
        b[2] = Math.min(b[2], lo);
        b[3] = c;
        b[4] += v;
      }
    }
    return b;
  }

  /** The trades of the minute: time, price and size; a few a minute, each on a whole second. */
  List<double[]> trades(String symbol, long minuteStart)
  {
    List<double[]> list = new ArrayList<>();
    SplittableRandom r = new SplittableRandom(seed(symbol, minuteStart / 60000 + 7));
    int n = 1 + r.nextInt(5);
    for (int i = 0; i < n; i++)
    {
      long t = minuteStart + (i * 60 / n) * 1000L;
      list.add(new double[] {t, price(symbol, t), 100 * (1 + r.nextInt(10))});
    }
    return list;
  }
}
