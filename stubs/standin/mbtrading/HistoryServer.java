package standin.mbtrading;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the MB Trading history server: GET /GetMinBars.ashx, /GetDayBars.ashx and
 * /GetTickBars.ashx with Symbol, SessionToken (from the token service), ResponseType=CSV,
 * StartTime and EndTime (yyyy-MM-dd HH:mm:ss, New York time), Period (seconds, minute bars) and
 * ExtSession=1 for the hours outside the regular session. Bars and trades are read from the
 * market's walk; a page of ticks holds at most the last 1000 trades before EndTime, with a quote
 * line (type 1) now and then. A bad token or request is answered with an Error= line.
 */
public class HistoryServer
{
  static final int TICK_PAGE = 1000;
  private static final int MAX_BARS = 20000;
  private final MBMarket market;
  private final HttpServer server;

  public HistoryServer(MBMarket market, int port) throws IOException
  {
    this.market = market;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
  }

  public void start() { server.start(); }
  public void stop() { server.stop(0); }
  public int getPort() { return server.getAddress().getPort(); }
  /** As the token service names it: host:port. */
  public String getAddress() { return "127.0.0.1:" + getPort(); }

  private void handle(HttpExchange x) throws IOException
  {
    String reply;
    try
    {
      reply = answer(x.getRequestURI().getPath(), TokenServer.parseForm(x.getRequestURI().getRawQuery()));
    }
    catch (ParseException | RuntimeException e)
    {
      reply = "Error=" + e.getMessage();
    }
    byte[] b = reply.getBytes(StandardCharsets.UTF_8);
    x.getResponseHeaders().set("Content-Type", "text/plain");
    x.sendResponseHeaders(200, b.length);
    try (OutputStream o = x.getResponseBody()) { o.write(b); }
  }

  private String answer(String path, Map<String, String> q) throws ParseException
  {
    if (!market.isToken(q.get("SessionToken"))) return "Error=Invalid session token";
    String symbol = q.get("Symbol");
    if (symbol == null || symbol.isEmpty()) return "Error=Symbol missing";
    SimpleDateFormat f = format("yyyy-MM-dd HH:mm:ss");
    long from = f.parse(q.get("StartTime")).getTime(), to = f.parse(q.get("EndTime")).getTime();
    boolean ext = "1".equals(q.get("ExtSession"));
    StringBuilder sb = new StringBuilder();
    switch (path)
    {
      case "/GetMinBars.ashx":
      {
        int minutes = Math.max(1, Integer.parseInt(q.getOrDefault("Period", "60")) / 60);
        long step = minutes * 60000L, offset = MBMarket.EST.getOffset(from);
        long t = Math.floorDiv(from + offset, step) * step - offset;
        sb.append("Date,Open,High,Low,Close,Volume\n");
        for (int n = 0; t <= to && n < MAX_BARS; t += step, n++) line(sb, f, symbol, t, market.bar(symbol, t, minutes, ext));
        return sb.toString();
      }
      case "/GetDayBars.ashx":
      {
        SimpleDateFormat d = format("yyyy-MM-dd");
        long t = d.parse(d.format(new Date(from))).getTime();
        sb.append("Date,Open,High,Low,Close,Volume\n");
        for (int n = 0; t <= to && n < MAX_BARS; t = d.parse(d.format(new Date(t + 36 * 3600000L))).getTime(), n++)
          line(sb, d, symbol, t, market.bar(symbol, t, 1440, ext));
        return sb.toString();
      }
      case "/GetTickBars.ashx":
      {
        // the last TICK_PAGE trades up to the end, walking back minute by minute
        List<String> lines = new ArrayList<>();
        int trades = 0;
        for (long m = Math.floorDiv(to, 60000L) * 60000L; m >= from - 59999 && trades < TICK_PAGE; m -= 60000L)
        {
          if (!MBMarket.inSession(m, true)) continue;
          List<double[]> list = market.trades(symbol, m);
          for (int i = list.size() - 1; i >= 0 && trades < TICK_PAGE; i--)
          {
            double[] tr = list.get(i);
            if (tr[0] < from || tr[0] >= to) continue;
            lines.add(0, f.format(new Date((long) tr[0])) + "," + MBMarket.round(symbol, tr[1]) + "," + (long) tr[2] + ",0");
            trades++;
          }
          lines.add(0, f.format(new Date(m)) + "," + MBMarket.round(symbol, market.bid(symbol, m)) + ",0,1");
        }
        sb.append("Count=").append(trades).append('\n');
        for (String l : lines) sb.append(l).append('\n');
        return sb.toString();
      }
      default:
        return "Error=Unknown request " + path;
    }
  }

  private static void line(StringBuilder sb, SimpleDateFormat f, String symbol, long t, double[] b)
  {
    if (b == null) return;
    sb.append(f.format(new Date(t)));
    for (int i = 0; i < 4; i++) sb.append(',').append(MBMarket.round(symbol, b[i]));
    sb.append(',').append((long) b[4]).append('\n');
  }

  private static SimpleDateFormat format(String pattern)
  {
    SimpleDateFormat f = new SimpleDateFormat(pattern);
    f.setTimeZone(MBMarket.EST);
    return f;
  }
}
