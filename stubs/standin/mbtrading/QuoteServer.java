/*
 * Serves a line protocol on a loopback port: an accept thread starts one daemon thread per
 * connection, and that thread requires an L| login checked by market.loginHashed before it
 * registers the client in clients. Once registered, the client's S| and U| lines only add or
 * remove entries in its streamed map, while 9| and H| lines are answered at once. A single timer
 * thread runs step every stepMs and sends each registered client a quote line and a trade line for
 * every streamed symbol, flipping the map's flag so that only the first trade carries 20011. The
 * timer and the connection thread write to the same socket, so send is synchronized.
 */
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
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the MB Trading quote server: a line protocol, one message a line, TYPE|k=v;k=v.
 * The client logs in with L|100=user;133=SHA-256 of the password and is answered G| (or D| with
 * the reason in 103). 9| is echoed (keep-alive). S|1003=SYM;2000=.. streams the symbol: a 1|
 * quote line (2002 bid .. 2015 date) and a 2| trade line (2016 time, 2018 price, 2019 size, the
 * first marked 2017=20011 as the snapshot) at each step of the market; U|1003=SYM stops it.
 * H|1003=SYM is answered with the symbol's definition N| (2021 description, 2022 group, 2026
 * currency). Prices come from the market's walk at the time sent.
 */
public class QuoteServer
{
  private final MBMarket market;
  private final ServerSocket server;
  private final long stepMs;
  private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, "MB quote stand-in");
    t.setDaemon(true);
    return t;
  });
  private final Set<Client> clients = ConcurrentHashMap.newKeySet();

  private class Client
  {
    final Socket socket;
    final PrintWriter out;
    final Map<String, Boolean> streamed = new ConcurrentHashMap<>(); // symbol -> snapshot sent

    Client(Socket s) throws IOException
    {
      socket = s;
      out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8);
    }

    synchronized void send(String line) { out.print(line + "\n"); out.flush(); }
  }

  public QuoteServer(MBMarket market, int port, long stepMs) throws IOException
  {
    this.market = market;
    this.stepMs = stepMs;
    server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
  }

  public int getPort() { return server.getLocalPort(); }

  public void start()
  {
    Thread t = new Thread(this::accept, "MB quote stand-in accept");
    t.setDaemon(true);
    t.start();
    timer.scheduleAtFixedRate(this::step, stepMs, stepMs, TimeUnit.MILLISECONDS);
  }

  public void stop()
  {
    timer.shutdownNow();
    try { server.close(); } catch (IOException ignore) { }
    for (Client c : clients) try { c.socket.close(); } catch (IOException ignore) { }
  }

  private void accept()
  {
    while (!server.isClosed())
    {
      try
      {
        Socket s = server.accept();
        Thread t = new Thread(() -> serve(s), "MB quote stand-in client");
        t.setDaemon(true);
        t.start();
      }
      catch (IOException e)
      {
        return;
      }
    }
  }

  private void serve(Socket s)
  {
    Client c = null;
    try (s; BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)))
    {
      c = new Client(s);
      String line = in.readLine();
      Map<String, String> f = line == null ? Map.of() : fields(line);
      if (line == null || !line.startsWith("L|") || market.loginHashed(f.get("100"), f.get("133")) == null)
      {
        c.send("D|103=Invalid user name or password");
        return;
      }
      c.send("G|100=" + f.get("100"));
      clients.add(c);
      while ((line = in.readLine()) != null)
      {
        f = fields(line);
        String sym = f.get("1003");
        if (line.startsWith("9|")) c.send("9|");
        else if (sym == null) continue;
        else if (line.startsWith("S|")) c.streamed.putIfAbsent(sym, false);
        else if (line.startsWith("U|")) c.streamed.remove(sym);
        else if (line.startsWith("H|"))
          c.send("N|1003=" + sym + ";2021=" + sym + " " + (MBMarket.isForex(sym) ? "Currency Pair" : "Security") + ";2022=" + MBMarket.group(sym) + ";2026=USD");
      }
    }
    catch (IOException ignore)
    {
    }
    finally
    {
      clients.remove(c);
    }
  }

  /** Sends each streamed symbol's quote and trade at the time. */
  private void step()
  {
    long now = System.currentTimeMillis();
    SimpleDateFormat d = new SimpleDateFormat("MM/dd/yyyy"), t = new SimpleDateFormat("HH:mm:ss");
    d.setTimeZone(MBMarket.EST);
    t.setTimeZone(MBMarket.EST);
    for (Client c : clients)
      for (Map.Entry<String, Boolean> e : c.streamed.entrySet())
      {
        String sym = e.getKey();
        double[] s = market.session(sym, now);
        c.send("1|1003=" + sym + ";2002=" + MBMarket.round(sym, market.bid(sym, now)) + ";2003=" + MBMarket.round(sym, market.ask(sym, now))
            + ";2004=" + MBMarket.round(sym, s[3]) + ";2005=" + (100 + now / stepMs % 9 * 100) + ";2006=" + (100 + now / stepMs % 7 * 100)
            + ";2007=100;2008=" + MBMarket.round(sym, s[1]) + ";2009=" + MBMarket.round(sym, s[2]) + ";2010=" + MBMarket.round(sym, s[0])
            + ";2011=" + MBMarket.round(sym, s[0]) + ";2012=" + (long) s[4] + ";2014=" + t.format(new Date(now)) + ";2015=" + d.format(new Date(now)));
        c.send("2|1003=" + sym + ";2016=" + t.format(new Date(now)) + ":000;2017=" + (e.getValue() ? "0" : "20011") + ";2018="
            + MBMarket.round(sym, s[3]) + ";2019=100");
        e.setValue(true);
      }
  }

  static Map<String, String> fields(String line)
  {
    Map<String, String> m = new LinkedHashMap<>();
    int i = line.indexOf('|');
    for (String kv : line.substring(i + 1).split(";"))
    {
      int j = kv.indexOf('=');
      if (j > 0) m.put(kv.substring(0, j), kv.substring(j + 1));
    }
    return m;
  }
}
