package standin.esignal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the eSignal symbol lookup service (HTTP GET /search?s=..&rows=..[&filter.type=..]
 * [&filter.exchange=..]&apikey=..): answers {results:[{t, type, d, e, cur}]} with the stand-in
 * market's symbols whose symbol or description contains the text, at most rows of them. A request
 * without an API key gets 401.
 *
 * <p>Run: {@code java standin.esignal.SymbolSearchServer [port]}; it prints the setting to start
 * the platform with (-Designal.url).
 */
public class SymbolSearchServer
{
  static final String PATH = "/search";
  private final HttpServer server;

  public SymbolSearchServer(int port) throws IOException
  {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext(PATH, this::handle);
  }

  public void start() { server.start(); }
  public void stop() { server.stop(0); }
  public int getPort() { return server.getAddress().getPort(); }
  /** The address the platform takes as -Designal.url. */
  public String getUrl() { return "http://127.0.0.1:" + getPort() + PATH; }

  private void handle(HttpExchange x) throws IOException
  {
    Map<String, String> q = new HashMap<>();
    String query = x.getRequestURI().getRawQuery();
    if (query != null)
      for (String p : query.split("&"))
      {
        int i = p.indexOf('=');
        if (i > 0) q.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
      }
    int status = 200;
    String reply;
    if (q.get("apikey") == null || q.get("apikey").isEmpty())
    {
      status = 401;
      reply = "{\"error\":\"API key required\"}";
    }
    else
    {
      int rows = q.containsKey("rows") ? Integer.parseInt(q.get("rows")) : 100;
      List<ESignalMarket.Symbol> found = ESignalMarket.search(q.get("s"), q.get("filter.type"), q.get("filter.exchange"));
      JSONArray results = new JSONArray();
      for (ESignalMarket.Symbol s : found.subList(0, Math.min(rows, found.size())))
      {
        JSONObject o = new JSONObject();
        o.put("t", s.symbol());
        o.put("type", s.type());
        o.put("d", s.description());
        o.put("e", s.exchange());
        o.put("cur", s.currency());
        results.put(o);
      }
      JSONObject o = new JSONObject();
      o.put("results", results);
      reply = o.toString();
    }
    byte[] body = reply.getBytes(StandardCharsets.UTF_8);
    x.getResponseHeaders().set("Content-Type", "application/json");
    x.sendResponseHeaders(status, body.length);
    try (OutputStream out = x.getResponseBody())
    {
      out.write(body);
    }
  }

  public static void main(String[] args) throws Exception
  {
    SymbolSearchServer s = new SymbolSearchServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
    s.start();
    System.out.println("eSignal symbol search stand-in running; start the platform with:");
    System.out.println("  -Designal.url=" + s.getUrl() + "   (eSignal login: a user of -Designal.users, by default demo / demo123)");
    Thread.currentThread().join();
  }
}
