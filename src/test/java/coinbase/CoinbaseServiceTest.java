/*
 * Exercises the Coinbase service end to end against a CoinbaseServer running in the same JVM. A
 * single login in login() is shared by every test through the static server, service and btcUsd
 * fields. Orders are placed and changed through AccountService, as the trading panels do. The
 * results are then checked in two places: at the server through getOrder and getBalance, and in
 * the client's OrderDirectory, Positions and BalanceDirectory. The user stream updates the client
 * side later, so waitFor polls for it. stop() shuts down AccountService and then the server.
 */
package coinbase;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanex.platform.common.Enums.OrderStatus;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.databean.BalanceDirectory;
import com.melsanex.platform.databean.Executions;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.Positions;
import com.melsanex.platform.service.AccountService;
import com.melsanex.platform.service.BarDataRequest;
import com.melsanex.platform.service.LoginCredentials;
import com.melsanex.platform.service.TickType;
import com.melsanex.platform.service.srvc.BaseService;
import com.melsanex.platform.service.srvc.ConnectionService;
import com.melsanex.platform.service.srvc.ServiceRegistry;

import bars.BaseBar;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.coinbase.CoinbaseServer;

/** The Coinbase jobs once logged in, against the stand-in server started on a free port. */
class CoinbaseServiceTest
{
  static CoinbaseServer server;
  static BaseService service;
  static MWInstrument btcUsd;

  @BeforeAll
  static void login() throws Exception
  {
    // Port 0 lets the system pick a free port. The server is given the same key, secret and
    // passphrase constants that the login sends below, so the login matches them.
    server = new CoinbaseServer(0, CoinbaseServer.DEFAULT_KEY, CoinbaseServer.DEFAULT_SECRET, CoinbaseServer.DEFAULT_PASSPHRASE, 100);
    server.start();
    // The login below relies on these two properties already being set. They carry this server's
    // REST and websocket addresses, which are only known once start() has bound the port.
    System.setProperty("coinbase.url", server.getUrl());
    System.setProperty("coinbase.ws.url", server.getWsUrl());
    LoginCredentials c = new LoginCredentials();
    c.setApiKey(CoinbaseServer.DEFAULT_KEY);
    c.setApiSecret(CoinbaseServer.DEFAULT_SECRET);
    c.setPassword(CoinbaseServer.DEFAULT_PASSPHRASE);
    c.setServer("LIVE");
    ConnectionService cs = ServiceRegistry.get(ServiceType.COINBASE);
    assertTrue(cs.login(c, false));
    service = cs.getService();
    btcUsd = MWInstrument.getByKey("BTC/USD.COINBASE");
    // a streamed ticker brings the product's user channel (order messages) with it
    LiveTicker t = LiveTicker.get(btcUsd);
    service.subscribe(t, false);
    // Blocks until the first last price arrives, so the streams are live before any test runs.
    // LAST_PRICE reads NaN until then.
    waitFor(() -> !Double.isNaN(t.get(TickType.LAST_PRICE)));
  }

  @AfterAll
  static void stop()
  {
    AccountService.shutdown();
    server.stop();
  }

  /**
   * Polls every 50 ms up to 100 times, about 5 s. It then asserts once more, so a timeout fails
   * the test instead of returning quietly.
   */
  static void waitFor(BooleanSupplier condition) throws InterruptedException
  {
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
    assertTrue(condition.getAsBoolean());
  }

  /** An order of the account, made and sent as the trading panels do. */
  static MWOrder place(OrderType type, float qty, float limit)
  {
    // The account is looked up by the API key, which accountsAndBalancesAreListed shows is also
    // the account ID. With true, a fill raises the position by the quantity, which
    // filledOrderGivesFillAndPosition expects. The time in force is always GTC.
    MWOrder o = AccountService.createOrder(LiveTicker.get(btcUsd), service.getAccount(CoinbaseServer.DEFAULT_KEY), true, type, qty, limit, TIF.GTC);
    AccountService.placeOrder(o, null);
    return o;
  }

  static long listed(String orderId)
  {
    // Gives 1 when the order is listed once and 0 when it is gone. A count above 1 would mean it
    // was listed twice.
    return OrderDirectory.getAllOrders().stream().filter(o -> orderId.equals(o.getOrderId())).count();
  }

  @Test
  void accountsAndBalancesAreListed()
  {
    service.loadAccounts();
    assertEquals(1, service.getAccounts().size());
    assertEquals(CoinbaseServer.DEFAULT_KEY, service.getAccounts().get(0).getAccountID());
    var usd = BalanceDirectory.get(CoinbaseServer.DEFAULT_KEY, "USD");
    // Available is the server's first balance value less its second. For example, 1000 with 100
    // held gives 900. The tolerance of 0.01 allows for float rounding.
    assertEquals(server.getBalance("USD")[0] - server.getBalance("USD")[1], usd.getAvailable(), 0.01);
    assertNull(BalanceDirectory.get(CoinbaseServer.DEFAULT_KEY, "BAT"), "zero balances are left out");
  }

  @Test
  void orderPlacedModifiedAndCancelledAtTheServer() throws Exception
  {
    // The server already holds the order as open when placeOrder returns. The client's copy
    // reaches SUBMITTED only after the user stream reports it.
    MWOrder o = place(OrderType.LMT, 0.01f, 1000f);
    String first = o.getOrderId();
    assertEquals("open", server.getOrder(first).str("status"));
    // the user stream's messages for the order update it rather than list it twice
    waitFor(() -> o.getStatus() == OrderStatus.SUBMITTED && listed(first) == 1);

    o.setAdjustedLimitPrice(1100f);
    AccountService.modifyOrder(o);
    // A modify gives the order a new ID. The server drops the first order and keeps the second at
    // the new price, which it formats to two decimals, so 1100f becomes "1100.00".
    String second = o.getOrderId();
    assertNull(server.getOrder(first));
    assertEquals("1100.00", server.getOrder(second).str("price"));
    // The directory must move the entry to the new ID rather than keep both IDs.
    waitFor(() -> listed(second) == 1 && listed(first) == 0);

    AccountService.cancelOrder(o);
    assertNull(server.getOrder(second));
    // The status is checked without waiting, so cancelOrder has already set CANCELED when it
    // returns.
    assertEquals(OrderStatus.CANCELED, o.getStatus());
    Thread.sleep(1000);   // the user stream's last messages about the order come in first
    // Rebuilds the list from the server after the stream has settled. The cancelled order must not
    // come back.
    service.loadOrders2();
    assertEquals(0, listed(second), "the reloaded order list holds what the server holds");
  }

  @Test
  void filledOrderGivesFillAndPosition() throws Exception
  {
    // The whole class shares the account, so the test checks the change in position rather than an
    // absolute value.
    float before = Positions.getPosition(btcUsd, CoinbaseServer.DEFAULT_KEY);
    MWOrder o = place(OrderType.MKT, 0.02f, 0);
    // the fill comes through the user stream: the order is filled and the position moves by it
    waitFor(() -> o.isFilled() && Math.abs(Positions.getPosition(btcUsd, CoinbaseServer.DEFAULT_KEY) - (before + 0.02f)) < 1e-6);
    // Reads the fills again from the server. The match requires the same order ID, exactly 0.02f
    // and the same instrument instance.
    service.loadExecutions();
    var fills = Executions.byAccount(service.getAccount(CoinbaseServer.DEFAULT_KEY));
    assertTrue(fills.stream().anyMatch(e -> o.getOrderId().equals(e.getOrderID()) && e.getQuantity() == 0.02f && e.getMWInstrument() == btcUsd));
    service.loadAccounts();
    // The tolerance is 1e-6 here instead of 0.01, so a balance rounded to cents would fail.
    assertEquals(server.getBalance("USD")[0] - server.getBalance("USD")[1], BalanceDirectory.get(CoinbaseServer.DEFAULT_KEY, "USD").getAvailable(), 1e-6, "the balance after the fill keeps every digit");
  }

  @Test
  void candlesLoadAsBars()
  {
    long now = System.currentTimeMillis();
    // Asks for the last two hours. The checks below expect 5-minute bars, so 120 / 5 gives at
    // least 24 bars.
    List<BaseBar> bars = service.getBars2(new BarDataRequest(null, btcUsd, 5, true), now - 2 * 3600000L, now);
    assertTrue(bars.size() >= 24);
    for (int i = 1; i < bars.size(); i++)
    {
      // Every start is exactly 300000 ms after the one before. That rules out gaps, duplicates and
      // bars out of order.
      assertEquals(300000L, bars.get(i).getStartTime() - bars.get(i - 1).getStartTime());
      assertTrue(bars.get(i).isValid(btcUsd));
    }
    // No bar may start after the request's end time.
    assertTrue(bars.get(bars.size() - 1).getStartTime() <= now);
  }

  @Test
  void bookSnapshotAndLiveMessagesUpdateTickerAndDepth() throws Exception
  {
    LiveTicker t = LiveTicker.get(MWInstrument.getByKey("ETH/BTC.COINBASE"));
    // The depth sizes are checked with no wait, so the 10-level snapshot must already be in place
    // when subscribe returns.
    service.subscribe(t, true);
    assertEquals(10, t.getDepthBook().getBids().size(), "the book snapshot is read first");
    assertEquals(10, t.getDepthBook().getAsks().size());
    // Waits for a first trade and an uncrossed top of book, with the best bid below the best ask.
    waitFor(() -> !Double.isNaN(t.get(TickType.LAST_PRICE)) && t.get(TickType.BID_PRICE) < t.get(TickType.ASK_PRICE));
    // the level 2 updates follow the ticker's best bid and ask
    waitFor(() -> Math.abs(t.getDepthBook().getBids().get(0).getPrice() - t.get(TickType.BID_PRICE)) < 1e-7
        && Math.abs(t.getDepthBook().getAsks().get(0).getPrice() - t.get(TickType.ASK_PRICE)) < 1e-7);
  }
}
