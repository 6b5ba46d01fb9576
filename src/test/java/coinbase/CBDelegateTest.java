package coinbase;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanex.common.MWException;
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

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.coinbase.CoinbaseServer;

/** The Coinbase Advanced jobs, logged in as the login dialog does, against the stand-in server started on a free port. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CBDelegateTest
{
  static CoinbaseServer server;
  static BaseService service;
  static MWInstrument btcUsd;
  static LiveTicker ticker;

  /**
   * Only the key and secret are filled, so a wrong secret can be tried with the real key.
   */
  static LoginCredentials credentials(String secret)
  {
    LoginCredentials c = new LoginCredentials();
    c.setApiKey(CoinbaseServer.DEFAULT_KEY);
    c.setApiSecret(secret);
    return c;
  }

  @BeforeAll
  static void login() throws Exception
  {
    server = new CoinbaseServer(0, CoinbaseServer.DEFAULT_KEY, CoinbaseServer.DEFAULT_SECRET, CoinbaseServer.DEFAULT_PASSPHRASE, 100);
    server.start();
    System.setProperty("coinbase.adv.url", server.getUrl());
    System.setProperty("coinbase.adv.ws.url", server.getWsUrl());
    ConnectionService cs = ServiceRegistry.get(ServiceType.COINBASE_ADV);
    assertTrue(cs.login(credentials(CoinbaseServer.DEFAULT_SECRET), false));
    service = cs.getService();
    btcUsd = MWInstrument.getByKey("BTC/USD.COINBASE_ADV");
    ticker = LiveTicker.get(btcUsd);
    service.subscribe(ticker, true);
    // Setup waits until the last and bid prices are no longer NaN, so every test starts with a
    // quoted ticker.
    CoinbaseServiceTest.waitFor(() -> !Double.isNaN(ticker.get(TickType.LAST_PRICE)) && !Double.isNaN(ticker.get(TickType.BID_PRICE)));
  }

  @AfterAll
  static void stop()
  {
    AccountService.shutdown();
    server.stop();
  }

  static MWOrder place(OrderType type, float qty, float limit)
  {
    // A GTC buy on the account named by the API key, placed through AccountService with null as
    // its second argument.
    MWOrder o = AccountService.createOrder(ticker, service.getAccount(CoinbaseServer.DEFAULT_KEY), true, type, qty, limit, TIF.GTC);
    AccountService.placeOrder(o, null);
    return o;
  }

  @Test
  void wrongSecretIsRefusedWithTheServersMessage()
  {
    MWException e = assertThrows(MWException.class, () -> ServiceRegistry.get(ServiceType.COINBASE_ADV).login(credentials("not-the-secret"), false));
    assertTrue(e.getMessage().contains("invalid signature"), e.getMessage());
  }

  @Test
  void accountsBalancesAndProductsAreLoaded()
  {
    assertEquals(CoinbaseServer.DEFAULT_KEY, service.getAccounts().get(0).getAccountID());
    double[] usd = server.getBalance("USD");
    assertEquals(usd[0] - usd[1], BalanceDirectory.get(CoinbaseServer.DEFAULT_KEY, "USD").getAvailable(), 0.01);
    assertSame(btcUsd, CoinbaseAdvancedFeed.instruments.get("BTC-USD").getInstrument());
    // The product map also holds products that the settings do not list.
    assertNotNull(CoinbaseAdvancedFeed.instruments.get("BAT-USDC"), "a product the settings do not list");
  }

  @Test
  void streamUpdatesTimeAndSalesAndDepth() throws Exception
  {
    var last = ticker.getLastTick();
    // The last tick is compared by reference, so the wait ends once the stream has replaced it
    // with a new tick object.
    CoinbaseServiceTest.waitFor(() -> ticker.getLastTick() != last);
    assertFalse(Double.isNaN(ticker.get(TickType.HIGH_52_WEEK)));
    // The book holds ten bid levels, and the wait then needs its top bid to match the BID_PRICE
    // tick within 1e-6, with the bid below the ask.
    assertEquals(10, ticker.getDepthBook().getBids().size());
    CoinbaseServiceTest.waitFor(() -> Math.abs(ticker.getDepthBook().getBids().get(0).getPrice() - ticker.get(TickType.BID_PRICE)) < 1e-6
        && ticker.get(TickType.BID_PRICE) < ticker.get(TickType.ASK_PRICE));
  }

  @Test
  void limitOrderPlacedListedAndCancelled() throws Exception
  {
    MWOrder o = place(OrderType.LMT, 0.01f, 1000f);
    assertEquals("open", server.getOrder(o.getOrderId()).str("status"));
    assertEquals(OrderStatus.SUBMITTED, o.getStatus());
    service.loadOrders2();
    assertTrue(OrderDirectory.getAllOrders().stream().anyMatch(x -> o.getOrderId().equals(x.getOrderId())), "open orders are loaded");
    MWOrder listed = OrderDirectory.findOrder(CoinbaseServer.DEFAULT_KEY, o.getOrderId());
    AccountService.cancelOrder(listed);
    assertNull(server.getOrder(o.getOrderId()));
    assertEquals(OrderStatus.CANCELED, listed.getStatus());
  }

  @Test
  void marketOrderFillsWithPositionAndFill() throws Exception
  {
    // The position and the BTC balance are read first, so the checks can compare against them plus
    // 0.02 whatever earlier tests left.
    float before = Positions.getPosition(btcUsd, CoinbaseServer.DEFAULT_KEY);
    var account = service.getAccount(CoinbaseServer.DEFAULT_KEY);
    double btc = server.getBalance("BTC")[0];
    MWOrder o = place(OrderType.MKT, 0.02f, 0);
    CoinbaseServiceTest.waitFor(() -> o.isFilled() && Math.abs(Positions.getPosition(btcUsd, CoinbaseServer.DEFAULT_KEY) - (before + 0.02f)) < 1e-6);
    // the fill brings the balances and fills again
    CoinbaseServiceTest.waitFor(() -> Executions.byAccount(service.getAccount(CoinbaseServer.DEFAULT_KEY)).stream().anyMatch(e -> o.getOrderId().equals(e.getOrderID())));
    CoinbaseServiceTest.waitFor(() -> Math.abs(BalanceDirectory.get(CoinbaseServer.DEFAULT_KEY, "BTC").getAvailable() - (btc + 0.02)) < 1e-6);
    // After the fill's reload, getAccount must still return the same account object.
    assertSame(account, service.getAccount(CoinbaseServer.DEFAULT_KEY), "a DOM holding the account still finds its orders");
  }

  @Test
  void candlesLoadAsBars()
  {
    long now = System.currentTimeMillis();
    List<BaseBar> bars = service.getBars2(new BarDataRequest(null, btcUsd, 30, true), now - 24 * 3600000L, now);
    // 24 hours hold 48 half-hour starts; at least 47 are required, and each consecutive pair must
    // be exactly 1,800,000 ms apart, so no bar is missing.
    assertTrue(bars.size() >= 47, "" + bars.size());
    for (int i = 1; i < bars.size(); i++) assertEquals(1800000L, bars.get(i).getStartTime() - bars.get(i - 1).getStartTime());
  }

  @Test
  @Order(Integer.MAX_VALUE)
  void droppedWebsocketIsReported() throws Exception
  {
    assertTrue(service.isConnected());
    // Stopping the server must drop the websocket and make isConnected false; @AfterAll stops the
    // server again afterwards.
    server.stop();
    CoinbaseServiceTest.waitFor(() -> !service.isConnected());
  }
}
