package app.fix;

import static org.junit.jupiter.api.Assertions.*;

import bars.BaseBar;

import com.melsanex.common.MWException;
import com.melsanex.platform.common.ConnectionErrorCode;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.Enums.OrderStatus;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.databean.Account;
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

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import market.MarketTick;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.mbtrading.MBTradingServer;

/** The MB Trading connection as the login opens it, against the stand-in servers started on free ports. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MBTradingServiceTest
{
  static MBTradingServer server;
  static ConnectionService connection;
  static MBTradingService service;
  static MWInstrument msft;

  @BeforeAll
  static void login() throws Exception
  {
    server = new MBTradingServer(0, 0, 100);
    server.start();
    System.setProperty("mbtrading.url", server.tokens.getUrl());
    System.setProperty("mbtrading.quote.port", "" + server.quotes.getPort());
    System.setProperty("mbtrading.fix.host", "127.0.0.1");
    System.setProperty("mbtrading.fix.port", "" + server.fix.getPort());
    connection = ServiceRegistry.get(ServiceType.MB_TRADING);
    assertTrue(connection.login(credentials("demo123"), false));
    service = (MBTradingService) connection.getService();
    msft = service.resolveInstrument("MSFT", null, null, null);
  }

  @AfterAll
  static void stop()
  {
    AccountService.shutdown();
    server.stop();
  }

  static LoginCredentials credentials(String password)
  {
    LoginCredentials c = new LoginCredentials();
    c.setUsername("demo");
    c.setPassword(password);
    return c;
  }

  static void waitFor(BooleanSupplier condition) throws InterruptedException
  {
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
    assertTrue(condition.getAsBoolean());
  }

  /** 16:00 New York time of the last weekday before today. */
  static long lastClose()
  {
    Calendar c = Calendar.getInstance(com.melsanex.common.Util.EST);
    do c.add(Calendar.DAY_OF_MONTH, -1);
    while (c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY);
    c.set(Calendar.HOUR_OF_DAY, 16);
    c.set(Calendar.MINUTE, 0);
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);
    return c.getTimeInMillis();
  }

  static MWOrder place(OrderType type, TIF tif, float limit) throws Exception
  {
    MWOrder o = new MWOrder("DEMO1", null, LiveTicker.get(msft), OrderAction.BUY, type, OrderStatus.NEW);
    o.setTag(OrderDirectory.genOrderTag());
    o.setAdjustedQuantity(100);
    o.setAdjustedLimitPrice(limit);
    o.setAdjustedTif(tif);
    OrderDirectory.createOrder(o); // as the order entry lists a new order before it places it
    AccountService.placeOrder(o, null);
    return o;
  }

  /** The stand-in's order: ID, status, quantity, limit, filled, time in force. */
  static String[] serverOrder(MWOrder o)
  {
    return server.fix.describeOrders().stream().filter(s -> s.startsWith(o.getOrderId() + " ")).findFirst().orElseThrow().split(" ");
  }

  @Test
  void loginLoadsTheAccountsFromTheOrderSession()
  {
    List<Account> accounts = service.getAccounts();
    assertEquals(List.of("DEMO1", "DEMO2"), accounts.stream().map(Account::getAccountID).toList());
    assertEquals("US Margin", accounts.get(1).getTypeDesc());
    assertEquals(200000, accounts.get(1).getBuyingPower(), 0.001, "DEMO2 trades nothing in these tests");
    assertTrue(AccountService.getConnectedServices().contains(connection));
  }

  @Test
  void wrongPasswordIsRefused()
  {
    MWException e = assertThrows(MWException.class, () -> connection.login(credentials("wrong"), false));
    assertTrue(e.isError(ConnectionErrorCode.E_CONNECTION_INVALID_CREDENTIALS));
    assertSame(service, connection.getService());
  }

  @Test
  void quotesStreamForASymbol() throws Exception
  {
    assertEquals(InstrumentType.STOCK, msft.getType());
    assertEquals("NASDAQ", msft.getExchange());
    LiveTicker t = LiveTicker.get(msft);
    AccountService.subscribe(t, false);
    waitFor(() -> t.getBidPrice() > 0 && t.getLastPrice() > 0 && t.getAskPrice() > t.getBidPrice());
    assertEquals(0.02, t.getAskPrice() - t.getBidPrice(), 0.011);
  }

  @Test
  void minuteBarsAddUpToTheDayBar()
  {
    long close = lastClose(), open = close - 390 * 60000L;
    List<BaseBar> bars = service.getHistoricalBars(new BarDataRequest(this, msft, 5, false), open, close - 1);
    assertEquals(78, bars.size());
    assertEquals(open, bars.get(0).getStartTime());
    List<BaseBar> days = service.getHistoricalBars(new BarDataRequest(this, msft, 1440, false), open - 86400000L * 6, close);
    BaseBar day = days.get(days.size() - 1);
    assertEquals(5, days.size());
    assertEquals(bars.get(0).getOpen(), day.getOpen());
    assertEquals(bars.get(77).getClose(), day.getClose());
    assertEquals(bars.stream().map(BaseBar::getHigh).max(Float::compare).get(), day.getHigh());
    assertEquals(bars.stream().mapToDouble(BaseBar::getVolume).sum(), day.getVolume());
  }

  @Test
  void ticksLoadPageByPage()
  {
    long to = lastClose(), from = to - 12 * 3600000L;
    List<MarketTick> ticks = service.getTicks(new BarDataRequest(this, msft, 0, true), from, to);
    assertTrue(ticks.size() > 2000, "more than two pages of 1000");
    for (int i = 1; i < ticks.size(); i++) assertTrue(ticks.get(i).getTime() > ticks.get(i - 1).getTime());
    assertTrue(ticks.get(0).getTime() >= from && ticks.get(ticks.size() - 1).getTime() < to);
    assertTrue(ticks.stream().allMatch(t -> t.getVolume() > 0), "quote lines are left out");
  }

  @Test
  void historyWithALapsedTokenFails()
  {
    String token = service.sessionToken;
    service.sessionToken = "lapsed";
    try
    {
      MWException e = assertThrows(MWException.class, () -> service.getHistoricalBars(new BarDataRequest(this, msft, 1, false), lastClose() - 3600000L, lastClose()));
      assertTrue(e.isError(ConnectionErrorCode.E_GET_HISTORICAL_DATA));
      assertEquals("Invalid session token", e.getArgs()[2]);
    }
    finally
    {
      service.sessionToken = token;
    }
  }

  @Test
  void orderPlacedReplacedCancelledThenAMarketOrderFills() throws Exception
  {
    float below = msft.round(LiveTicker.get(msft).getLastPrice() > 0 ? LiveTicker.get(msft).getLastPrice() / 2 : 1);
    MWOrder o = place(OrderType.LMT, TIF.DAY, below);
    assertTrue(o.getOrderId().startsWith("MB"), "the order takes the broker's ID");
    assertEquals(OrderStatus.SUBMITTED, o.getStatus());

    o.setAdjustedLimitPrice(below - 1);
    AccountService.modifyOrder(o);
    // the service's wait for the broker's answer may end early: the answer is waited for here
    waitFor(() -> Math.abs(o.getLimitPrice() - (below - 1)) < 0.001);
    assertEquals(below - 1, Double.parseDouble(serverOrder(o)[3]), 0.001);

    AccountService.cancelOrder(o);
    waitFor(() -> o.getStatus() == OrderStatus.CANCELED);
    assertEquals("4", serverOrder(o)[1]);

    float before = Positions.getPosition(msft, "DEMO1");
    MWOrder m = place(OrderType.MKT, TIF.DAY, 0);
    waitFor(() -> Positions.getPosition(msft, "DEMO1") == before + 100);
    assertEquals(OrderStatus.FILLED, m.getStatus());
    assertEquals(server.fix.getPosition("DEMO1", "MSFT")[1], Positions.find("DEMO1", msft).getAvgPrice(), 0.001);
    assertTrue(Executions.byAccount(service.getAccount("DEMO1")).stream().anyMatch(x -> x.getOrderID().equals(m.getOrderId())));
  }

  @Test
  void cancellingAFilledOrderIsRefusedWithTheServersReason() throws Exception
  {
    MWOrder m = place(OrderType.MKT, TIF.DAY, 0);
    waitFor(() -> m.getStatus() == OrderStatus.FILLED);
    MWException e = assertThrows(MWException.class, () -> AccountService.cancelOrder(m));
    assertTrue(e.isError(ConnectionErrorCode.E_CANCEL_ORDER));
    assertEquals("Order not in acceptable state", e.getArgs()[0]);
  }

  @Test
  void orderRefusedByTheServerIsMarkedRejected() throws Exception
  {
    MWOrder o = place(OrderType.LMT, TIF.DAY, 0);
    assertTrue(o.isRejected());
    assertEquals("Limit price missing", o.getRejectReason());
  }

  @Test
  void fokAndDayPlusReachTheServer() throws Exception
  {
    MWOrder o = place(OrderType.LMT, TIF.FOK, 1);
    assertEquals("4", serverOrder(o)[5]);
    o.setAdjustedTif(TIF.DAY_PLUS);
    AccountService.modifyOrder(o);
    assertEquals("1", serverOrder(o)[5]);
    o.setAdjustedTif(null); // as an order loaded from the broker's reports
    AccountService.modifyOrder(o);
    assertEquals("G", serverOrder(o)[5]);
    AccountService.cancelOrder(o);
  }

  @Test
  void fixMessageCarriesBodyLengthAndChecksum()
  {
    StringWriter out = new StringWriter();
    FixConnection fix = new FixConnection(service, "demo", "pw") {
      { writer = new PrintWriter(out); }
    };
    Map<String, String> fields = new LinkedHashMap<>();
    fields.put("35", "D");
    fields.put("55", "MSFT");
    fix.sendMessage(fields);
    String line = out.toString().trim();
    int body = line.indexOf('\u0001', 10) + 1, end = line.lastIndexOf("\u000110=") + 1;
    assertEquals(end - body, Integer.parseInt(line.substring(line.indexOf("9=") + 2, body - 1)));
    int sum = 0;
    for (byte b : line.substring(0, end).getBytes(StandardCharsets.US_ASCII)) sum += b;
    assertEquals(String.format("%03d", sum % 256), line.substring(end + 3));

    Map parsed = FixConnection.parseFields("35=8\u000158=\u0001448=A\u0001448=B\u000110=000");
    assertEquals("B", parsed.get("448"), "a repeated tag keeps its last value");
    assertTrue(parsed.containsKey("58") && parsed.get("58") == null);
  }

  @Test
  @Order(Integer.MAX_VALUE)
  void logoutEndsTheSessions() throws Exception
  {
    FixConnection fix = service.session;
    connection.logout();
    assertFalse(service.isConnected());
    assertTrue(fix.socket.isClosed() && service.dataSession.socket.isClosed());
    assertFalse(AccountService.getConnectedServices().contains(connection));
    waitFor(() -> server.fix.getSessionCount() == 0);
  }
}
