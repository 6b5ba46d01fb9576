package standin.oec;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the OEC API server: a line protocol on one socket. The client sends command lines
 * (fields separated by spaces, a field in double quotes may hold spaces, "" inside stands for ");
 * the server answers with comma-separated reply lines (a field in double quotes may hold commas),
 * each list ending with its _END line. The login is LOGIN "user" "password", answered by LOGIN_OK
 * (then CURRENT_TIME) or LOGIN_FAILED,reason. The server keeps the users' accounts, positions,
 * orders and fills in memory: orders work until the market (OECMarket) reaches them, then fill;
 * fills move the position and the account's cash (2.50 commission a contract). Quotes (U, T) and
 * depth (L2) of the subscribed contracts are sent at each step of the market clock.
 */
public class OECServer implements Closeable
{
  private static final double COMMISSION = 2.5;

  private final OECMarket market = new OECMarket();
  private final ServerSocket server;
  private final long stepMs;
  private final Set<Client> clients = ConcurrentHashMap.newKeySet();
  private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, "OEC stand-in clock");
    t.setDaemon(true);
    return t;
  });

  private record User(String password, List<String> accounts) { }
  private final Map<String, User> users = new ConcurrentHashMap<>();

  private static class Account
  {
    final String id, user, typeDesc;
    final int type;
    double cash = 100000, realized;
    Account(String id, String user, int type, String typeDesc) { this.id = id; this.user = user; this.type = type; this.typeDesc = typeDesc; }
  }

  private static class Position { String acct, sym; int qty; double avg, commission; }

  private static class Order
  {
    int id, qty, filled, ocaId, parentId;
    String acct, sym, tag, side, type, tif, status, text = "";
    double p1, p2, fillPrice, best;
    long time;
    boolean triggered;
    boolean buy() { return side.startsWith("B"); }
  }

  private final Map<String, Account> accounts = new LinkedHashMap<>();
  private final Map<String, Position> positions = new LinkedHashMap<>(); // acct|sym
  private final List<String> closedPositions = new ArrayList<>(); // CLOSED_POSITION records
  private final Map<Integer, Order> orders = new LinkedHashMap<>();
  private final List<String> trades = new ArrayList<>(); // TRADE records
  private int nextId = 1001;
  private final java.util.concurrent.atomic.AtomicInteger logins = new java.util.concurrent.atomic.AtomicInteger();

  private class Client
  {
    final Socket socket;
    final PrintWriter out;
    volatile String user;
    volatile boolean quotesOn = true;
    final Set<String> subs = ConcurrentHashMap.newKeySet(), depth = ConcurrentHashMap.newKeySet();
    final Map<String, Double> lastSent = new ConcurrentHashMap<>();

    Client(Socket s) throws IOException
    {
      socket = s;
      out = new PrintWriter(s.getOutputStream(), false, StandardCharsets.UTF_8);
    }

    synchronized void send(Object... fields)
    {
      StringBuilder b = new StringBuilder();
      for (int i = 0; i < fields.length; i++)
      {
        String f = fields[i] == null ? "" : fields[i].toString();
        if (i > 0) b.append(',');
        b.append(f.indexOf(',') >= 0 || f.indexOf('"') >= 0 ? "\"" + f.replace("\"", "\"\"") + "\"" : f);
      }
      out.print(b + "\n");
      out.flush();
    }
  }

  /** Listens on the loopback port (0: a free one); the market clock steps every stepMs. */
  public OECServer(int port, long stepMs) throws IOException
  {
    this.stepMs = stepMs;
    server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    addUser("demo", "demo123", "API001", 1, "Futures");
    addUser("demo", "demo123", "API002", 5, "Forex");
  }

  public void addUser(String name, String password, String account, int type, String typeDesc)
  {
    users.computeIfAbsent(name, k -> new User(password, new ArrayList<>())).accounts().add(account);
    synchronized (this) { accounts.put(account, new Account(account, name, type, typeDesc)); }
  }

  public int getPort() { return server.getLocalPort(); }

  /** The logins accepted so far. */
  public int getLogins() { return logins.get(); }

  public OECMarket getMarket() { return market; }

  public void start()
  {
    Thread t = new Thread(this::accept, "OEC stand-in");
    t.setDaemon(true);
    t.start();
    timer.scheduleAtFixedRate(this::step, stepMs, stepMs, TimeUnit.MILLISECONDS);
  }

  @Override
  public void close() throws IOException
  {
    timer.shutdownNow();
    server.close();
    for (Client c : clients) c.socket.close();
  }

  private void accept()
  {
    while (!server.isClosed())
    {
      try
      {
        Socket s = server.accept();
        Client c = new Client(s);
        clients.add(c);
        Thread t = new Thread(() -> serve(c), "OEC stand-in client");
        t.setDaemon(true);
        t.start();
      }
      catch (IOException e) { }
    }
  }

  private void serve(Client c)
  {
    try (BufferedReader in = new BufferedReader(new InputStreamReader(c.socket.getInputStream(), StandardCharsets.UTF_8)))
    {
      for (String line; (line = in.readLine()) != null; )
      {
        List<String> a = tokens(line);
        if (a.isEmpty()) continue;
        if (a.get(0).equals("DISCONNECT")) break;
        handle(c, a);
      }
    }
    catch (Exception e) { }
    clients.remove(c);
    try { c.socket.close(); } catch (IOException e) { }
  }

  /** The fields of a command line: split at spaces, a quoted field as one. */
  static List<String> tokens(String line)
  {
    List<String> list = new ArrayList<>();
    StringBuilder b = new StringBuilder();
    boolean quoted = false, any = false;
    for (int i = 0; i < line.length(); i++)
    {
      char ch = line.charAt(i);
      if (quoted)
      {
        if (ch != '"') b.append(ch);
        else if (i + 1 < line.length() && line.charAt(i + 1) == '"') { b.append('"'); i++; }
        else quoted = false;
      }
      else if (ch == '"') { quoted = true; any = true; }
      else if (ch == ' ') { if (any || b.length() > 0) list.add(b.toString()); b.setLength(0); any = false; }
      else b.append(ch);
    }
    if (any || b.length() > 0) list.add(b.toString());
    return list;
  }

  private static String arg(List<String> a, int i) { return i < a.size() ? a.get(i) : ""; }

  // ---------------------------------------------------------------------------------------------
  // Commands

  private synchronized void handle(Client c, List<String> a)
  {
    String cmd = a.get(0);
    if (c.user == null)
    {
      User u = users.get(arg(a, 1));
      if (cmd.equals("LOGIN") && u != null && u.password().equals(arg(a, 2)))
      {
        c.user = arg(a, 1);
        logins.incrementAndGet();
        c.send("LOGIN_OK");
        c.send("CURRENT_TIME", System.currentTimeMillis());
      }
      else c.send("LOGIN_FAILED", cmd.equals("LOGIN") ? "Invalid user name or password" : "Not logged in");
      return;
    }
    switch (cmd)
    {
      case "QUOTES": c.quotesOn = arg(a, 1).equals("ON"); break;
      case "EXCHANGES": break;
      case "LOOKUP":
        for (OECMarket.Contract k : market.lookup(arg(a, 1).toUpperCase())) c.send(contract("CONTRACT", arg(a, 1), k));
        c.send("LOOKUP_END", arg(a, 1));
        break;
      case "FIND":
        if (market.get(arg(a, 1)) != null) c.send(contract("CONTRACT", arg(a, 1), market.get(arg(a, 1))));
        else c.send("NOT_FOUND", arg(a, 1));
        c.send("LOOKUP_END", arg(a, 1));
        break;
      case "OPTIONS": options(c, arg(a, 1)); break;
      case "SUB": case "SUBL2":
        if (market.get(arg(a, 1)) == null) { c.send("NOT_FOUND", arg(a, 1)); break; }
        (cmd.equals("SUB") ? c.subs : c.depth).add(arg(a, 1));
        quote(c, arg(a, 1), cmd.equals("SUBL2"), System.currentTimeMillis());
        break;
      case "UNSUB": c.subs.remove(arg(a, 1)); break;
      case "UNSUBL2": c.depth.remove(arg(a, 1)); break;
      case "BARS": bars(c, arg(a, 1), Integer.parseInt(arg(a, 2)), Long.parseLong(arg(a, 3)), Long.parseLong(arg(a, 4))); break;
      case "TICKS": ticks(c, arg(a, 1), Long.parseLong(arg(a, 2)), Long.parseLong(arg(a, 3))); break;
      case "ACCOUNTS":
        for (Account x : accounts.values()) if (x.user.equals(c.user)) c.send(account("ACCOUNT", x));
        c.send("ACCOUNT_END");
        break;
      case "POSITIONS":
        for (Position p : positions.values()) if (mine(c, p.acct)) c.send(position("POSITION", p));
        for (String r : closedPositions) if (mine(c, tokensOf(r).get(3))) c.out.print(r + "\n");
        c.send("POSITION_END");
        break;
      case "ORDERS":
        for (Order o : orders.values()) if (mine(c, o.acct)) c.send(order("ORDER", o));
        c.send("ORDER_END");
        break;
      case "TRADES":
        for (String r : trades) if (mine(c, orders.get(Integer.parseInt(tokensOf(r).get(2))).acct)) c.out.print(r + "\n");
        c.send("TRADE_END");
        break;
      case "SUBMIT_ORDER": accept(submit(c, a.subList(1, a.size()))); break;
      case "SUBMIT_OCO_ORDER": submitGroup(c, a, false); break;
      case "SUBMIT_OSO_ORDER": submitGroup(c, a, true); break;
      case "REPLACE_ORDER": replace(c, a); break;
      case "CANCEL_ORDER": cancel(c, Integer.parseInt(arg(a, 1))); break;
      default: c.send("ERROR", "Unknown command: " + cmd);
    }
  }

  private static List<String> tokensOf(String record) { return List.of(record.split(",", -1)); }

  private boolean mine(Client c, String acct) { Account x = accounts.get(acct); return x != null && x.user.equals(c.user); }

  private void options(Client c, String future)
  {
    List<OECMarket.Contract> list = market.getOptions(future);
    Map<String, List<OECMarket.Contract>> byMonth = new LinkedHashMap<>();
    for (OECMarket.Contract o : list) byMonth.computeIfAbsent(o.symbol().substring(0, o.symbol().indexOf(' ')), k -> new ArrayList<>()).add(o);
    List<Object> count = new ArrayList<>(List.of("OPTIONS_COUNT", list.isEmpty() ? "" : list.get(0).product().code(), future, byMonth.size()));
    count.addAll(byMonth.keySet());
    c.send(count.toArray());
    for (Map.Entry<String, List<OECMarket.Contract>> e : byMonth.entrySet())
    {
      for (OECMarket.Contract o : e.getValue()) c.send(contract("OPTION", e.getKey(), o));
      c.send("OPTIONS_END", e.getKey());
    }
  }

  private Object[] contract(String kind, String token, OECMarket.Contract k)
  {
    OECMarket.Product p = k.product();
    return new Object[] { kind, token, k.type(), k.precision(), p.code(), k.isOption() ? k.underlying() : p.code(), k.symbol(), p.name(),
        p.exchange(), p.currency(), k.expiry(), p.tick(), p.tick() * p.pointValue(), k.precision(), p.pointValue(), k.strike(),
        k.isOption() ? k.putCall() : "" };
  }

  // ---------------------------------------------------------------------------------------------
  // Market data

  private double tick(String sym) { return market.get(sym).product().tick(); }

  private void quote(Client c, String sym, boolean depth, long t)
  {
    OECMarket.Contract k = market.get(sym);
    double tick = tick(sym), last = market.price(sym, t), bid = last, ask = OECMarket.round(last + tick, tick);
    long day = Math.floorDiv(t, 86400000L), dayStart = day * 86400000L;
    if (depth)
    {
      List<Object> f = new ArrayList<>(List.of("L2", sym, t, 5));
      for (int i = 0; i < 5; i++) { f.add(OECMarket.round(bid - i * tick, tick)); f.add(size(sym + "b" + i, t)); }
      f.add("B");
      for (int i = 0; i < 5; i++) { f.add(OECMarket.round(ask + i * tick, tick)); f.add(size(sym + "a" + i, t)); }
      c.send(f.toArray());
      return;
    }
    double open = market.price(sym, dayStart), high = Math.max(open, last), low = Math.min(open, last);
    for (long s = dayStart; s < t; s += 900000L) { double p = market.price(sym, s); high = Math.max(high, p); low = Math.min(low, p); }
    long minutes = (t - dayStart) / 60000L, volume = minutes * 55;
    int lastSize = market.volume(sym, t) % 10 + 1;
    c.send("U", sym, t, bid, ask, last, size(sym + "b", t), size(sym + "a", t), lastSize, t, volume, volume / 3, open, high, low,
        k.isOption() ? last : market.dayClose(sym, day - 1));
    Double prev = c.lastSent.put(sym, last);
    if (prev != null && prev != last) c.send("T", sym, t, last, bid, ask, lastSize, k.product().exchange(), volume / 3);
  }

  private static int size(String key, long t) { return 1 + (int)(OECMarket.hash(key, t / 1000) * 40); }

  private void bars(Client c, String sym, int size, long start, long end)
  {
    if (market.get(sym) == null || size <= 0) { c.send("NOT_FOUND", sym); return; }
    long len = size * 60000L;
    double tick = tick(sym);
    int n = 0;
    for (long t = Math.floorDiv(start, len) * len; t < end && n < 20000; t += len, n++)
    {
      double o = market.price(sym, t), cl = market.price(sym, t + len - 60000L), h = Math.max(o, cl), l = Math.min(o, cl);
      long vol = 0, stepLen = Math.max(60000L, len / 30);
      for (long s = t; s < t + len; s += stepLen)
      {
        double p = market.price(sym, s);
        h = Math.max(h, p);
        l = Math.min(l, p);
        vol += market.volume(sym, s) * (stepLen / 60000L);
      }
      c.send("D", "BAR", sym, size, t, o, OECMarket.round(h, tick), OECMarket.round(l, tick), cl, vol);
    }
    c.send("D", "END", sym, size);
  }

  /** A trade every 15 seconds; at most the 60000 ending at the end are sent (the client asks again for earlier ones). */
  private void ticks(Client c, String sym, long start, long end)
  {
    if (market.get(sym) == null) { c.send("NOT_FOUND", sym); return; }
    double tick = tick(sym);
    long first = Math.max(Math.floorDiv(start, 15000L) * 15000L, end - 60000L * 15000L);
    for (long s = first; s < end; s += 15000L)
    {
      long t = s + (long)(OECMarket.hash(sym + "t", s) * 14000);
      if (t < start || t >= end) continue;
      double p = market.price(sym, t);
      c.send("D", "TICK", sym, "T", t, p, p, OECMarket.round(p + tick, tick), size(sym + "t", t) % 10 + 1);
    }
    c.send("D", "END", sym, "T");
  }

  private synchronized void step()
  {
    long t = System.currentTimeMillis();
    for (Client c : clients)
    {
      if (c.user == null || !c.quotesOn) continue;
      for (String s : c.subs) quote(c, s, false, t);
      for (String s : c.depth) quote(c, s, true, t);
    }
    for (Order o : new ArrayList<>(orders.values())) if (o.status.equals("W")) tryFill(o, t);
  }

  // ---------------------------------------------------------------------------------------------
  // Orders

  /** Sends the record to every client of the account's user. */
  private void publish(String acct, Object... record)
  {
    Account x = accounts.get(acct);
    for (Client c : clients) if (x != null && x.user.equals(c.user)) c.send(record);
  }

  private Object[] order(String kind, Order o)
  {
    return new Object[] { kind, o.acct, o.sym, o.id, market.get(o.sym).product().exchange(), o.time, o.status, o.tif, o.side, o.type, o.qty,
        o.p1, o.p2, "", "", "", o.fillPrice, o.filled, o.ocaId, "", o.parentId, o.text, o.tag };
  }

  /** Checks and keeps an order (fields as SUBMIT_ORDER takes them); a refused one is answered ORDER_REJECTED with the reasons' bits. */
  private Order submit(Client c, List<String> f)
  {
    String acct = arg(f, 0), sym = arg(f, 1), tag = arg(f, 2), side = arg(f, 3), type = arg(f, 4);
    int qty = (int)parse(arg(f, 6));
    double a = parse(arg(f, 7)), b = parse(arg(f, 8));
    int bits = 0;
    if (!mine(c, acct)) bits |= 1;
    if (!List.of("B", "BC", "S", "SS").contains(side)) bits |= 2;
    if (qty <= 0) bits |= 4;
    if (market.get(sym) == null) bits |= 8;
    if (!List.of("MKT", "MKTOPEN", "LMT", "STP", "STPLMT", "MIT", "TRAIL").contains(type)) bits |= 16;
    if (!type.startsWith("MKT") && a <= 0) bits |= 32;
    if ((type.equals("STPLMT") || type.equals("TRAIL")) && b <= 0) bits |= 64;
    if (bits != 0)
    {
      c.send("ORDER_REJECTED", tag, bits);
      return null;
    }
    Order o = new Order();
    o.id = nextId++;
    o.acct = acct; o.sym = sym; o.tag = tag; o.side = side; o.type = type; o.tif = arg(f, 5); o.qty = qty;
    setPrices(o, a, b);
    o.time = System.currentTimeMillis();
    o.status = "W";
    orders.put(o.id, o);
    return o;
  }

  /** The order is confirmed, and fills at once when the market is there. */
  private void accept(Order o)
  {
    if (o == null) return;
    publish(o.acct, order("ORDER_CONFIRM", o));
    if (o.status.equals("W")) tryFill(o, System.currentTimeMillis());
  }

  /** A stop limit is sent as limit then stop, and kept (and reported) as stop then limit; a trail as its amount and reference price. */
  private static void setPrices(Order o, double a, double b)
  {
    if (o.type.equals("STPLMT")) { o.p1 = b; o.p2 = a; }
    else { o.p1 = a; o.p2 = b; }
    o.best = b;
  }

  private static double parse(String s) { try { return s.isEmpty() ? 0 : Double.parseDouble(s); } catch (NumberFormatException e) { return -1; } }

  /** OCO: the orders cancel each other once one fills. OSO: the first is the parent, the others wait for its fill and cancel each other. */
  private void submitGroup(Client c, List<String> a, boolean oso)
  {
    List<Order> placed = new ArrayList<>();
    for (int i = 1; i < a.size(); i++) placed.add(submit(c, tokens(a.get(i))));
    if (placed.contains(null))
    {
      for (Order o : placed) if (o != null) orders.remove(o.id);
      return;
    }
    Order parent = oso ? placed.remove(0) : null;
    for (Order o : placed)
    {
      if (parent != null) { o.parentId = parent.id; o.status = "H"; }
      if (placed.size() == 2) o.ocaId = placed.get(1 - placed.indexOf(o)).id;
    }
    if (parent != null) publish(parent.acct, order("ORDER_CONFIRM", parent));
    for (Order o : placed) publish(o.acct, order("ORDER_CONFIRM", o));
    if (parent != null) tryFill(parent, System.currentTimeMillis());
    for (Order o : placed) if (o.status.equals("W")) tryFill(o, System.currentTimeMillis());
  }

  /** Closes the clients' connections, as a server that goes down does. */
  public void dropClients() throws IOException { for (Client c : clients) c.socket.close(); }

  private void replace(Client c, List<String> a)
  {
    Order o = orders.get((int)parse(arg(a, 1)));
    if (o == null || !mine(c, o.acct) || !(o.status.equals("W") || o.status.equals("H")) || parse(arg(a, 3)) <= 0)
    {
      c.send("ORDER_COMMAND", arg(a, 1), 1, 2, "", o == null ? "Order not found" : "Order cannot be changed", o == null ? "" : o.tag);
      return;
    }
    o.tif = arg(a, 2);
    o.qty = (int)parse(arg(a, 3));
    setPrices(o, parse(arg(a, 4)), parse(arg(a, 5)));
    c.send("ORDER_COMMAND", o.id, 1, 1, "", "", o.tag);
    publish(o.acct, order("ORDER_STATE", o));
    if (o.status.equals("W")) tryFill(o, System.currentTimeMillis());
  }

  private void cancel(Client c, int id)
  {
    Order o = orders.get(id);
    if (o == null || !mine(c, o.acct) || !(o.status.equals("W") || o.status.equals("H")))
    {
      c.send("ORDER_COMMAND", id, 2, 2, "", o == null ? "Order not found" : "Order is not working", o == null ? "" : o.tag);
      return;
    }
    c.send("ORDER_COMMAND", id, 2, 1, "", "", o.tag);
    setState(o, "C");
  }

  private void setState(Order o, String status)
  {
    o.status = status;
    publish(o.acct, order("ORDER_STATE", o));
  }

  /** Fills the working order when the market reaches it: buys at the ask, sells at the bid. */
  private void tryFill(Order o, long t)
  {
    double tick = tick(o.sym), bid = market.price(o.sym, t), ask = OECMarket.round(bid + tick, tick), px = o.buy() ? ask : bid;
    boolean fill = switch (o.type)
    {
      case "MKT", "MKTOPEN" -> true;
      case "LMT" -> o.buy() ? ask <= o.p1 : bid >= o.p1;
      case "STP" -> o.buy() ? ask >= o.p1 : bid <= o.p1;
      case "MIT" -> o.buy() ? ask <= o.p1 : bid >= o.p1;
      case "STPLMT" -> (o.triggered |= o.buy() ? ask >= o.p1 : bid <= o.p1) && (o.buy() ? ask <= o.p2 : bid >= o.p2);
      case "TRAIL" -> {
        o.best = o.buy() ? Math.min(o.best, ask) : Math.max(o.best, bid);
        yield o.buy() ? ask >= o.best + o.p1 : bid <= o.best - o.p1;
      }
      default -> false;
    };
    if (fill) fill(o, px, t);
  }

  private void fill(Order o, double price, long t)
  {
    o.status = "F";
    o.filled = o.qty;
    o.fillPrice = price;
    o.time = t;
    publish(o.acct, order("ORDER_FILLED", o));
    OECMarket.Contract k = market.get(o.sym);
    trades.add(String.join(",", "TRADE", "E" + o.id, "" + o.id, k.product().exchange(), o.side, o.sym, "" + t, "" + COMMISSION * o.qty, "" + price, "" + o.qty));
    move(o.acct, o.sym, o.buy() ? o.qty : -o.qty, price, k);
    for (Order x : new ArrayList<>(orders.values()))
    {
      if (x.id == o.ocaId && (x.status.equals("W") || x.status.equals("H"))) setState(x, "C");
      if (x.parentId == o.id && x.status.equals("H")) { setState(x, "W"); tryFill(x, t); }
    }
  }

  /** A fill of the signed quantity moves the account's position and cash; a closing part is recorded as a closed position. */
  private void move(String acct, String sym, int q, double price, OECMarket.Contract k)
  {
    Account x = accounts.get(acct);
    Position p = positions.computeIfAbsent(acct + "|" + sym, key -> { Position n = new Position(); n.acct = acct; n.sym = sym; return n; });
    double commission = COMMISSION * Math.abs(q);
    x.cash -= commission;
    p.commission += commission;
    if (p.qty != 0 && Integer.signum(q) != Integer.signum(p.qty))
    {
      int closed = Math.min(Math.abs(q), Math.abs(p.qty));
      double pnl = (price - p.avg) * closed * Integer.signum(p.qty) * k.product().pointValue();
      x.cash += pnl;
      x.realized += pnl;
      Object[] r = { "CLOSED_POSITION", "C" + (nextId++), "", acct, "", sym, "", "", Integer.signum(p.qty) * closed, pnl, commission, p.avg, closed, price };
      StringBuilder b = new StringBuilder();
      for (Object f : r) b.append(b.length() > 0 ? "," : "").append(f);
      closedPositions.add(b.toString());
      publish(acct, r);
      int left = p.qty + q;
      if (Integer.signum(left) != Integer.signum(p.qty) && left != 0) p.avg = price;
      p.qty = left;
    }
    else
    {
      p.avg = (p.avg * Math.abs(p.qty) + price * Math.abs(q)) / (Math.abs(p.qty) + Math.abs(q));
      p.qty += q;
    }
    publish(acct, position("POS_UPDATE", p));
    publish(acct, account("BALANCE_CHANGED", x));
  }

  private Object[] position(String kind, Position p)
  {
    OECMarket.Product pr = market.get(p.sym).product();
    double margin = Math.abs(p.qty) * pr.margin();
    double open = (market.price(p.sym, System.currentTimeMillis()) - p.avg) * p.qty * pr.pointValue();
    return new Object[] { kind, p.acct + ":" + p.sym, p.acct, accounts.get(p.acct).user, p.sym, pr.code(), pr.exchange(), p.avg, p.qty, open,
        accounts.get(p.acct).realized, margin, margin * 0.8, pr.currency(), p.commission };
  }

  private Object[] account(String kind, Account x)
  {
    double margin = 0, open = 0;
    for (Position p : positions.values())
    {
      if (!p.acct.equals(x.id)) continue;
      OECMarket.Product pr = market.get(p.sym).product();
      margin += Math.abs(p.qty) * pr.margin();
      open += (market.price(p.sym, System.currentTimeMillis()) - p.avg) * p.qty * pr.pointValue();
    }
    return new Object[] { kind, x.id, x.id + " (" + x.user + ")", x.user, "USD", x.type, x.typeDesc, 0, x.cash, margin, margin * 0.8,
        x.cash + open, x.realized + open };
  }

  public static void main(String[] args) throws Exception
  {
    OECServer s = new OECServer(args.length > 0 ? Integer.parseInt(args[0]) : 9200, 500);
    s.start();
    System.out.println("OEC stand-in on 127.0.0.1:" + s.getPort() + " (user demo, password demo123); start the platform with -Doec.url=127.0.0.1:" + s.getPort());
    Thread.currentThread().join();
  }
}
