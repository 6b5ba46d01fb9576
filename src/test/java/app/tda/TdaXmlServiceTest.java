package app.tda;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanex.common.MWException;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.OptionExpire;
import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.Enums.OrderStatus;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.common.GlobalSettings;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.Executions;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.NewsDirectory;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.Positions;
import com.melsanex.platform.service.AccountService;
import com.melsanex.platform.service.BarDataRequest;
import com.melsanex.platform.service.LoginCredentials;
import com.melsanex.platform.service.TickType;
import com.melsanex.platform.service.srvc.ConnectionService;
import com.melsanex.platform.service.srvc.ServiceRegistry;

import bars.BaseBar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.tda.TdaXmlServer;

/** TDAService and its streamer (TdaListener) logged in from the login's registry against the XML API stand-in. */
class TdaXmlServiceTest
{
  static TdaXmlServer server;
  static ConnectionService connection;
  static TDAService service;

  @BeforeAll
  static void login() throws Exception
  {
    server = new TdaXmlServer(0, "code-1");
    String url = "http://127.0.0.1:" + server.getPort();
    System.setProperty("tda.url", url);
    System.setProperty("tda.api.url", url + "/v1/");
    System.setProperty("tda.streamer.scheme", "http");
    // A 300 ms keep-alive period lets the first test see a KeepAlive request within the roughly
    // ten seconds that waitFor polls.
    SessionKeeper.periodMs = 300;
    connection = ServiceRegistry.get(ServiceType.TDA);
    // A wrong code must fail with the server's message before the right one is tried, so the
    // session the tests share comes from the second login.
    MWException e = assertThrows(MWException.class, () -> connection.login(code("wrong"), false));
    assertTrue(e.getMessage().contains("Invalid authorization code"), e.getMessage());
    assertTrue(connection.login(code("code-1"), false));
    service = (TDAService) connection.getService();
  }

  @AfterAll
  static void stop() { server.stop(); }

  /**
   * Only the password is filled, and it carries the authorization code.
   */
  static LoginCredentials code(String code)
  {
    LoginCredentials c = new LoginCredentials();
    c.setPassword(code);
    return c;
  }

  static void waitFor(BooleanSupplier condition) throws InterruptedException
  {
    // Polls up to 200 times with 50 ms sleeps, about ten seconds; the final assertTrue checks
    // again, so a condition that never holds fails the test instead of passing silently.
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
    assertTrue(condition.getAsBoolean());
  }

  static MWInstrument stock(String symbol, String exchange)
  {
    // A stock quoted in USD on the service's source with a 0.01 tick; a null exchange leaves the
    // exchange unknown, which one test relies on, and the instrument MWInstrument.create returns
    // is the one used from then on.
    MWInstrument i = new MWInstrument(symbol, InstrumentType.STOCK, exchange, "USD", service.getSource());
    i.setMinTick(0.01);
    return MWInstrument.create(i);
  }

  static MWOrder order(MWInstrument i, Account a, boolean buy, OrderType type, float qty, float price)
  {
    // A day order for the given side, type, quantity and price, placed on the shared service
    // directly rather than through AccountService.placeOrder.
    MWOrder o = AccountService.createOrder(LiveTicker.get(i), a, buy, type, qty, price, TIF.DAY);
    service.placeOrder(o);
    return o;
  }

  @Test
  void loginListsTheAccountsAndKeepsTheSessionAlive() throws Exception
  {
    assertTrue(service.isConnected());
    List<Account> accounts = service.getAccounts();
    // The accounts come back in this order, and the tests below rely on index 0 being 100001 and
    // index 1 being 100002.
    assertEquals(List.of("100001", "100002"), accounts.stream().map(Account::getAccountID).toList());
    assertTrue(((TDAccount) accounts.get(0)).isAssociated() && accounts.get(0).isDefault());
    assertNotNull(service.getStreamer().messageKey);
    waitFor(() -> server.getRequests().contains("KeepAlive:" + service.sessionId));
  }

  @Test
  void fillsMoveBalancesPositionsAndTradeHistory() throws Exception
  {
    MWInstrument i = stock("FILL", null);
    Account a = service.getAccounts().get(1);
    order(i, a, true, OrderType.MKT, 10, 0);
    // The fill arrives asynchronously, so each poll refreshes the account before reading the
    // position of 10 on account 100002.
    waitFor(() -> {
      service.refreshAccount();
      return Positions.getPosition(i, a) == 10;
    });
    assertTrue(((TDAccount) a).getCashBalance() < 100000);
    // The sell goes to the other account, 100001, so the execution it produces must be filed under
    // that account and not the buyer's.
    MWOrder sell = order(i, service.getAccounts().get(0), false, OrderType.MKT, 5, 0);
    waitFor(() -> {
      // Trade history is reloaded on every poll until an execution with the sell's order id
      // appears.
      service.loadTradeHistory();
      return Executions.getAll().stream().anyMatch(e -> sell.getOrderId().equals(e.getOrderID()) && e.getAccountId().equals("100001"));
    });
  }

  @Test
  void searchAndOptionChains() throws Exception
  {
    // The search is lower case and the symbol found is upper case, so matching ignores case; the
    // pattern 1? gives null rather than an empty list.
    MWInstrument found = (MWInstrument) service.doSearchSymbols(null, "msft", null, null, null, false).get(0);
    assertEquals("MSFT", found.getSymbol());
    assertNull(service.doSearchSymbols(null, "1?", null, null, null, false));
    List<Long> expiries = service.doFindOptionExpireDates("MSFT", InstrumentType.OPTION, null);
    assertEquals(6, expiries.size());
    // Strikes are asked for the second of the six expiries, and the first strike with the true
    // flag gives two options whose titles start with the underlying.
    List<Double> strikes = service.doFindOptionStrikes("MSFT", InstrumentType.OPTION, null, expiries.get(1));
    assertEquals(10, strikes.size());
    List<MWInstrument> options = service.findOptions("MSFT", InstrumentType.OPTION, null, null, expiries.get(1), strikes.get(0), true);
    assertEquals(2, options.size());
    assertTrue(options.get(0).getTitle().startsWith("MSFT "));
    // a month of the chain is asked for as yyyyMM
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("America/New_York"));
    // The month is read from that expiry in New York time, because the calendar date of an expiry
    // instant can differ by time zone.
    c.setTimeInMillis(expiries.get(1));
    // Index 4 plus the zero-based Calendar month picks the OptionExpire value; for a March expiry,
    // month 2 gives values()[6].
    OptionExpire month = OptionExpire.values()[4 + c.get(Calendar.MONTH)];
    // The count of 20 equals the 10 strikes times the 2 options that the single-strike lookup
    // returned.
    assertEquals(20, service.doFindOptionChain("MSFT", InstrumentType.OPTION, null, null, month, null).size());
  }

  @Test
  void placeModifyCancelAndLoadOrders() throws Exception
  {
    MWInstrument i = stock("WORK", null);
    Account a = service.getAccounts().get(0);
    MWOrder o = order(i, a, true, OrderType.LMT, 3, 1);
    assertEquals(OrderStatus.SUBMITTED, o.getStatus());
    String id = o.getOrderId();
    o.setAdjustedLimitPrice(2);
    // Modifying replaces the order: the same MWOrder object takes a new id and the adjusted limit
    // of 2, so lookups after this call must use o.getOrderId() again.
    service.modifyOrder(o);
    assertNotEquals(id, o.getOrderId());
    assertEquals(2, o.getLimitPrice());
    // a stop is pending at the server: it comes back under its own account
    MWOrder stop = order(i, service.getAccounts().get(1), true, OrderType.STP, 1, 1000);
    // loadOrders rebuilds the directory from the server, and the stop must be found under 100002,
    // the account it was placed for.
    service.loadOrders();
    assertNotNull(OrderDirectory.findOrder("100002", stop.getOrderId()));
    // The lookup under 100001 uses the id the modify gave, and after the cancel that same entry
    // reads CANCELED.
    service.cancelOrder(OrderDirectory.findOrder("100001", o.getOrderId()));
    assertEquals(OrderStatus.CANCELED, OrderDirectory.findOrder("100001", o.getOrderId()).getStatus());
    // A second cancel of an already cancelled order is refused with an MWException.
    assertThrows(MWException.class, () -> service.cancelOrder(OrderDirectory.findOrder("100001", o.getOrderId())));
  }

  @Test
  void historicalBarsKeepToTheSessionUnlessAllHoursAreAsked() throws Exception
  {
    MWInstrument i = stock("BARS", null);
    // Both 30-minute requests use the same window, four days ending three days ago: the first asks
    // for regular hours only, the second for all hours.
    long end = System.currentTimeMillis() - 3 * 86400000L, begin = end - 4 * 86400000L;
    List<BaseBar> bars = service.getBars2(new BarDataRequest(this, i, 30, false), begin, end);
    assertFalse(bars.isEmpty());
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("America/New_York"));
    for (BaseBar b : bars)
    {
      c.setTimeInMillis(b.getStartTime());
      // Minutes since midnight in New York: 570 is 9:30 and 960 is 16:00, so a bar starting at
      // 15:30 (930) passes and one at 16:00 fails.
      int minute = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
      assertTrue(minute >= 570 && minute < 960, "bar at " + minute);
    }
    List<BaseBar> all = service.getBars2(new BarDataRequest(this, i, 30, true), begin, end);
    // Asking for all hours must add bars outside that range.
    assertTrue(all.size() > bars.size());
  }

  @Test
  void quotesDepthAndNewsStream() throws Exception
  {
    MWInstrument nyse = stock("QUOT", "NYSE"), nasdaq = stock("DEEP", "NASDAQ");
    LiveTicker t = LiveTicker.get(nyse), d = LiveTicker.get(nasdaq);
    AccountService.subscribe(t, true);
    AccountService.subscribe(d, true);
    // Both subscriptions ask for depth; the NYSE ticker must get a last price and bids, and the
    // NASDAQ one asks, before the books are checked.
    waitFor(() -> t.getLastPrice() > 0 && !t.getDepthBook().getBids().isEmpty() && !d.getDepthBook().getAsks().isEmpty());
    assertEquals(3, t.getDepthBook().getAsks().size());
    // The best bid has to sit below the best ask in the NYSE book.
    assertTrue(t.getDepthBook().getBids().get(0).getPrice() < t.getDepthBook().getAsks().get(0).getPrice());
    GlobalSettings.setShowVolume(true);
    // Historical news is loaded for the ticker, and a headline for QUOT must land in
    // NewsDirectory.
    service.requestHistoricalNews(t, 0);
    assertTrue(NewsDirectory.getAll().stream().anyMatch(n -> n.symbol().equals("QUOT") && n.headline().startsWith("QUOT closed at")));
  }

  @Test
  void accountActivityReachesTheOrdersAndTheFillTheExecutions() throws Exception
  {
    LiveTicker t = LiveTicker.get(stock("ACTV", null));
    AccountService.subscribe(t, false);
    // the streamer runs again with the ticker (and the account activity) once its quotes come
    waitFor(() -> t.getLastPrice() > 0 && server.hasActivitySubscriber());
    // A buy limit of 100000 is expected to fill; its status and fill reach the order through the
    // account activity stream the wait above checked, and the execution follows.
    MWOrder o = order(t.getInstrument(), service.getAccounts().get(0), true, OrderType.LMT, 1, 100000);
    waitFor(() -> o.getStatus() == OrderStatus.FILLED && o.getFilled() == 1);
    waitFor(() -> Executions.getAll().stream().anyMatch(e -> o.getOrderId().equals(e.getOrderID())));
  }

  @Test
  void aHeldStockTakesItsExchangeFromTheBrokerAndItsBookReachesTheDepth() throws Exception
  {
    // a ticker of no known exchange asks for no book, and stops no other
    AccountService.subscribe(LiveTicker.get(stock("NOEX", null)), true);
    // bought elsewhere: the broker's position makes the service's instrument
    MWInstrument bought = MWInstrument.create(new MWInstrument("HELD", InstrumentType.STOCK, null, "USD"));
    Account a = service.getAccounts().get(1);
    // The order is made through AccountService but placed on the shared service, with an
    // instrument built without a source or an exchange.
    MWOrder o = AccountService.createOrder(LiveTicker.get(bought), a, true, OrderType.MKT, 2, 0, TIF.DAY);
    service.placeOrder(o);
    // Positions are reloaded until the service has created its own HELD instrument from the
    // broker's position.
    waitFor(() -> {
      service.loadPositions();
      return MWInstrument.get("HELD", ServiceType.TDA) != null;
    });
    MWInstrument held = MWInstrument.get("HELD", ServiceType.TDA);
    // That instrument's exchange comes from the broker, and it has to be NYSE or NASDAQ so the
    // depth subscription below gets both sides of the book.
    assertTrue(List.of("NYSE", "NASDAQ").contains(held.getExchange()), held.getExchange());
    LiveTicker t = LiveTicker.get(held);
    AccountService.subscribe(t, true);
    waitFor(() -> t.getDepthBook().getBids().size() > 0 && t.getDepthBook().getAsks().size() > 0);
  }

  /** Streamer records as the tests build them: 'S', length, service, columns, terminator. */
  static byte[] record(int service, byte[] columns) throws Exception
  {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(b);
    out.writeByte('S');
    // The length counts the columns plus the two bytes of the service number; ten column bytes
    // give a length of 12.
    out.writeShort(columns.length + 2);
    out.writeShort(service);
    out.write(columns);
    // Every record ends with the byte 0xFF and a newline.
    out.write(new byte[] { -1, '\n' });
    return b.toByteArray();
  }

  @Test
  void aNasdaqBookOfBidsOnlyIsTaken() throws Exception
  {
    LiveTicker t = LiveTicker.get(stock("BIDS", "NASDAQ"));
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(b);
    // Each column is a one-byte column number followed by its value; writeUTF writes a two-byte
    // length and then the characters.
    out.writeByte(0);
    out.writeUTF("BIDS>L2");
    out.writeByte(2);
    out.writeUTF("0;1;12.5;0;1;NSDQ;300;0;");
    // The record is fed to a fresh TdaListener over a byte stream, so no network is involved; the
    // bid size of 300 comes from the value string above.
    new TdaListener(service).processStream(new ByteArrayInputStream(record(87, b.toByteArray())));
    assertEquals(300, t.getDepthBook().getBids().get(0).getSize());
  }

  @Test
  void tooLateToCancelLeavesTheOrderWorking() throws Exception
  {
    MWOrder o = new MWOrder("100001", "777", LiveTicker.get(stock("LATE", null)), OrderAction.BUY, OrderType.LMT, OrderStatus.SUBMITTED);
    // The order has to be in OrderDirectory so that the streamed message can find it by its key
    // 777 under account 100001.
    OrderDirectory.createOrder(o);
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(b);
    out.writeByte(0);
    out.writeUTF("key");
    out.writeByte(1);
    // A short length followed by plain bytes gives the same layout writeUTF would give for this
    // ASCII account id.
    out.writeShort(6);
    out.writeBytes("100001");
    out.writeByte(2);
    out.writeUTF("TooLateToCancel");
    out.writeByte(3);
    out.writeUTF("<TooLateToCancelMessage><Order><OrderKey>777</OrderKey></Order></TooLateToCancelMessage>");
    new TdaListener(service).processStream(new ByteArrayInputStream(record(90, b.toByteArray())));
    // A TooLateToCancel message leaves the order SUBMITTED and records an error for order 777 in
    // orderErrors.
    assertEquals(OrderStatus.SUBMITTED, o.getStatus());
    assertNotNull(service.orderErrors.get("777"));
  }

  @Test
  void refreshingTheSessionKeepsItConnected() throws Exception
  {
    String before = service.sessionId;
    // Refreshing with the current session must swap in a new session id while the service stays
    // connected.
    service.refreshSession(service.getSession());
    assertTrue(service.isConnected());
    assertNotEquals(before, service.sessionId);
  }

  @Test
  void logoutEndsTheSessionAtTheServer() throws Exception
  {
    TDAService other = new TDAService();
    assertTrue(other.connect(service.getSession(), false));
    String session = other.sessionId;
    other.logout();
    assertFalse(other.isConnected());
    assertTrue(server.getRequests().contains("LogOut:" + session));
    assertFalse(server.hasSession(session));
  }
}
