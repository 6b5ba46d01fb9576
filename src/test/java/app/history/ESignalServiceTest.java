/*
 * Tests ESignalService end to end after a login through ServiceRegistry, with a local
 * SymbolSearchServer on a free port answering symbol searches. The @BeforeAll method sets system
 * properties, starts the server, logs in once and keeps the connection and service in static
 * fields that every test shares. The drop-and-logout test carries the highest @Order, so it runs
 * after all unannotated tests, because it ends that shared session. Small helpers build
 * credentials and poll a condition until it holds.
 */
package app.history;

import static org.junit.jupiter.api.Assertions.*;

import com.esignal.jstandard.managers.ResourceManager;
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

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import bars.BaseBar;
import market.MarketTick;
import standin.esignal.SymbolSearchServer;

/** The eSignal connection as the login opens it, against the stand-in SDK and symbol search. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ESignalServiceTest
{
  /**
   * Set once in login() and read by every test; no test makes its own session except the
   * refused-login one.
   */
  static SymbolSearchServer search;
  static ConnectionService connection;
  static ESignalService service;

  @BeforeAll
  static void login() throws Exception
  {
    // Set before the server starts and the login runs, so anything reading it while connecting
    // sees 100.
    System.setProperty("esignal.quote.ms", "100");
    // Port 0 lets the server take any free port; its actual URL is then published through
    // esignal.url for the service to use.
    search = new SymbolSearchServer(0);
    search.start();
    System.setProperty("esignal.url", search.getUrl());
    connection = ServiceRegistry.get(ServiceType.ESIGNAL);
    assertTrue(connection.login(credentials("demo", "demo123"), false));
    // The registry's connection hands back the service it logged in, which the tests call
    // directly.
    service = (ESignalService) connection.getService();
  }

  @AfterAll
  static void stop() { search.stop(); }

  static LoginCredentials credentials(String user, String password)
  {
    LoginCredentials c = new LoginCredentials();
    c.setUsername(user);
    c.setPassword(password);
    return c;
  }

  static void await(BooleanSupplier condition) throws InterruptedException
  {
    // Polls up to 100 times at 50 ms, about 5 s, then asserts once more so a condition that never
    // held fails the test.
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
    assertTrue(condition.getAsBoolean());
  }

  @Test
  void refusedLoginSaysWhy()
  {
    // A separate ConnectionService, so the refused login leaves the shared, logged-in one
    // untouched.
    ConnectionService c = new ConnectionService(new ServiceDescriptor(), ESignalService::new);
    MWException e = assertThrows(MWException.class, () -> c.login(credentials("demo", "wrong"), false));
    assertTrue(e.isError(ConnectionErrorCode.E_ESIGNAL_INVALID_USERNAME_PASSWORD), e.getMessage());
    // A refused login keeps no service behind.
    assertNull(c.getService());
  }

  @Test
  void searchFindsSymbolsOfTheType()
  {
    // An empty search text filtered by FUTURE yields exactly two symbols, the first with
    // underlying ES.
    List found = service.findInstruments("", null, InstrumentType.FUTURE, null, null, false);
    assertEquals(2, found.size());
    MWInstrument es = (MWInstrument) found.get(0);
    assertEquals(InstrumentType.FUTURE, es.getType());
    assertEquals("ES", es.getUnderlying());
    // Lowercase "ibm" still resolves to IBM, so the lookup ignores case.
    MWInstrument ibm = service.lookupInstrument("ibm", null, null, null);
    assertEquals("IBM", ibm.getSymbol());
    assertEquals("NYSE", ibm.getExchange());
    // An unknown symbol gives null rather than an exception.
    assertNull(service.lookupInstrument("XYZ", null, null, null));
  }

  @Test
  void quotesAndDepthUpdateTheTicker() throws Exception
  {
    LiveTicker t = LiveTicker.get(service.lookupInstrument("AAPL", null, null, null));
    service.subscribe(t, true);
    // Waits on three separate feeds: a trade price, a tick and at least one bid level.
    await(() -> t.getLastPrice() > 0 && t.getLastTick() != null && !t.getDepthBook().getBids().isEmpty());
    assertTrue(t.getBidPrice() < t.getAskPrice());
    assertEquals(5, t.getDepthBook().getAsks().size());
    assertTrue(t.getDepthBook().getBids().get(0).getPrice() < t.getDepthBook().getAsks().get(0).getPrice());
    service.unsubscribe(t);
  }

  @Test
  void barsAndTicksLoad()
  {
    MWInstrument ibm = service.lookupInstrument("IBM", null, null, null);
    long now = System.currentTimeMillis();
    // A bar size of 1440 minutes asks for daily bars; a ten-day window allows 9 to 11 bars
    // depending on where the edges fall.
    List daily = service.getBars2(new BarDataRequest(this, ibm, 1440, true), now - 10 * 86400000L, now);
    assertTrue(daily.size() >= 9 && daily.size() <= 11, "bars: " + daily.size());
    assertTrue(((BaseBar) daily.get(0)).getStartTime() < ((BaseBar) daily.get(1)).getStartTime());
    // Five-minute bars over 3,600,000 ms, one hour, make 12 bars, with one either way allowed for
    // the edges.
    List fives = service.getBars2(new BarDataRequest(this, ibm, 5, true), now - 3600000L, now);
    assertTrue(fives.size() >= 11 && fives.size() <= 13, "bars: " + fives.size());
    assertEquals(5, ((BaseBar) fives.get(0)).getBarSize().getIntervalMinutes());
    // Bar size 0 asks for ticks; the last 60 s must hold at least eight.
    List ticks = service.getBars2(new BarDataRequest(this, ibm, 0, true), now - 60000L, now);
    assertTrue(ticks.size() >= 8, "ticks: " + ticks.size());
    MarketTick q = (MarketTick) ticks.stream().filter(o -> ((MarketTick) o).getBidPrice() > 0).findFirst().get();
    // A tick's price is the instrument-rounded midpoint, e.g. bid 100 and ask 100.5 give 100.25.
    assertEquals(ibm.round((q.getBidPrice() + q.getAskPrice()) / 2), q.getPrice());
  }

  @Test
  void noDataIsEmptyButAnUnknownSymbolFails()
  {
    MWInstrument ibm = service.lookupInstrument("IBM", null, null, null);
    // A window from 0 to one year covers only the first year of the epoch, which has no data, so
    // the result is an empty list rather than an error.
    assertTrue(service.getBars2(new BarDataRequest(this, ibm, 1440, true), 0, 86400000L * 365).isEmpty());
    // NOPE is registered locally but unknown to the server, so loading its bars fails with
    // E_LOAD_DATA and a message naming it.
    MWInstrument bad = MWInstrument.createAndRegister(new MWInstrument("NOPE", InstrumentType.STOCK, "NYSE", "USD", service.getServiceInfo()));
    MWException e = assertThrows(MWException.class, () -> service.getBars2(new BarDataRequest(this, bad, 1440, true), 0, System.currentTimeMillis()));
    assertTrue(e.isError(ConnectionErrorCode.E_LOAD_DATA) && e.getMessage().contains("NOPE"), e.getMessage());
    assertFalse(service.validateInstrument(bad));
    // assertTimeout returns the supplier's result, so this both limits the check to 10 s and
    // asserts it is true.
    assertTrue(assertTimeout(Duration.ofSeconds(10), () -> service.validateInstrument(ibm)));
  }

  @Test
  @Order(Integer.MAX_VALUE)
  void aDroppedConnectionIsMadeAgainAndALogoutIsNot() throws Exception
  {
    LiveTicker t = LiveTicker.get(service.lookupInstrument("MSFT", null, null, null));
    service.subscribe(t, false);
    // A first tick proves the subscription is live before the connection is dropped.
    await(() -> t.getLastTick() != null);
    ResourceManager.dropAll();
    long dropped = System.currentTimeMillis();
    // A tick stamped more than 500 ms after the drop shows the feed came back without the test
    // subscribing again.
    await(() -> t.getLastTick().getTime() > dropped + 500);
    assertTrue(service.isConnected());
    connection.logout();
    // Gives the logout 300 ms to take effect before checking the state.
    Thread.sleep(300);
    assertFalse(service.isConnected());
    long last = t.getLastTick().getTime();
    Thread.sleep(500);
    // No newer tick after 500 ms shows the logout was not followed by a reconnect.
    assertEquals(last, t.getLastTick().getTime());
  }
}
