/*
 * Runs the registry's connection against an EvveRenServer on a free local port, and checks a
 * refused login, symbol lookup, live quotes, bar and tick history, and news. login starts the
 * server once and points both the evveren.url property and the credentials at its port. It keeps
 * the logged-in service in a static field that every later test shares. Tests that need their own
 * link build a ConnectionService or an EvveRenService directly, which leaves the shared login
 * untouched.
 */
package evveren;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanex.common.MWException;
import com.melsanex.platform.common.ConnectionErrorCode;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.NewsDirectory;
import com.melsanex.platform.service.BarDataRequest;
import com.melsanex.platform.service.ConnectionInfo;
import com.melsanex.platform.service.LoginCredentials;
import com.melsanex.platform.service.srvc.ConnectionService;
import com.melsanex.platform.service.srvc.ServiceRegistry;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import bars.BaseBar;
import market.MarketTick;
import standin.evveren.EvveRenServer;

/** The EvveRen connection as the login opens it, against the stand-in line server. */
class EvveRenServiceTest
{
  /**
   * Started once in login, shared by every test and stopped once in stop.
   */
  static EvveRenServer server;
  static EvveRenService service;

  @BeforeAll
  static void login() throws Exception
  {
    server = new EvveRenServer(0, 100);
    server.start();
    // The port is known only after start, so the property and the credentials are both built from
    // getPort.
    System.setProperty("evveren.url", "127.0.0.1:" + server.getPort());
    ConnectionService c = ServiceRegistry.get(ServiceType.EVVEREN);
    assertTrue(c.login(credentials("127.0.0.1:" + server.getPort()), false));
    // The cast holds only if the registry's connection built an EvveRenService, whose own methods
    // the tests call.
    service = (EvveRenService) c.getService();
  }

  @AfterAll
  static void stop() { server.stop(); }

  static LoginCredentials credentials(String server)
  {
    LoginCredentials c = new LoginCredentials();
    c.setServer(server);
    return c;
  }

  /**
   * Polls up to 100 times, 50 ms apart, which is about five seconds, then asserts once more so a
   * condition that never holds fails the test.
   */
  static void await(BooleanSupplier condition) throws InterruptedException
  {
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
    assertTrue(condition.getAsBoolean());
  }

  static MWInstrument stock(String sym)
  {
    // Registered under the logged-in service's info, so that later lookups by symbol and service
    // type return this object.
    return MWInstrument.createAndRegister(new MWInstrument(sym, InstrumentType.STOCK, null, "USD", service.getServiceInfo()));
  }

  @Test
  void aRefusedConnectionSaysWhy() throws Exception
  {
    int closed;
    // Binding port 0 and closing the socket at once leaves a port number with nothing listening,
    // so the login is refused.
    try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
    // A fresh ConnectionService rather than the registry's, so this failure cannot disturb the
    // shared login.
    ConnectionService c = new ConnectionService(new ServiceDescriptor(), EvveRenService::new);
    MWException e = assertThrows(MWException.class, () -> c.login(credentials("127.0.0.1:" + closed), false));
    assertTrue(e.isError(ConnectionErrorCode.E_CONNECTION_FAILED), e.getMessage());
    // A failed login keeps no service object.
    assertNull(c.getService());
  }

  @Test
  void theLookupRegistersTheExactMatchAndNotFoundIsNoResultAtOnce()
  {
    // The selector asks on the UI thread: the reply is waited for, not the timeout.
    MWInstrument aapl = assertTimeout(java.time.Duration.ofSeconds(5), () -> service.findInstrument("AAPL", null, null, null));
    // The lookup returns the very object now registered for the symbol and this service type.
    assertSame(aapl, MWInstrument.get("AAPL", ServiceType.EVVEREN));
    // An unknown symbol yields null inside the same five-second bound.
    assertNull(assertTimeout(java.time.Duration.ofSeconds(5), () -> service.findInstrument("NOPEX", null, null, null)));
  }

  @Test
  void eachQuoteLineUpdatesTheTickerOnce() throws Exception
  {
    LiveTicker t = LiveTicker.get(stock("IBM"));
    service.subscribe(t, false);
    List<MarketTick> ticks = new ArrayList<>();
    // Each pass clears the list and then reads every tick from time 0, so the size is the ticker's
    // current total and not a sum over passes; it waits for five trades.
    await(() -> { ticks.clear(); t.forEachTick(0, Long.MAX_VALUE, true, ticks::add); return ticks.size() >= 5; });
    // The snapshot (QS) is no trade; each QU line after it is at most one.
    assertTrue(ticks.size() <= server.getQuoteLines("IBM"), ticks.size() + " trades for " + server.getQuoteLines("IBM") + " lines");
    // The same quote lines set a bid below the ask and a positive day volume.
    assertTrue(t.getBidPrice() < t.getAskPrice() && t.getDayVolume() > 0);
    service.unsubscribe(t);
  }

  @Test
  void historyLoadsAsBarsAndTicks()
  {
    MWInstrument ibm = stock("IBM");
    long now = System.currentTimeMillis();
    // Fourteen calendar days back must give between 8 and 11 daily bars.
    List daily = service.getBars2(new BarDataRequest(this, ibm, 1440, true), now - 14 * 86400000L, now);
    assertTrue(daily.size() >= 8 && daily.size() <= 11, "bars: " + daily.size());
    BaseBar d = (BaseBar) daily.get(0);
    // The first bar passes the instrument's validity check, and bars come oldest first.
    assertTrue(d.isValid(ibm) && d.getStartTime() < ((BaseBar) daily.get(1)).getStartTime());
    // Bar size 0 asks for ticks, here for the last 30 seconds.
    List ticks = service.getBars2(new BarDataRequest(this, ibm, 0, true), now - 30000L, now);
    assertFalse(ticks.isEmpty());
    float hi = 0, lo = Float.MAX_VALUE;
    for (Object o : ticks) { hi = Math.max(hi, ((MarketTick) o).getPrice()); lo = Math.min(lo, ((MarketTick) o).getPrice()); }
    assertTrue(hi > lo, "ticks carry the seconds' highs and lows");
  }

  @Test
  void aSecondOfThreePricesEndsAtTheThirdOne() throws Exception
  {
    // A server whose every second is O10 H12 L9 C10: the ticks are the open, the low, then the high.
    try (ServerSocket ss = new ServerSocket(0))
    {
      // Serves one connection only: every line starting with QH is echoed back with one fixed
      // second appended, and every other line goes unanswered.
      Thread.ofVirtual().start(() -> {
        try (Socket s = ss.accept(); BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream())); PrintWriter out = new PrintWriter(s.getOutputStream(), true))
        {
          for (String l; (l = in.readLine()) != null; ) if (l.startsWith("QH ")) out.println(l + ":M01/05/2026|F10:00:00|O10|H12|L9|T10|V9");
        }
        catch (Exception e) { }
      });
      EvveRenService s = new EvveRenService();
      ConnectionInfo info = new ConnectionInfo();
      info.setServer("127.0.0.1:" + ss.getLocalPort());
      // Connected by hand to this socket, outside the registry and the shared login.
      s.connect(info, false);
      // The range is 0 to 1000 ms, and the thread's one second is all the server sends.
      List ticks = s.getTickData(new BarDataRequest(this, stock("TST"), 0, true), 0, 1000);
      s.disconnect();
      // One second gives three ticks, 10 then 9 then 12, and its T10 field adds no fourth.
      assertEquals(List.of(10f, 9f, 12f), ticks.stream().map(o -> ((MarketTick) o).getPrice()).toList());
    }
  }

  @Test
  void newsArrivesForTheSymbol()
  {
    LiveTicker t = LiveTicker.get(stock("MSFT"));
    // Loading for the ticker adds stories to the global NewsDirectory, and the filter keeps only
    // this symbol's.
    service.loadNews(t, 0);
    List<NewsDirectory.Story> stories = NewsDirectory.getAll().stream().filter(n -> n.symbol().equals("MSFT")).toList();
    // Exactly ten stories; each text2 names the symbol followed by rises or falls, and each has a
    // positive time.
    assertEquals(10, stories.size());
    assertTrue(stories.stream().allMatch(n -> n.text2().matches("MSFT (rises|falls) .*") && n.time() > 0), stories.toString());
  }
}
