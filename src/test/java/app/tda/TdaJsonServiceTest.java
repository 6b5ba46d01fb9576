/*
 * Tests TdaService logged in through ServiceRegistry's TDA2 connection against a TdaJsonServer on
 * a free port, whose websocket streamer is reached over plain ws. The @BeforeAll method checks
 * that a wrong authorization code is refused, logs in with the right one, and waits for the server
 * to see an activity subscriber before any test runs. All tests share the one service and its
 * accounts 200001 and 200002; each test uses its own symbols, so positions and orders from other
 * tests don't mix in. Helpers build stock instruments and orders and poll conditions.
 */
package app.tda;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanex.common.MWException;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.OrderStatus;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.common.OrderActions;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.Execution;
import com.melsanex.platform.databean.Executions;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.Positions;
import com.melsanex.platform.service.AccountService;
import com.melsanex.platform.service.BarDataRequest;
import com.melsanex.platform.service.LoginCredentials;
import com.melsanex.platform.service.srvc.ConnectionService;
import com.melsanex.platform.service.srvc.ServiceRegistry;

import bars.BaseBar;

import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.tda.TdaJsonServer;

/** TdaService logged in from the login's registry against the JSON API stand-in and its websocket streamer. */
class TdaJsonServiceTest
{
  static TdaJsonServer server;
  static TdaService service;

  @BeforeAll
  static void login() throws Exception
  {
    // The second argument is the authorization code the server accepts; code() passes it as the
    // password.
    server = new TdaJsonServer(0, "code-2");
    System.setProperty("tda2.url", "http://127.0.0.1:" + server.getPort() + "/v1/");
    System.setProperty("tda2.streamer.scheme", "ws");
    ConnectionService connection = ServiceRegistry.get(ServiceType.TDA2);
    MWException e = assertThrows(MWException.class, () -> connection.login(code("wrong"), false));
    assertTrue(e.getMessage().contains("Invalid authorization code"), e.getMessage());
    assertTrue(connection.login(code("code-2"), false));
    service = (TdaService) connection.getService();
    // Ensures the streaming connection is in place before any test places orders.
    waitFor(server::hasActivitySubscriber);
  }

  @AfterAll
  static void stop() throws Exception
  {
    // Disconnects before stopping the server.
    service.disconnect();
    server.stop();
  }

  static LoginCredentials code(String code)
  {
    LoginCredentials c = new LoginCredentials();
    // Only the password is set; it carries the authorization code.
    c.setPassword(code);
    return c;
  }

  static void waitFor(BooleanSupplier condition) throws InterruptedException
  {
    // Up to 200 tries at 50 ms, about 10 s, then a final assertion.
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
    assertTrue(condition.getAsBoolean());
  }

  /**
   * An EQUITY instrument from the JSON the service parses, created if it does not already exist.
   */
  static MWInstrument stock(String symbol) { return service.findOrCreateInstrument(new org.json.JSONObject().put("symbol", symbol).put("assetType", "EQUITY")); }

  static MWOrder order(String symbol, int account, boolean buy, OrderType type, float qty, float price)
  {
    // account indexes getAccounts(): 0 is 200001 and 1 is 200002, in the order
    // loginListsTheAccounts checks.
    return AccountService.createOrder(LiveTicker.get(stock(symbol)), service.getAccounts().get(account), buy, type, qty, price, TIF.DAY);
  }

  @Test
  void loginListsTheAccounts()
  {
    assertTrue(service.isConnected());
    assertEquals(List.of("200001", "200002"), service.getAccountIds());
  }

  @Test
  void fillsGiveLongAndShortPositionsAndTrades() throws Exception
  {
    // Buy 4 LONG in the first account and sell 3 SHRT in the second, which must show as a position
    // of −3.
    MWOrder buy = order("LONG", 0, true, OrderType.MKT, 4, 0), sell = order("SHRT", 1, false, OrderType.MKT, 3, 0);
    service.placeOrder(buy);
    service.placeOrder(sell);
    MWInstrument shortOne = stock("SHRT");
    Account a = service.getAccount("200002");
    // Positions are pulled, not pushed, so each poll reloads accounts and positions first.
    waitFor(() -> {
      service.loadAccounts();
      service.loadPositions();
      return Positions.getPosition(shortOne, a) == -3 && Positions.getPosition(stock("LONG"), service.getAccount("200001")) == 4;
    });
    assertTrue(a.getCashBalance() > 100000);
    waitFor(() -> {
      // Reloads the trade history until the sell's execution arrives with a transaction ID.
      service.loadTradeHistory();
      return Executions.getAll().stream().anyMatch(e -> sell.getOrderId().equals(e.getOrderID()) && e.getTransId() != null);
    });
    // once it has its transaction ID, loading the history again registers the fill no second time
    List<Execution> fills = Executions.getAll().stream().filter(e -> sell.getOrderId().equals(e.getOrderID())).toList();
    service.loadTradeHistory();
    assertEquals(fills, Executions.getAll().stream().filter(e -> sell.getOrderId().equals(e.getOrderID())).toList());
  }

  @Test
  void searchAndOptionChains() throws Exception
  {
    // The first result of the search is IBM itself.
    MWInstrument found = (MWInstrument) service.doFindInstruments("IBM", null, null, null, null, false).get(0);
    assertEquals("IBM", found.getSymbol());
    List<Long> expiries = service.doGetOptionExpirations("IBM", InstrumentType.OPTION, null);
    // Six expiries; the third has ten strikes, and the fourth strike of it has two contracts.
    assertEquals(6, expiries.size());
    List<Double> strikes = service.doGetOptionStrikes("IBM", InstrumentType.OPTION, null, expiries.get(2));
    assertEquals(10, strikes.size());
    List<MWInstrument> contracts = service.doGetOptionContracts("IBM", InstrumentType.OPTION, null, null, expiries.get(2), strikes.get(3), false);
    assertEquals(2, contracts.size());
    assertTrue(contracts.get(0).getTitle().startsWith("IBM "), contracts.get(0).getTitle());
  }

  @Test
  void placeModifyAndCancelAnOrder() throws Exception
  {
    MWOrder o = order("WORK", 0, true, OrderType.LMT, 2, 1);
    service.placeOrder(o);
    String id = o.getOrderId();
    assertNotNull(id);
    o.setAdjustedLimitPrice(1.5f);
    service.modifyOrder(o);
    // Modifying replaces the order at the server, so it gets a new ID along with the new limit.
    assertNotEquals(id, o.getOrderId());
    assertEquals(1.5f, o.getLimitPrice());
    service.cancelOrder(o);
    assertEquals(OrderStatus.CANCELED, o.getStatus());
    // Cancelling an already cancelled order throws.
    assertThrows(MWException.class, () -> service.cancelOrder(o));
  }

  @Test
  void anOrderPlacedAgainAfterTheBrokerRefusedItGetsItsOwnId() throws Exception
  {
    MWOrder refused = order("AGIN", 0, true, OrderType.LMT, 2, 1);
    // Quantity 0 makes the server refuse the order.
    refused.setAdjustedQuantity(0);
    assertThrows(MWException.class, () -> service.placeOrder(refused));
    MWOrder o = order("AGIN", 0, true, OrderType.LMT, 2, 1);
    service.placeOrder(o);
    assertNotNull(o.getOrderId());
    // The fresh order gets an ID while the refused one still has none.
    assertNull(refused.getOrderId());
  }

  @Test
  void anOrderGoodTillCancelledGetsTheBrokersIdThenIsCancelledOrFilled() throws Exception
  {
    // as the Order Book places it: good till cancelled, listed before it is sent
    Account a = service.getAccount("200001");
    MWOrder o = AccountService.createOrder(LiveTicker.get(stock("GTCO")), a, true, OrderType.LMT, 1, 1, TIF.GTC);
    AccountService.placeOrder(o, null);
    assertEquals(OrderStatus.SUBMITTED, o.getStatus());
    // The ID is the server's, all digits, and OrderDirectory holds this very object under it.
    assertTrue(o.getOrderId().matches("\\d+"), o.getOrderId());
    assertSame(o, OrderDirectory.findOrder("200001", o.getOrderId()));
    service.cancelOrder(o);
    assertEquals(OrderStatus.CANCELED, o.getStatus());
    // A limit of 100000 is far above the market, so this one fills and the position reaches 2.
    MWOrder filled = AccountService.createOrder(LiveTicker.get(stock("GTCO")), a, true, OrderType.LMT, 2, 100000, TIF.GTC);
    AccountService.placeOrder(filled, null);
    waitFor(() -> filled.getStatus() == OrderStatus.FILLED && Positions.getPosition(stock("GTCO"), a) == 2);
  }

  @Test
  void theBooksAskedForReachTheDepth() throws Exception
  {
    // One NASDAQ and one NYSE stock, so both kinds of book request are exercised.
    LiveTicker nasdaq = LiveTicker.get(service.findOrCreateInstrument(new org.json.JSONObject().put("symbol", "BOOKQ").put("assetType", "EQUITY").put("exchange", "NASDAQ")));
    LiveTicker listed = LiveTicker.get(service.findOrCreateInstrument(new org.json.JSONObject().put("symbol", "BOOKN").put("assetType", "EQUITY").put("exchange", "NYSE")));
    AccountService.subscribe(nasdaq, true);
    AccountService.subscribe(listed, true);
    // Each side is expected to reach three levels.
    waitFor(() -> nasdaq.getDepthBook().getBids().size() == 3 && listed.getDepthBook().getAsks().size() == 3);
    assertTrue(nasdaq.getDepthBook().getBids().get(0).getPrice() < nasdaq.getDepthBook().getAsks().get(0).getPrice());
  }

  @Test
  void ocoTriggerAndGtdOrdersComeBackAsPlaced() throws Exception
  {
    // A sell limit at 9999 and a sell stop at 1, placed as one OCO pair.
    MWOrder a = order("OCOA", 1, false, OrderType.LMT, 1, 9999), b = order("OCOA", 1, false, OrderType.STP, 1, 1);
    service.placeOcoOrders(List.of(a, b));
    MWOrder parent = order("TRIG", 1, true, OrderType.LMT, 1, 1), child = order("TRIG", 1, false, OrderType.LMT, 1, 9999);
    // The child is attached before the parent is placed, so both go out as one trigger order.
    OrderActions.attachChild(parent, child);
    service.placeOrder(parent);
    MWOrder gtd = order("GTDO", 1, true, OrderType.LMT, 1, 1);
    gtd.setAdjustedTif(TIF.GTD);
    // Good till five days from now.
    gtd.setAdjustedGTD(new Date(System.currentTimeMillis() + 5 * 86400000L));
    service.placeOrder(gtd);
    // Reloading must read back the OCO link, the parent's child and the GTD time in force.
    service.loadOrders();
    List<MWOrder> orders = OrderDirectory.getAllOrders();
    List<MWOrder> oco = orders.stream().filter(o -> o.getAcctInstrument().getSymbol().equals("OCOA")).toList();
    assertEquals(2, oco.size());
    assertNotNull(oco.get(0).getOCAId());
    assertEquals(oco.get(0).getOCAId(), oco.get(1).getOCAId());
    MWOrder loadedParent = OrderDirectory.findOrder("200002", parent.getOrderId());
    assertEquals(1, loadedParent.getChildOrders().size());
    // The child waits as PRE_SUBMITTED until its parent fills.
    assertEquals(OrderStatus.PRE_SUBMITTED, loadedParent.getChildOrders().get(0).getStatus());
    assertEquals(TIF.GTD, OrderDirectory.findOrder("200002", gtd.getOrderId()).getTif());
  }

  @Test
  void historicalBars() throws Exception
  {
    // A window ending a day ago, five days of 60-minute bars whose start times must rise strictly.
    long end = System.currentTimeMillis() - 86400000L;
    List<BaseBar> bars = service.getBars2(new BarDataRequest(this, stock("HIST"), 60, false), end - 5 * 86400000L, end);
    assertFalse(bars.isEmpty());
    for (int i = 1; i < bars.size(); i++) assertTrue(bars.get(i).getStartTime() > bars.get(i - 1).getStartTime());
  }

  @Test
  void logoutIsAnsweredAtOnce() throws Exception
  {
    TdaService other = new TdaService();
    // A second TdaService reuses the logged-in session, so its disconnect can be timed on its own.
    assertTrue(other.doConnect(service.getSession(), false));
    long start = System.currentTimeMillis();
    other.disconnect();
    assertFalse(other.isConnected());
    // The disconnect must return within 10 s.
    assertTrue(System.currentTimeMillis() - start < 10000);
  }
}
