package standin.t4;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

/**
 * Stands in for the T4 (CTS) exchange side, shared by the stand-in com.t4login SDK and the
 * stand-in REST server: the users who may log in, the contracts and their markets, and the
 * prices, which are a deterministic walk seeded by the market: one step a second, one trade
 * every ten seconds. Users come from the system property t4.users ("user=password;..."),
 * default "demo=demo".
 */
public class T4Exchange
{
  /** A contract: exchange, id, description, price decimals, tick (in price units), tick value, base price. */
  public record ContractDef(String exchange, String id, String description, int decimals, int tick, double tickValue, double base) { }

  public static final List<ContractDef> CONTRACTS = List.of(
      new ContractDef("CME", "ES", "E-Mini S&P 500", 2, 25, 12.5, 5000),
      new ContractDef("CME", "NQ", "E-Mini Nasdaq 100", 2, 25, 5.0, 17500),
      new ContractDef("CME", "6E", "Euro FX", 5, 5, 6.25, 1.08));

  private static final String MONTHS = "HMUZ";
  private static final int[] MONTH_NO = {2, 5, 8, 11};

  /** The password of the user, or null when the user may not log in. */
  public static String password(String user)
  {
    for (String pair : System.getProperty("t4.users", "demo=demo").split(";"))
    {
      int i = pair.indexOf('=');
      if (i > 0 && pair.substring(0, i).trim().equalsIgnoreCase(user == null ? "" : user.trim())) return pair.substring(i + 1);
    }
    return null;
  }

  public static boolean checkLogin(String user, String password) { return password != null && password.equals(password(user)); }

  public static ContractDef contract(String exchange, String id)
  {
    for (ContractDef c : CONTRACTS) if (c.exchange.equalsIgnoreCase(exchange) && c.id.equalsIgnoreCase(id)) return c;
    return null;
  }

  /** The contract of a market id "X<exchange> <contract> (<month><yy>)". */
  public static ContractDef contractOf(String marketId)
  {
    if (marketId == null || !marketId.startsWith("X") || marketId.indexOf(' ') < 0 || marketId.indexOf(" (") < 0) return null;
    return contract(marketId.substring(1, marketId.indexOf(' ')), marketId.substring(marketId.indexOf(' ') + 1, marketId.indexOf(" (")));
  }

  /** The next four quarterly markets of the contract: id and last trading day (third Friday, CT) in epoch ms. */
  public static Map<String, Long> markets(ContractDef c)
  {
    Map<String, Long> m = new LinkedHashMap<>();
    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("America/Chicago"));
    int year = cal.get(Calendar.YEAR), month = cal.get(Calendar.MONTH);
    for (int y = year; m.size() < 4; y++)
      for (int q = 0; q < 4 && m.size() < 4; q++)
      {
        if (y == year && MONTH_NO[q] < month) continue;
        m.put("X" + c.exchange + " " + c.id + " (" + MONTHS.charAt(q) + String.format("%02d", y % 100) + ")", expiry(y, MONTH_NO[q]));
      }
    return m;
  }

  private static long expiry(int year, int month)
  {
    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("America/Chicago"));
    cal.clear();
    cal.set(year, month, 1, 15, 0);
    while (cal.get(Calendar.DAY_OF_WEEK) != Calendar.FRIDAY) cal.add(Calendar.DATE, 1);
    cal.add(Calendar.DATE, 14);
    return cal.getTimeInMillis();
  }

  // ---- the walk ----

  private static final Map<String, int[]> days = new LinkedHashMap<>(16, 0.75f, true)
  {
    @Override protected boolean removeEldestEntry(Map.Entry<String, int[]> e) { return size() > 32; }
  };

  /** The market's price in price units (ticks of 10^-decimals) at the second of the time. */
  public static synchronized long price(String marketId, long timeMs)
  {
    ContractDef c = contractOf(marketId);
    long day = Math.floorDiv(timeMs, 86400000L);
    int sec = (int) (Math.floorMod(timeMs, 86400000L) / 1000);
    int[] walk = days.computeIfAbsent(marketId + "/" + day, k -> {
      Random r = new Random(marketId.hashCode() * 31L + day);
      int[] w = new int[86400];
      for (int i = 1; i < w.length; i++) w[i] = w[i - 1] + (r.nextInt(3) - 1);
      return w;
    });
    long scale = (long) Math.pow(10, c.decimals);
    long open = Math.round(c.base * (1 + 0.02 * Math.sin(day / 7.0)) * scale / c.tick) * c.tick;
    return open + (long) walk[sec] * c.tick;
  }

  /** The volume traded at the second: a trade every ten seconds, 1 to 5 lots. */
  public static int tradeVolume(String marketId, long timeMs)
  {
    long sec = Math.floorDiv(timeMs, 1000L);
    if (sec % 10 != 0) return 0;
    return 1 + new Random(marketId.hashCode() * 17L + sec).nextInt(5);
  }

  /** True when the trade at the second hit the offer (the walk went up into it). */
  public static boolean atOffer(String marketId, long timeMs) { return price(marketId, timeMs) >= price(marketId, timeMs - 1000); }

  /** The trades from start to end: {time ms, price units, volume}. */
  public static List<long[]> trades(String marketId, long start, long end)
  {
    List<long[]> list = new ArrayList<>();
    for (long t = Math.floorDiv(start + 9999, 10000L) * 10000L; t < end && list.size() < 100000; t += 10000)
      list.add(new long[] {t, price(marketId, t), tradeVolume(marketId, t)});
    return list;
  }

  /** The bar from start to end: {open, high, low, close, volume, trades}, prices in price units. */
  public static long[] bar(String marketId, long start, long end)
  {
    long o = price(marketId, start), h = o, l = o, c = o, v = 0, n = 0;
    long step = end - start > 3600000L ? 60000L : 1000L;
    for (long t = start; t < end; t += step)
    {
      long p = price(marketId, t);
      h = Math.max(h, p);
      l = Math.min(l, p);
      c = p;
    }
    for (long t = Math.floorDiv(start + 9999, 10000L) * 10000L; t < end; t += 10000)
    {
      v += tradeVolume(marketId, t);
      n++;
    }
    return new long[] {o, h, l, c, v, n};
  }
}
