package standin.evveren;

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
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the EvveRen line server (one command or reply a line, fields split by '|', each
 * field a one-letter tag and its value). UT is answered with the server time (EST), UN with a
 * greeting, QSL<text>,L with the listing's symbols that start with the text, QOM<sym> with the
 * option expiries and QO <sym>:<expiry> with that expiry's options, QH sym|<n>S/M or 1D|from|to|id
 * with the bars of the range, NT *|sym|n with n news stories, QA a,b with a QS snapshot and then a
 * QU line a step for each symbol until QR a,b. Prices come from a deterministic walk seeded by the
 * symbol, at the time asked for; the day volume grows through the day.
 */
public class EvveRenServer
{
  private static final TimeZone EST = TimeZone.getTimeZone("America/New_York");
  private static final long DAY = 86400000L;
  /** The listing the symbol search looks in. */
  private static final String[] LISTING = { "AAPL", "AMD", "AMZN", "IBM", "INTC", "MSFT", "ORCL" };

  private final ServerSocket server;
  private final long stepMs;
  private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, "EvveRen stand-in");
    t.setDaemon(true);
    return t;
  });
  private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
  /** The QU lines sent, by symbol. */
  private final ConcurrentHashMap<String, AtomicInteger> quoteLines = new ConcurrentHashMap<>();

  public EvveRenServer(int port, long stepMs) throws IOException
  {
    this.stepMs = stepMs;
    server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
  }

  public int getPort() { return server.getLocalPort(); }

  public int getQuoteLines(String symbol) { AtomicInteger n = quoteLines.get(symbol); return n == null ? 0 : n.get(); }

  public void start()
  {
    Thread t = new Thread(() -> {
      while (!server.isClosed())
      {
        try
        {
          Socket s = server.accept();
          clients.add(s);
          Thread c = new Thread(() -> serve(s), "EvveRen stand-in client");
          c.setDaemon(true);
          c.start();
        }
        catch (IOException e) { }
      }
    }, "EvveRen stand-in accept");
    t.setDaemon(true);
    t.start();
  }

  /** Closes the server and drops its clients. */
  public void stop()
  {
    try
    {
      server.close();
      for (Socket s : clients) s.close();
    }
    catch (IOException e) { }
    timer.shutdownNow();
  }

  private void serve(Socket s)
  {
    Set<String> streamed = ConcurrentHashMap.newKeySet();
    try (s; BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
        PrintWriter out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8))
    {
      Runnable step = () -> {
        for (String sym : streamed) send(out, quote("QU ", sym, System.currentTimeMillis()), sym);
      };
      java.util.concurrent.ScheduledFuture f = timer.scheduleAtFixedRate(step, stepMs, stepMs, TimeUnit.MILLISECONDS);
      try
      {
        String line;
        while ((line = in.readLine()) != null) answer(line.trim(), out, streamed);
      }
      finally
      {
        f.cancel(false);
        clients.remove(s);
      }
    }
    catch (IOException e) { }
  }

  private void send(PrintWriter out, String line, String quoted)
  {
    synchronized (out)
    {
      out.print(line + "\r\n");
      out.flush();
      if (quoted != null) quoteLines.computeIfAbsent(quoted, k -> new AtomicInteger()).incrementAndGet();
    }
  }

  private void answer(String cmd, PrintWriter out, Set<String> streamed)
  {
    long now = System.currentTimeMillis();
    if (cmd.equals("UT")) send(out, "UT " + format("MM-dd-yy HH:mm:ss", now), null);
    else if (cmd.equals("UN")) send(out, "UN EvveRen stand-in", null);
    else if (cmd.startsWith("QSL")) send(out, search(cmd), null);
    else if (cmd.startsWith("QOM")) send(out, cmd + expiries(cmd.substring(3), now), null);
    else if (cmd.startsWith("QO ")) send(out, options(cmd.substring(3), now), null);
    else if (cmd.startsWith("QH ")) send(out, history(cmd), null);
    else if (cmd.startsWith("NT ")) send(out, news(cmd), null);
    else if (cmd.startsWith("QA ") || cmd.startsWith("QR "))
    {
      for (String sym : cmd.substring(3).split(","))
      {
        if (sym.isBlank()) continue;
        if (cmd.startsWith("QR ")) streamed.remove(sym);
        else
        {
          send(out, quote("QS ", sym, now), null);
          streamed.add(sym);
        }
      }
    }
    else send(out, "E unknown command " + cmd, null);
  }

  private String search(String cmd)
  {
    String text = cmd.substring(3, cmd.lastIndexOf(",L") < 0 ? cmd.length() : cmd.lastIndexOf(",L")).toUpperCase();
    StringBuilder b = new StringBuilder();
    for (String s : LISTING)
      if (s.startsWith(text)) b.append(b.length() == 0 ? "" : "#").append("S").append(s).append("|D").append(s).append(" common stock");
    return cmd + "|" + (b.length() == 0 ? "NOT FOUND" : b);
  }

  /** The next three monthly expiries (third Friday), as the option symbols' prefix SYM_MMddyy. */
  private String expiries(String sym, long now)
  {
    StringBuilder b = new StringBuilder();
    java.util.Calendar c = java.util.Calendar.getInstance(EST);
    c.setTimeInMillis(now);
    for (int n = 0; n < 3; c.add(java.util.Calendar.MONTH, 1))
    {
      java.util.Calendar f = (java.util.Calendar) c.clone();
      f.set(java.util.Calendar.DAY_OF_MONTH, 1);
      while (f.get(java.util.Calendar.DAY_OF_WEEK) != java.util.Calendar.FRIDAY) f.add(java.util.Calendar.DAY_OF_MONTH, 1);
      f.add(java.util.Calendar.DAY_OF_MONTH, 14);
      if (f.getTimeInMillis() < now) continue;
      b.append('|').append(sym).append('_').append(format("MMddyy", f.getTimeInMillis()));
      n++;
    }
    return b.toString();
  }

  /** Calls and puts at five strikes around the price, for sym:SYM_MMddyy. */
  private String options(String req, long now)
  {
    String sym = req.substring(0, req.indexOf(':')), exp = req.substring(req.indexOf(':') + 1);
    double step = price(sym, now) > 100 ? 5 : 1;
    double atm = Math.round(price(sym, now) / step) * step;
    StringBuilder b = new StringBuilder("QO " + sym);
    for (int i = -2; i <= 2; i++)
      for (String pc : new String[] { "C", "P" }) b.append('|').append(exp).append(pc).append(strip(atm + i * step));
    return b.toString();
  }

  /** QH sym|interval|yyyyMMddHHmmss|yyyyMMddHHmmss|id: the bars of the interval from the start to the end. */
  private String history(String cmd)
  {
    String[] f = cmd.substring(3).split("\\|");
    String sym = f[0], iv = f[1];
    long len = iv.endsWith("D") ? DAY : iv.endsWith("S") ? 1000L * Integer.parseInt(iv.replaceAll("\\D", "")) : 60000L * Integer.parseInt(iv.replaceAll("\\D", ""));
    long from = parse(f[2]), to = parse(f[3]);
    StringBuilder b = new StringBuilder(cmd.substring(0, cmd.length()) + ":");
    boolean any = false;
    long start = len == DAY ? from - Math.floorMod(from + EST.getOffset(from), DAY) : from - Math.floorMod(from, len);
    for (long t = start; t <= to && from > 0; t += len)
    {
      if (len == DAY && isWeekend(t)) continue;
      long sample = Math.min(len, len >= DAY ? 1800000L : len >= 60000L ? 60000L : 250L);
      double o = price(sym, t), h = o, l = o, c = o;
      for (long s = t + sample; s < t + len; s += sample)
      {
        c = price(sym, s);
        h = Math.max(h, c);
        l = Math.min(l, c);
      }
      long vol = volume(sym, t + len) - volume(sym, t);
      if (len >= DAY) vol = volume(sym, t + DAY - 1);
      if (vol <= 0) continue;
      b.append(any ? "#" : "").append("M").append(format("MM/dd/yyyy", t)).append("|F").append(format("HH:mm:ss", t))
          .append("|O").append(strip(o)).append("|H").append(strip(h)).append("|L").append(strip(l)).append("|T").append(strip(c)).append("|V").append(vol);
      any = true;
    }
    return b.toString();
  }

  /** NT *|sym|n: the day's n latest stories, one an hour back from now, each on the move of the walk in its hour. */
  private String news(String cmd)
  {
    String[] f = cmd.substring(3).split("\\|");
    String sym = f[1];
    int n = f.length > 2 ? Integer.parseInt(f[2].trim()) : 10;
    long now = System.currentTimeMillis();
    StringBuilder b = new StringBuilder("NT *|");
    for (int i = 0; i < n; i++)
    {
      long t = now - now % 3600000L - i * 3600000L;
      double p0 = price(sym, t - 3600000L), p1 = price(sym, t);
      String move = String.format("%s %s %.2f%% to %s", sym, p1 >= p0 ? "rises" : "falls", Math.abs(p1 - p0) / p0 * 100, strip(p1));
      b.append("#I").append(sym).append('-').append(t / 1000).append("|N").append(move)
          .append("|C").append(sym).append(" traded ").append(3600 * rate(sym)).append(" shares between ")
          .append(strip(Math.min(p0, p1))).append(" and ").append(strip(Math.max(p0, p1))).append(" in the hour to ").append(format("HH:mm", t))
          .append("|F").append(t / 1000).append("|D").append(format("MM/dd/yyyy", t)).append("|Uhttp://127.0.0.1/news/").append(sym).append('/').append(t / 1000);
    }
    return b.toString();
  }

  /** A QU or QS line: bid, ask, last, sizes, day volume, open, high, low, previous close, date and time. */
  private String quote(String type, String sym, long t)
  {
    double last = price(sym, t), tick = 0.01;
    long day0 = t - Math.floorMod(t + EST.getOffset(t), DAY);
    double open = price(sym, day0), hi = Math.max(open, last), lo = Math.min(open, last);
    for (long s = day0; s < t; s += 1800000L) { hi = Math.max(hi, price(sym, s)); lo = Math.min(lo, price(sym, s)); }
    SplittableRandom r = new SplittableRandom(sym.hashCode() * 31L + t / 1000);
    return type + sym + "|B" + strip(last - tick) + "|A" + strip(last + tick) + "|T" + strip(last) + "|3" + (100 + r.nextInt(50) * 100)
        + "|4" + (100 + r.nextInt(50) * 100) + "|v" + (1 + r.nextInt(9)) * 100 + "|V" + volume(sym, t) + "|O" + strip(open) + "|H" + strip(hi)
        + "|L" + strip(lo) + "|Y" + strip(price(sym, day0 - 1000)) + "|M" + format("MM/dd/yy", t) + "|F" + format("HH:mm:ss", t);
  }

  // ---------------------------------------------------------------------------------------------
  // The walk

  private final ConcurrentHashMap<String, double[]> minutes = new ConcurrentHashMap<>();

  /** The symbol's price at the time: its minute path, with a seeded step inside the minute. */
  double price(String sym, long t)
  {
    long minute = Math.floorDiv(t, 60000L);
    double[] day = minutes.computeIfAbsent(sym + ":" + Math.floorDiv(minute, 1440), k -> path(sym, Math.floorDiv(minute, 1440)));
    double p = day[(int) Math.floorMod(minute, 1440)];
    double jitter = new SplittableRandom(sym.hashCode() * 7919L + t / 250).nextInt(-3, 4) * 0.01;
    return Math.max(0.05, Math.round((p + jitter) * 100) / 100.0);
  }

  /** The close of each day walks from a base of the symbol; the day's minutes walk from the day before's close to it. */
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
  long volume(String sym, long t)
  {
    long sec = Math.floorMod(t + EST.getOffset(t), DAY) / 1000;
    return sec * rate(sym);
  }

  private static long rate(String sym) { return 10 + Math.floorMod(sym.hashCode(), 40); }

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
      SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
      f.setTimeZone(EST);
      return f.parse(s).getTime();
    }
    catch (Exception e)
    {
      return 0;
    }
  }

  /** Runs the stand-in: EvveRenServer [port, default 7300] [quote step ms, default 1000]. */
  public static void main(String[] args) throws Exception
  {
    EvveRenServer s = new EvveRenServer(args.length > 0 ? Integer.parseInt(args[0]) : 7300, args.length > 1 ? Long.parseLong(args[1]) : 1000);
    s.start();
    System.out.println("EvveRen stand-in on 127.0.0.1:" + s.getPort());
    Thread.currentThread().join();
  }
}
