package standin.tordaria;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the TordaRia stock broker's REST API (/v1/...), on a loopback port, for the calls
 * TordaRiaService makes. It keeps in memory the user, the instruments, the user's accounts
 * (cash), their positions and their orders. A session (POST userSessions) is opened with the
 * user name and password it was started with (else 404); the other calls need the session's key
 * (x-mysolomeo-session-key; else 401). Prices follow a walk seeded by the symbol, one step a
 * minute; bars and the quote (bid and ask about the price) come from it. A market order fills at once at the price; limit (2), stop (3) and
 * stop-limit (4) orders wait, and the market thread fills them when the price reaches them (a
 * stop-limit turns into its limit once the stop is reached). Fills move the account's position
 * and cash. An order the broker cannot take (unknown instrument, no quantity, a price missing
 * for its type) is kept as rejected (status 8).
 *
 * <p>Run: {@code java standin.tordaria.TordaRiaServer [port [user password]]}; the platform
 * then runs with {@code -Dtordaria.url=http://127.0.0.1:PORT/v1/}.
 */
public class TordaRiaServer
{
  public static final String DEFAULT_USER = "standin", DEFAULT_PASSWORD = "standin-pass";
  public static final String USER_ID = "u-1001";
  static final double COMMISSION = 2.5;

  private final String user, password;
  private final HttpServer http;
  private final ScheduledExecutorService market = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, "TordaRia stand-in market");
    t.setDaemon(true);
    return t;
  });
  /** instrumentID -> {symbol, name, exchange}. */
  private final Map<String, String[]> instruments = new LinkedHashMap<>();
  private final Map<String, JSONObject> accounts = new LinkedHashMap<>();
  /** accountID -> instrumentID -> {signed quantity, cost basis}. */
  private final Map<String, Map<String, double[]>> positions = new ConcurrentHashMap<>();
  private final Map<String, JSONObject> orders = new LinkedHashMap<>();
  private final Map<String, String> sessions = new ConcurrentHashMap<>();
  private final Map<String, Double> offsets = new ConcurrentHashMap<>();
  private long orderNo = 5000;

  public TordaRiaServer(int port, String user, String password, long tickMs) throws IOException
  {
    this.user = user;
    this.password = password;
    instrument("i-aapl", "AAPL", "Apple Inc.", "NASDAQ");
    instrument("i-msft", "MSFT", "Microsoft Corporation", "NASDAQ");
    instrument("i-spy", "SPY", "SPDR S&P 500 ETF Trust", "ARCA");
    instrument("i-ibm", "IBM", "International Business Machines", "NYSE");
    account("a-1", "DW0001", 1, 25000);
    account("a-2", "DW0002", 2, 10000);
    positions.get("a-1").put("i-ibm", new double[] { 10, 10 * 150.0 });
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
    http.createContext("/v1/", this::handle);
    http.start();
    market.scheduleAtFixedRate(this::step, tickMs, tickMs, TimeUnit.MILLISECONDS);
  }

  private void instrument(String id, String symbol, String name, String exchange) { instruments.put(id, new String[] { symbol, name, exchange }); }

  private void account(String id, String no, int type, double cash)
  {
    accounts.put(id, JSONObject.of("accountID", id, "accountNo", no, "cash", cash, "accountType", type, "status", 2, "margin", 1.0,
        "currencyID", "USD", "longOnly", type == 2, "interestFree", false, "freeTradeBalance", 3));
    positions.put(id, new ConcurrentHashMap<>());
  }

  public int getPort() { return http.getAddress().getPort(); }

  public String getUrl() { return "http://127.0.0.1:" + getPort() + "/v1/"; }

  public void stop()
  {
    market.shutdownNow();
    http.stop(0);
  }

  public static void main(String[] args) throws IOException
  {
    TordaRiaServer s = new TordaRiaServer(args.length > 0 ? Integer.parseInt(args[0]) : 8470, args.length > 2 ? args[1] : DEFAULT_USER,
        args.length > 2 ? args[2] : DEFAULT_PASSWORD, 1000);
    System.out.println("TordaRia stand-in on " + s.getUrl());
  }

  /** The order as the broker keeps it, or null. */
  public synchronized JSONObject getOrder(String id) { return orders.get(id); }

  /** The account's signed quantity of the symbol. */
  public synchronized double getPosition(String accountId, String symbol)
  {
    double[] p = positions.get(accountId).get(idOf(symbol));
    return p == null ? 0 : p[0];
  }

  /** Moves the symbol's price by the fraction (so that waiting orders are reached). */
  public void move(String symbol, double fraction) { offsets.merge(symbol, fraction, Double::sum); }

  // --- requests ---------------------------------------------------------------------------------

  private void handle(HttpExchange ex) throws IOException
  {
    try (ex)
    {
      answer(ex);
    }
  }

  private void answer(HttpExchange ex) throws IOException
  {
    try
    {
      String path = ex.getRequestURI().getPath().substring("/v1/".length());
      String method = ex.getRequestMethod();
      String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      if (path.equals("userSessions") && method.equals("POST"))
      {
        JSONObject in = new JSONObject(body);
        if (!user.equals(in.str("username")) || !password.equals(in.str("password")))
        {
          reply(ex, 404, JSONObject.of("message", "User not found").toString());
          return;
        }
        String key = UUID.randomUUID().toString();
        sessions.put(key, USER_ID);
        reply(ex, 200, JSONObject.of("userID", USER_ID, "sessionKey", key, "commissionRate", COMMISSION, "accounts", accountList()).toString());
        return;
      }
      String session = ex.getRequestHeaders().getFirst("x-mysolomeo-session-key");
      if (session == null || !sessions.containsKey(session))
      {
        reply(ex, 401, JSONObject.of("message", "Session expired").toString());
        return;
      }
      Map<String, String> q = query(ex.getRequestURI().getRawQuery());
      String[] p = path.split("/");
      synchronized (this)
      {
        if (method.equals("GET") && path.equals("instruments")) reply(ex, 200, instrumentList(q.get("symbol"), q.get("name")).toString());
        else if (method.equals("GET") && p.length == 3 && p[0].equals("users") && p[2].equals("accounts")) reply(ex, 200, accountList().toString());
        else if (method.equals("GET") && p.length == 4 && p[0].equals("users") && accounts.containsKey(p[3])) reply(ex, 200, accountDetail(p[3]).toString());
        else if (method.equals("GET") && p.length == 2 && p[0].equals("orders") && orders.containsKey(p[1])) reply(ex, 200, orders.get(p[1]).toString());
        else if (method.equals("POST") && path.equals("orders")) reply(ex, 200, JSONObject.of("orderID", place(new JSONObject(body))).toString());
        else if (method.equals("DELETE") && p.length == 2 && p[0].equals("orders") && orders.containsKey(p[1])) reply(ex, 200, cancel(orders.get(p[1])).toString());
        else if (method.equals("GET") && path.equals("bars")) reply(ex, 200, bars(q).toString());
        else if (method.equals("GET") && path.equals("quotes")) reply(ex, 200, quote(q.get("instrumentID")).toString());
        else reply(ex, 404, JSONObject.of("message", "Not found: " + method + " " + path).toString());
      }
    }
    catch (RuntimeException e)
    {
      reply(ex, 400, JSONObject.of("message", String.valueOf(e.getMessage())).toString());
    }
  }

  private JSONArray accountList()
  {
    JSONArray a = new JSONArray();
    accounts.values().forEach(a::put);
    return a;
  }

  private JSONArray instrumentList(String symbol, String name)
  {
    JSONArray a = new JSONArray();
    for (Map.Entry<String, String[]> e : instruments.entrySet())
    {
      String[] i = e.getValue();
      if (symbol != null && !i[0].startsWith(symbol.toUpperCase(Locale.ROOT))) continue;
      if (name != null && !i[1].toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT))) continue;
      a.put(JSONObject.of("symbol", i[0], "instrumentID", e.getKey(), "name", i[1], "exchangeID", i[2], "currencyID", "USD"));
    }
    return a;
  }

  private JSONObject accountDetail(String accountId)
  {
    JSONArray pos = new JSONArray(), open = new JSONArray();
    positions.get(accountId).forEach((id, v) -> {
      if (v[0] != 0) pos.put(JSONObject.of("instrumentID", id, "openQty", (int) Math.abs(v[0]), "costBasis", v[1], "side", v[0] > 0 ? "B" : "S"));
    });
    for (JSONObject o : orders.values()) if (accountId.equals(o.str("accountID")) && isOpen(o)) open.put(JSONObject.of("orderID", o.str("orderID")));
    return JSONObject.of("positions", pos, "orders", open);
  }

  // --- orders -----------------------------------------------------------------------------------

  private String place(JSONObject in)
  {
    String id = "o-" + (++orderNo);
    String type = in.str("ordType", "");
    int qty = (int) Math.round(in.getDouble("orderQty"));
    JSONObject o = JSONObject.of("orderID", id, "orderNo", "N" + orderNo, "accountID", in.str("accountID"), "ordType", type, "side", in.str("side"),
        "instrumentID", in.str("instrumentID"), "orderQty", qty, "leavesQty", qty, "cumQty", 0, "timeInForce", "0",
        "createdWhen", Instant.ofEpochMilli(System.currentTimeMillis()).toString(), "limitPrice", in.getDouble("limitPrice"),
        "price", in.getDouble("price"), "grossTradeAmt", 0, "lastPx", 0, "commission", 0, "ordStatus", "0");
    orders.put(id, o);
    String reject = !accounts.containsKey(in.str("accountID")) ? "Unknown account"
        : !instruments.containsKey(in.str("instrumentID")) ? "Unknown instrument"
        : qty <= 0 ? "Invalid quantity"
        : !List.of("1", "2", "3", "4").contains(type) ? "Invalid order type"
        : (type.equals("2") || type.equals("4")) && !in.has("limitPrice") ? "Limit price required"
        : (type.equals("3") || type.equals("4")) && !in.has("price") ? "Stop price required" : null;
    if (reject != null)
    {
      o.put("ordStatus", "8");
      o.put("ordRejReason", reject);
    }
    else if (type.equals("1")) fill(o, price(instruments.get(o.str("instrumentID"))[0], System.currentTimeMillis()));
    return id;
  }

  private JSONObject cancel(JSONObject o)
  {
    if (!isOpen(o)) return JSONObject.of("message", "Order is not open");
    o.put("ordStatus", "4");
    o.put("leavesQty", 0);
    return new JSONObject();
  }

  private static boolean isOpen(JSONObject o) { return o.in("ordStatus", "0", "1"); }

  /** Waiting orders the price reached are filled; a stop-limit whose stop is reached becomes its limit. */
  private synchronized void step()
  {
    long now = System.currentTimeMillis();
    for (JSONObject o : orders.values())
    {
      if (!isOpen(o)) continue;
      double px = price(instruments.get(o.str("instrumentID"))[0], now);
      boolean buy = o.in("side", "B");
      double limit = o.getDouble("limitPrice"), stop = o.getDouble("price");
      switch (o.str("ordType"))
      {
        case "2" -> { if (buy ? px <= limit : px >= limit) fill(o, px); }
        case "3" -> { if (buy ? px >= stop : px <= stop) fill(o, px); }
        case "4" -> {
          if (!o.is("triggered") && (buy ? px >= stop : px <= stop)) o.put("triggered", true);
          if (o.is("triggered") && (buy ? px <= limit : px >= limit)) fill(o, px);
        }
        default -> { }
      }
    }
  }

  private void fill(JSONObject o, double px)
  {
    int qty = o.getInt("leavesQty");
    double signed = o.in("side", "B") ? qty : -qty;
    double[] p = positions.get(o.str("accountID")).computeIfAbsent(o.str("instrumentID"), k -> new double[2]);
    double cost = p[0] == 0 ? 0 : p[1] / Math.abs(p[0]);
    double q = p[0] + signed;
    // a fill that adds keeps the cost of both; one that reduces keeps the average of what is left
    p[1] = Math.signum(q) == Math.signum(p[0]) || p[0] == 0 ? (Math.abs(q) > Math.abs(p[0]) ? p[1] + qty * px : Math.abs(q) * cost) : Math.abs(q) * px;
    p[0] = q;
    JSONObject a = accounts.get(o.str("accountID"));
    a.put("cash", a.getDouble("cash") - signed * px - COMMISSION);
    o.put("cumQty", o.getInt("cumQty") + qty);
    o.put("leavesQty", 0);
    o.put("lastPx", px);
    o.put("grossTradeAmt", px * qty);
    o.put("commission", COMMISSION);
    o.put("executedWhen", Instant.ofEpochMilli(System.currentTimeMillis()).toString());
    o.put("ordStatus", "2");
  }

  // --- prices and bars --------------------------------------------------------------------------

  /** The symbol's price in the minute of the time: a walk seeded by the symbol and the day, a step a minute (plus the moves asked). */
  public double price(String symbol, long time)
  {
    long day = Math.floorDiv(time, 86400000L);
    Random r = new Random(seed(symbol) * 31 + day);
    double px = (50 + seed(symbol) % 250) * (1 + 0.05 * Math.sin(day / 7.0));
    int minutes = (int) (Math.floorMod(time, 86400000L) / 60000);
    for (int i = 0; i < minutes; i++) px *= Math.exp(r.nextGaussian() * 0.0005);
    return Math.round(px * (1 + offsets.getOrDefault(symbol, 0.0)) * 100) / 100.0;
  }

  /** {data: "time,o,h,l,c,v|..."} of the instrument from dateStart to dateEnd, bars of the compression's size. */
  private JSONObject bars(Map<String, String> q)
  {
    String[] inst = instruments.get(q.get("instrumentID"));
    if (inst == null) throw new IllegalArgumentException("Unknown instrument");
    int minutes = switch (q.getOrDefault("compression", "0")) {
      case "1" -> 1;
      case "4" -> 5;
      case "8" -> 30;
      case "102" -> 120;
      default -> 1440;
    };
    long size = minutes * 60000L;
    long start = Instant.parse(q.get("dateStart")).toEpochMilli(), end = Instant.parse(q.get("dateEnd")).toEpochMilli();
    StringBuilder sb = new StringBuilder();
    for (long t = start - Math.floorMod(start, size); t < end && t <= System.currentTimeMillis(); t += size)
    {
      double o = price(inst[0], t), h = o, l = o, c = o;
      for (long m = t; m < t + size && m <= System.currentTimeMillis(); m += Math.max(60000, size / 60))
      {
        c = price(inst[0], m);
        h = Math.max(h, c);
        l = Math.min(l, c);
      }
      if (sb.length() > 0) sb.append('|');
      sb.append(Instant.ofEpochMilli(t)).append(',').append(o).append(',').append(h).append(',').append(l).append(',').append(c).append(',')
          .append(100 * minutes + seed(inst[0] + t) % 1000);
    }
    return JSONObject.of("data", sb.toString());
  }

  /** The instrument's quote now: the price as last, a bid and ask a tenth of a percent (at least a cent) about it, and the day's volume so far. */
  private JSONObject quote(String instrumentId)
  {
    String[] inst = instruments.get(instrumentId);
    if (inst == null) throw new IllegalArgumentException("Unknown instrument");
    long now = System.currentTimeMillis(), minute = now - Math.floorMod(now, 60000L);
    double px = price(inst[0], now), half = Math.max(0.01, Math.round(px * 0.0005 * 100) / 100.0);
    long volume = 0;
    for (long t = minute - Math.floorMod(minute, 86400000L); t <= minute; t += 60000) volume += 100 + seed(inst[0] + t) % 1000;
    return JSONObject.of("instrumentID", instrumentId, "last", px, "bid", Math.round((px - half) * 100) / 100.0, "ask", Math.round((px + half) * 100) / 100.0,
        "bidSize", 100 * (1 + seed(inst[0] + minute) % 9), "askSize", 100 * (1 + seed(inst[0] + "ask" + minute) % 9), "volume", volume);
  }

  private String idOf(String symbol)
  {
    for (Map.Entry<String, String[]> e : instruments.entrySet()) if (e.getValue()[0].equals(symbol)) return e.getKey();
    return null;
  }

  private static long seed(String s)
  {
    long h = 1125899906842597L;
    for (char c : s.toCharArray()) h = 31 * h + c;
    return Math.abs(h % 1_000_000_007L);
  }

  private static Map<String, String> query(String raw)
  {
    Map<String, String> m = new HashMap<>();
    if (raw == null) return m;
    for (String kv : raw.split("&"))
    {
      int i = kv.indexOf('=');
      if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
    }
    return m;
  }

  private static void reply(HttpExchange ex, int status, String body) throws IOException
  {
    byte[] b = body.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json");
    ex.sendResponseHeaders(status, b.length);
    ex.getResponseBody().write(b);
  }
}
