/*
 * Connects the platform to a crypto exchange through signed REST calls and one websocket feed.
 * connect checks the credentials, loads the product list into a static map, opens the socket,
 * starts the services and the ConsumerTask, and schedules the keep-alive wakeup; disconnect undoes
 * these steps. Accounts, balances, fills, orders and candle bars are pulled over REST, with each
 * private call signed by createSignature and run through runTask, while subscribe2 asks the socket
 * for ticker, user and level2 channels. Messages handed to ConsumerTask update live tickers and
 * depth books found in the static tickersByProduct map, and toOrder2 turns order messages into
 * MWOrder changes. modifyOrder cancels and re-places an order, marking it pending so the cancel
 * message for the old order does not cancel it locally.
 */
package coinbase;

import bars.Bar2;
import bars.BaseBar;
import preset.Order;

import com.melsanex.common.HttpErrorCode;
import com.melsanex.common.MWException;
import com.melsanex.common.Scheduler;
import com.melsanex.common.Util;
import com.melsanex.common.util.CollectionJsonWriter;
import com.melsanex.common.util.ComponentTemplateJsonWriter;
import com.melsanex.common.util.HttpRequests;
import com.melsanex.common.util.JsonUtil;
import com.melsanex.platform.common.ConnectionErrorCode;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.Enums.OrderStatus;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.Balance;
import com.melsanex.platform.databean.BalanceDirectory;
import com.melsanex.platform.databean.Execution;
import com.melsanex.platform.databean.Executions;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.OrderPreset;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarSizeType;
import com.melsanex.platform.service.AccountService;
import com.melsanex.platform.service.AlertSnapshot;
import com.melsanex.platform.service.BarDataRequest;
import com.melsanex.platform.service.ConnectionInfo;
import com.melsanex.platform.service.Consumer;
import com.melsanex.platform.service.DataStartLookup;
import com.melsanex.platform.service.SymbolUtil;
import com.melsanex.platform.service.TickType;
import com.melsanex.platform.service.srvc.BaseService;
import com.melsanex.platform.service.srvc.ServiceTask;
import com.melsanex.platform.service.srvc.Throttle;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketFactory;

import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;

import market.BookUpdate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance per connection holds the credentials and socket, while the product, ticker, match
 * and candle-time maps are static and so shared by every instance.
 */
public class CoinbaseService extends BaseService {
  // Each host is a setting (system property) that defaults to the service's own host.
  static final String SANDBOX_REST_URL = System.getProperty("coinbase.sandbox.url", "https://api-public.sandbox.pro.coinbase.com");
  static final String SANDBOX_WS_URL   = System.getProperty("coinbase.sandbox.ws.url", "wss://ws-feed-public.sandbox.pro.coinbase.com");
  static final String PROD_REST_URL    = System.getProperty("coinbase.url", "https://api.pro.coinbase.com");
  static final String PROD_WS_URL      = System.getProperty("coinbase.ws.url", "wss://ws-feed.pro.coinbase.com");

  /**
   * wsThrottle paces the subscribe and unsubscribe messages that sendMessage queues, and
   * candleThrottle paces candle downloads in fetchCandles separately from other requests.
   */
  private Throttle wsThrottle = new Throttle(1000, 1);
  private Throttle candleThrottle = new Throttle(1000, 1);

  /**
   * These three values are read by createSignature and sent as headers on every private request;
   * apiKey also serves as the account id (see getAccountId).
   */
  private String apiKey;
  private String apiSecret;
  private String passphrase;

  private WebSocket webSocket;
  /**
   * Picks the host pair for every REST call and for the socket; connect sets it from the
   * environment setting.
   */
  private boolean sandbox = false;
  /**
   * Re-entry guards: a load that is already running makes a second call return at once, and each
   * flag is cleared in a finally block so a failed load does not block later ones.
   */
  private boolean tradesLoading = false, ordersLoading = false, accountsLoading = false;
  /**
   * Orders inside modifyOrder; toOrder2 checks this list so socket messages about the cancelled
   * original only record fills and do not cancel or modify the local order.
   */
  private List pendingOrders = Collections.synchronizedList(new ArrayList()); // orders that are being modified

  ScheduledFuture keepAliveTask;
  private Runnable wakeupTask = new KeepAliveTask(this);
  /**
   * Per instrument key, a candle time that fetchCandles compares with the requested end to stop
   * asking for pages it treats as having no more data.
   */
  private static Map lastCandleTimes = new HashMap();
  /**
   * Product id to LiveTicker, filled by subscribe2 and read by ConsumerTask to route each socket
   * message to its ticker.
   */
  static Map tickersByProduct = Collections.synchronizedMap(new HashMap());
  /**
   * Product id to the product's JSON from the products endpoint, used to build instruments on
   * demand.
   */
  private static Map products = Collections.synchronizedMap(new HashMap());
  /**
   * Keyed by the match message's time string; toOrder2 looks up the same key from an order
   * message's time to get the fill size and price.
   */
  static Map lastMatches = Collections.synchronizedMap(new HashMap()); // time to match
  /**
   * Millisecond precision pattern; the constructor sets it to UTC, and formatTimestamp and
   * parseTimestamp both use it.
   */
  private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

  public CoinbaseService() {
    super(new CoinbaseProService());
    // Timestamps sent to and read from the exchange are UTC, so the shared formatter must not use
    // the local zone.
    dateFormat.setTimeZone(Util.UTC);
  }

  @Override
  protected void doWakeup2() {
    // Called on the keep-alive schedule; reconnecting only when shouldReconnect says so leaves a
    // healthy connection alone.
    if (shouldReconnect()) {
      Util.log.info("CBService::doWakeup() reconnecting");
      reconnect();
    }
  }

  @Override
  protected boolean supportsLiveData() { return true; }

  @Override
  protected int getMaxConnectAttempts() { return 3; }

  /**
   * Stores the credentials, then verifies them with a signed GET of /profiles where a 401 reply
   * means bad credentials; other failure codes do not stop the connect. A preview stops after that
   * check, while a full connect opens the socket and starts the services, consumer and keep-alive.
   */
  @Override
  public boolean connect(ConnectionInfo settings, boolean isPreview) throws MWException {
    try {
      apiKey = settings.getApiKey();
      apiSecret = settings.getApiSecret();
      passphrase = settings.getPassphrase();
      sandbox = Util.compareIgnoreCase(settings.getEnvironment(), "SANDBOX");

      // Products load before the already-connected shortcut, so instrument lookups have data even
      // when an existing connection is reused.
      loadProducts();
      if (isAlreadyConnected()) {
        connected = true;
        return true;
      }
      connected = false;
      if (privateGet("/profiles").getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED)
        throw new MWException(ConnectionErrorCode.E_CONNECTION_FAILED, "Invalid Credentials");
    }
    catch(MWException e) { throw e; }
    catch(Exception e) {
      e.printStackTrace();
      throw new MWException(ConnectionErrorCode.E_CONNECTION_FAILED, Util.getMessage(e));
    }

    // A preview only checks the credentials: no socket, consumer or keep-alive is started.
    if (isPreview) return true;

    connectWebSocket();
    startServices();
    // 1000 * 60 * 5 = 300,000 ms, so the wakeup task that may trigger a reconnect is scheduled
    // five minutes out.
    keepAliveTask = Scheduler.schedule(wakeupTask, 1000 * 60 * 5);

    // The consumer starts before notifyConnected, so messages from subscriptions made by listeners
    // of that notice are processed.
    consumer.start();

    notifyConnected();
    connected = true;
    return true;
  }

  /**
   * Collects matches in three passes: registered instruments of this source that pass every
   * filter, then the exact instrument for the filter text, then raw products not yet in the list
   * whose display name starts with the filter's platform-symbol form.
   */
  @Override
  protected List searchInstruments(String filter, String category, InstrumentType type, String subtype, String exchange, boolean idFilter) {
    List list = new ArrayList();
    if (filter == null) filter = "";
    // check both matching web and mw symbol syntax
    filter = filter.toUpperCase();
    for (Object o : MWInstrument.getAll()) {
      MWInstrument m = (MWInstrument) o;
      if (m.getSourceType() != getSourceType()) continue;
      try {
        String sym = m.getSymbol(getSourceType()).toUpperCase();
        String mwSym = SymbolUtil.toMWSymbol(sym);
        // An instrument is skipped if a non-empty filter matches neither its own symbol nor its
        // platform symbol, or if exchange, type, expiry or category rule it out; an empty filter
        // or category skips that test.
        if ((!Util.isEmpty(filter) && !sym.startsWith(filter) && !mwSym.startsWith(filter) ||
            (!Util.isEmpty(exchange) && !Util.compare(exchange, m.getExchange())) ||
            (type != null && type != m.getType()) ||
            (m.isExpired()) ||
            (!Util.isEmpty(category) && !Util.contains(m.getTitle(), category) && !Util.contains(m.getDescription(), category))))
          continue;

        list.add(m);
      }
      catch(Exception e) {
        e.printStackTrace();
      }
    }

    // Adds the instrument whose symbol equals the filter even when the prefix tests above excluded
    // it.
    MWInstrument inst = MWInstrument.get(filter, getSourceType());
    if (inst != null && !list.contains(inst)) list.add(inst);

    // Platform symbols of the instruments already found, used to avoid adding a second instrument
    // for the same product below.
    Set ids = new HashSet();
    for (Object i : list) ids.add(SymbolUtil.toMWSymbol(((MWInstrument)i).getSymbol().toUpperCase()));

    String check = SymbolUtil.toMWSymbol(filter);
    for (Object o : products.values()) {
      JSONObject jo = (JSONObject) o;
      String symbol = jo.str("display_name").toUpperCase();
      if (ids.contains(symbol)) continue;
      if (symbol.startsWith(check)) list.add(toInstrument(jo));
    }
    return list;
  }

  /**
   * Looks the instrument up by the key made of the converted symbol with dashes removed plus "."
   * and the source type name; on a miss it builds one from the product map and registers it, and
   * it returns null when the product is unknown too.
   */
  private MWInstrument getInstrument(String symbol) {
    symbol = symbol.toUpperCase();
    symbol = SymbolUtil.toMWSymbol(symbol);
    MWInstrument i = MWInstrument.getByKey(Util.replace(symbol, "-", "") + "." + getSourceType().getName());
    if (i != null) return i;

    System.err.println("symbol not found: " + symbol);
    // The products map is keyed by the exchange product id, so this lookup depends on the
    // converted symbol matching that id.
    JSONObject jo = (JSONObject) products.get(symbol);
    if (jo == null) return null;
    i = toInstrument(jo);
    if (i != null) {
      MWInstrument.createAndRegister(i);
    }
    return i;
  }

  /**
   * Builds new MWInstrument objects on each call; toInstrument may also create and register order
   * presets as a side effect.
   */
  public List getInstruments() {
    List list = new ArrayList();
    for (JSONObject jo : (Collection<JSONObject>) products.values()) {
      MWInstrument inst = toInstrument(jo);
      list.add(inst);
    }
    return list;
  }

  /**
   * The display name is replaced by base/quote when both currencies are given, the base currency
   * falls back to one parsed from the name, and quote_increment becomes the minimum tick.
   */
  private MWInstrument toInstrument(JSONObject jo) {
    String baseCurr = null;
    String name = jo.str("display_name");
    baseCurr = jo.str("base_currency");
    if (Util.isEmpty(baseCurr)) baseCurr = SymbolUtil.getBaseCurrency(name);
    // With base "BTC" and quote "USD" the name becomes "BTC/USD"; getProductId replaces "/" with
    // "-" to rebuild the id form.
    if (jo.has("quote_currency") && jo.has("base_currency")) {
      name = jo.str("base_currency") + "/" + jo.str("quote_currency");
    }
    MWInstrument inst = new MWInstrument(name, InstrumentType.CRYPTO_CURRENCY, "Coinbase", baseCurr, getSource());
    inst.setUnderlying("");
    inst.setMinTick(jo.getDouble("quote_increment"));
    // When the product gives a minimum size, the instrument's order preset takes it as default
    // quantity and base_increment as the step, creating and adding the preset if none exists.
    if (jo.has("base_min_size")) {
      OrderPreset p = Order.getPreset(inst);
      if (p == null) {
        p = new OrderPreset(inst);
        Order.addPreset(p);
      }
      p.setQuantity(jo.getFloat("base_min_size"));
      p.setQuantityInc(jo.getFloat("base_increment"));
    }
    return inst;
  }

  /**
   * On an HTTP failure the method returns without change, leaving whatever the static map already
   * held; products already present are replaced by their id.
   */
  private void loadProducts() {
    ComponentTemplateJsonWriter response = publicGet("/products");
    if (!response.isSuccess()) return;
    try {
      JSONArray arr = new JSONArray(response.getBody());
      for (JSONObject jo : (List<JSONObject>) arr.asObjList()) {
        products.put(jo.str("id"), jo);
      }
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Rebuilds the single account keyed by the API key and fills its balances from /accounts; every
   * error is printed, not thrown, so a failed load leaves the account with no new balances.
   */
  @Override
  public void loadAccounts() {
    if (accountsLoading) return;
    try {
      accountsLoading = true;
      // Accounts are cleared before the key check, so without an API key no account remains.
      resetAccounts();
      if (Util.isEmpty(apiKey)) return;
      Account acct = new Account(apiKey);
      acct.setAccountName("Coinbase");
      acct.setUseAccountName(true);
      acct.setBaseCurrency("BTC");
      addAccount(acct);

      ComponentTemplateJsonWriter response = privateGet("/accounts");
      if (!response.isSuccess())
        throw new MWException(ConnectionErrorCode.E_LOAD_ACCOUNTS, response.getStatusCode(), response.getBody());
      JSONArray arr = new JSONArray(response.getBody());
      updateBalances(acct.getAccountID(), arr.asObjList());
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    finally {
      accountsLoading = false;
    }
  }

  /**
   * Updates existing Balance objects in place or makes new ones, then hands the whole list for the
   * account to BalanceDirectory.
   */
  private void updateBalances(String acctId, List arr) {
    List list = new ArrayList();
    for (JSONObject jo : (List<JSONObject>) arr) {
      // Currencies with a zero total balance are left out of the list.
      if (jo.getFloat("balance") == 0) continue;
      double held = jo.getDouble("hold");
      double avail = jo.getDouble("available");
      String curr = jo.str("currency").toUpperCase();

      Balance b = BalanceDirectory.get(acctId, curr);
      if (b == null) b = new Balance(acctId, curr);
      b.setAvailable(avail);
      b.setHeld(held);
      list.add(b);
    }
    BalanceDirectory.update(list, acctId);
  }

  /**
   * Loads fills for four default products plus every product that already has an execution on the
   * account, one request per product.
   */
  @Override
  public void loadExecutions() {
    if (Util.isEmpty(getAccountId())) return;
    if (tradesLoading) return;
    try {
      tradesLoading = true;
      List l = Util.list("BTC-USD", "BTC-GBP", "BTC-EUR", "ETH-BTC"); // default products
      Account acct = getAccount(getAccountId());
      if (acct != null) {
        // Products with earlier executions are added so their newer fills are loaded too; contains
        // keeps each product once.
        for (Execution e : (List<Execution>) Executions.byAccount(acct)) {
          String prodId = getProductId(e.getMWInstrument());
          if (!l.contains(prodId)) l.add(prodId);
        }
      }
      for (Object o : l) {
        loadTrades((String)o);
      }
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    finally {
      tradesLoading = false;
    }
  }

  /**
   * Fetches /fills for one product and registers each fill not seen before; a failed request is
   * printed and skipped so other products still load.
   */
  private void loadTrades(String prodId) {
    ComponentTemplateJsonWriter response = privateRequest("/fills", Map.of("product_id", prodId));
    if (!response.isSuccess()) {
      System.err.println("error load trades: " + response.getMessage() + " " + response.getStatusCode() + " " + response.getBody());
      return;
    }
    try {
      System.err.println("loadTrades: " + prodId + " " + response.getBody());
      JSONArray arr = new JSONArray(response.getBody());
      for (JSONObject jo : (List<JSONObject>) arr.asObjList()) {
        // The execution id joins trade_id and order_id with ":", so the same trade on a different
        // order gets a different id.
        String id = jo.str("trade_id") + ":" + jo.str("order_id");
        MWInstrument i = getInstrument(jo.str("product_id"));

        // Fills already registered for the account are skipped, so reloading does not duplicate
        // executions.
        if (Executions.exists(getAccountId(), id)) continue;
        // Any side other than "buy" is recorded as SELL; size, price and fee are read as floats
        // from the fill.
        Executions.register(i, id, "", getAccountId(), id, "", jo.str("order_id"),
            parseTimestamp(jo.str("created_at")), "",
            jo.in("side", "buy") ? OrderAction.BUY : OrderAction.SELL,
            jo.getFloat("size"), jo.getFloat("price"), jo.getFloat("fee"), true, 0.0);
      }
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Replaces this service's orders with the exchange's list: the directory is cleared first, then
   * each order is rebuilt through toOrder2 with isLive false so no fill events fire.
   */
  @Override
  public void loadOrders2() throws MWException {
    if (ordersLoading) return;
    try {
      ordersLoading = true;
      // Orders are cleared before the account check, so without an account the directory is left
      // empty.
      OrderDirectory.clearOrders(this);
      if (Util.isEmpty(getAccountId())) return;

      // status=all asks for orders in every state, not only open ones.
      ComponentTemplateJsonWriter response = privateRequest("/orders", Map.of("status", "all"));
      if (!response.isSuccess())
        throw new MWException(ConnectionErrorCode.E_LOAD_ORDERS, response.getStatusCode());

      System.err.println("orders: " + response.getBody());
      JSONArray arr = new JSONArray(response.getBody());
      for (JSONObject o : (List<JSONObject>) arr.asObjList()) {
        toOrder2(o, false);
      }
    }
    catch (MWException e) { throw e; }
    catch (Exception e) {
      Util.log.warning("CBService::loadOrders() error: " + Util.getMessage(e));
    }
    finally {
      ordersLoading = false;
    }
  }

  /**
   * The pending list is synchronized on itself in these three methods so contains and add run as
   * one step.
   */
  private void addPending(MWOrder o) {
    synchronized (pendingOrders) {
      if (!pendingOrders.contains(o)) pendingOrders.add(o);
    }
  }

  private void removePending(MWOrder o) {
    synchronized (pendingOrders) {
      pendingOrders.remove(o);
    }
  }

  final boolean isPending(MWOrder o) {
    synchronized (pendingOrders) {
      return pendingOrders.contains(o);
    }
  }

  /**
   * Builds the order JSON and posts it to /orders; on success the exchange id replaces the local
   * one, and on rejection a new order throws while an existing one is marked rejected in the
   * directory.
   */
  @Override
  public void placeOrder(MWOrder order) throws MWException {
    try {
      MWInstrument inst = order.getAcctInstrument();
      // A fresh client id on every call, including the re-place inside modifyOrder, so socket
      // messages can be matched to this placement.
      order.setClientId(UUID.randomUUID().toString());
      JSONObject req = new JSONObject();
      // Sent as client_oid, the key the order messages carry it back under: toOrder2 finds the
      // order by this client id before the exchange id is known.
      req.put("client_oid", order.getClientId());
      req.put("product_id", getProductId(inst));
      req.put("side", order.isBuy() ? "buy" : "sell");
      // Size and prices use the order's adjusted values as formatted by MWOrder.format.
      req.put("size", order.format("adjustedQuantity"));

      // LMT and STPLMT send a limit order with a price; all other types send a market order.
      if (Util.in(order.getType(), OrderType.LMT, OrderType.STPLMT)) {
        req.put("type", "limit");
        req.put("price", order.format("adjustedLimitPrice"));
      }
      else
        req.put("type", "market");

      // Stop orders add stop_price and a stop kind: "entry" for buys, "loss" for sells.
      if (order.isStop()) {
        req.put("stop_price", order.format("adjustedAuxPrice"));

        String stopType = "loss";
        if (order.isBuy()) stopType = "entry";
        req.put("stop", stopType);
      }

      req.put("time_in_force", formatTif(order.getAdjustedTif()));
      ComponentTemplateJsonWriter response = privatePost("/orders", req);
      // The rejection reason is the raw body, or its message and code fields when the body is
      // JSON.
      if (!response.isSuccess()) {
        order.setRejected(true);
        order.setRejectCode("REJECTED");
        String reason = response.getBody();
        int code = response.getStatusCode();

        if (JsonUtil.isJson(reason)) {
          JSONObject jo = new JSONObject(reason);
          if (jo.has("message")) reason = jo.str("message");
          if (jo.has("code")) code = jo.getInt("code");
        }
        order.setRejectReason(reason);
        // A new order fails with an exception to the caller; an existing order (a modify) is
        // reported rejected through the directory instead.
        if (order.isNew())
          throw new MWException(ConnectionErrorCode.E_PLACE_ORDER, code + ": " + reason);
        else {
          OrderDirectory.orderRejected(order.getOrderId());
          return;
        }
      }
      JSONObject jo = new JSONObject(response.getBody());
      markSubmitted(order, jo.str("id"));
    }
    catch(MWException se) { throw se; }
    catch (Exception e) {
      e.printStackTrace();
      throw new MWException(ConnectionErrorCode.E_PLACE_ORDER, Util.getMessage(e));
    }
  }

  /**
   * Gives the order its exchange id and, unless it is already filled, commits its changes, dates
   * it now and marks it submitted.
   */
  private void markSubmitted(MWOrder o, String orderId) {
    OrderDirectory.assignNewOrderId(o, orderId);
    // A filled order keeps its status, so a fill that was already recorded is not set back to
    // submitted.
    if (o.isFilled()) return;

    o.commitChanges();
    o.setOrderDate(new Date());
    o.setStatus(OrderStatus.SUBMITTED);
    OrderDirectory.orderModified(orderId);
  }

  /**
   * Modify is cancel then place: the order is pending for both steps and removed in finally, even
   * when either step throws.
   */
  @Override
  public void modifyOrder(MWOrder or) throws MWException {
    try {
      addPending(or);
      cancelRemote(or);
      placeOrder(or);
    }
    finally {
      removePending(or);
    }
  }

  /**
   * Deletes the order on the exchange; any failure is raised as MWException through SneakyThrows,
   * with the message field of a JSON body as the reason.
   */
  @SneakyThrows
  private void cancelRemote(MWOrder order) {
    try {
      ComponentTemplateJsonWriter response = privateDelete("/orders/" + order.getOrderId(),
          Map.of("product_id", getProductId(order.getAcctInstrument())));
      if (!response.isSuccess()) {
        String reason = response.getBody();
        int code = response.getStatusCode();

        if (JsonUtil.isJson(reason)) {
          JSONObject jo = new JSONObject(reason);
          if (jo.has("message")) reason = jo.str("message");
        }
        throw new MWException(ConnectionErrorCode.E_CANCEL_ORDER, code + ": " + reason);
      }
    }
    catch(MWException se) { throw se; }
    catch (Exception e) {
      e.printStackTrace();
      throw new MWException(ConnectionErrorCode.E_CANCEL_ORDER, Util.getMessage(e));
    }
  }

  /**
   * The local cancel runs only after the remote delete returns, because cancelRemote throws on
   * failure.
   */
  @Override
  public void cancelOrder(MWOrder order) {
    cancelRemote(order);
    OrderDirectory.cancelOrder(order.getOrderId());
  }

  /**
   * Closes the socket with code 1000, and the finally block clears the socket, stops services,
   * consumer and keep-alive even if the close threw.
   */
  @Override
  public void disconnect() {
    try {
      if (webSocket != null) {
        webSocket.disconnect(1000, "ok");
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    finally {
      webSocket = null;
      connected = false;
      stopServices();
      consumer.stop();
      if (keepAliveTask != null) {
        keepAliveTask.cancel(true);
        keepAliveTask = null;
      }
      disconnecting = false;
    }
    connected = false;
  }

  /**
   * Pages backward from endTime in windows of up to 300 candles until a page reaches startTime or
   * comes back empty, merging pages into a sorted set; an empty page records the earliest bar seen
   * as the instrument's data start.
   */
  @Override
  public List getBars2(BarDataRequest ds, long startTime, long endTime) {
    if (ds.isTickBased()) return Collections.emptyList();
    int period = ds.getPeriod();

    MWInstrument inst = ds.getInstrument();
    boolean allHrs = ds.isAllHours();
    // Requests ending at or before the known data start return nothing without a network call.
    if (endTime <= DataStartLookup.getDataStart(null, inst, period, allHrs)) return Collections.emptyList();

    // The range is widened to whole hours: a start of 10:20 gives a cutoff of 10:00 and an end of
    // 14:10 gives a first window ending at 15:00.
    long endCutoff = Util.roundHour(startTime);
    long curEnd = Util.roundHourUp(endTime);
    SortedSet allRet = new TreeSet();
    try {
      while (true) {
        List ret = fetchCandles(inst, period, curEnd, 300);
        if (Util.isEmpty(ret)) {
          if (!Util.isEmpty(allRet))
            DataStartLookup.setDataStart(inst, period, ((Bar2) allRet.first()).getStartTime(), allHrs);
          break;
        }
        allRet.addAll(ret);
        // Pages come back sorted, so element 0 is the earliest bar; the next page ends at its
        // start time.
        long earliest = ((Bar2)ret.get(0)).getStartTime();
        if (earliest <= endCutoff) break;
        curEnd = earliest;
      }
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    return new ArrayList(allRet);
  }

  /**
   * Downloads one page of candles ending at endTime with granularity period*60 seconds, retrying
   * on HTTP 429, and returns the valid bars sorted; other HTTP errors throw via SneakyThrows.
   */
  @SneakyThrows
  private List fetchCandles(MWInstrument inst, int period, long endTime, int maxBars) {
    List list = new ArrayList();

    long end = Util.roundMinute(endTime);
    synchronized(lastCandleTimes) {
      Long last = (Long) lastCandleTimes.get(inst.getKey());
      if (last != null && last >= end) {
        // no more data
        return list;
      }
    }
    try {
      Thread.sleep(150); // throttle it a smidge if multiple pages
    }
    catch(Exception e) {
      e.printStackTrace();
    }

    // For period 5 the window is 300 * 5 * 60,000 = 90,000,000 ms, 25 hours, which holds 300
    // five-minute bars.
    long startTime = end - (300 * period * 60000L); // 300 is max bars
    ComponentTemplateJsonWriter response = null;
    String baseUrl = sandbox ? SANDBOX_REST_URL : PROD_REST_URL;
    for (int i=0; i<5; i++) { // 5 attempts
      final CollectionJsonWriter requestResult = new CollectionJsonWriter();
      // runThrottled runs the request under candleThrottle; during shutdown the result holder is
      // left unset and the method returns the empty list.
      runThrottled(candleThrottle, () -> {
        if (AccountService.isShuttingDown()) return;
        requestResult.set(HttpRequests.get(baseUrl + "/products/" + getProductId(inst) + "/candles",
            null, Map.of("start", formatTimestamp(startTime), "end",
                formatTimestamp(end), "granularity", ""+period*60), 60000));
      });
      response =  (ComponentTemplateJsonWriter) requestResult.get();
      if (response == null) return list;
      // 429 replies on tries 0 to 3 wait one second and retry; a 429 on the fifth try falls to the
      // error branch and throws.
      if (response.getStatusCode() == 429 && i<4) {
        System.err.println("429 error trying again in 1 second");
        try {
          Thread.sleep(1000);
        }
        catch(Exception e) { e.printStackTrace(); }
      }
      else if (!response.isSuccess()) {
        Util.log.warning("CBService::getBars() error getting ohlc bars. HTTP Code: " +
            response.getStatusCode() + " " + response.getMessage());
        throw new MWException(response.getStatusCode(), HttpErrorCode.E_HTTP_GET_CODE, new Object[]{response.getMessage(), response.getStatusCode()});
      }
      else
        break;
    }
    if (response == null) return list;
    try {
      BarSize size = BarSize.getBarSize(BarSizeType.LINEAR, period);
      JSONArray jarr = new JSONArray(response.getBody());
      // Each candle is an array whose element 0 is a time in seconds, converted to milliseconds
      // here.
      for (JSONArray jo : (List<JSONArray>) jarr.asArrayList()) {
        long t = jo.getLong(0) * 1000L;
        // Bars at or after end are dropped, because the previous page already covers them.
        if (t >= end) continue;
        BaseBar b = new BaseBar(size, t, jo.getFloat(2), jo.getFloat(1), jo.getFloat(3), jo.getFloat(4), jo.getFloat(5));
        if (b.isValid(inst)) list.add(b);
      }
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    Collections.sort(list);
    return list;
  }

  /**
   * Product ids use "-" where the source symbol uses "/".
   */
  private String getProductId(MWInstrument i) {
    return Util.replace(i.getSymbol(getSourceType()), "/", "-");
  }

  /**
   * Queues the message under wsThrottle, so it is sent later on another thread; nothing is sent
   * when no socket exists.
   */
  private void sendMessage(JSONObject jo) {
    if (webSocket == null || jo == null) return;
    queue(wsThrottle, (Runnable) () -> {
      if (webSocket == null) return; // may have been disconnected
      webSocket.sendText(jo.toString(), true);
    });
  }

  /**
   * Depth tickers first get a REST level-2 book so the book is filled before socket updates
   * arrive, then one signed subscribe message lists ticker and user channels for added tickers and
   * level2 for depth; removals send an unsubscribe for ticker and level2.
   */
  @Override
  protected void subscribe2(List added, List removed, List depth, List removedDepth, List trades, List removedTrades) {
    if (webSocket == null || !webSocket.isOpen()) {
      Util.log.warning("CBService::subscribe() connection lost!");
      return;
    }
    // Returns early when the socket is closed, so no ticker is registered or subscribed until a
    // later call.
    addTickers(added);

    List symbols = new ArrayList();
    for (Object o : added) {
      LiveTicker t = (LiveTicker) o;
      symbols.add(getProductId(t.getInstrument()));
      tickersByProduct.put(getProductId(t.getInstrument()), t);
    }
    List sLevel2 = new ArrayList();
    for (Object o : depth) {
      LiveTicker t = (LiveTicker) o;
      String product = getProductId(t.getInstrument());
      sLevel2.add(product);
      tickersByProduct.put(product, t);
      // A failed book request still publishes the empty snapshot, so depth listeners are notified
      // either way.
      AlertSnapshot as = new AlertSnapshot(t);
      try {
        // do initial pull of data
        ComponentTemplateJsonWriter response = publicRequest("/products/" + product + "/book", Map.of("level", "2"));
        if (response.isSuccess()) {
          JSONObject jo = new JSONObject(response.getBody());
          if (jo.has("asks")) {
            List asks = jo.getJSONArray("asks").asArrayList();
            for (Object ask : asks) {
              JSONArray a = (JSONArray) ask;
              as.addAsk(a.getFloat(0), a.getFloat(1));
            }
          }
          if (jo.has("bids")) {
            List asks = jo.getJSONArray("bids").asArrayList();
            for (Object ask : asks) {
              JSONArray a = (JSONArray) ask;
              as.addBid(a.getFloat(0), a.getFloat(1));
            }
          }

        }
      }
      catch(Exception e) {
        e.printStackTrace();
      }
      updateDepth(t, as);
      notifyDepth(t);
    }

    if (!Util.isEmpty(symbols) || !Util.isEmpty(sLevel2)) {
      JSONObject message = JSONObject.of("type", "subscribe");
      List channels = new ArrayList();
      if (!Util.isEmpty(symbols)) {
        channels.add(JSONObject.of("name", "ticker", "product_ids", symbols));
        channels.add(JSONObject.of("name", "user", "product_ids", symbols));
      }
      if (!Util.isEmpty(sLevel2))
        channels.add(JSONObject.of("name", "level2", "product_ids", sLevel2));
      message.put("channels", channels);
      // The signature signs a GET of /users/self/verify with the same seconds timestamp sent in
      // the message.
      String timestamp = "" + System.currentTimeMillis() / 1000;
      message.put("signature", createSignature("/users/self/verify", "GET", null, "", timestamp));
      message.put("key", apiKey);
      message.put("passphrase", passphrase);
      message.put("timestamp", timestamp);
      sendMessage(message);
    }

    List sEnd = new ArrayList();
    for (Object o : removed) {
      LiveTicker t = (LiveTicker) o;
      sEnd.add(getProductId(t.getInstrument()));
    }
    List sLevel2End = new ArrayList();
    for (Object o : removedDepth) {
      LiveTicker t = (LiveTicker) o;
      sLevel2End.add(getProductId(t.getInstrument()));
    }

    if (!(Util.isEmpty(sEnd) && Util.isEmpty(sLevel2End))) {
      JSONObject message = JSONObject.of("type", "unsubscribe");
      List channels = new ArrayList();
      if (!Util.isEmpty(sEnd))
        channels.add(JSONObject.of("name", "ticker", "product_ids", sEnd));
      if (!Util.isEmpty(sLevel2End))
        channels.add(JSONObject.of("name", "level2", "product_ids", sLevel2End));
      message.put("channels", channels);
      sendMessage(message);
    }
  }

  /**
   * Any existing socket is closed first, so at most one socket is attached to the listener; a
   * failed connect is raised as a connection error.
   */
  private void connectWebSocket() throws MWException {
    if (webSocket != null) {
      webSocket.disconnect(1000, "ok");
    }
    try {
      webSocket = new WebSocketFactory().createSocket(sandbox ? SANDBOX_WS_URL : PROD_WS_URL)
          .addListener(new CoinbaseProSocketListener(this))
          .connect();
    }
    catch(Exception e) {
      e.printStackTrace();
      throw new MWException(ConnectionErrorCode.E_CONNECTION_FAILED, Util.getMessage(e));
    }
  }

  /**
   * Unsigned GET with no query parameters.
   */
  private ComponentTemplateJsonWriter publicGet(String URI) {
    return publicRequest(URI, (Map) null);
  }

  /**
   * Runs the GET through runTask and returns whatever the task stored; during shutdown the task
   * stores nothing.
   */
  private ComponentTemplateJsonWriter publicRequest(String URI, Map params) {
    CollectionJsonWriter request = new CollectionJsonWriter();
    runTask((ServiceTask) () -> {
      String url = (sandbox ? SANDBOX_REST_URL : PROD_REST_URL) + URI;
      if (AccountService.isShuttingDown()) return;
      request.set(HttpRequests.get(url, null, params, 60000));
    });
    return (ComponentTemplateJsonWriter) request.get();
  }

  /**
   * Signed GET with an empty parameter map.
   */
  private ComponentTemplateJsonWriter privateGet(String URI) {
    return privateRequest(URI, Collections.EMPTY_MAP);
  }

  /**
   * Every signed GET sleeps 100 ms first, then signs the path plus query with a seconds timestamp
   * and sends the four access headers.
   */
  private ComponentTemplateJsonWriter privateRequest(String URI, Map params) {
    CollectionJsonWriter request = new CollectionJsonWriter();
    try {
      Thread.sleep(100); // brief pause before each private request
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    runTask((ServiceTask) () -> {
      Map headers = new LinkedHashMap();
      String timestamp = "" + System.currentTimeMillis()/1000;
      headers.put("CB-ACCESS-KEY", apiKey);
      // The signature covers the query parameters too, because createSignature builds the URI from
      // params for non-POST methods.
      headers.put("CB-ACCESS-SIGN", createSignature(URI, "GET", params, "", timestamp));
      headers.put("CB-ACCESS-TIMESTAMP", timestamp);
      headers.put("CB-ACCESS-PASSPHRASE", passphrase);
      if (AccountService.isShuttingDown()) return;
      request.set( com.melsanex.common.util.HttpUtil.get((sandbox ? SANDBOX_REST_URL : PROD_REST_URL) + URI,
          headers, params, 60000));
    });
    return (ComponentTemplateJsonWriter) request.get();
  }

  /**
   * Signs the JSON body instead of a query; request errors other than MWException are logged and
   * rethrown as an HTTP POST error.
   */
  private ComponentTemplateJsonWriter privatePost(String URI, JSONObject content) {
    CollectionJsonWriter request = new CollectionJsonWriter();
    runTask((ServiceTask) () -> {
      try {
        Map headers = new LinkedHashMap();
        String timestamp = "" + System.currentTimeMillis()/1000;
        String body = content.toString();
        headers.put("CB-ACCESS-KEY", apiKey);
        headers.put("CB-ACCESS-SIGN", createSignature(URI, "POST", null, body, timestamp));
        headers.put("CB-ACCESS-TIMESTAMP", timestamp);
        headers.put("CB-ACCESS-PASSPHRASE", passphrase);

        if (AccountService.isShuttingDown()) return;

        request.set(com.melsanex.common.util.HttpUtil.post((sandbox ? SANDBOX_REST_URL : PROD_REST_URL) + URI,
            headers, body, "application/json", 60000));
      }
      catch (MWException se) { throw se; }
      catch (Exception e) {
        Util.log.info("CBService::post() Error: " + Util.getMessage(e) + " url: " + (sandbox ? SANDBOX_REST_URL : PROD_REST_URL) + URI);
        throw new MWException(e, HttpErrorCode.E_HTTP_POST, new Object[] { Util.getMessage(e) });
      }
    });
    return (ComponentTemplateJsonWriter) request.get();
  }

  /**
   * Signs the path with its parameters like a GET and sends them with the DELETE; errors become an
   * HTTP DELETE error.
   */
  private ComponentTemplateJsonWriter privateDelete(String URI, Map params) {
    CollectionJsonWriter request = new CollectionJsonWriter();
    runTask((ServiceTask) () -> {
      try {
        Map headers = new LinkedHashMap();
        String timestamp = "" + System.currentTimeMillis()/1000;
        headers.put("CB-ACCESS-KEY", apiKey);
        headers.put("CB-ACCESS-SIGN", createSignature(URI, "DELETE", params, "", timestamp));
        headers.put("CB-ACCESS-TIMESTAMP", timestamp);
        headers.put("CB-ACCESS-PASSPHRASE", passphrase);

        if (AccountService.isShuttingDown()) return;

        request.set(com.melsanex.common.util.HttpUtil.delete((sandbox ? SANDBOX_REST_URL : PROD_REST_URL) + URI,
            headers, params, 60000));
      }
      catch (MWException se) { throw se; }
      catch (Exception e) {
        Util.log.info("CBService::delete() Error: " + Util.getMessage(e) + " url: " + (sandbox ? SANDBOX_REST_URL : PROD_REST_URL) + URI);
        throw new MWException(e, HttpErrorCode.E_HTTP_DELETE, new Object[] { Util.getMessage(e) });
      }
    });
    return (ComponentTemplateJsonWriter) request.get();
  }

  /**
   * Signs timestamp + method + path + body with HMAC-SHA256 under the Base64-decoded secret and
   * returns the Base64 digest; POST signs the body, other methods sign the path with params joined
   * by buildUri and an empty body. Any error returns null.
   */
  private String createSignature(String URI, String method, Map params, String bodyIn, String timestamp) {
    try {
      method = method.toUpperCase();
      String body = "";
      if (Util.compare(method, "POST"))
        body = bodyIn;
      else
        URI = com.melsanex.common.util.HttpUtil.buildUri(URI, params);
      String message = timestamp + method.toUpperCase() + URI + body;
      byte[] secretBytes = Base64.getDecoder().decode(apiSecret);
      SecretKeySpec signingKey = new SecretKeySpec(secretBytes, "HmacSHA256");
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(signingKey);
      System.err.println("payload: " + message);
      return Base64.getEncoder().encodeToString(mac.doFinal(message.getBytes()));
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Missing or unknown values default to GTC; "GTT" maps to GTD, the reverse of formatTif.
   */
  static TIF parseTif(String tif) {
    if (Util.isEmpty(tif)) return TIF.GTC;
    switch (tif) {
      case "GTC": return TIF.GTC;
      case "IOC":
        return TIF.IOC;
      case "FOK":
        return TIF.FOK;
      case "GTT":
        return TIF.GTD;
      default:
        System.err.println("unknown tif: " + tif);
        return TIF.GTC;
    }
  }

  /**
   * Only GTC, GTD, IOC and FOK have exchange names; any other value, or null, gives null.
   */
  static String formatTif(TIF tif) {
    if (Util.isEmpty(tif)) return null;
    switch (tif) {
      case GTC: return "GTC";
      case GTD: return "GTT";
      case IOC: return "IOC";
      case FOK: return "FOK";
      default:
        System.err.println("unknown tif: " + tif);
        return null;
    }
  }

  /**
   * Finds or creates the MWOrder for an order message, by exchange id then by client id, and
   * applies status, quantity, prices, rejection and fills; with isLive true, fills are also
   * reported to the directory.
   */
  private MWOrder toOrder2(JSONObject o, boolean isLive) {
    String orderId = o.str("order_id");
    if (Util.isEmpty(orderId)) orderId = o.str("id");
    String sym = o.str("product_id");
    MWInstrument inst = getInstrument(sym);
    if (inst == null) {
      Util.log.warning("CBService::toOrder() instrument not found: " + sym);
      return null;
    }
    OrderStatus status = parseOrderStatus(o);
    // A message for an order placed here may carry only the client id, so the order is found by it
    // and given the exchange id.
    MWOrder mwo = OrderDirectory.findOrder(getAccountId(), orderId);
    if (mwo == null) {
      mwo = OrderDirectory.findByClientId(o.str("client_oid"));
      if (mwo != null)
        OrderDirectory.assignNewOrderId(mwo, orderId);
    }
    // Fill fields are read only for FILLED or PARTIALLY_FILLED; the event time is now, overridden
    // by time and then by done_at.
    boolean filled = Util.in(status, OrderStatus.FILLED, OrderStatus.PARTIALLY_FILLED);
    float filledQty = 0, avgPrice = 0;
    long time = getCurrentTime();
    if (o.has("time")) time = parseTimestamp(o.str("time"));
    if (o.has("done_at")) time = parseTimestamp(o.str("done_at"));

    if (filled) {
      // Fill quantity comes from the match with the same time, then filled_size, then quantity
      // minus remaining_size: an order of 5 with remaining_size 2 has filled 3.
      JSONObject fill = (JSONObject) lastMatches.get(o.str("time"));
      if (fill != null) {
        filledQty = fill.getFloat("size");
        avgPrice = fill.getFloat("price");
      }
      if (o.has("filled_size")) filledQty = o.getFloat("filled_size");
      if (filledQty == 0 && mwo != null) {
        filledQty = mwo.getQuantity() - o.getFloat("remaining_size");
      }
      if (avgPrice == 0 && o.has("price"))
        avgPrice = o.getFloat("price");
      // With no match price or order price, the average is executed_value / filled: 150 over 3
      // gives 50.
      if (avgPrice == 0 && o.has("executed_value") && filledQty > 0)
        avgPrice = o.getFloat("executed_value") / filledQty;
      if (mwo != null)  {
        mwo.setFilled(filledQty);
        mwo.setLastFillPrice(avgPrice);
        mwo.setAvgFillPrice(avgPrice);
        mwo.setLastFillTime(time);
        // An order with no quantity takes its adjusted quantity, or the filled amount when that is
        // zero too.
        if (mwo.getQuantity() == 0) {
          if (mwo.getAdjustedQuantity() != 0)
            mwo.setQuantity(mwo.getAdjustedQuantity());
          else
            mwo.setQuantity(filledQty);
        }
      }
    }
    // check if it is a pending modification order
    if (mwo != null && isPending(mwo)) {
      // A pending order only records fills here and skips the cancel and modified events below,
      // which would come from the cancel inside modifyOrder.
      if (filled) {
        mwo.setStatus(status);
        if (isLive) OrderDirectory.orderFilled(mwo);
      }
      return mwo;
    }
    // Orders unknown locally are built from the message, with the creation time from created_at or
    // else time.
    boolean isNew = false;
    if (mwo == null) {
      mwo = new MWOrder(getAccountId(), orderId, LiveTicker.get(inst),
          parseOrderAction(o.str("side")), parseOrderType(o), status);
      long time2 = parseTimestamp(o.has("created_at") ? o.str("created_at") : o.str("time"));
      mwo.setCreated(time2);
      mwo.setOrderDate(time2);
      isNew = true;
    }
    mwo.setStatus(status);
    if (o.has("time_in_force"))
      mwo.setTif(parseTif(o.str("time_in_force")));
    // size sets the quantity; remaining_size is used only when there is no size and the quantity
    // is still zero.
    if (o.has("size"))
      mwo.setQuantity(o.getFloat("size"));
    else if (mwo.getQuantity() == 0 && o.has("remaining_size"))
      mwo.setQuantity(o.getFloat("remaining_size"));

    if (o.has("client_oid"))
      mwo.setClientId(o.str("client_oid"));

    if (Util.in(mwo.getType(), OrderType.LMT, OrderType.STPLMT) && o.has("price"))
      mwo.setLimitPrice(o.getFloat("price"));
    if (mwo.isStop() && o.has("stop_price")) {
      mwo.setStopPrice(o.getFloat("stop_price"));
    }
    // A rejected order that is new is returned without being added to the directory.
    if (o.has("reject_reason")) {
      mwo.setRejected(true);
      mwo.setRejectCode("REJECTED");
      String reason = o.str("reject_reason");
      mwo.setRejectReason(reason);
      if (isNew) return mwo;
      OrderDirectory.orderRejected(mwo.getOrderId());
    }

    // The new order is registered before fill or cancel events so those events find it.
    if (isNew) OrderDirectory.createOrder(mwo);
    if (filled) {
      mwo.setFilled(filledQty);
      mwo.setLastFillPrice(avgPrice);
      mwo.setAvgFillPrice(avgPrice);
      mwo.setLastFillTime(time);
      if (isLive) OrderDirectory.orderFilled(mwo);
    }
    else if (status == OrderStatus.CANCELED) {
      OrderDirectory.cancelOrder(mwo.getOrderId());
    }
    else if (!isNew) {
      OrderDirectory.orderModified(mwo.getOrderId());
    }

    return mwo;
  }

  /**
   * Only "buy" and "sell" are known; anything else, or an empty side, gives null.
   */
  static OrderAction parseOrderAction(String side) {
    if (Util.isEmpty(side)) return null;
    switch (side) {
      case "buy": return OrderAction.BUY;
      case "sell": return OrderAction.SELL;
      default: System.err.println("unknown order action: " + side);
    }
    return null;
  }

  /**
   * The type comes from which prices are present: stop_price and price give STPLMT, stop_price
   * alone STP, price alone LMT, neither MKT.
   */
  static OrderType parseOrderType(JSONObject o) {
    if (o.has("stop_price")) {
      return o.has("price") ? OrderType.STPLMT : OrderType.STP;
    }
    return o.has("price") ? OrderType.LMT : OrderType.MKT;
  }

  /**
   * Reasons are checked first, then filled_size against size, then the status text; filled_size 2
   * of size 5 gives PARTIALLY_FILLED, 5 of 5 gives FILLED, and unknown text gives null.
   */
  static OrderStatus parseOrderStatus(JSONObject o) {
    if (o.in("reason", "canceled")) return OrderStatus.CANCELED;
    if (o.in("done_reason", "filled")) return OrderStatus.FILLED;
    if (o.in("reason", "filled") && !o.has("filled_size")) return OrderStatus.FILLED;
    String status = o.str(o.key("status", "type"));
    float filledSize =  o.getFloat("filled_size");
    float size = o.getFloat(o.key("size", "remaining_size"));
    if (filledSize > 0) {
      if (filledSize >= size) return OrderStatus.FILLED;
      return OrderStatus.PARTIALLY_FILLED;
    }
    // Open, active and received states all count as SUBMITTED, and "rejected" becomes BUSTED.
    switch (status.toLowerCase()) {
      case "open":
      case "active":
      case "activate":
      case "pending":
      case "received":
        return OrderStatus.SUBMITTED;
      case "done":
        return OrderStatus.COMPLETE;
      case "settled": return OrderStatus.FILLED;
      case "cancelled": return OrderStatus.CANCELED;
      case "rejected":
        return OrderStatus.BUSTED;
      default:
        System.err.println("unknown order status: " + status + " " + o);
        return null;
    }
  }

  /**
   * The consumer that connect starts and disconnect stops; its name labels the consumer.
   */
  Consumer consumer = new ConsumerTask(this, "Coinbase Consumer");

  /**
   * Handles the socket's messages in order: ticker and match messages update the product's live
   * ticker (a match is also kept by its time for the order it fills), snapshot and l2update
   * messages its depth book, and the user channel's order messages (received, open, change,
   * activate, done) the order.
   */
  static class ConsumerTask extends Consumer {
    final CoinbaseService feed;

    ConsumerTask(CoinbaseService feed, String name) {
      super(name);
      this.feed = feed;
    }

    /**
     * Messages without a type are dropped; the ticker is found by product_id and may be null for
     * products never subscribed.
     */
    @Override
    protected void process(Object message, long time) {
      JSONObject jo = (JSONObject) message;
      String type = jo.str("type");
      if (Util.isEmpty(type)) return;
      LiveTicker t = (LiveTicker) tickersByProduct.get(jo.str("product_id"));
      switch (type) {
        case "ticker":
          if (t == null) return;
          update(t, TickType.LAST_PRICE, jo, "price");
          update(t, TickType.LAST_SIZE, jo, "last_size");
          update(t, TickType.BID_PRICE, jo, "best_bid");
          update(t, TickType.BID_SIZE, jo, "best_bid_size");
          update(t, TickType.ASK_PRICE, jo, "best_ask");
          update(t, TickType.ASK_SIZE, jo, "best_ask_size");
          update(t, TickType.OPEN, jo, "open_24h");
          update(t, TickType.HIGH, jo, "high_24h");
          update(t, TickType.LOW, jo, "low_24h");
          update(t, TickType.VOLUME, jo, "volume_24h");
          if (jo.has("time")) t.update(TickType.LAST_TIMESTAMP, feed.parseTimestamp(jo.str("time")));
          // each ticker message reports a trade: charts build their last bar from the ticks
          if (jo.has("price")) t.recordTick(market.TickFactory.create(jo.getFloat("price"), jo.has("last_size") ? jo.getDouble("last_size") : 0, t.getBidPrice(), t.getAskPrice(), jo.has("time") ? feed.parseTimestamp(jo.str("time")) : time));
          break;
        case "match":
        case "last_match":
          // The match is stored before the ticker check, so fills for products without a ticker
          // can still be priced in toOrder2.
          lastMatches.put(jo.str("time"), jo);
          if (t == null) return;
          update(t, TickType.LAST_PRICE, jo, "price");
          update(t, TickType.LAST_SIZE, jo, "size");
          t.update(TickType.LAST_TIMESTAMP, feed.parseTimestamp(jo.str("time")));
          break;
        case "snapshot": {
          if (t == null) return;
          AlertSnapshot as = new AlertSnapshot(t);
          // A snapshot replaces the depth book with a new AlertSnapshot of every bid and ask
          // level.
          for (JSONArray a : jo.getJSONArray("bids").asArrayList()) as.addBid(a.getFloat(0), a.getFloat(1));
          for (JSONArray a : jo.getJSONArray("asks").asArrayList()) as.addAsk(a.getFloat(0), a.getFloat(1));
          feed.updateDepth(t, as);
          feed.notifyDepth(t);
          break;
        }
        case "l2update": {
          if (t == null) return;
          BookUpdate book = new BookUpdate(t.getInstrument());
          // Each change is [side, price, size]; "buy" changes go to bids, all others to asks, and
          // the batch is applied to the existing book.
          for (JSONArray c : jo.getJSONArray("changes").asArrayList()) {
            if (Util.compare(c.getString(0), "buy")) book.addBid(c.getFloat(1), c.getFloat(2), 0);
            else book.addAsk(c.getFloat(1), c.getFloat(2), 0);
          }
          t.getDepthBook().apply(book);
          feed.notifyDepth(t);
          break;
        }
        case "received":
        case "open":
        case "change":
        case "activate":
        case "done":
          // Order messages without an order_id are ignored; others update orders with isLive true
          // so fills are reported.
          if (jo.has("order_id")) feed.toOrder2(jo, true);
          break;
        case "error":
          Util.log.warning("CBService: " + jo.str("message") + " " + jo.str("reason"));
          break;
        default:
          break;
      }
    }

    /**
     * Fields missing from the message leave that tick type unchanged.
     */
    private static void update(LiveTicker t, TickType type, JSONObject jo, String key) {
      if (jo.has(key)) t.update(type, jo.getDouble(key));
    }
  }

  /**
   * loadAccounts creates the account with the API key as its id, so the key and the id are the
   * same value.
   */
  private String getAccountId() { return apiKey; }

  /**
   * The formatter gives three fraction digits and "000Z" pads them to six with a UTC marker:
   * ".123" becomes ".123000Z".
   */
  String formatTimestamp(long dateTime) {
    return formatDate(dateTime, dateFormat) + "000Z";
  }

  /**
   * An empty string gives the current time; "2020-01-02T03:04:05.123456Z" loses its Z, the
   * fraction is cut to ".123", and the rest is parsed as UTC.
   */
  long parseTimestamp(String dateStr) {
    if (Util.isEmpty(dateStr)) return getCurrentTime();
    int i = dateStr.lastIndexOf('.');
    String str = Util.stripTrailing(dateStr, 'Z');
    if (i < str.length() - 4) { // keep at most 3 fraction digits
      str = str.substring(0, i+4);
    }
    return parseDate(str, dateFormat);
  }

}
