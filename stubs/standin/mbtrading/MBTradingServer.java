package standin.mbtrading;

import java.io.IOException;

/**
 * Stand-in for the MB Trading servers as one process: the session-token service, the history
 * server, the quote server and the FIX order server, each on its own loopback port, sharing one
 * market and one set of users (demo / demo123 with accounts DEMO1 and DEMO2).
 *
 * <p>Run: {@code java standin.mbtrading.MBTradingServer [quotePort [fixPort]]}; it prints the
 * settings to start the platform with (-Dmbtrading.url, -Dmbtrading.quote.port,
 * -Dmbtrading.fix.host, -Dmbtrading.fix.port).
 */
public class MBTradingServer
{
  public final MBMarket market = new MBMarket();
  public final HistoryServer history;
  public final QuoteServer quotes;
  public final FixServer fix;
  public final TokenServer tokens;

  public MBTradingServer(int quotePort, int fixPort, long stepMs) throws IOException
  {
    history = new HistoryServer(market, 0);
    quotes = new QuoteServer(market, quotePort, stepMs);
    fix = new FixServer(market, fixPort, stepMs);
    tokens = new TokenServer(market, 0, "127.0.0.1", history.getAddress());
  }

  public void start()
  {
    history.start();
    quotes.start();
    fix.start();
    tokens.start();
  }

  public void stop()
  {
    tokens.stop();
    fix.stop();
    quotes.stop();
    history.stop();
  }

  /** The settings that point the platform at these servers. */
  public String getSettings()
  {
    return "-Dmbtrading.url=" + tokens.getUrl() + " -Dmbtrading.quote.port=" + quotes.getPort() + " -Dmbtrading.fix.host=127.0.0.1 -Dmbtrading.fix.port=" + fix.getPort();
  }

  public static void main(String[] args) throws Exception
  {
    MBTradingServer s = new MBTradingServer(args.length > 0 ? Integer.parseInt(args[0]) : 5020, args.length > 1 ? Integer.parseInt(args[1]) : 5443, 500);
    s.start();
    System.out.println("MB Trading stand-in running; start the platform with:");
    System.out.println("  " + s.getSettings());
    Thread.currentThread().join();
  }
}
