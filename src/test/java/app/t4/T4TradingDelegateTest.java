/*
 * Tests T4TradingDelegate through ConnectionService and DelegateService against two T4RestServer
 * instances on free ports; t4.url and t4.sim.url point at the first, t4.test.url at the second.
 * The tests depend on @Order: test 1 logs in, test 2 finds the ES market and stores it in es, and
 * every later test trades or loads data on it, so running one alone fails. Orders are placed
 * through AccountService and OrderActions and then compared with the SDK's own order from
 * hostService. Delegate events are collected in a shared list for the login test to inspect.
 */
package app.t4;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanex.common.MWException;
import com.melsanex.platform.common.ConnectionErrorCode;
import com.melsanex.platform.common.OrderActions;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.Enums.OrderStatus;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.Executions;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.Positions;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.service.AccountService;
import com.melsanex.platform.service.LoginCredentials;
import com.melsanex.platform.service.srvc.ConnectionService;
import com.melsanex.platform.service.srvc.DelegateService;
import com.t4login.api.OrderRevise;
import com.t4login.definitions.OrderChange;
import com.t4login.definitions.priceconversion.Price;

import bars.Bar3;
import bars.BaseBar;
import events.PositionsEvent;
import market.MarketTick;
import model.InstrumentInfo;
import model.OrderInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.*;

import standin.t4.T4RestServer;

/** The T4 connection through the stand-in SDK and REST server, as the login starts it. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class T4TradingDelegateTest
{
  /**
   * rest serves the SIMULATOR login; testRest is reached only through t4.test.url by the last
   * test.
   */
  static T4RestServer rest, testRest;
  static T4TradingDelegate t4;
  static DelegateService service;
  static ConnectionService connection;
  /**
   * A copy-on-write list, so tests can stream it while the delegate's listener appends to it.
   */
  static List<Object> events = new CopyOnWriteArrayList<>();
  static MWInstrument es;

  @BeforeAll
  static void start() throws Exception
  {
    // Only user demo with password secret is accepted; anything else gives
    // E_CONNECTION_INVALID_CREDENTIALS.
    System.setProperty("t4.users", "demo=secret");
    rest = new T4RestServer(0);
    testRest = new T4RestServer(0);
    for (String p : new String[] {"t4.url", "t4.sim.url"}) System.setProperty(p, "http://127.0.0.1:" + rest.getPort());
    System.setProperty("t4.test.url", "http://127.0.0.1:" + testRest.getPort());
    t4 = new T4TradingDelegate();
    service = new DelegateService(new ServiceDescriptor(), t4);
    // The supplier always returns the same DelegateService, so each login reuses it and the one
    // delegate.
    connection = new ConnectionService(new ServiceDescriptor(), () -> service);
    t4.addListener(events::add);
  }

  @AfterAll
  static void stop()
  {
    // Logs out before the servers stop.
    connection.logout();
    rest.stop();
    testRest.stop();
  }

  static LoginCredentials login(String password)
  {
    LoginCredentials c = new LoginCredentials();
    c.setUsername("demo");
    c.setPassword(password);
    c.setFirm("Firm");
    c.setServer("SIMULATOR");
    return c;
  }

  static void await(BooleanSupplier what) throws InterruptedException
  {
    // Up to 100 tries at 100 ms, about 10 s, then a final assertion.
    for (int i = 0; i < 100 && !what.getAsBoolean(); i++) Thread.sleep(100);
    assertTrue(what.getAsBoolean());
  }

  /**
   * Needs es, which only test 2 sets.
   */
  static float last() { return LiveTicker.get(es).getLastPrice(); }

  static OrderInfo order(OrderType type, OrderAction action, float qty)
  {
    // A DEMO-1 order on es, tagged with nanoTime so each tag is different.
    OrderInfo o = new OrderInfo("DEMO-1", null, es.getKey(), type, action, qty);
    o.setTag("t" + System.nanoTime());
    return o;
  }

  @Test @Order(1)
  void loginRefusesWrongPasswordThenLoadsAccountsAndPositions() throws Exception
  {
    MWException e = assertThrows(MWException.class, () -> connection.login(login("wrong"), false));
    assertEquals(ConnectionErrorCode.E_CONNECTION_INVALID_CREDENTIALS, e.getCode());
    assertTrue(connection.login(login("secret"), false));
    // The accounts arrive after login returns; DEMO-1 is listed first of the two.
    await(() -> service.getAccounts().size() == 2);
    assertEquals("DEMO-1", service.getAccounts().get(0).getAccountID());
    await(() -> events.stream().anyMatch(x -> x instanceof PositionsEvent));
  }

  @Test @Order(2)
  void searchFindsMarketsAndDepthAndTradesArrive() throws Exception
  {
    List found = service.findInstruments("ES", null, InstrumentType.FUTURE, null, null, false);
    // The first of the four ES markets becomes es for all later tests.
    assertTrue(found.size() == 4, "four quarterly ES markets");
    es = (MWInstrument) found.get(0);
    assertEquals(0.25, es.getMinTick(), 1e-9);
    LiveTicker ticker = LiveTicker.get(es);
    service.subscribe(ticker, true);
    await(() -> ticker.getDepthBook().getBids().size() == 10 && ticker.getLastPrice() > 0);
    // Ask one 0.25 tick above the bid.
    assertEquals(ticker.getBidPrice() + 0.25f, ticker.getAskPrice(), 1e-3);
  }

  /** The stand-in SDK's order of that ID. */
  static com.t4login.api.accounts.Order atBroker(String id)
  {
    // Walks every account's positions for the order with that unique ID; null if none matches.
    for (var a : T4TradingDelegate.hostService.getAccountData().getAccounts())
      for (var p : a.getPositions())
        for (var o : p.getOrders()) if (o.getUniqueID().equals(id)) return o;
    return null;
  }

  @Test @Order(3)
  void ordersPlacedRevisedPulledAndFilledAsTheProgramSendsThem() throws Exception
  {
    Account a = AccountService.findAccount("DEMO-1");
    LiveTicker t = LiveTicker.get(es);
    // A market buy is already FILLED when placeOrderAt returns, and the broker shows 2 filled.
    MWOrder buy = AccountService.placeOrderAt(t, a, true, OrderType.MKT, 2, 0, null, null, null);
    assertEquals(OrderStatus.FILLED, buy.getStatus());
    assertEquals(2, atBroker(buy.getOrderId()).getTotalFillVolume());
    // Position 2 assumes no earlier ES position in DEMO-1; the average must equal the fill price
    // exactly.
    await(() -> Positions.getPosition(es, a) == 2 && Positions.getAvgPrice(es, a) == buy.getAvgFillPrice());
    // Execution IDs are the order ID plus ":1" for its first fill.
    await(() -> Executions.exists("DEMO-1", buy.getOrderId() + ":1"));

    // 25 below the last trade, rounded to the tick, so the limit rests.
    float below = es.round(last() - 25);
    MWOrder limit = AccountService.placeOrderAt(t, a, true, OrderType.LMT, 3, below, null, null, null);
    assertEquals(OrderStatus.SUBMITTED, limit.getStatus());
    var sent = atBroker(limit.getOrderId());
    assertEquals(3, sent.getCurrentVolume());
    // priceToDecimal turns the SDK's price back into a decimal using the order's market.
    assertEquals(below, t4.priceToDecimal(sent.getCurrentLimitPrice(), t4.getMarket2(sent.getMarketID())), 1e-3);

    // Moving by 1 must reach the broker as a revision and update the local order too.
    OrderActions.moveOrder(limit, below - 1, null);
    assertEquals(OrderChange.RevisionSuccess, sent.getChange());
    assertEquals(below - 1, t4.priceToDecimal(sent.getCurrentLimitPrice(), t4.getMarket2(sent.getMarketID())), 1e-3);
    assertEquals(below - 1, limit.getLimitPrice(), 1e-3);

    OrderActions.cancelOrder(limit);
    assertEquals(OrderStatus.CANCELED, limit.getStatus());
    assertEquals(OrderChange.PullSuccess, sent.getChange());
    // A second cancel is refused because the order is no longer working.
    MWException e = assertThrows(MWException.class, () -> OrderActions.cancelOrder(limit));
    assertTrue(e.getMessage().contains("not working"));
  }

  @Test @Order(4)
  void aFillAtTheBrokerReachesTheOrderThePositionAndTheExecutions() throws Exception
  {
    Account a = AccountService.findAccount("DEMO-1");
    float before = Positions.getPosition(es, a);
    MWOrder limit = AccountService.placeOrderAt(LiveTicker.get(es), a, true, OrderType.LMT, 1, es.round(last() - 25), null, null, null);
    var sent = atBroker(limit.getOrderId());
    var market = t4.getMarket2(sent.getMarketID());
    var revise = new OrderRevise("DEMO-1", market);
    var rev = new OrderRevise.Revision(sent);
    // Revised straight at the SDK to 5 above the last trade so it fills; e.g. last 4500 gives 4505
    // / 0.25 = 18020 increments.
    rev.NewLimitPrice = Price.fromIncrements(market, (int) Math.round((last() + 5) / 0.25));
    revise.Revisions.add(rev);
    // This bypasses the program, so the fill can reach the order, position and executions only
    // through the delegate's updates.
    T4TradingDelegate.hostService.getAccountData().reviseOrders(revise);
    await(() -> limit.isFilled() && limit.getFilled() == 1);
    await(() -> Positions.getPosition(es, a) == before + 1);
    await(() -> Executions.exists("DEMO-1", limit.getOrderId() + ":1"));
  }

  @Test @Order(5)
  void aWorkingOrderAfterTwoFillsIsOfferedToCancelAllRevisedAndPulled() throws Exception
  {
    Account a = AccountService.findAccount("DEMO-1");
    LiveTicker t = LiveTicker.get(es);
    for (int i = 0; i < 2; i++)
      assertEquals(OrderStatus.FILLED, AccountService.placeOrderAt(t, a, true, OrderType.MKT, 2, 0, null, null, null).getStatus());
    float below = es.round(last() - 25);
    MWOrder working = AccountService.placeOrderAt(t, a, true, OrderType.LMT, 2, below, null, null, null);
    // The two filled orders are not cancellable; only the working limit is offered.
    assertEquals(List.of(working), OrderActions.getCancellable(es, a));
    OrderActions.moveOrder(working, below - 0.75f, null);
    var sent = atBroker(working.getOrderId());
    assertEquals(below - 0.75f, t4.priceToDecimal(sent.getCurrentLimitPrice(), t4.getMarket2(sent.getMarketID())), 1e-3);
    // runAction runs the cancel at once on this thread, so the pull is visible to the next line.
    OrderActions.cancelAll(es, a, new controls.ColumnMenuItemSource() { public void runAction(Runnable r) { r.run(); } });
    assertEquals(OrderChange.PullSuccess, sent.getChange());
    assertTrue(OrderActions.getCancellable(es, a).isEmpty());
  }

  @Test @Order(6)
  void attachedStopLossAndTakeProfitKeepTheirPrices()
  {
    OrderInfo parent = order(OrderType.LMT, OrderAction.BUY, 1);
    // Rounds to the nearest quarter, e.g. last 4500.1 gives 4450.1 × 4 = 17800.4, rounded to
    // 17800, then 4450.
    float p = Math.round((last() - 50) * 4) / 4f;
    parent.setLimitPrice(p);
    // Zero quantity on both brackets; stop at p−2.5 and target at p+5.
    OrderInfo sl = order(OrderType.STP, OrderAction.SELL, 0);
    sl.setStopPrice(p - 2.5f);
    OrderInfo tp = order(OrderType.LMT, OrderAction.SELL, 0);
    tp.setLimitPrice(p + 5);
    parent.setStopLoss(sl);
    parent.setTakeProfit(tp);
    OrderInfo res = t4.sendOrder2(parent).getValue();
    assertEquals(p - 2.5f, res.getStopLoss().getStopPrice(), 1e-3);
    assertEquals(p + 5, res.getTakeProfit().getLimitPrice(), 1e-3);
    // The take-profit reports the parent's new order ID as its parent.
    assertEquals(res.getOrderId(), res.getTakeProfit().getParentId());
  }

  @Test @Order(7)
  void overLimitVolumeIsRejectedWithReason()
  {
    // 101 contracts is over the limit: the order is refused with "exceeds" and left rejected, not
    // active.
    MWOrder big = AccountService.createOrder(LiveTicker.get(es), AccountService.findAccount("DEMO-1"), false, OrderType.MKT, 101, 0, null);
    MWException e = assertThrows(MWException.class, () -> AccountService.placeOrder(big, null));
    assertTrue(e.getMessage().contains("exceeds"));
    assertTrue(big.isRejected() && big.getRejectReason().contains("exceeds"));
    assertFalse(big.isActive());
  }

  @Test @Order(8)
  void barHistoryAndTimeAndSales()
  {
    long now = System.currentTimeMillis();
    // Three hours of one-minute bars is 180 minutes; at least 120 are required.
    List bars = t4.getBars4(esInfo(), BarSize.getBarSize(1), now - 3 * 3600000L, now, true).getValue();
    assertTrue(bars.size() >= 120);
    for (Object o : bars) assertTrue(((BaseBar) o).isValid(es) && ((BaseBar) o).getVolume() > 0);
    List days = t4.getBars4(esInfo(), BarSize.getBarSize(1440), now - 5 * 86400000L, now, true).getValue();
    // Daily bars are Bar3 and carry a settlement price.
    assertTrue(days.size() >= 4 && ((Bar3) days.get(0)).getSettlement() > 0);
    List ticks = t4.getTimeAndSales2(esInfo(), now - 600000L, now).getValue();
    assertTrue(ticks.size() >= 55);
    // Every tick price must be a multiple of 0.25 within 1e-4.
    for (Object o : ticks) assertEquals(0, ((MarketTick) o).getPrice() % 0.25f, 1e-4);
  }

  @Test @Order(9)
  void aLoginToAnotherEnvironmentLoadsBarsThere() throws Exception
  {
    // The same connection logs out and back in on server TEST; t4.test.url was set to testRest in
    // start().
    connection.logout();
    LoginCredentials test = login("secret");
    test.setServer("TEST");
    assertTrue(connection.login(test, false));
    long now = System.currentTimeMillis();
    assertTrue(t4.getBars4(esInfo(), BarSize.getBarSize(1), now - 3600000L, now, true).isOk());
  }

  static InstrumentInfo esInfo()
  {
    // Builds the InstrumentInfo that getBars4 and getTimeAndSales2 take from the es found in test
    // 2.
    return new InstrumentInfo(InstrumentType.FUTURE, es.getSymbol(), null, "USD", es.getExchange(), es.getMinTick());
  }
}
