package standin.mbtrading;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the MB Trading FIX 4.4 order server (the acceptor; target ORDS1). Each message
 * comes and goes as one line: the SOH-separated fields, then a newline, as the client reads lines.
 * A message whose body length (9) or checksum (10) is wrong is refused with a Reject (35=3).
 *
 * <p>Logon (35=A: 49 the user, 554 the SHA-256 of the password) is answered with the user's
 * accounts (35=t), the orders filled since the start between 35=x BEGIN and END, the positions
 * (35=p) and 35=t 1=CLIENTLOADED; a wrong password gets a Logout (35=5) with the reason. Then:
 * 35=t asks for an account's values, 35=AF for the status of its orders (35=8 each), 35=D places
 * an order, 35=G replaces it, 35=F cancels it (35=9 when it cannot be), 35=5 ends the session.
 * Orders are kept in memory, with the positions and cash they make; the market thread fills an
 * order when the market's price reaches it (market orders at once, at the ask or bid), sends
 * its execution report (35=8) and the position (35=p) to the account's sessions, and sends a
 * heartbeat (35=0) every 30 seconds.
 */
public class FixServer
{
  static final String SOH = "\u0001";
  private static final double COMMISSION = 1.0;
  private final MBMarket market;
  private final ServerSocket server;
  private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, "MB FIX stand-in market");
    t.setDaemon(true);
    return t;
  });
  private final Set<Session> sessions = ConcurrentHashMap.newKeySet();
  private final Map<String, Order> orders = new LinkedHashMap<>(); // order ID -> order
  private final Map<String, double[]> positions = new LinkedHashMap<>(); // account|symbol -> qty, avg, realized, commission, opened
  private final Map<String, Double> cash = new ConcurrentHashMap<>();
  private long ids = 1000;

  /** An order as kept: what was asked and what came of it. */
  static class Order
  {
    String account, symbol, tag, id, origId, side, type, tif, gtd, text;
    double qty, limit, stop, cum, avg, lastPx, lastQty;
    String status = "0";
    long time;

    boolean open() { return status.equals("0") || status.equals("5"); }
    boolean buy() { return side.equals("1"); }
  }

  private class Session
  {
    final Socket socket;
    final PrintWriter out;
    String user;
    List<String> accounts = List.of();
    int seq = 1;

    Session(Socket s) throws IOException
    {
      socket = s;
      out = new PrintWriter(s.getOutputStream(), false, StandardCharsets.UTF_8);
    }

    synchronized void send(Map<String, String> fields)
    {
      out.print(encode(fields, user == null ? "" : user, seq++, System.currentTimeMillis()) + "\n");
      out.flush();
    }
  }

  public FixServer(MBMarket market, int port, long stepMs) throws IOException
  {
    this.market = market;
    server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    timer.scheduleAtFixedRate(this::step, stepMs, stepMs, TimeUnit.MILLISECONDS);
    timer.scheduleAtFixedRate(() -> { for (Session s : sessions) s.send(msg("0")); }, 30, 30, TimeUnit.SECONDS);
  }

  public int getPort() { return server.getLocalPort(); }

  public void start()
  {
    Thread t = new Thread(this::accept, "MB FIX stand-in accept");
    t.setDaemon(true);
    t.start();
  }

  public void stop()
  {
    timer.shutdownNow();
    try { server.close(); } catch (IOException ignore) { }
    for (Session s : sessions) try { s.socket.close(); } catch (IOException ignore) { }
  }

  /** The orders kept, each as its ID, status (39), quantity, limit price, quantity filled and time in force (59). */
  public synchronized List<String> describeOrders()
  {
    List<String> list = new ArrayList<>();
    for (Order o : orders.values()) list.add(o.id + " " + o.status + " " + fmt(o.qty) + " " + fmt(o.limit) + " " + fmt(o.cum) + " " + o.tif);
    return list;
  }

  /** The sessions logged in. */
  public int getSessionCount() { return sessions.size(); }

  /** The account's position in the symbol: signed quantity and average price. */
  public synchronized double[] getPosition(String account, String symbol)
  {
    double[] p = positions.get(account + "|" + symbol);
    return p == null ? new double[2] : new double[] {p[0], p[1]};
  }

  private void accept()
  {
    while (!server.isClosed())
    {
      try
      {
        Socket s = server.accept();
        Thread t = new Thread(() -> serve(s), "MB FIX stand-in session");
        t.setDaemon(true);
        t.start();
      }
      catch (IOException e)
      {
        return;
      }
    }
  }

  private void serve(Socket socket)
  {
    Session s = null;
    try (socket; BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)))
    {
      s = new Session(socket);
      String line;
      while ((line = in.readLine()) != null)
      {
        if (line.isEmpty()) continue;
        String error = check(line);
        Map<String, String> m = parse(line);
        if (error != null)
        {
          s.send(msg("3", "45", m.get("34"), "58", error));
          continue;
        }
        String type = m.get("35");
        if (s.user == null && !"A".equals(type))
        {
          s.send(msg("5", "58", "Logon expected"));
          return;
        }
        if (!handle(s, type, m)) return;
      }
    }
    catch (IOException ignore)
    {
    }
    finally
    {
      sessions.remove(s);
    }
  }

  /** Handles one message of the session; false ends it. */
  private boolean handle(Session s, String type, Map<String, String> m)
  {
    switch (type)
    {
      case "A":
      {
        List<String> accounts = market.loginHashed(m.get("49"), m.get("554"));
        if (accounts == null)
        {
          s.send(msg("5", "58", "Invalid user name or password"));
          return false;
        }
        s.user = m.get("49");
        s.accounts = accounts;
        s.send(msg("A", "98", "0", "108", "30"));
        synchronized (this)
        {
          for (String a : accounts) s.send(account(a));
          s.send(msg("x", "58", "BEGIN"));
          for (Order o : orders.values()) if (accounts.contains(o.account) && o.cum > 0) s.send(report(o, "2", null));
          for (Map.Entry<String, double[]> e : positions.entrySet())
            if (accounts.contains(e.getKey().split("\\|")[0])) s.send(position(e.getKey()));
          s.send(msg("x", "58", "END"));
        }
        s.send(msg("t", "1", "CLIENTLOADED"));
        sessions.add(s);
        return true;
      }
      case "5":
        s.send(msg("5"));
        return false;
      case "0":
        return true;
      case "t":
        if (s.accounts.contains(m.get("1"))) s.send(account(m.get("1")));
        return true;
      case "AF":
        synchronized (this)
        {
          for (Order o : orders.values()) if (o.account.equals(m.get("1")) && s.accounts.contains(o.account)) s.send(report(o, "I", null));
        }
        return true;
      case "D":
        newOrder(s, m);
        return true;
      case "G":
      case "F":
        change(s, type, m);
        return true;
      default:
        s.send(msg("j", "45", m.get("34"), "372", type, "380", "3", "58", "Unsupported message type " + type));
        return true;
    }
  }

  private synchronized void newOrder(Session s, Map<String, String> m)
  {
    if (!s.accounts.contains(m.get("1")))
    {
      s.send(msg("j", "45", m.get("34"), "372", "D", "379", m.get("11"), "380", "5", "58", "Unknown account " + m.get("1")));
      return;
    }
    Order o = new Order();
    o.account = m.get("1");
    o.symbol = m.get("55");
    o.tag = m.get("11");
    o.id = "MB" + (++ids);
    o.origId = "C" + ids;
    o.side = "1".equals(m.get("54")) ? "1" : m.get("54");
    apply(o, m);
    o.time = System.currentTimeMillis();
    String reason = validate(o);
    if (reason != null)
    {
      o.status = "8";
      o.text = reason;
      s.send(report(o, "8", "103", "0", "58", reason));
      return;
    }
    orders.put(o.id, o);
    send(o, report(o, "0", null));
    fill(o, o.time);
  }

  /** A replace (G) or cancel (F) of a kept order, found by its ID (37) or original ID (10017). */
  private synchronized void change(Session s, String type, Map<String, String> m)
  {
    Order o = orders.get(m.get("37"));
    if (o == null) for (Order x : orders.values()) if (x.origId.equals(m.get("10017"))) o = x;
    if (o == null || !s.accounts.contains(o.account) || !o.open())
    {
      s.send(msg("9", "37", m.get("37"), "11", m.get("11"), "10017", m.get("10017"), "39", o == null ? "8" : o.status, "434", "F".equals(type) ? "1" : "2",
          "58", o == null ? "Unknown order" : "Order not in acceptable state"));
      return;
    }
    o.tag = m.getOrDefault("11", o.tag);
    if ("F".equals(type))
    {
      o.status = "4";
      o.time = System.currentTimeMillis();
      send(o, report(o, "4", null));
      return;
    }
    Order before = copy(o);
    apply(o, m);
    String reason = validate(o);
    if (reason != null)
    {
      orders.put(o.id, before);
      s.send(msg("9", "37", o.id, "11", o.tag, "10017", o.origId, "39", o.status, "434", "2", "58", reason));
      return;
    }
    o.status = "5";
    o.time = System.currentTimeMillis();
    send(o, report(o, "5", null));
    fill(o, o.time);
  }

  private static Order copy(Order o)
  {
    Order c = new Order();
    c.account = o.account; c.symbol = o.symbol; c.tag = o.tag; c.id = o.id; c.origId = o.origId; c.side = o.side; c.type = o.type;
    c.tif = o.tif; c.gtd = o.gtd; c.qty = o.qty; c.limit = o.limit; c.stop = o.stop; c.status = o.status; c.time = o.time;
    return c;
  }

  private static void apply(Order o, Map<String, String> m)
  {
    o.qty = num(m.get("38"));
    o.type = m.getOrDefault("40", "1");
    o.limit = num(m.get("44"));
    o.stop = "P".equals(o.type) ? num(m.get("839")) : num(m.get("99"));
    o.tif = m.getOrDefault("59", "0");
    o.gtd = m.get("126");
  }

  private static String validate(Order o)
  {
    if (o.symbol == null || o.symbol.isEmpty()) return "Unknown symbol";
    if (!(o.qty > 0)) return "Invalid quantity";
    if (o.type.matches("[2z4]") && !(o.limit > 0)) return "Limit price missing";
    if (o.type.matches("[34P]") && !(o.stop > 0)) return "Stop price missing";
    if (!o.type.matches("[1234zP]")) return "Unsupported order type " + o.type;
    return null;
  }

  private static double num(String s)
  {
    try
    {
      return s == null || s.isEmpty() ? 0 : Double.parseDouble(s);
    }
    catch (NumberFormatException e)
    {
      return 0;
    }
  }

  /** Fills the open orders the price reached. */
  private synchronized void step()
  {
    long now = System.currentTimeMillis();
    for (Order o : new ArrayList<>(orders.values())) if (o.open()) fill(o, now);
  }

  /** Fills the order in full when the price at the time reaches it; an IOC order that does not fill is cancelled. */
  private void fill(Order o, long now)
  {
    double bid = market.bid(o.symbol, now), ask = market.ask(o.symbol, now), px = o.buy() ? ask : bid;
    boolean limitOk = o.buy() ? ask <= o.limit : bid >= o.limit;
    boolean stopHit = o.buy() ? ask >= o.stop : bid <= o.stop;
    boolean fills = switch (o.type)
    {
      case "1" -> true;
      case "2", "z" -> limitOk;
      case "3", "P" -> stopHit;
      case "4" -> stopHit && limitOk;
      default -> false;
    };
    if (!fills)
    {
      if ("3".equals(o.tif))
      {
        o.status = "4";
        send(o, report(o, "4", "58", "Not filled at once"));
      }
      return;
    }
    px = Double.parseDouble(MBMarket.round(o.symbol, px));
    o.lastPx = px;
    o.lastQty = o.qty - o.cum;
    o.avg = px;
    o.cum = o.qty;
    o.status = "2";
    o.time = now;
    String key = o.account + "|" + o.symbol;
    double[] p = positions.computeIfAbsent(key, k -> new double[] {0, 0, 0, 0, now});
    double q = o.buy() ? o.lastQty : -o.lastQty;
    boolean opens = p[0] == 0 || Math.signum(q) == Math.signum(p[0]);
    if (!opens) p[2] += (px - p[1]) * Math.min(Math.abs(q), Math.abs(p[0])) * Math.signum(p[0]);
    double n = p[0] + q;
    if (p[0] == 0 || Math.signum(n) != Math.signum(p[0])) { p[1] = n == 0 ? 0 : px; p[4] = now; }
    else if (Math.abs(n) > Math.abs(p[0])) p[1] = (p[1] * p[0] + px * q) / n;
    p[0] = n;
    p[3] += COMMISSION;
    cash.merge(o.account, -q * px - COMMISSION, Double::sum);
    send(o, report(o, "2", "77", opens ? "O" : "C", "12", fmt(COMMISSION)));
    send(o, position(key));
  }

  private void send(Order o, Map<String, String> m)
  {
    for (Session s : sessions) if (s.accounts.contains(o.account)) s.send(m);
  }

  // ---------------------------------------------------------------------------------------------
  // Messages

  private Map<String, String> report(Order o, String execType, String... extra)
  {
    Map<String, String> m = msg("8", "1", o.account, "55", o.symbol, "150", execType, "39", o.status, "37", o.id, "11", o.tag, "10017", o.origId,
        "60", time(o.time), "6", fmt(o.avg), "32", fmt(o.lastQty), "14", fmt(o.cum), "151", fmt(o.open() ? o.qty - o.cum : 0), "38", fmt(o.qty),
        "31", fmt(o.lastPx), "54", o.side, "40", o.type, "59", o.tif, "44", fmt(o.limit), "99", fmt(o.stop));
    if (o.gtd != null) m.put("126", o.gtd);
    if (o.text != null) m.put("58", o.text);
    if (extra != null) for (int i = 0; i + 1 < extra.length; i += 2) m.put(extra[i], extra[i + 1]);
    return m;
  }

  private Map<String, String> position(String key)
  {
    double[] p = positions.get(key);
    String[] k = key.split("\\|");
    SimpleDateFormat d = new SimpleDateFormat("yyyyMMdd");
    d.setTimeZone(MBMarket.EST);
    return msg("p", "1", k[0], "55", k[1], "53", fmt(p[0]), "6", fmt(p[1]), "12", fmt(p[3]), "10008", fmt(p[2]), "75", d.format(new Date((long) p[4])));
  }

  private synchronized Map<String, String> account(String account)
  {
    double c = cash.computeIfAbsent(account, a -> 100000.0), value = c;
    long now = System.currentTimeMillis();
    for (Map.Entry<String, double[]> e : positions.entrySet())
      if (e.getKey().startsWith(account + "|")) value += e.getValue()[0] * market.price(e.getKey().split("\\|")[1], now);
    return msg("t", "1", account, "15", "USD", "10002", fmt(value * 2), "10005", "2", "10006", fmt(value), "10009", fmt(value), "10018", fmt(c),
        "10031", "0.5", "10032", fmt(value / 2), "10040", fmt(value / 2), "10048", fmt(value / 2), "217", account);
  }

  static Map<String, String> msg(String type, String... kv)
  {
    Map<String, String> m = new LinkedHashMap<>();
    m.put("35", type);
    for (int i = 0; i + 1 < kv.length; i += 2) if (kv[i + 1] != null) m.put(kv[i], kv[i + 1]);
    return m;
  }

  private static String fmt(double v) { return java.math.BigDecimal.valueOf(v).stripTrailingZeros().toPlainString(); }

  private static String time(long t)
  {
    SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd-HH:mm:ss.SSS");
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    return f.format(new Date(t));
  }

  /** The message as sent: 8, 9 (body length), the header (35, 49, 56, 34, 52), the fields, and 10 (checksum). */
  static String encode(Map<String, String> fields, String target, int seq, long now)
  {
    StringBuilder body = new StringBuilder("35=" + fields.get("35") + SOH + "49=ORDS1" + SOH + "56=" + target + SOH + "34=" + seq + SOH + "52=" + time(now) + SOH);
    for (Map.Entry<String, String> e : fields.entrySet()) if (!e.getKey().equals("35")) body.append(e.getKey()).append('=').append(e.getValue()).append(SOH);
    String head = "8=FIX.4.4" + SOH + "9=" + body.length() + SOH + body;
    return head + "10=" + String.format("%03d", checksum(head)) + SOH;
  }

  static int checksum(String s)
  {
    int sum = 0;
    for (byte b : s.getBytes(StandardCharsets.UTF_8)) sum += b & 0xff;
    return sum % 256;
  }

  /** Why the message is malformed (begin string, body length, checksum), or null when it is sound. */
  static String check(String line)
  {
    if (!line.startsWith("8=FIX.4.4" + SOH + "9=")) return "BeginString or BodyLength missing";
    int start = line.indexOf(SOH, 12) + 1, end = line.lastIndexOf(SOH + "10=") + 1;
    if (start <= 0 || end <= 0) return "CheckSum missing";
    if (Integer.parseInt(line.substring(12, start - 1)) != end - start) return "Wrong BodyLength";
    String sum = line.substring(end + 3).replace(SOH, "");
    if (!sum.equals(String.format("%03d", checksum(line.substring(0, end))))) return "Wrong CheckSum";
    return null;
  }

  /** The fields of a message; a repeated tag keeps its last value. */
  static Map<String, String> parse(String line)
  {
    Map<String, String> m = new LinkedHashMap<>();
    for (String kv : line.split(SOH))
    {
      int i = kv.indexOf('=');
      if (i > 0) m.put(kv.substring(0, i), kv.substring(i + 1));
    }
    return m;
  }
}
