/*
 * Logs the registry's connection in against a FenlaBexServer whose level 1, level 2 and lookup
 * ports are free local ports, passed on through registry.* system properties. Because start sets
 * those properties, a login reads the ports of whichever server was started last. Tests that start
 * a second server or aim a port elsewhere set the properties back in finally, so later logins
 * reach the shared server again. The shared service checks quotes, the depth book and history,
 * while fresh ConnectionService instances check a refused port and a feed that closes.
 */
package fenlabex;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanex.common.MWException;
import com.melsanex.platform.common.ConnectionErrorCode;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.service.BarDataRequest;
import com.melsanex.platform.service.LoginCredentials;
import com.melsanex.platform.service.srvc.ConnectionService;
import com.melsanex.platform.service.srvc.ServiceRegistry;

import java.net.ServerSocket;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import bars.BaseBar;
import market.MarketTick;
import standin.fenlabex.FenlaBexServer;

/** The FenlaBex connection as the login opens it, against the stand-in feed client. */
class FenlaBexServiceTest
{
  /**
   * Started in login, shared by every test and stopped in stop.
   */
  static FenlaBexServer server;
  static FenlaBexService service;

  @BeforeAll
  static void login() throws Exception
  {
    server = start();
    ConnectionService c = ServiceRegistry.get(ServiceType.FENLABEX);
    // Empty credentials are enough, because the connection finds the server only through the port
    // properties.
    assertTrue(c.login(new LoginCredentials(), false));
    service = (FenlaBexService) c.getService();
  }

  /** A stand-in on free ports, which the registry settings point at. */
  static FenlaBexServer start() throws Exception
  {
    // Zero for each of the three ports gives free ones, which are read back after start.
    FenlaBexServer s = new FenlaBexServer(0, 0, 0, 100);
    s.start();
    System.setProperty("registry.Level1Port", "" + s.getLevel1Port());
    System.setProperty("registry.Level2Port", "" + s.getLevel2Port());
    System.setProperty("registry.LookupPort", "" + s.getLookupPort());
    return s;
  }

  @AfterAll
  static void stop() { server.stop(); }

  static void await(BooleanSupplier condition) throws InterruptedException
  {
    // Polls up to 100 times, 50 ms apart, then asserts a final time.
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
    assertTrue(condition.getAsBoolean());
  }

  static LiveTicker ticker(String sym)
  {
    // Registered under the logged-in service's info before the ticker is taken.
    return LiveTicker.get(MWInstrument.createAndRegister(new MWInstrument(sym, InstrumentType.STOCK, null, "USD", service.getServiceInfo())));
  }

  @Test
  void level1QuotesUpdateTheTicker() throws Exception
  {
    LiveTicker t = ticker("IBM");
    service.subscribe(t, false);
    // Waits for a tick and for an exchange on the instrument, which the level 1 data fills in.
    await(() -> t.getLastTick() != null && t.getInstrument().getExchange() != null);
    assertTrue(t.getBidPrice() < t.getAskPrice() && t.getDayVolume() > 0);
    assertTrue(List.of("NYSE", "NASDAQ").contains(t.getInstrument().getExchange()));
    // The ticker's last price equals the price of its last tick.
    assertEquals(t.getLastPrice(), t.getLastTick().getPrice());
    service.unsubscribe(t);
  }

  @Test
  void level2UpdatesTheDepthBook() throws Exception
  {
    LiveTicker t = ticker("MSFT");
    // Passing true asks for depth along with the quotes.
    service.subscribe(t, true);
    // Waits until the book holds five levels on each side.
    await(() -> t.getDepthBook().getBids().size() == 5 && t.getDepthBook().getAsks().size() == 5);
    assertTrue(t.getDepthBook().getBids().get(0).getPrice() < t.getDepthBook().getAsks().get(0).getPrice());
    service.unsubscribe(t);
  }

  @Test
  void historyLoadsAsBarsAndTicks()
  {
    MWInstrument ibm = ticker("IBM").getInstrument();
    long now = System.currentTimeMillis();
    List daily = service.getBars2(new BarDataRequest(this, ibm, 1440, true), now - 14 * 86400000L, now);
    assertTrue(daily.size() >= 8 && daily.size() <= 11, "bars: " + daily.size());
    List fives = service.getBars2(new BarDataRequest(this, ibm, 5, true), now - 3600000L, now);
    // Sixty minutes of five-minute bars is 3600000 / 300000 = 12 bars, or 13 when the window
    // starts inside a bar.
    assertTrue(fives.size() >= 12 && fives.size() <= 13, "bars: " + fives.size());
    assertEquals(300000L, ((BaseBar) fives.get(1)).getStartTime() - ((BaseBar) fives.get(0)).getStartTime());
    List ticks = service.getBars2(new BarDataRequest(this, ibm, 0, true), now - 10000L, now);
    // A ten-second tick window must hold at least 39 ticks.
    assertTrue(ticks.size() >= 39, "ticks: " + ticks.size());
    MarketTick q = (MarketTick) ticks.get(0);
    // The first tick carries its quote, with the trade price strictly between the bid and the ask.
    assertTrue(q.getBidPrice() < q.getPrice() && q.getPrice() < q.getAskPrice());
    // The first day after the epoch has no daily bars.
    assertTrue(service.getBars2(new BarDataRequest(this, ibm, 1440, true), 0, 86400000L).isEmpty());
  }

  @Test
  void aRefusedPortSaysWhy() throws Exception
  {
    // The current port is saved so that finally can restore it whatever the outcome.
    String l1 = System.getProperty("registry.Level1Port");
    // The port of a socket that has just closed: nothing listens there, so the level 1 socket
    // cannot connect.
    try (ServerSocket s = new ServerSocket(0)) { System.setProperty("registry.Level1Port", "" + s.getLocalPort()); }
    try
    {
      ConnectionService c = new ConnectionService(new ServiceDescriptor(), FenlaBexService::new);
      MWException e = assertThrows(MWException.class, () -> c.login(new LoginCredentials(), false));
      // Login reports that failure as E_FENLABEX_CREATE_SOCKETS.
      assertTrue(e.isError(ConnectionErrorCode.E_FENLABEX_CREATE_SOCKETS), e.getMessage());
    }
    finally
    {
      System.setProperty("registry.Level1Port", l1);
    }
  }

  @Test
  void aClosedFeedIsReportedDisconnected() throws Exception
  {
    // start aims all three properties at this second server, so the login below connects to it and
    // not to the shared one.
    FenlaBexServer other = start();
    try
    {
      ConnectionService c = new ConnectionService(new ServiceDescriptor(), FenlaBexService::new);
      assertTrue(c.login(new LoginCredentials(), false));
      other.stop();
      // The service must notice the closed feed by itself and then report that it is not
      // connected.
      await(() -> !c.getService().isConnected());
    }
    finally
    {
      // Restores the shared server's ports for the tests that follow.
      System.setProperty("registry.Level1Port", "" + server.getLevel1Port());
      System.setProperty("registry.Level2Port", "" + server.getLevel2Port());
      System.setProperty("registry.LookupPort", "" + server.getLookupPort());
    }
  }
}
