package standin.tda;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;

/**
 * Stand-in for TD Ameritrade's XML API as TDAService and TdaListener use it, on one loopback port:
 * the OAuth token endpoint (/v1/oauth2/token), the "apps" API (/apps/100/..., with the session
 * in ;jsessionid= or a cookie) answering in XML, its binary PriceHistory, /apps/KeepAlive, and the
 * binary streamer (a POST to /, held open while it streams). One login is known: the
 * authorization code it was started with, whose two accounts (the first the associated one) start
 * with cash only. Orders, positions and fills live in Brokerage; quotes, books, bars and options
 * come from Market's walk. The streamer sends what the request subscribed: QUOTE and OPTION
 * records, NYSE_BOOK (compressed) and TOTAL_VIEW books, NEWS stories made from the quotes, the
 * account activity of the login's message key, and heartbeats.
 *
 * <p>Run: {@code java standin.tda.TdaXmlServer [port [code]]}; the platform then runs with
 * {@code -Dtda.url=http://127.0.0.1:PORT -Dtda.api.url=http://127.0.0.1:PORT/v1/ -Dtda.streamer.scheme=http}
 * and logs in with the code (default "standin-code").
 */
public class TdaXmlServer
{
  public static final String DEFAULT_CODE = "standin-code";

  private final HttpServer server;
  private final String code;
  private final Brokerage broker;
  private final Map<String, String> accessTokens = new ConcurrentHashMap<>(), refreshTokens = new ConcurrentHashMap<>();
  /** session ID -> streamer token */
  private final Map<String, String> sessions = new ConcurrentHashMap<>();
  private final String messageKey = UUID.randomUUID().toString();
  private final List<Stream> streams = new CopyOnWriteArrayList<>();
  private final ScheduledExecutorService market = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, "TDA stand-in market");
    t.setDaemon(true);
    return t;
  });
  /** Requests seen, by path (LogOut, KeepAlive, ...), with the session they named. */
  private final List<String> requests = new CopyOnWriteArrayList<>();
  /** Account activity waiting for the next tick of the market, so that it follows the answer to the request. */
  private final List<Object[]> events = new CopyOnWriteArrayList<>();

  public TdaXmlServer(int port, String code) throws IOException
  {
    this.code = code;
    broker = new Brokerage(List.of("100001", "100002"), 500000001, (type, orders) -> events.add(new Object[] { type, orders }));
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.setExecutor(Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, "TDA stand-in");
      t.setDaemon(true);
      return t;
    }));
    server.createContext("/", this::handle);
    server.start();
    market.scheduleWithFixedDelay(this::tick, 250, 250, TimeUnit.MILLISECONDS);
  }

  public int getPort() { return server.getAddress().getPort(); }

  /** The requests seen as "name:session" (LogOut:ABC, KeepAlive:ABC, ...). */
  public List<String> getRequests() { return new ArrayList<>(requests); }

  public boolean hasSession(String session) { return sessions.containsKey(session); }

  /** True while a streamer request receives the account activity. */
  public boolean hasActivitySubscriber() { return streams.stream().anyMatch(s -> s.activity); }

  public void stop()
  {
    market.shutdownNow();
    for (Stream s : streams) s.close();
    server.stop(0);
  }

  // ---------------------------------------------------------------------------------------------
  // HTTP

  private void handle(HttpExchange ex) throws IOException
  {
    try
    {
      String path = ex.getRequestURI().getRawPath();
      Map<String, String> q = query(ex.getRequestURI().getRawQuery());
      String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      if (path.equals("/") && ex.getRequestMethod().equals("POST")) { stream(ex, body); return; }
      if (path.equals("/v1/oauth2/token")) { token(ex, query(body)); return; }
      String session = null;
      int semi = path.indexOf(";jsessionid=");
      if (semi >= 0)
      {
        session = path.substring(semi + 12);
        path = path.substring(0, semi);
      }
      String cookie = ex.getRequestHeaders().getFirst("Cookie");
      if ((session == null || !sessions.containsKey(session)) && cookie != null && cookie.startsWith("jsessionid=")) session = cookie.substring(11);
      String name = path.substring(path.lastIndexOf('/') + 1);
      requests.add(name + ":" + session);
      if (name.equals("AuthTokenLogIn")) { reply(ex, 200, login(query(body))); return; }
      if (name.equals("KeepAlive")) { reply(ex, 200, sessions.containsKey(String.valueOf(session)) ? "LoggedOn" : "InvalidSession"); return; }
      if (session == null || !sessions.containsKey(session)) { reply(ex, 200, fail("Invalid session")); return; }
      if (name.equals("PriceHistory")) { priceHistory(ex, q); return; }
      reply(ex, 200, switch (name)
      {
        case "StreamerInfo" -> streamerInfo(session);
        case "MessageKey" -> "<amtd><result>OK</result><message-key><token>" + messageKey + "</token></message-key></amtd>";
        case "LogOut" -> { sessions.remove(session); yield "<amtd><result>LoggedOut</result></amtd>"; }
        case "SymbolLookup" -> symbolLookup(q.get("matchstring"));
        case "OptionChain" -> optionChain(q);
        case "BalancesAndPositions" -> balances(q.get("accountid"));
        case "EquityTrade", "OptionTrade" -> trade(fields(q.get("orderstring"), "~"));
        case "EditOrder" -> edit(fields(q.get("orderstring"), "~"));
        case "OrderCancel" -> cancel(q.get("accountid"), q.get("orderid"));
        case "OrderStatus" -> orderStatus(q.get("type"), q.get("accountid"));
        case "History" -> history(q.get("startdate"));
        default -> fail("Unknown request " + name);
      });
    }
    catch (Exception e)
    {
      reply(ex, 500, fail(String.valueOf(e)));
    }
  }

  private void token(HttpExchange ex, Map<String, String> form) throws IOException
  {
    boolean refresh = "refresh_token".equals(form.get("grant_type"));
    if (refresh ? !refreshTokens.containsKey(String.valueOf(form.get("refresh_token"))) : !code.equals(form.get("code")))
    {
      reply(ex, 400, "{\"error\":\"" + (refresh ? "Invalid refresh token" : "Invalid authorization code") + "\"}");
      return;
    }
    String access = UUID.randomUUID().toString(), refreshToken = UUID.randomUUID().toString();
    accessTokens.put(access, "");
    refreshTokens.put(refreshToken, "");
    reply(ex, 200, "{\"access_token\":\"" + access + "\",\"refresh_token\":\"" + refreshToken + "\",\"token_type\":\"Bearer\",\"expires_in\":1800,"
        + "\"refresh_token_expires_in\":7776000,\"scope\":\"PlaceTrades AccountAccess MoveMoney\"}");
  }

  private String login(Map<String, String> form)
  {
    if (!accessTokens.containsKey(String.valueOf(form.get("authToken")))) return fail("Invalid authorization token");
    String session = UUID.randomUUID().toString().replace("-", "").toUpperCase();
    sessions.put(session, UUID.randomUUID().toString());
    StringBuilder sb = new StringBuilder("<amtd><result>OK</result><xml-log-in><session-id>" + session + "</session-id><user-id>standin</user-id><timeout>30</timeout>"
        + "<associated-account-id>" + broker.accounts.get(0) + "</associated-account-id><accounts>");
    for (String a : broker.accounts)
      sb.append("<account><account-id>").append(a).append("</account-id><display-name>Account ").append(a).append("</display-name><cdi>A").append(a)
          .append("</cdi><company>AMER</company><segment>ADVNCED</segment><associated-account>").append(a.equals(broker.accounts.get(0))).append("</associated-account></account>");
    return sb.append("</accounts></xml-log-in></amtd>").toString();
  }

  private String streamerInfo(String session)
  {
    return "<amtd><result>OK</result><streamer-info><streamer-url>127.0.0.1:" + getPort() + "</streamer-url><token>" + sessions.get(session) + "</token>"
        + "<timestamp>" + System.currentTimeMillis() + "</timestamp><cd-domain-id>A000000001</cd-domain-id><usergroup>ACCT</usergroup><access-level>ACCT</access-level>"
        + "<acl>AKBPQSTW</acl><app-id>standin</app-id><authorized>Y</authorized><error-msg></error-msg></streamer-info></amtd>";
  }

  private String symbolLookup(String match)
  {
    String s = match == null ? "" : match.trim().toUpperCase();
    if (!Market.isEquity(s)) return fail("Symbol not found");
    return "<amtd><result>OK</result><symbol-lookup-result><search-string>" + s + "</search-string><symbol-result><symbol>" + s + "</symbol><description>"
        + s + " Common Stock</description></symbol-result></symbol-lookup-result></amtd>";
  }

  private String optionChain(Map<String, String> q)
  {
    String symbol = q.getOrDefault("symbol", "").toUpperCase();
    if (!Market.isEquity(symbol)) return "<amtd><result>FAIL</result><error>Symbol not found</error></amtd>";
    long now = System.currentTimeMillis();
    double price = Market.price(symbol, now);
    String expire = q.getOrDefault("expire", "al").toLowerCase(), type = q.get("type"), range = q.get("range"), strike = q.get("strike");
    StringBuilder sb = new StringBuilder("<amtd><result>OK</result><option-chain-results><symbol>" + symbol + "</symbol><last>" + price + "</last>");
    for (long exp : Market.expiries(now))
    {
      String date = format("yyyyMMdd", exp);
      if (expire.equals("l") || expire.equals("w") || (expire.matches("\\d+") && !date.startsWith(expire))) continue;
      sb.append("<option-date><date>").append(date).append("</date><days-to-expiration>").append((exp - now) / 86400000L).append("</days-to-expiration>");
      for (double k : Market.strikes(price))
      {
        if (strike != null && Math.abs(Double.parseDouble(strike) - k) > 0.001) continue;
        boolean near = Math.abs(k - price) <= (price < 50 ? 5 : 10);
        sb.append("<option-strike><strike-price>").append(k).append("</strike-price>");
        for (boolean call : new boolean[] { false, true })
        {
          if (type != null && type.equals("C") != call) continue;
          boolean itm = call ? k < price : k > price;
          if (range != null && !(range.equals("I") ? itm : range.equals("O") ? !itm : near)) continue;
          String sym = Market.optionSymbol(symbol, exp, call, k);
          sb.append(call ? "<call>" : "<put>").append("<option-symbol>").append(sym).append("</option-symbol><underlying-symbol>").append(symbol)
              .append("</underlying-symbol><multiplier>100</multiplier>");
          if ("true".equals(q.get("quotes"))) sb.append("<last>").append(Market.price(sym, now)).append("</last>");
          sb.append(call ? "</call>" : "</put>");
        }
        sb.append("</option-strike>");
      }
      sb.append("</option-date>");
    }
    return sb.append("</option-chain-results></amtd>").toString();
  }

  private String balances(String account)
  {
    if (!broker.accounts.contains(account)) return fail("Invalid account " + account);
    long now = System.currentTimeMillis();
    synchronized (broker)
    {
      double cash = broker.cash.get(account), value = broker.value(account, now);
      StringBuilder sb = new StringBuilder("<amtd><result>OK</result><balance><account-id>" + account + "</account-id><day-trader>false</day-trader><round-trips>0</round-trips>"
          + "<option-buying-power>" + cash + "</option-buying-power><stock-buying-power>" + 2 * cash + "</stock-buying-power><day-trading-buying-power>" + 4 * cash
          + "</day-trading-buying-power><available-funds-for-trading>" + cash + "</available-funds-for-trading>"
          + "<cash-balance><initial>" + Brokerage.START_CASH + "</initial><current>" + cash + "</current></cash-balance>"
          + "<margin-balance><initial>0</initial><current>0</current></margin-balance><margin-equity><initial>" + Brokerage.START_CASH + "</initial><current>" + value + "</current></margin-equity>"
          + "<account-value><initial>" + Brokerage.START_CASH + "</initial><current>" + value + "</current></account-value></balance><positions>");
      for (String kind : new String[] { "stocks", "options" })
      {
        sb.append('<').append(kind).append('>');
        for (Map.Entry<String, double[]> e : broker.positions.get(account).entrySet())
        {
          if (Market.isOption(e.getKey()) != kind.equals("options")) continue;
          double[] p = e.getValue();
          Object[] o = Market.option(e.getKey());
          sb.append("<position><security><symbol>").append(e.getKey()).append("</symbol><symbol-with-type-prefix>").append(o == null ? "" : "+").append(e.getKey())
              .append("</symbol-with-type-prefix><asset-type>").append(o == null ? "E" : "O").append("</asset-type><description>").append(e.getKey()).append("</description>");
          if (o == null) sb.append("<exchange>").append(Market.exchange(e.getKey())).append("</exchange>");
          if (o != null) sb.append("<underlying-symbol>").append(o[0]).append("</underlying-symbol>");
          sb.append("</security><position-type>").append(p[0] < 0 ? "SHORT" : "LONG").append("</position-type><quantity>").append(Math.abs(p[0]))
              .append("</quantity><average-price>").append(Market.round(p[1])).append("</average-price></position>");
        }
        sb.append("</").append(kind).append('>');
      }
      return sb.append("<bonds></bonds><funds></funds></positions></amtd>").toString();
    }
  }

  /** The binary price history: a header (count, symbol, error flag), then the bars as floats and their time. */
  private void priceHistory(HttpExchange ex, Map<String, String> q) throws IOException
  {
    String symbol = q.getOrDefault("requestvalue", "");
    if (!Market.isEquity(symbol)) { reply(ex, 400, "Bad symbol"); return; }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeInt(1);
    out.writeUTF(symbol);
    try
    {
      SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
      f.setTimeZone(Market.EST);
      long begin = f.parse(q.get("startdate")).getTime(), end = f.parse(q.get("enddate")).getTime() + 86400000L - 1;
      int minutes = "DAILY".equals(q.get("intervaltype")) ? 1440 : Integer.parseInt(q.get("intervalduration"));
      List<long[]> times = Market.barTimes(begin, Math.min(end, System.currentTimeMillis()), minutes, "true".equals(q.get("extended")));
      out.writeByte(0);
      out.writeInt(times.size());
      for (long[] t : times)
      {
        double[] b = Market.bar(symbol, t[1], t[2]);
        for (int i = 0; i < 4; i++) out.writeFloat((float) b[i]);
        out.writeFloat((float) (b[4] / 100));
        out.writeLong(t[0]);
      }
    }
    catch (Exception e)
    {
      out.writeByte(1);
      out.writeUTF(String.valueOf(e.getMessage()));
    }
    ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
    ex.sendResponseHeaders(200, bytes.size());
    ex.getResponseBody().write(bytes.toByteArray());
    ex.close();
  }

  // ---------------------------------------------------------------------------------------------
  // Orders

  private String trade(Map<String, String> f)
  {
    Brokerage.Order o = order(f, new Brokerage.Order());
    o.account = f.get("accountid");
    o.symbol = f.getOrDefault("symbol", "").toUpperCase();
    o.instruction = switch (f.getOrDefault("action", ""))
    {
      case "buy", "buytoopen", "buytoclose" -> "BUY";
      case "buytocover" -> "BUY_TO_COVER";
      case "sellshort" -> "SELL_SHORT";
      default -> "SELL";
    };
    String error = Brokerage.check(o, broker.accounts);
    if (error != null) return "<amtd><result>OK</result><order-wrapper><error>" + error + "</error></order-wrapper></amtd>";
    broker.place(o, System.currentTimeMillis());
    return "<amtd><result>OK</result><order-wrapper>" + orderXml(o) + "</order-wrapper></amtd>";
  }

  private String edit(Map<String, String> f)
  {
    Brokerage.Order old = broker.orders.get(f.get("orderid"));
    if (old == null || !old.account.equals(f.get("accountid"))) return "<amtd><result>OK</result><order-wrapper><error>Order not found</error></order-wrapper></amtd>";
    synchronized (broker)
    {
      if (!old.isWorking()) return "<amtd><result>OK</result><order-wrapper><error>Order is not open</error></order-wrapper></amtd>";
      Brokerage.Order o = order(f, new Brokerage.Order());
      o.account = old.account;
      o.symbol = old.symbol;
      o.instruction = old.instruction;
      String error = Brokerage.check(o, broker.accounts);
      if (error != null) return "<amtd><result>OK</result><order-wrapper><error>" + error + "</error></order-wrapper></amtd>";
      broker.replace(old, o, System.currentTimeMillis());
      return "<amtd><result>OK</result><order-wrapper>" + orderXml(o) + "</order-wrapper></amtd>";
    }
  }

  /** The order's type, prices, quantity and expiry from the order string's fields. */
  private static Brokerage.Order order(Map<String, String> f, Brokerage.Order o)
  {
    o.quantity = num(f.get("quantity"));
    o.type = switch (f.getOrDefault("ordtype", ""))
    {
      case "limit" -> "LIMIT";
      case "stop_market" -> "STOP";
      case "stop_limit" -> "STOP_LIMIT";
      case "tstopdollar" -> "TRAILING_STOP";
      default -> "MARKET";
    };
    o.price = num(f.get("price"));
    o.stopPrice = num(f.get("actprice"));
    o.trail = num(f.get("tsparam"));
    String expire = f.getOrDefault("expire", "day");
    o.duration = expire.startsWith("gtc") ? (num(f.get("exmonth")) > 0 ? "GTD" : "GTC") : "DAY";
    o.session = expire.endsWith("_ext") ? "SEAMLESS" : expire.equals("am") ? "AM" : expire.equals("pm") ? "PM" : "NORMAL";
    if (o.duration.equals("GTD")) o.gtd = String.format("%04d-%02d-%02d", (int) num(f.get("exyear")), (int) num(f.get("exmonth")), (int) num(f.get("exday")));
    return o;
  }

  private String cancel(String account, String id)
  {
    Brokerage.Order o = broker.orders.get(id);
    synchronized (broker)
    {
      if (o == null || !o.account.equals(account)) return "<amtd><result>OK</result><order><order-id>" + id + "</order-id><error>Order not found</error></order></amtd>";
      if (!o.isWorking()) return "<amtd><result>OK</result><order><order-id>" + id + "</order-id><error>Order is not open</error></order></amtd>";
      broker.cancel(o, System.currentTimeMillis());
    }
    return "<amtd><result>OK</result><order><order-id>" + id + "</order-id><account-id>" + account + "</account-id><message>Canceled</message></order></amtd>";
  }

  /** The working orders: stops not yet reached are the pending ones, the others open; of the account, else of all accounts. */
  private String orderStatus(String type, String account)
  {
    StringBuilder sb = new StringBuilder("<amtd><result>OK</result><orderstatus-list>");
    synchronized (broker)
    {
      for (Brokerage.Order o : broker.orders.values())
      {
        boolean pending = o.type.startsWith("STOP") || o.type.equals("TRAILING_STOP");
        if (!o.isWorking() || pending != "pending".equals(type) || (account != null && !account.equals(o.account))) continue;
        sb.append("<orderstatus><display-status>").append(pending ? "Pending" : "Open").append("</display-status>").append(orderXml(o)).append("</orderstatus>");
      }
    }
    return sb.append("</orderstatus-list></amtd>").toString();
  }

  private static String orderXml(Brokerage.Order o)
  {
    Object[] opt = Market.option(o.symbol);
    String action = switch (o.instruction) { case "BUY" -> "B"; case "SELL_SHORT" -> "SS"; case "BUY_TO_COVER" -> "BC"; default -> "S"; };
    String type = switch (o.type) { case "LIMIT" -> "L"; case "STOP" -> "S"; case "STOP_LIMIT" -> "X"; case "TRAILING_STOP" -> "T"; default -> "M"; };
    String session = switch (o.duration) { case "GTC" -> "G"; case "GTD" -> "GTD"; default -> "D"; };
    if (o.session.equals("SEAMLESS")) session = session.equals("G") ? "GX" : "DX";
    else if (o.session.equals("AM")) session = "XAM";
    else if (o.session.equals("PM")) session = "XPM";
    return "<order><order-id>" + o.id + "</order-id><account-id>" + o.account + "</account-id><security><symbol>" + o.symbol + "</symbol><symbol-with-type-prefix>"
        + (opt == null ? "" : "+") + o.symbol + "</symbol-with-type-prefix><asset-type>" + (opt == null ? "E" : "O") + "</asset-type>" + (opt == null ? "<exchange>" + Market.exchange(o.symbol) + "</exchange>" : "")
        + "</security><action>" + action
        + "</action><order-type>" + type + "</order-type><time-in-force><session>" + session + "</session>" + (o.gtd == null ? "" : "<expiration>" + o.gtd + "</expiration>")
        + "</time-in-force><quantity>" + (long) o.quantity + "</quantity>" + (o.price > 0 ? "<limit-price>" + o.price + "</limit-price>" : "")
        + (o.stopPrice > 0 ? "<stop-price>" + o.stopPrice + "</stop-price>" : "") + (o.trail > 0 ? "<trailing-activation-price>" + o.trail + "</trailing-activation-price>" : "")
        + (opt == null ? "" : "<put-call>" + ((Boolean) opt[2] ? "C" : "P") + "</put-call>") + "</order>";
  }

  /** The fills of the associated account since the date (EST). */
  private String history(String startDate) throws Exception
  {
    SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
    f.setTimeZone(Market.EST);
    long since = startDate == null ? 0 : f.parse(startDate).getTime();
    String account = broker.accounts.get(0);
    StringBuilder sb = new StringBuilder("<amtd><result>OK</result><history><account-id>" + account + "</account-id>");
    synchronized (broker)
    {
      for (Brokerage.Fill x : broker.fills)
      {
        if (!x.account.equals(account) || x.time < since) continue;
        sb.append("<transaction-list><type>TR</type><assetType>").append(Market.isOption(x.symbol) ? "O" : "S").append("</assetType><orderNumber>").append(x.orderId)
            .append("</orderNumber><transactionId>").append(x.id).append("</transactionId><quantity>").append(x.quantity).append("</quantity><buySellCode>")
            .append(x.instruction.startsWith("BUY") ? "B" : "S").append("</buySellCode><executedDate>").append(format("yyyy-MM-dd HH:mm:ss z", x.time))
            .append("</executedDate><commission>").append(x.commission).append("</commission><price>").append(x.price).append("</price><symbol>").append(x.symbol)
            .append("</symbol><symbolDescription>").append(x.symbol).append("</symbolDescription></transaction-list>");
      }
    }
    return sb.append("</history></amtd>").toString();
  }

  // ---------------------------------------------------------------------------------------------
  // Streamer

  /** A held POST of the streamer: what it subscribed, and the body it streams to. */
  private class Stream
  {
    final HttpExchange ex;
    final OutputStream out;
    final List<String> quotes = new ArrayList<>(), options = new ArrayList<>(), nyse = new ArrayList<>(), nasdaq = new ArrayList<>(), news = new ArrayList<>();
    boolean activity;
    long lastHeartbeat, lastNews;
    volatile boolean closed;

    Stream(HttpExchange ex) throws IOException
    {
      this.ex = ex;
      ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
      ex.sendResponseHeaders(200, 0);
      out = ex.getResponseBody();
    }

    synchronized void send(byte[] record)
    {
      if (closed) return;
      try
      {
        out.write(record);
        out.flush();
      }
      catch (IOException e)
      {
        close();
      }
    }

    void close()
    {
      closed = true;
      streams.remove(this);
      ex.close();
    }
  }

  private void stream(HttpExchange ex, String body) throws IOException
  {
    String[] parts = URLDecoder.decode(body.trim(), StandardCharsets.UTF_8).split("\\|");
    Map<String, String> login = fields(parts[0].startsWith("!") ? parts[0].substring(1) : parts[0], "&");
    Stream s = new Stream(ex);
    if (!sessions.containsValue(String.valueOf(login.get("W"))))
    {
      s.send(response(0, 3, "Login denied"));
      s.close();
      return;
    }
    boolean oneShot = true;
    for (int i = 1; i < parts.length; i++)
    {
      Map<String, String> r = fields(parts[i], "&");
      String svc = r.get("S"), cmd = r.get("C");
      List<String> keys = new ArrayList<>(List.of(r.getOrDefault("P", "").split("\\+")));
      keys.removeIf(String::isEmpty);
      if ("GET".equals(cmd) && "NEWS".equals(svc)) { s.send(historicalNews(keys.get(0).split(";")[0])); continue; }
      if (!"SUBS".equals(cmd)) continue;
      oneShot = false;
      switch (svc)
      {
        case "QUOTE" -> s.quotes.addAll(keys);
        case "OPTION" -> s.options.addAll(keys);
        case "NYSE_BOOK" -> s.nyse.addAll(keys);
        case "TOTAL_VIEW" -> keys.forEach(k -> s.nasdaq.add(k.replace(">L2", "")));
        case "NEWS" -> s.news.addAll(keys);
        case "ACCT_ACTIVITY" -> s.activity = keys.contains(messageKey);
        default -> { }
      }
    }
    if (oneShot) { s.close(); return; }
    streams.add(s);
  }

  private void tick()
  {
    long now = System.currentTimeMillis();
    broker.match(now);
    for (Object[] e : events)
    {
      events.remove(e);
      activity((String) e[0], (Brokerage.Order[]) e[1]);
    }
    for (Stream s : streams)
    {
      try
      {
        if (now - s.lastHeartbeat >= 1000)
        {
          s.lastHeartbeat = now;
          s.send(new byte[] { 'H', 'T', 0, 0, 0, 0, 0, 0, 0, 0 });
        }
        for (String sym : s.quotes) s.send(quote(sym, now));
        for (String sym : s.options) s.send(optionQuote(sym, now));
        for (String sym : s.nyse) s.send(nyseBook(sym, now));
        for (String sym : s.nasdaq) s.send(nasdaqBook(sym, now));
        if (now - s.lastNews >= 60000)
        {
          s.lastNews = now;
          for (String sym : s.news) if (!sym.startsWith("*")) s.send(newsStory(sym, now));
        }
      }
      catch (IOException e)
      {
        s.close();
      }
    }
  }

  private void activity(String type, Brokerage.Order[] orders)
  {
    Brokerage.Order o = orders[orders.length - 1];
    String xml = activityXml(type, orders);
    for (Stream s : streams)
      if (s.activity)
        try
        {
          Record r = new Record(90);
          r.out.writeByte(0);
          r.string(messageKey);
          r.out.writeByte(1);
          r.out.writeShort(o.account.length());
          r.out.writeBytes(o.account);
          r.out.writeByte(2);
          r.string(type);
          r.out.writeByte(3);
          r.string(xml);
          s.send(r.end());
        }
        catch (IOException e)
        {
          s.close();
        }
  }

  /** The account-activity message of the event, in the streamer's XML. */
  static String activityXml(String type, Brokerage.Order[] orders)
  {
    Brokerage.Order o = orders[orders.length - 1];
    Object[] opt = Market.option(o.symbol);
    String body = "<Order><OrderKey>" + o.id + "</OrderKey><Security><Symbol>" + o.symbol + "</Symbol><SecurityType>"
        + (opt == null ? "Common Stock" : (Boolean) opt[2] ? "Call Option" : "Put Option") + "</SecurityType></Security><OrderType>"
        + switch (o.type) { case "LIMIT" -> "Limit"; case "STOP" -> "Stop"; case "STOP_LIMIT" -> "Stop Limit"; case "TRAILING_STOP" -> "Trailing Stop"; default -> "Market"; }
        + "</OrderType><OrderInstructions>"
        + switch (o.instruction) { case "BUY", "BUY_TO_OPEN", "BUY_TO_CLOSE" -> "Buy"; case "BUY_TO_COVER" -> "Buy To Cover"; case "SELL_SHORT" -> "Short Sale"; default -> "Sell"; }
        + "</OrderInstructions><OrderDuration>"
        + (o.session.equals("PM") ? "Good Till Night" : switch (o.duration) { case "GTC", "GOOD_TILL_CANCEL" -> "Good Till Cancel"; case "GTD" -> "Good Till Date"; case "FOK", "FILL_OR_KILL" -> "Fill Or Kill"; default -> "Day"; })
        + "</OrderDuration><MarketCode>" + switch (o.session) { case "SEAMLESS" -> "Seamless"; case "AM" -> "PreSession"; default -> "Normal"; } + "</MarketCode>"
        + (o.gtd == null ? "" : "<GoodTilDate>" + o.gtd + "</GoodTilDate>") + "<OrderPricing><Last>" + Market.price(o.symbol, System.currentTimeMillis()) + "</Last>"
        + (o.price > 0 ? "<Limit>" + o.price + "</Limit>" : "") + (o.stopPrice > 0 ? "<Stop>" + o.stopPrice + "</Stop>" : "") + (o.trail > 0 ? "<Amount>" + o.trail + "</Amount>" : "")
        + "</OrderPricing><OriginalQuantity>" + o.quantity + "</OriginalQuantity><OrderEnteredDateTime>" + format("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", o.entered)
        + "</OrderEnteredDateTime></Order>";
    String extra = switch (type)
    {
      case "OrderFill" -> "<ExecutionInformation><Quantity>" + o.filled + "</Quantity><ExecutionPrice>" + o.fillPrice + "</ExecutionPrice></ExecutionInformation><RemainingQuantity>0</RemainingQuantity>";
      case "OrderCancelReplaceRequest" -> "<OriginalOrderId>" + orders[0].id + "</OriginalOrderId>";
      default -> "";
    };
    return "<" + type + "Message><ActivityTimestamp>" + format("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", System.currentTimeMillis()) + "</ActivityTimestamp>" + body + extra + "</" + type + "Message>";
  }

  /** A streamer record: 'S', its length, the service ID, then columns; end adds the terminator. */
  private static class Record
  {
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    final DataOutputStream out = new DataOutputStream(bytes);
    final int service;

    Record(int service) { this.service = service; }

    void string(String s) throws IOException
    {
      byte[] b = s.getBytes(StandardCharsets.UTF_8);
      out.writeShort(b.length);
      out.write(b);
    }

    void bytes(byte[] b) throws IOException
    {
      out.writeShort(b.length);
      out.write(b);
    }

    byte[] end() throws IOException
    {
      out.writeByte(0xFF);
      out.writeByte('\n');
      ByteArrayOutputStream all = new ByteArrayOutputStream();
      DataOutputStream d = new DataOutputStream(all);
      d.writeByte('S');
      d.writeShort(bytes.size() + 2);
      d.writeShort(service);
      d.write(bytes.toByteArray());
      return all.toByteArray();
    }
  }

  private static byte[] quote(String sym, long now) throws IOException
  {
    Calendar c = Market.cal(now);
    int seconds = c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND);
    double p = Market.price(sym, now), open = Market.price(sym, now - seconds * 1000L + 570 * 60000L);
    Record r = new Record(1);
    r.out.writeByte(0);
    r.string(sym);
    for (int[] col : new int[][] { { 1, -1 }, { 2, 1 }, { 3, 0 } })
    {
      r.out.writeByte(col[0]);
      r.out.writeFloat((float) Market.round(p + col[1] * 0.01));
    }
    r.out.writeByte(4);
    r.out.writeInt(100 * (1 + (int) Math.floorMod(now / 1000, 9)));
    r.out.writeByte(5);
    r.out.writeInt(100 * (1 + (int) Math.floorMod(now / 1000 + 4, 9)));
    r.out.writeByte(8);
    r.out.writeLong(1000 + (now % 86400000L) / 10);
    r.out.writeByte(9);
    r.out.writeInt(100);
    r.out.writeByte(10);
    r.out.writeInt(seconds);
    r.out.writeByte(28);
    r.out.writeFloat((float) open);
    r.out.writeByte(39);
    r.string(Market.exchange(sym));
    return r.end();
  }

  private static byte[] optionQuote(String sym, long now) throws IOException
  {
    Object[] o = Market.option(sym);
    double p = Market.price(sym, now);
    Record r = new Record(18);
    r.out.writeByte(0);
    r.string(sym);
    for (int[] c : new int[][] { { 2, -1 }, { 3, 1 }, { 4, 0 } })
    {
      r.out.writeByte(c[0]);
      r.out.writeFloat((float) Math.max(0.01, Market.round(p + c[1] * 0.01)));
    }
    r.out.writeByte(22);
    r.out.writeInt(1);
    if (o != null)
    {
      r.out.writeByte(24);
      r.out.writeFloat(((Double) o[3]).floatValue());
      r.out.writeByte(26);
      r.string((String) o[0]);
      r.out.writeByte(31);
      r.out.writeInt((int) (((Long) o[1] - now) / 86400000L));
    }
    return r.end();
  }

  /** The NYSE book: bids then asks, as text fields ended by ';', compressed. */
  private static byte[] nyseBook(String sym, long now) throws IOException
  {
    double p = Market.price(sym, now);
    StringBuilder sb = new StringBuilder("3;0;");
    for (int i = 1; i <= 3; i++) sb.append("NYSE;").append(Market.round(p - 0.01 * i)).append(';').append(100 * i).append(';');
    sb.append("3;0;");
    for (int i = 1; i <= 3; i++) sb.append("ARCA;").append(Market.round(p + 0.01 * i)).append(';').append(100 * i).append(';');
    Record r = new Record(81);
    r.out.writeByte(0);
    r.string(sym);
    r.out.writeByte(1);
    r.out.writeInt((int) (now / 1000));
    r.out.writeByte(2);
    r.bytes(compress(sb.toString().getBytes(StandardCharsets.US_ASCII)));
    return r.end();
  }

  /** The NASDAQ book: a side's levels, each with its market makers, as text fields ended by ';'. */
  private static byte[] nasdaqBook(String sym, long now) throws IOException
  {
    double p = Market.price(sym, now);
    Record r = new Record(87);
    r.out.writeByte(0);
    r.string(sym + ">L2");
    r.out.writeByte(1);
    r.out.writeInt((int) (now / 1000));
    for (int side = 2; side <= 3; side++)
    {
      StringBuilder sb = new StringBuilder("0;3;");
      for (int i = 1; i <= 3; i++)
        sb.append(Market.round(side == 2 ? p - 0.01 * i : p + 0.01 * i)).append(";0;2;NSDQ;").append(100 * i).append(';').append(now).append(";EDGX;50;").append(now).append(';');
      r.out.writeByte(side);
      r.bytes(sb.toString().getBytes(StandardCharsets.US_ASCII));
    }
    return r.end();
  }

  private static byte[] newsStory(String sym, long now) throws IOException
  {
    Record r = new Record(27);
    r.out.writeByte(0);
    r.string(sym);
    r.out.writeByte(1);
    r.string(Long.toString(now));
    String[] fields = { "", "S" + now, enc(sym + " trades at " + Market.price(sym, now)), enc("Stand-in Wire"), "en", "", "" };
    r.out.writeByte(2);
    r.bytes(compress(String.join("\u0002", fields).concat("\u0002").getBytes(StandardCharsets.UTF_8)));
    return r.end();
  }

  /** The stories of the symbol: one a day at the close of the last five days. */
  private static byte[] historicalNews(String sym) throws IOException
  {
    long now = System.currentTimeMillis();
    StringBuilder text = new StringBuilder();
    for (int d = 1; d <= 5; d++)
    {
      long t = now - d * 86400000L;
      if (text.length() > 0) text.append('\u0001');
      text.append(enc("Stand-in Wire")).append('\u0002').append(enc(sym + " closed at " + Market.price(sym, t))).append('\u0002').append(t).append('\u0002')
          .append("Markets").append('\u0002').append(enc("The price of " + sym + " was " + Market.price(sym, t)));
    }
    ByteArrayOutputStream payload = new ByteArrayOutputStream();
    DataOutputStream p = new DataOutputStream(payload);
    p.writeShort(28);
    p.writeUTF(sym);
    p.writeShort(0);
    byte[] story = compress(text.toString().getBytes(StandardCharsets.UTF_8));
    p.writeShort(story.length);
    p.write(story);
    ByteArrayOutputStream all = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(all);
    d.writeByte('N');
    d.writeUTF("28");
    d.writeInt(payload.size());
    d.write(payload.toByteArray());
    d.writeByte(0xFF);
    d.writeByte('\n');
    return all.toByteArray();
  }

  /** The streamer's answer to a request of the service: its response code and message. */
  private static byte[] response(int service, int code, String message)
  {
    try
    {
      ByteArrayOutputStream all = new ByteArrayOutputStream();
      DataOutputStream d = new DataOutputStream(all);
      d.writeByte('N');
      d.writeUTF("100");
      d.writeInt(0);
      d.writeShort(0);
      d.writeByte(1);
      d.writeShort(service);
      d.writeByte(2);
      d.writeShort(code);
      d.writeByte(3);
      d.writeUTF(message);
      d.writeByte(0xFF);
      d.writeByte('\n');
      return all.toByteArray();
    }
    catch (IOException e)
    {
      throw new IllegalStateException(e);
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Helpers

  private static byte[] compress(byte[] data)
  {
    Deflater d = new Deflater();
    d.setInput(data);
    d.finish();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    while (!d.finished()) out.write(buf, 0, d.deflate(buf));
    d.end();
    return out.toByteArray();
  }

  private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

  static String format(String pattern, long time)
  {
    SimpleDateFormat f = new SimpleDateFormat(pattern);
    f.setTimeZone(Market.EST);
    return f.format(new Date(time));
  }

  private static String fail(String error) { return "<amtd><result>FAIL</result><error>" + error + "</error></amtd>"; }

  private static double num(String s)
  {
    try { return s == null || s.isEmpty() ? 0 : Double.parseDouble(s); }
    catch (NumberFormatException e) { return 0; }
  }

  /** The key=value pairs of the text apart by the separator (an order string's '~', a streamer request's '&'), not decoded. */
  private static Map<String, String> fields(String text, String separator)
  {
    Map<String, String> m = new HashMap<>();
    if (text != null)
      for (String kv : text.split(java.util.regex.Pattern.quote(separator)))
      {
        int i = kv.indexOf('=');
        if (i > 0) m.put(kv.substring(0, i), kv.substring(i + 1));
      }
    return m;
  }

  static Map<String, String> query(String q)
  {
    Map<String, String> m = new LinkedHashMap<>();
    if (q == null || q.isEmpty()) return m;
    for (String kv : q.split("&"))
    {
      int i = kv.indexOf('=');
      if (i < 0) m.put(URLDecoder.decode(kv, StandardCharsets.UTF_8), "");
      else m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
    }
    return m;
  }

  private static void reply(HttpExchange ex, int status, String body) throws IOException
  {
    byte[] b = body.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json" : "text/xml");
    ex.sendResponseHeaders(status, b.length);
    ex.getResponseBody().write(b);
    ex.close();
  }

  public static void main(String[] args) throws Exception
  {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
    String code = args.length > 1 ? args[1] : DEFAULT_CODE;
    TdaXmlServer s = new TdaXmlServer(port, code);
    System.out.println("TD Ameritrade XML API stand-in on 127.0.0.1:" + s.getPort() + ", authorization code: " + code);
    Thread.currentThread().join();
  }
}
