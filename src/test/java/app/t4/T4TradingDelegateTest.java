package app.t4;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanex.common.MWException;
import com.melsanex.platform.common.ConnectionErrorCode;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.Enums.OrderStatus;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.service.ConnectionInfo;
import com.melsanex.platform.service.srvc.DelegateService;

import bars.Bar3;
import bars.BaseBar;
import events.PositionsEvent;
import market.MarketTick;
import model.InstrumentInfo;
import model.OrderInfo;
import model.PositionInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.*;

import standin.t4.T4RestServer;

/** The T4 connection through the stand-in SDK and REST server, as the login starts it. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class T4TradingDelegateTest
{
  static T4RestServer rest;
  static T4TradingDelegate t4;
  static DelegateService service;
  static List<Object> events = new CopyOnWriteArrayList<>();
  static MWInstrument es;

  @BeforeAll
  static void start() throws Exception
  {
    System.setProperty("t4.users", "demo=secret");
    rest = new T4RestServer(0);
    for (String p : new String[] {"t4.url", "t4.sim.url", "t4.test.url"}) System.setProperty(p, "http://127.0.0.1:" + rest.getPort());
    t4 = new T4TradingDelegate();
    service = new DelegateService(new ServiceDescriptor(), t4);
    t4.addListener(events::add);
  }

  @AfterAll
  static void stop()
  {
    service.logout();
    rest.stop();
  }

  static ConnectionInfo login(String password)
  {
    ConnectionInfo c = new ConnectionInfo();
    c.setUsername("demo");
    c.setPassword(password);
    c.setFirm("Firm");
    c.setServer("SIMULATOR");
    return c;
  }

  static void await(BooleanSupplier what) throws InterruptedException
  {
    for (int i = 0; i < 100 && !what.getAsBoolean(); i++) Thread.sleep(100);
    assertTrue(what.getAsBoolean());
  }

  static float last() { return LiveTicker.get(es).getLastPrice(); }

  static OrderInfo order(OrderType type, OrderAction action, float qty)
  {
    OrderInfo o = new OrderInfo("DEMO-1", null, es.getKey(), type, action, qty);
    o.setTag("t" + System.nanoTime());
    return o;
  }

  @Test @Order(1)
  void loginRefusesWrongPasswordThenLoadsAccountsAndPositions() throws Exception
  {
    MWException e = assertThrows(MWException.class, () -> service.login(login("wrong")));
    assertEquals(ConnectionErrorCode.E_CONNECTION_INVALID_CREDENTIALS, e.getCode());
    assertTrue(service.login(login("secret")));
    await(() -> service.getAccounts().size() == 2);
    assertEquals("DEMO-1", service.getAccounts().get(0).getAccountID());
    await(() -> events.stream().anyMatch(x -> x instanceof PositionsEvent));
  }

  @Test @Order(2)
  void searchFindsMarketsAndDepthAndTradesArrive() throws Exception
  {
    List found = service.findInstruments("ES", null, InstrumentType.FUTURE, null, null, false);
    assertTrue(found.size() == 4, "four quarterly ES markets");
    es = (MWInstrument) found.get(0);
    assertEquals(0.25, es.getMinTick(), 1e-9);
    LiveTicker ticker = LiveTicker.get(es);
    service.subscribe(ticker, true);
    await(() -> ticker.getDepthBook().getBids().size() == 10 && ticker.getLastPrice() > 0);
    assertEquals(ticker.getBidPrice() + 0.25f, ticker.getAskPrice(), 1e-3);
  }

  @Test @Order(3)
  void ordersFillReviseAndPull() throws Exception
  {
    OrderInfo buy = t4.sendOrder2(order(OrderType.MKT, OrderAction.BUY, 2)).getValue();
    assertEquals(OrderStatus.FILLED, buy.getStatus());
    assertTrue(buy.getAvgFillPrice() > 0);
    await(() -> events.stream().anyMatch(x -> x instanceof PositionsEvent p && p.positions().stream().anyMatch(o -> ((PositionInfo) o).getQuantity() == 2)));

    OrderInfo limit = order(OrderType.LMT, OrderAction.BUY, 1);
    limit.setLimitPrice(last() - 25);
    OrderInfo working = t4.sendOrder2(limit).getValue();
    assertEquals(OrderStatus.SUBMITTED, working.getStatus());
    working.setLimitPrice(last() + 5);
    assertEquals(OrderStatus.FILLED, t4.sendOrder2(working).getValue().getStatus());

    limit.setLimitPrice(last() - 25);
    limit.setOrderId(null);
    OrderInfo toPull = t4.sendOrder2(limit).getValue();
    assertEquals(OrderStatus.CANCELED, t4.cancelOrder(toPull).getValue().getStatus());
    assertTrue(t4.cancelOrder(toPull).getError().contains("not working"));
  }

  @Test @Order(4)
  void attachedStopLossAndTakeProfitKeepTheirPrices()
  {
    OrderInfo parent = order(OrderType.LMT, OrderAction.BUY, 1);
    float p = Math.round((last() - 50) * 4) / 4f;
    parent.setLimitPrice(p);
    OrderInfo sl = order(OrderType.STP, OrderAction.SELL, 0);
    sl.setStopPrice(p - 2.5f);
    OrderInfo tp = order(OrderType.LMT, OrderAction.SELL, 0);
    tp.setLimitPrice(p + 5);
    parent.setStopLoss(sl);
    parent.setTakeProfit(tp);
    OrderInfo res = t4.sendOrder2(parent).getValue();
    assertEquals(p - 2.5f, res.getStopLoss().getStopPrice(), 1e-3);
    assertEquals(p + 5, res.getTakeProfit().getLimitPrice(), 1e-3);
    assertEquals(res.getOrderId(), res.getTakeProfit().getParentId());
  }

  @Test @Order(5)
  void overLimitVolumeIsRejectedWithReason()
  {
    assertTrue(t4.sendOrder2(order(OrderType.MKT, OrderAction.SELL, 101)).getError().contains("exceeds"));
  }

  @Test @Order(6)
  void barHistoryAndTimeAndSales()
  {
    long now = System.currentTimeMillis();
    List bars = t4.getBars4(esInfo(), BarSize.getBarSize(1), now - 3 * 3600000L, now, true).getValue();
    assertTrue(bars.size() >= 120);
    for (Object o : bars) assertTrue(((BaseBar) o).isValid(es) && ((BaseBar) o).getVolume() > 0);
    List days = t4.getBars4(esInfo(), BarSize.getBarSize(1440), now - 5 * 86400000L, now, true).getValue();
    assertTrue(days.size() >= 4 && ((Bar3) days.get(0)).getSettlement() > 0);
    List ticks = t4.getTimeAndSales2(esInfo(), now - 600000L, now).getValue();
    assertTrue(ticks.size() >= 55);
    for (Object o : ticks) assertEquals(0, ((MarketTick) o).getPrice() % 0.25f, 1e-4);
  }

  static InstrumentInfo esInfo()
  {
    return new InstrumentInfo(InstrumentType.FUTURE, es.getSymbol(), null, "USD", es.getExchange(), es.getMinTick());
  }
}
