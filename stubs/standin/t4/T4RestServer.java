/*
 * Routes every request through one handler on a loopback-only server: login stores a random token
 * with a one-hour expiry in a concurrent map; every other path needs a live Bearer token from that
 * map and a market among the contract's next four quarterly markets; query and form-body
 * parameters are merged, with body values winning; and any exception becomes a 400 with its
 * message.
 */
package standin.t4;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.t4login.application.chart.ChartInterval;
import com.t4login.datetime.NDateTime;
import com.t4login.messages.MsgChartDataBatch;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the T4 REST API (api.t4login.com and its sim and test hosts): POST /login gives
 * a token for a user of the stand-in exchange (T4Exchange); with it, GET /chart/barchart gives
 * minute or day bars and POST /chart/tradehistory the trades, as a chart data batch in the
 * stand-in SDK's binary format, all computed from the exchange's price walk. Prices are integer
 * price units. Run: java standin.t4.T4RestServer [port], then start the program with
 * -Dt4.url=http://127.0.0.1:PORT (and t4.sim.url, t4.test.url for those environments).
 */
public class T4RestServer
{
  private static final long TOKEN_LIFE = 3600000L;
  private final HttpServer server;
  private final Map<String, Long> tokens = new ConcurrentHashMap<>();

  public T4RestServer(int port) throws IOException
  {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public int getPort() { return server.getAddress().getPort(); }

  public void stop() { server.stop(0); }

  public static void main(String[] args) throws IOException
  {
    T4RestServer s = new T4RestServer(args.length > 0 ? Integer.parseInt(args[0]) : 8734);
    System.out.println("T4 REST stand-in on http://127.0.0.1:" + s.getPort());
  }

  private static SimpleDateFormat format(String pattern)
  {
    SimpleDateFormat f = new SimpleDateFormat(pattern);
    f.setTimeZone(TimeZone.getTimeZone("America/Chicago"));
    return f;
  }

  private void handle(HttpExchange ex) throws IOException
  {
    try
    {
      String path = ex.getRequestURI().getPath();
      String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      if (path.equals("/login") && ex.getRequestMethod().equals("POST"))
      {
        JSONObject req = new JSONObject(body), res = new JSONObject();
        if (T4Exchange.checkLogin(req.str("userName"), req.str("password")))
        {
          String token = UUID.randomUUID().toString();
          long expires = System.currentTimeMillis() + TOKEN_LIFE;
          tokens.put(token, expires);
          res.put("token", token);
          res.put("expires", expires);
        }
        else res.put("failReason", "Invalid user name or password");
        send(ex, 200, "application/json", res.toString().getBytes(StandardCharsets.UTF_8));
        return;
      }
      String auth = ex.getRequestHeaders().getFirst("Authorization");
      Long expires = auth == null || !auth.startsWith("Bearer ") ? null : tokens.get(auth.substring(7));
      if (expires == null || expires < System.currentTimeMillis())
      {
        send(ex, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
        return;
      }
      Map<String, String> q = params(ex.getRequestURI().getRawQuery());
      q.putAll(params(body));
      T4Exchange.ContractDef c = T4Exchange.contract(q.get("exchangeID"), q.get("contractID"));
      String marketId = q.get("marketID");
      if (c == null || !T4Exchange.markets(c).containsKey(marketId))
      {
        send(ex, 404, "text/plain", ("Unknown market " + marketId).getBytes(StandardCharsets.UTF_8));
        return;
      }
      if (path.equals("/chart/barchart")) send(ex, 200, "application/json", barChart(marketId, q).getBytes(StandardCharsets.UTF_8));
      else if (path.equals("/chart/tradehistory")) send(ex, 200, "application/octet-stream", tradeHistory(c, marketId, q));
      else send(ex, 404, "text/plain", ("No " + path).getBytes(StandardCharsets.UTF_8));
    }
    catch (Exception e)
    {
      send(ex, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
    }
  }

  private static String barChart(String marketId, Map<String, String> q) throws Exception
  {
    SimpleDateFormat day = format("yyyy-MM-dd"), time = format("yyyy-MM-dd'T'HH:mm:ss");
    long start = day.parse(q.get("tradeDateStart")).getTime(), end = Math.min(day.parse(q.get("tradeDateEnd")).getTime(), System.currentTimeMillis());
    boolean daily = Integer.parseInt(q.get("barinterval")) == ChartInterval.Day.getValue();
    long step = daily ? 86400000L : 60000L;
    JSONArray bars = new JSONArray(), ois = new JSONArray(), settlements = new JSONArray();
    for (long t = start; t + (daily ? 0 : step) <= end && bars.length() < 50000; t += step)
    {
      long[] b = T4Exchange.bar(marketId, t, Math.min(t + step, end));
      String ts = time.format(new java.util.Date(t));
      bars.put(JSONObject.of("time", ts, "openPrice", b[0], "highPrice", b[1], "lowPrice", b[2], "closePrice", b[3], "volume", b[4], "trades", b[5]));
      if (daily)
      {
        ois.put(JSONObject.of("tradeDate", ts, "openInterest", 100000 + (int) (b[4] * 7 % 50000)));
        if (t + step <= end) settlements.put(JSONObject.of("tradeDate", ts, "settlementPrice", b[3]));
      }
    }
    return JSONObject.of("bars", bars, "openInterests", ois, "settlements", settlements).toString();
  }

  private static byte[] tradeHistory(T4Exchange.ContractDef c, String marketId, Map<String, String> q) throws Exception
  {
    SimpleDateFormat f = format("yyyy-MM-dd'T'HH:mm:ss");
    long start = f.parse(q.get("start")).getTime(), end = Math.min(f.parse(q.get("end")).getTime(), System.currentTimeMillis());
    MsgChartDataBatch b = new MsgChartDataBatch();
    b.MarketID = marketId;
    b.Decimals = c.decimals();
    b.Increment = c.tick();
    b.IncrementValue = c.tickValue();
    for (long[] t : T4Exchange.trades(marketId, start, end))
      b.Records.add(new MsgChartDataBatch.Record(NDateTime.fromEpochMS(t[0]).getTicks(), t[1], (int) t[2], T4Exchange.atOffer(marketId, t[0]), false));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    b.write(new DataOutputStream(out));
    return out.toByteArray();
  }

  private static Map<String, String> params(String s)
  {
    Map<String, String> m = new HashMap<>();
    if (s == null || s.isEmpty()) return m;
    for (String p : s.split("&"))
    {
      int i = p.indexOf('=');
      if (i > 0) m.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
    }
    return m;
  }

  private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException
  {
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    if (body.length > 0) ex.getResponseBody().write(body);
    ex.close();
  }
}
