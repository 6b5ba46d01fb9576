/*
 * Starts local Zalvadex REST and streaming servers, points the three URL properties at their
 * ports, and logs in once with the API key and secret. All tests share that connection and
 * service, and stop logs out before stopping the servers. The tests look up markets by symbol and
 * exchange and check accounts and balances. They also compare history bars with the server's price
 * walk and check live tickers filled first from REST and then from the websocket stream. One test
 * checks that a streamed ticker resumes after a second login.
 */
package zalvadex;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanex.common.MWException;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.databean.Balance;
import com.melsanex.platform.databean.BalanceDirectory;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.service.AccountService;
import com.melsanex.platform.service.BarDataRequest;
import com.melsanex.platform.service.LoginCredentials;
import com.melsanex.platform.service.TickType;
import com.melsanex.platform.service.srvc.BaseService;
import com.melsanex.platform.service.srvc.ConnectionService;
import com.melsanex.platform.service.srvc.ServiceRegistry;

import bars.BaseBar;
import market.MarketTick;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.zalvadex.ZalvadexServer;

/** The Zalvadex jobs from the login, against the stand-in servers started on free ports. */
class ZalvadexServiceTest
{
  static ZalvadexServer server;
  static ConnectionService connection;
  static BaseService service;

  @BeforeAll
  static void login() throws Exception
  {
    server = new ZalvadexServer(0, 0, ZalvadexServer.DEFAULT_KEY, ZalvadexServer.DEFAULT_SECRET, 100);
    // The REST base, chart feed and websocket addresses all point at the local ports, and all are
    // set before the connection is fetched.
    System.setProperty("zalvadex.url", "http://127.0.0.1:" + server.getRestPort() + "/api/v1/");
    System.setProperty("zalvadex.chart.url", "http://127.0.0.1:" + server.getRestPort() + "/getjson/chart_feed/");
    System.setProperty("zalvadex.ws.url", "ws://127.0.0.1:" + server.getStreamPort() + "/socketcluster/");
    connection = ServiceRegistry.get(ServiceType.ZALVADEX);
    assertTrue(connection.login(credentials(ZalvadexServer.DEFAULT_SECRET), false));
    service = connection.getService();
  }

  @AfterAll
  static void stop()
  {
    connection.logout();
    server.stop();
  }

  static LoginCredentials credentials(String secret)
  {
    LoginCredentials c = new LoginCredentials();
    c.setApiKey(ZalvadexServer.DEFAULT_KEY);
    c.setApiSecret(secret);
    return c;
  }

  /**
   * Up to 100 checks, 50 ms apart, that end early once the condition holds, followed by a final
   * assertion.
   */
  static void waitFor(BooleanSupplier condition) throws InterruptedException
  {
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
    assertTrue(condition.getAsBoolean());
  }

  /**
   * Matches both symbol and exchange, since the same symbol may be listed on more than one
   * exchange. The found instrument is returned as is, without a copy.
   */
  static MWInstrument market(String symbol, String exchange)
  {
    for (Object o : service.findInstruments(symbol, null, null, null, null, false))
    {
      MWInstrument i = (MWInstrument) o;
      if (i.getSymbol().equals(symbol) && i.getExchange().equals(exchange)) return i;
    }
    return fail(symbol + " on " + exchange + " not found");
  }

  @Test
  void wrongSecretIsRefused()
  {
    // Uses a separate ConnectionService built with ZalvadexService::new, so the shared connection
    // stays logged in. Only the exception type is checked.
    assertThrows(MWException.class, () -> new ConnectionService(new ZalvadexConfig(), ZalvadexService::new).login(credentials("wrong"), false));
  }

  @Test
  void marketsOfEachExchangeAreFound()
  {
    MWInstrument btcEur = market("BTC/EUR", "BITS");
    // The currency is the quote side of the pair: EUR for BTC/EUR and BTC for ETH/BTC.
    assertEquals("EUR", btcEur.getCurrency());
    assertEquals(0.01, btcEur.getMinTick());
    assertEquals("BTC", market("ETH/BTC", "GDAX").getCurrency());
  }

  @Test
  void accountsAndBalancesAreListed()
  {
    ZalvadexAccount main = (ZalvadexAccount) service.getAccount("101");
    assertEquals("Main", main.getAccountName());
    assertEquals("GDAX", main.getExchangeName());
    assertTrue(main.isActive() && main.isTradeEnabled());
    assertEquals("Bitstamp", ((ZalvadexAccount) service.getAccount("102")).getExchangeName());
    assertTrue(AccountService.getVisibleAccounts().containsAll(List.of(main, service.getAccount("102"))), "the Accounts panel lists them");
    Balance usd = BalanceDirectory.get("101", "USD");
    // Account 101's USD balance is expected at 2500 available and 100 held.
    assertEquals(2500, usd.getAvailable());
    assertEquals(100, usd.getHeld());
    assertEquals("GDAX", usd.getExchange());
    assertEquals(0.5, BalanceDirectory.get("101", "BTC").getTotalBTC(), 1e-9);
  }

  @Test
  void barsComeInOrderWithHighAndCloseInPlace()
  {
    MWInstrument btcUsd = market("BTC/USD", "GDAX");
    // Two days back, aligned to a whole hour; for example, 14:20 becomes 14:00. Ten 30-minute bars
    // then run from end minus five hours to end.
    long end = System.currentTimeMillis() - 2 * 86400000L;
    end -= end % 3600000L;
    List bars = service.getBars2(new BarDataRequest(this, btcUsd, 30, true), end - 10 * 1800000L, end);
    assertEquals(10, bars.size());
    BaseBar first = (BaseBar) bars.get(0), last = (BaseBar) bars.get(9);
    assertEquals(end - 10 * 1800000L, first.getStartTime());
    assertEquals(end - 1800000L, last.getStartTime());
    // The last bar's close is compared, as a float within 0.01, with the server price one minute
    // before end.
    assertEquals((float) server.price("BTC/USD", end - 60000), last.getClose(), 0.01);
    assertTrue(last.getHigh() >= last.getClose() && last.getHigh() >= last.getOpen());
  }

  @Test
  void streamUpdatesTickerAndBookAndTradesAreKept() throws Exception
  {
    MWInstrument ethUsd = market("ETH/USD", "GDAX");
    LiveTicker t = LiveTicker.get(ethUsd);
    // With true, this ticker is expected to get five depth levels on each side, unlike the ticker
    // subscribed with false below.
    service.subscribe(t, true);
    // the REST ticker on subscribing, then trades and books from the stream
    assertTrue(t.getHigh() >= t.getLow() && t.getLow() > 0);
    // LAST_SIZE stays NaN until the first streamed trade, and the book must fill to five asks.
    waitFor(() -> !Double.isNaN(t.get(TickType.LAST_SIZE)) && t.getDepthBook().getAsks().size() == 5);
    assertEquals(5, t.getDepthBook().getBids().size());
    assertTrue(t.getBidPrice() < t.getAskPrice());
    assertEquals(t.getAskPrice(), t.getDepthBook().getAsks().get(0).getPrice(), 0.01);
    // A bar size of 0 is expected to return MarketTick objects rather than bars.
    List ticks = service.getBars2(new BarDataRequest(this, ethUsd, 0, true), 0, System.currentTimeMillis());
    assertFalse(ticks.isEmpty());
    assertTrue(((MarketTick) ticks.get(0)).getPrice() > 0);
    service.unsubscribe(t);
  }

  @Test
  void aStreamedTickerStreamsAgainAfterALoginAgain() throws Exception
  {
    LiveTicker t = LiveTicker.get(market("BTC/USD", "GDAX"));
    service.subscribe(t, true);
    waitFor(() -> t.getDepthBook().getAsks().size() == 5);
    // Logs in again with true while the ticker is still subscribed. Clearing the book afterwards
    // shows that the five asks come back from the new session, not from the old state.
    assertTrue(connection.login(credentials(ZalvadexServer.DEFAULT_SECRET), true));
    t.getDepthBook().clear();
    waitFor(() -> t.getDepthBook().getAsks().size() == 5);
    service.unsubscribe(t);
  }

  @Test
  void quoteOnlyTickerTakesBestLevelsWithoutBook() throws Exception
  {
    MWInstrument ltc = market("LTC/BTC", "BITS");
    LiveTicker t = LiveTicker.get(ltc);
    // With false, the best bid, best ask and a trade arrive, yet the depth book stays empty.
    service.subscribe(t, false);
    waitFor(() -> t.getBidPrice() > 0 && t.getAskPrice() > t.getBidPrice() && !Double.isNaN(t.get(TickType.LAST_SIZE)));
    assertTrue(t.getDepthBook().getAsks().isEmpty());
    service.unsubscribe(t);
  }
}
