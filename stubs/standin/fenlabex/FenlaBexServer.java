package standin.fenlabex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.SplittableRandom;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

/**
 * Stand-in for the local FenlaBex feed client: three loopback ports of comma-separated lines.
 * Level 1: w<sym> is answered with the symbol's F (fundamental) and P (summary) lines, then a Q
 * update each step (28 fields in the order the client selected: trade, size, date, time, market
 * center, bid, ask, sizes, open interest, high, low, open, close, volumes, conditions, ...) and a T
 * timestamp; r<sym> stops it. Level 2: w<sym> is answered with a 2 line for each of five market
 * makers, then a Z update of one of them each step; r<sym> stops it. Lookup: SLM lists the market
 * centers (LM lines), HDT / HIT / HTT return daily bars, interval bars and ticks of the range as
 * "id,LH,..." records ending with "id,!ENDMSG!," (or "id,E,!NO_DATA!,"). Prices come from a
 * deterministic walk seeded by the symbol, at the time asked for.
 */
public class FenlaBexServer
{
  private static final TimeZone EST = TimeZone.getTimeZone("America/New_York");
  private static final long DAY = 86400000L;
  /** The market centers: number, name. */
  private static final String[][] MARKETS = { { "5", "NYSE" }, { "7", "NASDAQ" }, { "11", "NTRF" }, { "30", "CME" } };
  private static final String[] MAKERS = { "NSDQ", "ARCA", "EDGX", "BATS", "IEX" };

  private final ServerSocket level1, level2, lookup;
  private final long stepMs;
  private final ScheduledExecutorService timer = Executors.newScheduledThreadPool(2, r -> {
    Thread t = new Thread(r, "FenlaBex stand-in");
    t.setDaemon(true);
    return t;
  });
  private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

  public FenlaBexServer(int level1Port, int level2Port, int lookupPort, long stepMs) throws IOException
  {
    this.stepMs = stepMs;
    InetAddress lo = InetAddress.getLoopbackAddress();
    level1 = new ServerSocket(level1Port, 50, lo);
    level2 = new ServerSocket(level2Port, 50, lo);
    lookup = new ServerSocket(lookupPort, 50, lo);
  }

  public int getLevel1Port() { return level1.getLocalPort(); }
  public int getLevel2Port() { return level2.getLocalPort(); }
  public int getLookupPort() { return lookup.getLocalPort(); }

  public void start()
  {
    accept(level1, this::level1);
    accept(level2, this::level2);
    accept(lookup, (cmd, out) -> lookup(cmd, out));
  }

  /** Closes the ports and drops the clients. */
  public void stop()
  {
    for (ServerSocket s : new ServerSocket[] { level1, level2, lookup })
      try { s.close(); } catch (IOException e) { }
    for (Socket s : clients)
      try { s.close(); } catch (IOException e) { }
    timer.shutdownNow();
  }

  /** A client's stream: the symbols it watches, and its timer. */
  private class Client
  {
    final PrintWriter out;
    final Set<String> watched = ConcurrentHashMap.newKeySet();
    ScheduledFuture step;

    Client(PrintWriter out) { this.out = out; }

    void send(String line)
    {
      synchronized (out)
      {
        out.print(line + "\r\n");
        out.flush();
      }
    }
  }

  private void accept(ServerSocket server, BiConsumer<String, Client> handler)
  {
    Thread t = new Thread(() -> {
      while (!server.isClosed())
      {
        try
        {
          Socket s = server.accept();
          clients.add(s);
          Thread c = new Thread(() -> serve(s, handler), "FenlaBex stand-in client");
          c.setDaemon(true);
          c.start();
        }
        catch (IOException e) { }
      }
    }, "FenlaBex stand-in accept");
    t.setDaemon(true);
    t.start();
  }

  private void serve(Socket s, BiConsumer<String, Client> handler)
  {
    try (s; BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)))
    {
      Client c = new Client(new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8));
      try
      {
        for (String line; (line = in.readLine()) != null; ) if (!line.isBlank()) handler.accept(line.trim(), c);
      }
      finally
      {
        if (c.step != null) c.step.cancel(false);
        clients.remove(s);
      }
    }
    catch (IOException e) { }
  }

  // ---------------------------------------------------------------------------------------------
  // Level 1

  private void level1(String cmd, Client c)
  {
    if (cmd.startsWith("S,SET PROTOCOL,")) c.send("S,CURRENT PROTOCOL," + cmd.substring(15));
    else if (cmd.startsWith("S,SELECT UPDATE FIELDS,")) c.send("S,CURRENT UPDATE FIELDNAMES,Symbol," + cmd.substring(23));
    else if (cmd.startsWith("w"))
    {
      String sym = cmd.substring(1);
      long now = System.currentTimeMillis();
      c.send(fundamental(sym, now));
      c.send(update("P", sym, now));
      c.watched.add(sym);
      if (c.step == null) c.step = timer.scheduleAtFixedRate(() -> {
        long t = System.currentTimeMillis();
        c.send("T," + format("yyyyMMdd HH:mm:ss", t));
        for (String w : c.watched) c.send(update("Q", w, t));
      }, stepMs, stepMs, TimeUnit.MILLISECONDS);
    }
    else if (cmd.startsWith("r")) c.watched.remove(cmd.substring(1));
  }

  /** A P or Q line at the time: the trade is the walk's price, the volume grows through the day. */
  private String update(String type, String sym, long t)
  {
    double last = price(sym, t), tick = 0.01;
    long day0 = t - Math.floorMod(t + EST.getOffset(t), DAY);
    double open = price(sym, day0), hi = Math.max(open, last), lo = Math.min(open, last);
    for (long s = day0; s < t; s += 1800000L) { hi = Math.max(hi, price(sym, s)); lo = Math.min(lo, price(sym, s)); }
    SplittableRandom r = new SplittableRandom(sym.hashCode() * 31L + t / 100);
    String[] f = new String[28];
    java.util.Arrays.fill(f, "");
    f[0] = type;
    f[1] = sym;
    f[2] = strip(last);
    f[3] = "" + (1 + r.nextInt(9)) * 100;
    f[4] = format("MM/dd/yyyy", t);
    f[5] = format("HH:mm:ss.SSS", t) + "000";
    f[6] = MARKETS[Math.floorMod(sym.hashCode(), 2)][0];
    f[7] = strip(last - tick);
    f[8] = strip(last + tick);
    f[9] = "" + (1 + r.nextInt(20)) * 100;
    f[10] = "" + (1 + r.nextInt(20)) * 100;
    f[11] = "0";
    f[12] = strip(hi);
    f[13] = strip(lo);
    f[14] = strip(open);
    f[15] = strip(price(sym, day0 - 1000));
    f[16] = "" + volume(sym, t);
    f[17] = "" + volume(sym, day0 - 1000);
    f[18] = "C";
    f[19] = f[15];
    return String.join(",", f);
  }

  /** The F line: the year's range, the listing (decimal prices of two places) and its market. */
  private String fundamental(String sym, long t)
  {
    String[] f = new String[56];
    java.util.Arrays.fill(f, "");
    double hi = 0, lo = Double.MAX_VALUE;
    for (long d = t - 365 * DAY; d < t; d += 7 * DAY) { hi = Math.max(hi, price(sym, d)); lo = Math.min(lo, price(sym, d)); }
    f[0] = "F";
    f[1] = sym;
    f[3] = "20";
    f[4] = "" + volume(sym, t - Math.floorMod(t + EST.getOffset(t), DAY) - 1000);
    f[5] = f[7] = strip(hi);
    f[6] = f[8] = strip(lo);
    f[39] = "6";
    f[40] = "2";
    f[43] = sym.startsWith("@") ? "FUTURE" : "EQUITY";
    f[44] = MARKETS[Math.floorMod(sym.hashCode(), 2)][0];
    return String.join(",", f);
  }

  // ---------------------------------------------------------------------------------------------
  // Level 2

  private void level2(String cmd, Client c)
  {
    if (cmd.startsWith("S,SET PROTOCOL,")) c.send("S,CURRENT PROTOCOL," + cmd.substring(15));
    else if (cmd.startsWith("w"))
    {
      String sym = cmd.substring(1);
      long now = System.currentTimeMillis();
      for (int i = 0; i < MAKERS.length; i++) c.send(maker("2", sym, i, now));
      c.watched.add(sym);
      if (c.step == null) c.step = timer.scheduleAtFixedRate(() -> {
        long t = System.currentTimeMillis();
        for (String w : c.watched) c.send(maker("Z", w, (int) Math.floorMod(t / stepMs, MAKERS.length), t));
      }, stepMs, stepMs, TimeUnit.MILLISECONDS);
    }
    else if (cmd.startsWith("r")) c.watched.remove(cmd.substring(1));
  }

  /** A market maker's quote: i ticks below and above the walk's price, its sizes seeded by the time. */
  private String maker(String type, String sym, int i, long t)
  {
    double p = price(sym, t);
    SplittableRandom r = new SplittableRandom(sym.hashCode() * 17L + i * 7919L + t / 1000);
    String time = format("HH:mm:ss.SSS", t);
    return type + "," + sym + "," + MAKERS[i] + "," + strip(p - 0.01 * (i + 1)) + "," + strip(p + 0.01 * (i + 1)) + "," + (1 + r.nextInt(10)) * 100 + ","
        + (1 + r.nextInt(10)) * 100 + "," + time + "," + format("yyyy-MM-dd", t) + ",52," + time + ",T,T,T,";
  }

  // ---------------------------------------------------------------------------------------------
  // Lookup (history)

  private void lookup(String cmd, Client c)
  {
    String[] f = cmd.split(",", -1);
    switch (f[0])
    {
      case "S" -> c.send("S,CURRENT PROTOCOL,6.0");
      case "SLM" -> {
        for (String[] m : MARKETS) c.send("LM," + m[0] + "," + m[1] + "," + m[1] + " market,");
        c.send("!ENDMSG!,");
      }
      case "HDT" -> bars(c, f[1], DAY, parse(f[2] + " 000000"), parse(f[3] + " 235959"), f[f.length - 1]);
      case "HIT" -> bars(c, f[1], Integer.parseInt(f[2]) * 1000L, parse(f[3]), parse(f[4]), f[f.length - 1]);
      case "HTT" -> ticks(c, f[1], parse(f[2]), parse(f[3]), f[f.length - 1]);
      default -> c.send("E,!SYNTAX_ERROR!," + cmd);
    }
  }

  /** The bars of the length from the start to the end: daily ones id,LH,date,high,low,open,close,volume,oi; others id,LH,time,high,low,open,close,total volume,volume,trades. */
  private void bars(Client c, String sym, long len, long from, long to, String id)
  {
    int n = 0;
    long start = len == DAY ? from - Math.floorMod(from + EST.getOffset(from), DAY) : from - Math.floorMod(from, len);
    for (long t = start; t < to && from > 0; t += len)
    {
      if (len == DAY && isWeekend(t)) continue;
      long sample = len >= DAY ? 1800000L : 60000L;
      double o = price(sym, t), h = o, l = o, cl = o;
      for (long s = t + sample; s < t + len; s += sample)
      {
        cl = price(sym, s);
        h = Math.max(h, cl);
        l = Math.min(l, cl);
      }
      String hlocs = strip(h) + "," + strip(l) + "," + strip(o) + "," + strip(cl);
      if (len == DAY) c.send(id + ",LH," + format("yyyy-MM-dd", t) + "," + hlocs + "," + volume(sym, t + DAY - 1000) + ",0,");
      else c.send(id + ",LH," + format("yyyy-MM-dd HH:mm:ss", t) + "," + hlocs + "," + volume(sym, t + len) + "," + Math.max(0, volume(sym, t + len) - volume(sym, t)) + "," + len / 1000 + ",");
      n++;
    }
    c.send(n == 0 ? id + ",E,!NO_DATA!," : id + ",!ENDMSG!,");
  }

  /** A tick each quarter second of the range (at most a day's worth): id,LH,time,last,size,total volume,bid,ask,tick id,... */
  private void ticks(Client c, String sym, long from, long to, String id)
  {
    int n = 0;
    for (long t = Math.max(from, to - DAY); t < to && from > 0; t += 250, n++)
    {
      double p = price(sym, t);
      c.send(id + ",LH," + format("yyyy-MM-dd HH:mm:ss.SSS", t) + "," + strip(p) + "," + (1 + Math.floorMod(t / 250, 9)) * 100 + "," + volume(sym, t) + ","
          + strip(p - 0.01) + "," + strip(p + 0.01) + "," + t / 250 + ",0,7,C,");
    }
    c.send(n == 0 ? id + ",E,!NO_DATA!," : id + ",!ENDMSG!,");
  }

  // ---------------------------------------------------------------------------------------------
  // The walk

  private final ConcurrentHashMap<String, double[]> minutes = new ConcurrentHashMap<>();

  /** The symbol's price at the time: its minute path, with a seeded step inside the minute. */
  double price(String sym, long t)
  {
    long minute = Math.floorDiv(t, 60000L), day = Math.floorDiv(minute, 1440);
    double p = minutes.computeIfAbsent(sym + ":" + day, k -> path(sym, day))[(int) Math.floorMod(minute, 1440)];
    double jitter = new SplittableRandom(sym.hashCode() * 7919L + t / 250).nextInt(-3, 4) * 0.01;
    return Math.max(0.05, Math.round((p + jitter) * 100) / 100.0);
  }

  /** The day's closes walk from a base of the symbol; the day's minutes walk from the day before's close to it. */
  private double[] path(String sym, long day)
  {
    double from = close(sym, day - 1), to = close(sym, day);
    SplittableRandom r = new SplittableRandom(sym.hashCode() * 1000003L + day);
    double[] w = new double[1441];
    for (int i = 1; i <= 1440; i++) w[i] = w[i - 1] + r.nextDouble(-1, 1);
    double[] p = new double[1440];
    for (int i = 0; i < 1440; i++) p[i] = from + (to - from) * i / 1440.0 + (w[i] - w[1440] * i / 1440.0) * from * 0.001;
    return p;
  }

  private double close(String sym, long day)
  {
    double p = 20 + Math.floorMod(sym.hashCode(), 400);
    SplittableRandom r = new SplittableRandom(sym.hashCode());
    for (long d = 19000; d <= day; d++) p *= Math.exp(r.nextDouble(-0.02, 0.02));
    return p;
  }

  /** The day's volume up to the time: it grows each second of the day. */
  private static long volume(String sym, long t) { return Math.floorMod(t + EST.getOffset(t), DAY) / 1000 * (10 + Math.floorMod(sym.hashCode(), 40)); }

  private static boolean isWeekend(long t)
  {
    java.util.Calendar c = java.util.Calendar.getInstance(EST);
    c.setTimeInMillis(t);
    int d = c.get(java.util.Calendar.DAY_OF_WEEK);
    return d == java.util.Calendar.SATURDAY || d == java.util.Calendar.SUNDAY;
  }

  private static String strip(double v) { return java.math.BigDecimal.valueOf(Math.round(v * 100) / 100.0).stripTrailingZeros().toPlainString(); }

  private static String format(String pattern, long t)
  {
    SimpleDateFormat f = new SimpleDateFormat(pattern);
    f.setTimeZone(EST);
    return f.format(new Date(t));
  }

  private static long parse(String s)
  {
    try
    {
      SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd HHmmss");
      f.setTimeZone(EST);
      return f.parse(s).getTime();
    }
    catch (Exception e)
    {
      return 0;
    }
  }

  /** Runs the stand-in: FenlaBexServer [level 1 port 5009] [level 2 port 9200] [lookup port 9100] [step ms 1000]. */
  public static void main(String[] args) throws Exception
  {
    int[] p = { 5009, 9200, 9100 };
    for (int i = 0; i < 3 && i < args.length; i++) p[i] = Integer.parseInt(args[i]);
    FenlaBexServer s = new FenlaBexServer(p[0], p[1], p[2], args.length > 3 ? Long.parseLong(args[3]) : 1000);
    s.start();
    System.out.println("FenlaBex stand-in on 127.0.0.1: level 1 " + s.getLevel1Port() + ", level 2 " + s.getLevel2Port() + ", lookup " + s.getLookupPort());
    Thread.currentThread().join();
  }
}
