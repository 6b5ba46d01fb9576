package standin.mbtrading;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the MB Trading session-token service (POST /secure/getquoteserverxml.aspx with the
 * form fields username and password). A known user gets an XML reply naming the quote server
 * (host) and the history server (host:port), and a new session token that expires in an hour
 * (New York time); anyone else gets an error element with a message.
 */
public class TokenServer
{
  static final String PATH = "/secure/getquoteserverxml.aspx";
  private final MBMarket market;
  private final HttpServer server;
  private final String quoteHost, histServer;

  public TokenServer(MBMarket market, int port, String quoteHost, String histServer) throws IOException
  {
    this.market = market;
    this.quoteHost = quoteHost;
    this.histServer = histServer;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext(PATH, this::handle);
  }

  public void start() { server.start(); }
  public void stop() { server.stop(0); }
  public int getPort() { return server.getAddress().getPort(); }
  /** The address the platform takes as -Dmbtrading.url. */
  public String getUrl() { return "http://127.0.0.1:" + getPort() + PATH; }

  private void handle(HttpExchange x) throws IOException
  {
    String reply;
    if (!"POST".equals(x.getRequestMethod())) reply = "<root><error message=\"POST expected\"/></root>";
    else
    {
      Map<String, String> form = parseForm(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      String user = form.get("username");
      if (market.login(user, form.get("password")) == null) reply = "<root><error message=\"Invalid user name or password\"/></root>";
      else
      {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        f.setTimeZone(MBMarket.EST);
        reply = "<root><logins quote_Server=\"" + quoteHost + "\" hist_server=\"" + histServer + "\" SessionToken=\"" + market.newToken(user)
            + "\" SessionTokenExpire=\"" + f.format(new Date(System.currentTimeMillis() + 3600000L)) + "\"/></root>";
      }
    }
    byte[] b = reply.getBytes(StandardCharsets.UTF_8);
    x.getResponseHeaders().set("Content-Type", "text/xml");
    x.sendResponseHeaders(200, b.length);
    try (OutputStream o = x.getResponseBody()) { o.write(b); }
  }

  static Map<String, String> parseForm(String s)
  {
    Map<String, String> m = new HashMap<>();
    if (s == null) return m;
    for (String kv : s.split("&"))
    {
      int i = kv.indexOf('=');
      if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
    }
    return m;
  }
}
