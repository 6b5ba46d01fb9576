/*
 * Logs the registry's connection in to an OECServer on a free local port and exercises it end to
 * end: accounts, contract lookup and option chains, quotes and depth, history, order placement,
 * modification, cancellation and rejection, OCO and OSO groups, and reconnection. login sets
 * oec.url and signs in as demo on Sim, and every test shares the resulting connection and
 * OECService. stop logs out before closing the server. Each test that places orders or subscribes
 * uses its own contract, so the positions and open orders of different tests do not mix.
 */
package oec;

import static org.junit.jupiter.api.Assertions.*;

import bars.BaseBar;

import com.melsanex.common.MWException;
import com.melsanex.platform.common.ConnectionErrorCode;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.OptionType;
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

import java.util.List;
import java.util.function.BooleanSupplier;

import market.MarketTick;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.oec.OECServer;

/** The OEC connection as the login opens it, against the stand-in server started on a free port. */
class OECServiceTest
{
  /**
   * Shared by every test, from login through stop.
   */
  static OECServer server;
  static ConnectionService connection;
  static OECService service;

  @BeforeAll
  static void login() throws Exception
  {
    server = new OECServer(0, 100);
    server.start();
    System.setProperty("oec.url", "127.0.0.1:" + server.getPort());
    connection = ServiceRegistry.get(ServiceType.OEC);
    // Every test depends on this login succeeding; the service it produces is kept.
    assertTrue(connection.login(credentials("demo123"), false));
    service = (OECService) connection.getService();
  }

  @AfterAll
  static void stop() throws Exception
  {
    // Logout comes first, while the server is still running.
    connection.logout();
    server.close();
  }

  static LoginCredentials credentials(String password)
  {
    // Only the password differs between the accepted login and the refused ones.
    LoginCredentials c = new LoginCredentials();
    c.setUsername("demo");
    c.setPassword(password);
    c.setServer("Sim");
    return c;
  }

  static void waitFor(BooleanSupplier condition) throws InterruptedException
  {
    // Polls up to 100 times, 50 ms apart, then asserts once more.
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
    assertTrue(condition.getAsBoolean());
  }

  /**
   * A null type or exchange applies no filter, as the lookups by text alone and by exchange alone
   * show.
   */
  @SuppressWarnings("unchecked")
  static List<MWInstrument> find(String text, InstrumentType type, String exchange) { return service.findInstruments(text, null, type, null, exchange, false); }

  /** The nearest future of the product, registered as when the user picks it. */
  static MWInstrument future(String product, int n)
  {
    // Every match is registered first, as a pick by the user would do; the nth one is then read
    // back from the registry so callers get the registered object.
    List<MWInstrument> list = find(product, InstrumentType.FUTURE, null);
    for (MWInstrument i : list) MWInstrument.create(i);
    return MWInstrument.get(list.get(n).getSymbol(), ServiceType.OEC);
  }

  static MWOrder order(MWInstrument i, String acct, OrderAction action, OrderType type, float qty, float limit, float aux)
  {
    // A NEW order with a DAY time in force; the quantity and prices go in through the adjusted
    // setters.
    MWOrder o = new MWOrder(acct, null, LiveTicker.get(i), action, type, OrderStatus.NEW);
    o.setAdjustedQuantity(qty);
    o.setAdjustedLimitPrice(limit);
    o.setAdjustedAuxPrice(aux);
    o.setAdjustedTif(TIF.DAY);
    return o;
  }

  /**
   * The server's own market price at this moment; tests offset from it to place orders away from
   * the market or through it.
   */
  static float price(MWInstrument i) { return (float)server.getMarket().price(i.getSymbol(), System.currentTimeMillis()); }

  @Test
  void loginLoadsTheAccounts()
  {
    List<Account> accounts = service.getAccounts();
    // Exactly two accounts, in this order.
    assertEquals(List.of("API001", "API002"), accounts.stream().map(Account::getAccountID).toList());
    assertEquals("Futures", accounts.get(0).getType());
    assertFalse(accounts.get(0).isReadOnly());
    assertTrue(accounts.get(0).getSupportedTypes().contains(InstrumentType.FUTURE));
    // The second account supports no type but CASH.
    assertEquals(List.of(InstrumentType.CASH), List.copyOf(accounts.get(1).getSupportedTypes()), "type 5 trades only forex");
    // The login adds the connection to AccountService's connected services.
    assertTrue(AccountService.getConnectedServices().contains(connection));
  }

  @Test
  void wrongPasswordIsRefused()
  {
    MWException e = assertThrows(MWException.class, () -> connection.login(credentials("wrong"), false));
    assertTrue(e.isError(ConnectionErrorCode.E_CONNECTION_INVALID_CREDENTIALS));
    // The refused login leaves the existing service in place.
    assertSame(service, connection.getService());
  }

  @Test
  void aRefusedLoginAgainLeavesTheLiveConnectionWorking()
  {
    // Tried again with true; afterwards the live connection must still serve bars.
    assertThrows(MWException.class, () -> connection.login(credentials("wrong"), true));
    long now = System.currentTimeMillis();
    assertFalse(service.getBars2(new BarDataRequest(this, future("GC", 0), 5, true), now - 86400000L, now).isEmpty());
  }

  @Test
  void contractsAreLookedUpAndFiltered()
  {
    List<MWInstrument> es = find("ES", InstrumentType.FUTURE, null);
    // ES gives exactly four futures, and the first carries the CME exchange, a 0.25 tick and a
    // point value of 50.
    assertEquals(4, es.size());
    MWInstrument f = es.get(0);
    assertEquals(InstrumentType.FUTURE, f.getType());
    assertEquals("CME", f.getExchange());
    assertEquals(0.25, f.getMinTick());
    assertEquals(50, f.getPointValue());
    // A precision of 2 gives a divisor of 10 × 10 = 100.
    assertEquals(100, f.getPLDivisor(), "precision 2");
    assertEquals("ES", f.getUnderlying());
    // A CASH filter excludes every ES future.
    assertTrue(find("ES", InstrumentType.CASH, null).isEmpty());
    assertEquals(List.of("EUR/USD"), find("EUR", InstrumentType.CASH, null).stream().map(MWInstrument::getSymbol).toList());
    List<MWInstrument> nymex = find("", null, "NYMEX");
    // Empty text with the NYMEX exchange matches only symbols that start with CL.
    assertTrue(!nymex.isEmpty() && nymex.stream().allMatch(i -> i.getSymbol().startsWith("CL")));
    // A lookup of the second GC match by its exact symbol returns an instrument whose underlying
    // is GC.
    assertEquals("GC", service.findInstrument(find("GC", null, null).get(1).getSymbol(), null, null, null).getUnderlying());
  }

  @Test
  void optionChainOfTheNearestFutureBeyondFifteenDays()
  {
    // The futures are registered before the chain is requested.
    for (MWInstrument i : find("ES", InstrumentType.FUTURE, null)) MWInstrument.create(i);
    List expiries = service.getExpirations("ES", InstrumentType.FUTURE_OPTION, null);
    assertEquals(2, expiries.size());
    Long expiry = (Long) expiries.get(1);
    // The second of the two expiries, whose strikes are then listed.
    List strikes = service.getStrikes("ES", null, null, expiry);
    assertEquals(11, strikes.size());
    // With 11 strikes, index 5 is the middle one.
    Double strike = (Double) strikes.get(5);
    List options = service.getOptionContracts("ES", null, null, OptionType.PUT, expiry, strike, false);
    // Exactly one put at that expiry and strike.
    assertEquals(1, options.size());
    MWInstrument put = (MWInstrument) options.get(0);
    assertEquals(InstrumentType.FUTURE_OPTION, put.getType());
    assertEquals(strike, put.getStrikePrice());
    assertEquals(0.01, put.getMinTick(), "option records take a 0.01 tick");
    // 15 × 86400000 ms is fifteen days after now.
    assertTrue(put.getExpiryTime() > System.currentTimeMillis() + 15 * 86400000L);
  }

  @Test
  void quotesAndDepthUpdateTheTicker() throws Exception
  {
    MWInstrument i = future("NQ", 1);
    LiveTicker t = LiveTicker.get(i);
    // Subscribed through AccountService with depth on.
    AccountService.subscribe(t, true);
    // Waits for a bid, a spread of one 0.25 step and a close.
    waitFor(() -> t.getBidPrice() > 0 && Math.abs(t.getAskPrice() - t.getBidPrice() - 0.25f) < 1e-3 && t.getClose() > 0);
    waitFor(() -> t.getDepthBook().getBids().size() == 5 && t.getDepthBook().getAsks().size() == 5);
    // The best levels come from min and max, so the check does not depend on how the book is
    // ordered.
    float bestAsk = (float) t.getDepthBook().getAsks().stream().mapToDouble(l -> l.getPrice()).min().orElseThrow();
    float bestBid = (float) t.getDepthBook().getBids().stream().mapToDouble(l -> l.getPrice()).max().orElseThrow();
    // Best ask minus best bid is 0.25, the same step as the quote spread.
    assertEquals(0.25, bestAsk - bestBid, 1e-3);
    service.unsubscribe(t);
  }

  @Test
  void barsAndTicksLoad() throws Exception
  {
    MWInstrument i = future("CL", 1);
    long now = System.currentTimeMillis();
    List bars = service.getBars2(new BarDataRequest(this, i, 5, true), now - 86400000L, now);
    // A day holds 86400000 / 300000 = 288 five-minute bars, and at least 280 are required.
    assertTrue(bars.size() >= 280, "a day of 5 minute bars: " + bars.size());
    BaseBar b = (BaseBar) bars.get(10);
    assertEquals(300000, b.getStartTime() - ((BaseBar) bars.get(9)).getStartTime());
    // A bar's open equals the server's price at the bar's start time.
    assertEquals(server.getMarket().price(i.getSymbol(), b.getStartTime()), b.getOpen(), 1e-4);
    List ticks = service.getBars2(new BarDataRequest(this, i, 0, true), now - 3600000L, now);
    // An hour at one tick every 15 s is 3600000 / 15000 = 240 ticks; the bounds accept 201 to 250.
    assertTrue(ticks.size() > 200 && ticks.size() <= 250, "a tick every 15 s: " + ticks.size());
    MarketTick k = (MarketTick) ticks.get(0);
    assertTrue(k.getTime() <= ((MarketTick) ticks.get(1)).getTime());
    // A tick's price equals the server's price at the tick's time.
    assertEquals(server.getMarket().price(i.getSymbol(), k.getTime()), k.getPrice(), 1e-4);
    // A window from 40 to 20 days back returns nothing.
    assertTrue(service.getTicks(new BarDataRequest(this, i, 0, true), now - 40 * 86400000L, now - 20 * 86400000L).isEmpty(), "no ticks more than 15 days back");
  }

  @Test
  void marketOrderFillsAndRefreshLoadsPositionsOrdersTrades() throws Exception
  {
    MWInstrument i = future("GC", 1);
    // The cash balance before the order, to measure the commission against.
    double cash = service.findAccount("API001").getCashBalance();
    MWOrder o = order(i, "API001", OrderAction.BUY, OrderType.MKT, 2, 0, 0);
    AccountService.placeOrder(o, null);
    waitFor(o::isFilled);
    // Positions are keyed as the account, a colon and the symbol.
    waitFor(() -> Positions.find("API001:" + i.getSymbol()) != null && Positions.find("API001:" + i.getSymbol()).getQuantity() == 2);
    // Two contracts lower the balance by exactly 5.
    waitFor(() -> service.findAccount("API001").getCashBalance() == cash - 5); // 2.50 commission a contract
    // refresh reloads from the server, and the position must stay at 2.
    service.refresh();
    assertEquals(2, Positions.find("API001:" + i.getSymbol()).getQuantity(), "a reload does not count the fill again");
    // The execution id is E followed by the order id.
    assertTrue(Executions.exists("E" + o.getOrderId(), o.getOrderId()));
  }

  @Test
  void limitOrderIsPlacedModifiedAndCancelled() throws Exception
  {
    MWInstrument i = future("CL", 2);
    // Five points below the market, rounded to a valid price, so the buy limit rests unfilled.
    float low = i.round(price(i) - 5);
    MWOrder o = order(i, "API001", OrderAction.BUY, OrderType.LMT, 1, low, 0);
    AccountService.placeOrder(o, null);
    // placeOrder returns with the order already SUBMITTED at the requested price.
    assertEquals(OrderStatus.SUBMITTED, o.getStatus());
    assertEquals(low, o.getLimitPrice());
    o.setAdjustedLimitPrice(i.round(low - 1));
    o.setAdjustedQuantity(3);
    // Sends the new price, one point lower, and quantity 3; loadOrders then reads the server's
    // version back into the directory.
    service.modifyOrder(o);
    service.loadOrders();
    MWOrder reloaded = OrderDirectory.findOrder(o.getOrderId());
    assertEquals(i.round(low - 1), reloaded.getLimitPrice(), 1e-4);
    assertEquals(3, reloaded.getQuantity());
    service.cancelOrder(reloaded);
    waitFor(reloaded::isCancelled);
    // Cancelling a second time throws.
    assertThrows(MWException.class, () -> service.cancelOrder(reloaded), "a cancelled order cannot be cancelled again");
  }

  @Test
  void rejectedOrderNamesEachReason() throws Exception
  {
    MWInstrument i = future("CL", 3);
    // A stop with an unknown account and an aux price of 0; the quantity of 1 is valid.
    MWOrder o = order(i, "NOSUCH", OrderAction.SELL, OrderType.STP, 1, 0, 0);
    // Registered in the directory before placeOrder is called on the service directly.
    OrderDirectory.createOrder(o);
    service.placeOrder(o);
    // The rejection is already there when placeOrder returns, and its reason names every fault
    // found.
    assertTrue(o.isRejected());
    assertTrue(o.getRejectReason().contains("Invalid account: NOSUCH"), o.getRejectReason());
    assertTrue(o.getRejectReason().contains("Invalid price"), o.getRejectReason());
    assertFalse(o.getRejectReason().contains("quantity"), o.getRejectReason());
  }

  @Test
  void ocoOrdersCancelEachOtherOnFill() throws Exception
  {
    MWInstrument i = future("ES", 2);
    float p = price(i);
    // A sell limit 50 above the market and a sell stop 50 below, so neither triggers at once.
    MWOrder target = order(i, "API001", OrderAction.SELL, OrderType.LMT, 1, i.round(p + 50), 0);
    MWOrder stop = order(i, "API001", OrderAction.SELL, OrderType.STP, 1, 0, i.round(p - 50));
    OrderDirectory.createOrder(target);
    OrderDirectory.createOrder(stop);
    // Both go to the server as one OCO group.
    service.submitOco(List.of(target, stop));
    waitFor(() -> target.getStatus() == OrderStatus.SUBMITTED && stop.getStatus() == OrderStatus.SUBMITTED);
    assertEquals(target.getOCAId(), stop.getOCAId());
    target.setAdjustedLimitPrice(i.round(p - 10)); // now marketable
    service.modifyOrder(target);
    // Filling one member must cancel the other.
    waitFor(target::isFilled);
    waitFor(stop::isCancelled);
  }

  @Test
  void osoChildrenWorkOnceTheParentFills() throws Exception
  {
    MWInstrument i = future("ES", 3);
    float p = price(i);
    // The parent is a market buy; its children are a sell limit above the market and a sell stop
    // below it.
    MWOrder parent = order(i, "API001", OrderAction.BUY, OrderType.MKT, 1, 0, 0);
    MWOrder target = order(i, "API001", OrderAction.SELL, OrderType.LMT, 1, i.round(p + 50), 0);
    MWOrder stop = order(i, "API001", OrderAction.SELL, OrderType.STP, 1, 0, i.round(p - 50));
    // The children are attached to the parent and registered in the directory, but only the parent
    // is placed.
    parent.setLimitOrder(target);
    parent.setStopTrailOrder(stop);
    OrderDirectory.createOrder(target);
    OrderDirectory.createOrder(stop);
    AccountService.placeOrder(parent, null);
    waitFor(parent::isFilled);
    for (MWOrder child : List.of(target, stop))
    {
      // Each child becomes SUBMITTED after the parent fills, carries the parent's id and is not an
      // entry order.
      waitFor(() -> child.getStatus() == OrderStatus.SUBMITTED);
      assertEquals(parent.getOrderId(), child.getParentId());
      assertFalse(child.isEntryOrder());
    }
  }

  @Test
  void lostConnectionIsMadeAgain() throws Exception
  {
    // The server's login count before the drop.
    int logins = server.getLogins();
    // Drops every client connection on the server side.
    server.dropClients();
    // The service logs in again by itself: the server's count rises and the service reports
    // connected.
    waitFor(() -> server.getLogins() > logins && service.isConnected());
    // A lookup works over the new connection.
    assertFalse(find("GC", null, null).isEmpty());
  }
}
