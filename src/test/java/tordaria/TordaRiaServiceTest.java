/*
 * Starts a local TordaRia broker server, points the tordaria.url property at it, and logs in once
 * through the service registry. Every test shares the static connection and service, and both are
 * closed after all tests. Helpers look up instruments, place five-unit DAY orders on account a-1,
 * and read the server's price walk at a given moment, so tests can compare what the platform shows
 * with what the server holds. Results that arrive asynchronously, such as polled positions, order
 * states and feed ticks, are awaited with waitFor rather than a fixed sleep.
 */
package tordaria;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanex.common.MWException;
import com.melsanex.platform.common.ConnectionErrorCode;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.OrderStatus;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.DataHome;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.Position;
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

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.tordaria.TordaRiaServer;

/** The TordaRia jobs from the login, against the stand-in broker started on a free port. */
class TordaRiaServiceTest
{
  /**
   * Port 0 is passed to the constructor, and getUrl reports the address the server actually
   * listens on.
   */
  static TordaRiaServer server;
  static ConnectionService connection;
  static BaseService service;

  @BeforeAll
  static void login() throws Exception
  {
    server = new TordaRiaServer(0, TordaRiaServer.DEFAULT_USER, TordaRiaServer.DEFAULT_PASSWORD, 100);
    // Set before the connection is fetched and logged in.
    System.setProperty("tordaria.url", server.getUrl());
    connection = ServiceRegistry.get(ServiceType.TORDARIA);
    assertTrue(connection.login(credentials(TordaRiaServer.DEFAULT_PASSWORD), false));
    service = connection.getService();
  }

  @AfterAll
  static void stop()
  {
    // Logs out while the server still answers, and only then stops it.
    connection.logout();
    server.stop();
  }

  static LoginCredentials credentials(String password)
  {
    LoginCredentials c = new LoginCredentials();
    c.setUsername(TordaRiaServer.DEFAULT_USER);
    c.setPassword(password);
    return c;
  }

  /**
   * Checks the condition up to 100 times, 50 ms apart (about five seconds), and returns early once
   * it holds. It then asserts once more, so a condition still false at the end fails the test.
   */
  static void waitFor(BooleanSupplier condition) throws InterruptedException
  {
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
    assertTrue(condition.getAsBoolean());
  }

  static MWInstrument stock(String symbol)
  {
    // Keeps only an exact symbol match, since the search may return other symbols. The match is
    // passed through MWInstrument.create before it is used.
    for (Object o : service.findInstruments(symbol, null, null, null, null, false))
      if (((MWInstrument) o).getSymbol().equals(symbol)) return MWInstrument.create((MWInstrument) o);
    // fail always throws; its generic return type only lets it stand in a return statement.
    return fail(symbol + " not found");
  }

  static MWOrder place(String symbol, boolean buy, OrderType type, float limit, float stop)
  {
    // The quantity is 5 and the TIF is DAY. The price argument is the stop for STP and the limit
    // otherwise, so STPLMT passes its limit here and sets its stop as the aux price on the next
    // line.
    MWOrder o = AccountService.createOrder(LiveTicker.get(stock(symbol)), service.getAccount("a-1"), buy, type, 5, type == OrderType.STP ? stop : limit, TIF.DAY);
    if (type == OrderType.STPLMT) o.setAdjustedAuxPrice(stop);
    // The tests read the status, fill and id from the order right after this returns, so placement
    // is expected to update the order before returning.
    AccountService.placeOrder(o, null);
    return o;
  }

  /**
   * The server's walk price at the current instant, used as the expected market price.
   */
  static double now(String symbol) { return server.price(symbol, System.currentTimeMillis()); }

  @Test
  void wrongPasswordIsRefusedAsInvalidCredentials()
  {
    // Builds a separate ConnectionService with TordaRiaService::new, so the refused login is not
    // the shared, logged-in connection.
    MWException e = assertThrows(MWException.class, () -> new ConnectionService(new ConnectionSettings(), TordaRiaService::new).login(credentials("wrong"), false));
    assertEquals(ConnectionErrorCode.E_DW_LOGIN_INVALID_CREDENTIALS, e.getCode());
    assertEquals("Invalid user name or password", e.getMessage(), "the login shows the message's text");
  }

  @Test
  void accountsAreListed()
  {
    Account practice = service.getAccount("a-1"), live = service.getAccount("a-2");
    assertEquals("DW0001", practice.getAccountName());
    assertEquals("Practice", practice.getTypeDesc());
    assertEquals("Live", live.getTypeDesc());
    assertTrue(live.isLongOnly());
    assertEquals("Open", live.getStatus());
  }

  @Test
  void positionsArePolled() throws Exception
  {
    // Positions arrive by polling, so the test waits until a-1 shows IBM. The position is expected
    // at 10 shares with an average price of 150.
    waitFor(() -> Positions.getAll().stream().anyMatch(p -> p.getAccountID().equals("a-1") && p.getInstrument().getSymbol().equals("IBM")));
    Position ibm = Positions.getAll().stream().filter(p -> p.getInstrument().getSymbol().equals("IBM")).findFirst().get();
    assertEquals(10, ibm.getQuantity());
    assertEquals(150, ibm.getAvgPrice(), 0.001);
  }

  @Test
  void symbolsAreFoundBySymbolAndName()
  {
    MWInstrument msft = stock("MSFT");
    assertEquals(InstrumentType.STOCK, msft.getType());
    assertEquals("NASDAQ", msft.getExchange());
    // A search with no symbol and only the name text "machines" is expected to return IBM first.
    List found = service.findInstruments(null, "machines", null, null, null, false);
    assertEquals("IBM", ((MWInstrument) found.get(0)).getSymbol());
  }

  @Test
  void barsOfTheWalk()
  {
    // Rounding down to a multiple of 1,800,000 ms aligns end to a 30-minute boundary; for example,
    // 10:47 becomes 10:30.
    long end = System.currentTimeMillis() - 3 * 86400000L;
    end -= end % 1800000L;
    // Four 30-minute bars span end minus two hours to end. The last bar therefore starts at end
    // minus 30 minutes and opens at the server's price at that instant.
    List bars = service.getBars2(new BarDataRequest(this, stock("SPY"), 30, true), end - 4 * 1800000L, end);
    assertEquals(4, bars.size());
    BaseBar last = (BaseBar) bars.get(3);
    assertEquals(end - 1800000L, last.getStartTime());
    assertEquals(server.price("SPY", end - 1800000L), last.getOpen(), 0.001);
  }

  @Test
  void fifteenMinuteChartIsCombinedFromTheBrokersFiveMinuteBars()
  {
    long end = System.currentTimeMillis() - 3 * 86400000L;
    // The same alignment, but to 15 minutes (900,000 ms).
    end -= end % 900000L;
    // Asking up to end - 1 keeps the bar that starts at end out of the range, so exactly four
    // 15-minute bars return.
    List bars = DataHome.getBarsByTime(new BarDataRequest(this, stock("SPY"), 15, true), end - 4 * 900000L, end - 1);
    assertEquals(4, bars.size());
    BaseBar last = (BaseBar) bars.get(3);
    assertEquals(end - 900000L, last.getStartTime());
    assertEquals(900000L, last.getEndTime() - last.getStartTime());
    double high = 0;
    // The expected high is the maximum server price over the bar's fifteen minute marks, from end
    // minus 15 minutes to end minus 1 minute. The expected close is the price at the last of those
    // marks.
    for (long m = end - 900000L; m < end; m += 60000) high = Math.max(high, server.price("SPY", m));
    assertEquals(server.price("SPY", end - 900000L), last.getOpen(), 0.001);
    assertEquals(server.price("SPY", end - 60000L), last.getClose(), 0.001);
    assertEquals(high, last.getHigh(), 0.001);
  }

  @Test
  void marketOrderFillsAndMovesThePosition() throws Exception
  {
    MWOrder o = place("AAPL", true, OrderType.MKT, 0, 0);
    // A market order is expected to be filled by the time placeOrder returns, at the server's
    // current price within 0.01.
    assertTrue(o.isFilled());
    assertEquals(now("AAPL"), o.getAvgFillPrice(), 0.01);
    // Waits until both the server's position and the polled platform position reach the 5 shares
    // bought.
    waitFor(() -> server.getPosition("a-1", "AAPL") == 5 && Positions.getAll().stream().anyMatch(p -> p.getInstrument().getSymbol().equals("AAPL") && p.getQuantity() == 5));
  }

  @Test
  void limitOrderModifiedAndCancelled()
  {
    // A limit at 80% of the price, floored, stays working; for example, 412.37 gives 329.
    float px = (float) Math.floor(now("MSFT") * 0.8);
    MWOrder o = place("MSFT", true, OrderType.LMT, px, 0);
    String first = o.getOrderId();
    assertEquals(OrderStatus.SUBMITTED, o.getStatus());
    assertEquals(px, server.getOrder(first).getDouble("limitPrice"), 0.001);
    o.setAdjustedLimitPrice(px - 1);
    AccountService.modifyOrder(o);
    // After the modify, the first id shows ordStatus "4", and the order carries a new id, which
    // getOrderId now returns.
    assertEquals("4", server.getOrder(first).str("ordStatus"));
    assertEquals(px - 1, server.getOrder(o.getOrderId()).getDouble("limitPrice"), 0.001);
    AccountService.cancelOrder(o);
    assertEquals("4", server.getOrder(o.getOrderId()).str("ordStatus"));
    assertThrows(MWException.class, () -> AccountService.cancelOrder(o), "a second cancel is refused by the broker");
  }

  @Test
  void stopAndStopLimitGoOutWithTheirPrices()
  {
    // The stop is 70% of the price, floored, which is below the market for a sell.
    float stop = (float) Math.floor(now("SPY") * 0.7);
    JSONObject s = server.getOrder(place("SPY", false, OrderType.STP, 0, stop).getOrderId());
    // The stop order goes out with ordType "3" and its stop in price. The stop-limit goes out with
    // ordType "4", its stop in price and its limit in limitPrice.
    assertEquals("3", s.str("ordType"));
    assertEquals(stop, s.getDouble("price"), 0.001);
    JSONObject sl = server.getOrder(place("SPY", false, OrderType.STPLMT, stop - 1, stop).getOrderId());
    assertEquals("4", sl.str("ordType"));
    assertEquals(stop, sl.getDouble("price"), 0.001);
    assertEquals(stop - 1, sl.getDouble("limitPrice"), 0.001);
  }

  @Test
  void workingOrderFilledAtTheBrokerIsPickedUpByThePoll() throws Exception
  {
    // A buy limit 3% below the market stays working until move is expected to take the price
    // through it.
    MWOrder o = place("IBM", true, OrderType.LMT, (float) Math.floor(now("IBM") * 0.97), 0);
    assertEquals(OrderStatus.SUBMITTED, o.getStatus());
    server.move("IBM", -0.05);
    // filled at the broker, the order leaves the account's open orders: the poll asks for it by itself
    waitFor(() -> "2".equals(server.getOrder(o.getOrderId()).str("ordStatus")));
    // The server's fill is confirmed first, so a timeout here points at the platform's poll rather
    // than at the server.
    waitFor(() -> o.getStatus() == OrderStatus.FILLED);
  }

  @Test
  void liveFeedGivesTheQuote() throws Exception
  {
    LiveTicker t = LiveTicker.get(stock("MSFT"));
    service.subscribe(t, false);
    // The last price is expected to track the server's walk within a cent.
    waitFor(() -> Math.abs(t.getLastPrice() - now("MSFT")) < 0.01);
    assertTrue(t.getBidPrice() > 0 && t.getBidPrice() < t.getLastPrice() && t.getAskPrice() > t.getLastPrice(), t.getBidPrice() + " " + t.getAskPrice());
    assertTrue(t.getBidSize() > 0);
    assertEquals(t.getAskPrice(), t.getDepthBook().getAsks().get(0).getPrice(), 0.001, "the order book's level is the quote");
    server.move("MSFT", 0.01);
    // After the move, waits for a fresh last price and a trade size; LAST_SIZE stays NaN until a
    // trade arrives.
    waitFor(() -> Math.abs(t.getLastPrice() - now("MSFT")) < 0.01 && !Double.isNaN(t.get(TickType.LAST_SIZE)));
    service.unsubscribe(t);
  }
}
