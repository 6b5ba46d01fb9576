/*
 * Connects the platform to the exchange's Advanced REST API and websocket: connect checks the
 * credentials, loads the products into the feed's shared product map, then opens the socket and
 * starts the feed's message handler. Every REST call goes through request, which signs it with
 * sign. Orders read from the server pass through toOrder, which keeps the feed's orders, the last
 * server state in orderStates and the platform's OrderDirectory in step. Events the feed publishes
 * come back to onEvent on the publishing thread and become ticks, depth, order updates, reloads or
 * a reconnect. Orders and fills of products missing from that map are skipped, so loadProducts has
 * to run first.
 */
package coinbase;

import bars.BaseBar;

import com.melsanex.common.MWException;
import com.melsanex.common.Util;
import com.melsanex.common.util.ComponentTemplateJsonWriter;
import com.melsanex.common.util.HttpUtil;
import com.melsanex.platform.common.ConnectionErrorCode;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.Enums.OrderStatus;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.Balance;
import com.melsanex.platform.databean.BalanceDirectory;
import com.melsanex.platform.databean.Executions;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarSizeType;
import com.melsanex.platform.service.BarDataRequest;
import com.melsanex.platform.service.ConnectionInfo;
import com.melsanex.platform.service.TickType;
import com.melsanex.platform.service.TickerUpdate;
import com.melsanex.platform.service.srvc.BaseService;
import com.melsanex.platform.service.srvc.ConnectionState;
import com.melsanex.platform.ui.console.Console;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketFactory;

import events.Bounds2;
import events.OrderUpdateEvent;
import events.TableColumn2;

import java.util.ArrayList;
import java.util.Date;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import market.BookUpdate;
import market.FlashState;
import market.TradeUpdate;

import model.Order;
import model.Product;

import org.json.JSONObject;

/**
 * The Coinbase Advanced connection: it logs in with the API key and secret against the Advanced
 * REST API (each request signed with HMAC-SHA256 of the secret over timestamp + method + path +
 * body, hex), loads the accounts' balances, the products (into CoinbaseAdvancedFeed.instruments),
 * orders and fills, places and cancels orders and loads candles there; its websocket
 * (CoinbaseAdvancedSocketListener) streams the ticker, market_trades, level2 and user channels of
 * the watched products into the feed, whose events this class hands to the platform.
 */
public class CBDelegate extends BaseService {
  /**
   * Prefix of every REST path. It is part of both the URL and the signed text, so the two always
   * agree.
   */
  static final String API = "/api/v3/brokerage";

  /**
   * Shared with the socket listener; its product map, orders and events tie the REST side to the
   * stream.
   */
  final CoinbaseAdvancedFeed feed = new CoinbaseAdvancedFeed();
  /** The last state the server gave of each order, by order ID. */
  private final Map<String, JSONObject> orderStates = new ConcurrentHashMap<>();
  /**
   * Set by connect. A request before that fails in sign, where the missing secret turns into an
   * E_CONNECTION_FAILED error.
   */
  private String apiKey, apiSecret, restUrl;
  /**
   * Null before a non-preview connect and after disconnect; send drops its messages while it is
   * null.
   */
  private WebSocket webSocket;

  /**
   * Links the feed back here so that its findOrder can refresh orders, and hands each event the
   * feed publishes to onEvent on the publishing thread.
   */
  public CBDelegate() {
    super(new CoinbaseAdvancedService());
    feed.delegate = this;
    feed.addListener(this::onEvent);
  }

  @Override
  protected boolean supportsLiveData() { return true; }

  /** The accounts call checks the key and secret: a refusal carries the server's message. */
  @Override
  public boolean connect(ConnectionInfo settings, boolean isPreview) throws MWException {
    apiKey = settings.getApiKey();
    apiSecret = settings.getApiSecret();
    // The hosts are settings that default to Coinbase's own.
    restUrl = System.getProperty("coinbase.adv.url", "https://api.coinbase.com");
    // A refused accounts call throws before anything else is set up, so bad credentials stop the
    // connection here.
    request("GET", "/accounts", null, null, ConnectionErrorCode.E_CONNECTION_FAILED);
    loadProducts();
    // A preview stops after checking the credentials and loading the products: no socket, no
    // handler, and the state is left as it was.
    if (isPreview) return true;
    try {
      webSocket = new WebSocketFactory().createSocket(System.getProperty("coinbase.adv.ws.url", "wss://advanced-trade-ws.coinbase.com"))
          .addListener(new CoinbaseAdvancedSocketListener(feed)).connect();
    }
    catch (Exception e) {
      throw new MWException(ConnectionErrorCode.E_CONNECTION_FAILED, Util.getMessage(e));
    }
    // The handler starts only once the socket has connected; a failed socket throws above and
    // leaves the handler stopped and the state unchanged.
    feed.messageHandler.start();
    feed.connection.state = ConnectionState.CONNECTED;
    connected = true;
    startServices();
    notifyConnected();
    return true;
  }

  @Override
  public void disconnect() {
    feed.connection.state = ConnectionState.DISCONNECTED;
    connected = false;
    // 1000 is the websocket normal-closure code. The field is cleared so that later subscriptions
    // are not sent to a closed socket.
    if (webSocket != null) webSocket.disconnect(1000, "ok");
    webSocket = null;
    feed.messageHandler.stop();
  }

  @Override
  protected void doWakeup2() {
    // Reconnects only when the base service says so; otherwise a wakeup does nothing.
    if (shouldReconnect()) reconnect();
  }

  /** The products, with the platform's instrument of each (a registered one, else a new one). */
  private void loadProducts() {
    // Each symbol is base/quote, e.g. base BTC and quote USD give BTC/USD. An instrument already
    // registered under it is reused; otherwise one is created with the product's quote_increment
    // and registered.
    JSONObject r = request("GET", "/products", null, null, ConnectionErrorCode.E_LOAD_DATA);
    for (JSONObject jo : r.getObjList("products")) {
      String symbol = jo.str("base_currency_id") + "/" + jo.str("quote_currency_id");
      MWInstrument inst = MWInstrument.get(symbol, getSourceType());
      if (inst == null) {
        inst = getSettings().createInstrument(symbol, symbol, "COINBASE", jo.getDouble("quote_increment"));
        MWInstrument.createAndRegister(inst);
      }
      // Products are keyed by the server's product_id, which is the key that fills and orders are
      // looked up by.
      CoinbaseAdvancedFeed.instruments.put(jo.str("product_id"), new Product(jo.str("product_id"), inst));
    }
  }

  /**
   * Turns a platform symbol back into a product ID by replacing each slash, e.g. BTC/USD becomes
   * BTC-USD.
   */
  private static String productId(MWInstrument i) { return i.getSymbol().replace('/', '-'); }

  @Override
  public void loadAccounts() {
    // The existing account is fetched before resetAccounts, so the same object is added back
    // instead of a new one.
    Account kept = getAccount(apiKey);
    resetAccounts();
    // With no key, the account list stays empty after the reset.
    if (Util.isEmpty(apiKey)) return;
    Account acct = kept != null ? kept : new Account(apiKey);
    acct.setAccountName(getSettings().getDisplayName());
    acct.setUseAccountName(true);
    acct.setBaseCurrency("BTC");
    addAccount(acct);
    List list = new ArrayList();
    for (JSONObject jo : request("GET", "/accounts", null, null, ConnectionErrorCode.E_LOAD_ACCOUNTS).getObjList("accounts")) {
      double avail = jo.obj("available_balance").getDouble("value"), held = jo.obj("hold").getDouble("value");
      // A currency with nothing available and nothing held (0 + 0) gets no balance.
      if (avail + held == 0) continue;
      Balance b = new Balance(apiKey, jo.str("currency"));
      b.setAvailable(avail);
      b.setHeld(held);
      list.add(b);
    }
    BalanceDirectory.update(list, apiKey);
    notifyAccountsChanged();
  }

  /** The open orders, in the feed's orders and the platform's. */
  @Override
  public void loadOrders2() throws MWException {
    // Both order lists are emptied first, so orders that are no longer open at the server do not
    // linger. With no key they stay empty.
    OrderDirectory.clearOrders(this);
    feed.orders.clear();
    if (Util.isEmpty(apiKey)) return;
    // isLive false: fills already on these orders raise no fill notice.
    for (JSONObject o : request("GET", "/orders/historical/batch", Map.of("order_status", "OPEN"), null, ConnectionErrorCode.E_LOAD_ORDERS).getObjList("orders"))
      toOrder(o, false);
  }

  @Override
  public void loadExecutions() {
    if (Util.isEmpty(apiKey)) return;
    for (JSONObject jo : request("GET", "/orders/historical/fills", null, null, ConnectionErrorCode.E_LOAD_DATA).getObjList("fills")) {
      Product p = CoinbaseAdvancedFeed.instruments.get(jo.str("product_id"));
      String id = jo.str("trade_id") + ":" + jo.str("order_id");
      // Fills of unknown products, and IDs already registered, are skipped, so repeated loads
      // register each fill once. The ID joins trade and order, e.g. t7 and o3 give t7:o3.
      if (p == null || Executions.exists(apiKey, id)) continue;
      Executions.register(p.getInstrument(), id, "", apiKey, id, "", jo.str("order_id"), feed.parseTime(jo.str("trade_time")), "",
          jo.in("side", "BUY") ? OrderAction.BUY : OrderAction.SELL, jo.getFloat("size"), jo.getFloat("price"), jo.getDouble("commission"), true, 0.0);
    }
  }

  @Override
  public void placeOrder(MWOrder order) throws MWException {
    // Every placement gets a new random client ID, replacing any earlier one.
    order.setClientId(UUID.randomUUID().toString());
    JSONObject req = JSONObject.of("client_order_id", order.getClientId(), "product_id", productId(order.getAcctInstrument()),
        "side", order.isBuy() ? "BUY" : "SELL", "size", order.format("adjustedQuantity"), "time_in_force", CoinbaseService.formatTif(order.getAdjustedTif()));
    // Only limit and stop-limit orders carry a limit price, and only stops carry a stop price. Any
    // type other than LMT or STPLMT is sent as MARKET.
    if (Util.in(order.getType(), OrderType.LMT, OrderType.STPLMT)) req.put("limit_price", order.format("adjustedLimitPrice"));
    if (order.isStop()) req.put("stop_price", order.format("adjustedAuxPrice"));
    req.put("order_type", order.getType() == OrderType.STPLMT ? "STOP_LIMIT" : order.getType() == OrderType.LMT ? "LIMIT" : "MARKET");
    // The server's order ID is assigned to the order before it is committed and marked submitted.
    String id = request("POST", "/orders", null, req, ConnectionErrorCode.E_PLACE_ORDER).str("order_id");
    OrderDirectory.assignNewOrderId(order, id);
    order.commitChanges();
    order.setOrderDate(new Date());
    order.setStatus(OrderStatus.SUBMITTED);
    // Known to the feed from now on, so that the user channel's messages about it are handled.
    feed.orders.put(id, new Order(id, "PENDING"));
    // The server's current state is read into orderStates and then applied as live, so an order
    // that filled or was cancelled at once shows that right away.
    refreshOrder(feed.orders.get(id));
    // publish below runs onEvent on this thread, where a Bounds2 event reloads balances and fills.
    toOrder(orderStates.get(id), true);
    // an order filled at once: its user channel message may have come before the feed knew it
    if (feed.orders.get(id).isFilled()) feed.publish(new Bounds2());
  }

  @Override
  public void cancelOrder(MWOrder order) {
    // The single ID is sent as a list. Any result without success throws its failure_reason, so
    // the platform order is cancelled only once the server agreed.
    JSONObject r = request("POST", "/orders/batch_cancel", null, JSONObject.of("order_ids", Util.list(order.getOrderId())), ConnectionErrorCode.E_CANCEL_ORDER);
    for (JSONObject jo : r.getObjList("results"))
      if (!jo.is("success")) throw new MWException(ConnectionErrorCode.E_CANCEL_ORDER, jo.str("failure_reason"));
    OrderDirectory.cancelOrder(order.getOrderId());
  }

  /** Reads the order's state at the server again: its status goes to the feed's order. */
  void refreshOrder(Order o) {
    // Also called from the feed's findOrder. The stored state is what toOrder and order update
    // events apply later.
    JSONObject jo = request("GET", "/orders/historical/" + o.getOrderId(), null, null, ConnectionErrorCode.E_LOAD_ORDERS).obj("order");
    orderStates.put(o.getOrderId(), jo);
    o.setStatus(jo.str("status"));
  }

  /** The order as the server gave it, in the platform's orders: made when new, else updated, filled or cancelled. */
  private void toOrder(JSONObject o, boolean isLive) {
    String id = o.str("order_id");
    Product p = CoinbaseAdvancedFeed.instruments.get(o.str("product_id"));
    // An order of a product that was not loaded is ignored, both in the feed and in the platform.
    if (p == null) return;
    // The feed's order is created if it is unknown, and its status is set either way, so it
    // matches the state stored next.
    feed.orders.computeIfAbsent(id, k -> new Order(k, o.str("status"))).setStatus(o.str("status"));
    orderStates.put(id, o);
    float filled = o.getFloat("filled_size");
    // Any other status maps by the filled size: e.g. OPEN with filled_size 0.5 gives
    // PARTIALLY_FILLED, and with 0 gives SUBMITTED.
    OrderStatus status = switch (o.str("status")) {
      case "FILLED" -> OrderStatus.FILLED;
      case "CANCELLED", "EXPIRED" -> OrderStatus.CANCELED;
      case "FAILED" -> OrderStatus.BUSTED;
      default -> filled > 0 ? OrderStatus.PARTIALLY_FILLED : OrderStatus.SUBMITTED;
    };
    // A platform order is built only when none exists for this key and ID; later calls just update
    // the one found.
    MWOrder mwo = OrderDirectory.findOrder(apiKey, id);
    boolean isNew = mwo == null;
    if (isNew) {
      OrderType type = switch (o.str("order_type")) {
        case "LIMIT" -> OrderType.LMT;
        case "STOP_LIMIT" -> OrderType.STPLMT;
        // Any order_type other than LIMIT or STOP_LIMIT becomes MKT.
        default -> OrderType.MKT;
      };
      mwo = new MWOrder(apiKey, id, LiveTicker.get(p.getInstrument()), o.in("side", "BUY") ? OrderAction.BUY : OrderAction.SELL, type, status);
      mwo.setCreated(feed.parseTime(o.str("created_time")));
      mwo.setOrderDate(mwo.getCreated());
      mwo.setQuantity(o.getFloat("size"));
      mwo.setTif(CoinbaseService.parseTif(o.str("time_in_force")));
      mwo.setClientId(o.str("client_order_id"));
      if (o.has("limit_price")) mwo.setLimitPrice(o.getFloat("limit_price"));
      if (o.has("stop_price")) mwo.setStopPrice(o.getFloat("stop_price"));
      OrderDirectory.createOrder(mwo);
    }
    // Read before the status changes, so the cancel below runs only on the step into cancelled and
    // not on each repeat.
    boolean wasCancelled = mwo.isCancelled();
    mwo.setStatus(status);
    if (filled > 0) {
      mwo.setFilled(filled);
      mwo.setLastFillPrice(o.getFloat("average_filled_price"));
      mwo.setAvgFillPrice(o.getFloat("average_filled_price"));
      // The fill time is the local current time, not the server's. A fill notice goes out only for
      // live updates.
      mwo.setLastFillTime(getCurrentTime());
      if (isLive) OrderDirectory.orderFilled(mwo);
    }
    // A known order seen again with nothing filled counts as modified; new orders and those with
    // fills do not.
    if (status == OrderStatus.CANCELED) {
      if (!wasCancelled) OrderDirectory.cancelOrder(id);
    }
    else if (!isNew && filled == 0) OrderDirectory.orderModified(id);
  }

  /** The candles of the bar size (1, 5, 30 minutes or a day), in pages of up to 300 going back from the end. */
  @Override
  public List getBars2(BarDataRequest ds, long startTime, long endTime) {
    // Tick-based requests map to 0, which, like any period other than 1, 5, 30 or 1440 minutes,
    // gives no granularity and so an empty list.
    String granularity = switch (ds.isTickBased() ? 0 : ds.getPeriod()) {
      case 1 -> "ONE_MINUTE";
      case 5 -> "FIVE_MINUTE";
      case 30 -> "THIRTY_MINUTE";
      case 1440 -> "ONE_DAY";
      default -> null;
    };
    TreeSet bars = new TreeSet();
    if (granularity == null) return new ArrayList();
    BarSize size = BarSize.getBarSize(BarSizeType.LINEAR, ds.getPeriod());
    // Times are turned into seconds. Each page spans up to 300 bars: with 5-minute bars the step
    // is 300 s and a page covers 90000 s, walked back from end towards start.
    long step = ds.getPeriod() * 60L, end = endTime / 1000, start = startTime / 1000;
    while (end > start) {
      // For example, from 200000 down to 0 at 5 minutes the pages are 110000–200000, then
      // 20000–110000, then 0–20000, after which the loop ends.
      long from = Math.max(start, end - 300 * step);
      List<JSONObject> page = request("GET", "/products/" + productId(ds.getInstrument()) + "/candles",
          Map.of("start", "" + from, "end", "" + end, "granularity", granularity), null, ConnectionErrorCode.E_GET_HISTORICAL_DATA).getObjList("candles");
      // An empty page stops the walk early and keeps the bars gathered so far.
      if (page.isEmpty()) break;
      // Candle start times come in seconds and are turned into milliseconds for the bar.
      for (JSONObject c : page)
        bars.add(new BaseBar(size, c.getLong("start") * 1000L, c.getFloat("high"), c.getFloat("low"), c.getFloat("open"), c.getFloat("close"), c.getFloat("volume")));
      // The next page ends where this one began.
      end = from;
    }
    return new ArrayList(bars);
  }

  /** Each added ticker streams its ticker, trades, book and orders; removed ones stop, but for their orders. */
  @Override
  protected void subscribe2(List added, List removed, List depth, List removedDepth, List trades, List removedTrades) {
    // Each of the four channels gets one subscribe for all added product IDs. Each one except user
    // also gets one unsubscribe for the removed product IDs.
    addTickers(added);
    List ids = new ArrayList(), gone = new ArrayList();
    for (Object o : added) ids.add(productId(((LiveTicker) o).getInstrument()));
    for (Object o : removed) gone.add(productId(((LiveTicker) o).getInstrument()));
    for (String channel : new String[] { "ticker", "market_trades", "level2", "user" }) {
      if (!ids.isEmpty()) send("subscribe", channel, ids);
      if (!gone.isEmpty() && !channel.equals("user")) send("unsubscribe", channel, gone);
    }
  }

  /** A subscription message of the channel, signed over timestamp + channel + the product IDs joined by commas. */
  private void send(String type, String channel, List ids) {
    // Without a socket (in preview or after disconnect) the message is dropped.
    if (webSocket == null) return;
    // For channel level2 with BTC-USD and ETH-USD, the signed text is the timestamp followed by
    // level2BTC-USD,ETH-USD. The same timestamp is sent in the message.
    String ts = "" + System.currentTimeMillis() / 1000;
    webSocket.sendText(JSONObject.of("type", type, "product_ids", ids, "channel", channel, "api_key", apiKey, "timestamp", ts,
        "signature", sign(ts + channel + String.join(",", ids))).toString(), true);
  }

  /** The feed's events, handed to the platform. */
  private void onEvent(Object e) {
    // A trade becomes a trade tick carrying its price, size, time and side.
    if (e instanceof TradeUpdate t) {
      TickerUpdate u = new TickerUpdate(LiveTicker.get(t.getInstrument()));
      u.isTrade = true;
      u.lastPrice = t.getPrice();
      u.quantity = t.getSize();
      u.time = t.getTime();
      u.buy = t.isBuy();
      publishTick(u);
    }
    else if (e instanceof FlashState f) {
      // Only the 52-week high and low are taken from this state.
      LiveTicker t = LiveTicker.get(f.getInstrument());
      t.update(TickType.HIGH_52_WEEK, f.getHigh52Week());
      t.update(TickType.LOW_52_WEEK, f.getLow52Week());
    }
    else if (e instanceof BookUpdate b) {
      LiveTicker t = LiveTicker.get(b.getInstrument());
      // The change is applied to the book first, so the depth notice and the best levels below
      // both see it. A side with no levels leaves its price unset in the tick.
      t.getDepthBook().apply(b);
      notifyDepth(t);
      // the best levels are the ticker's bid and ask
      TickerUpdate u = new TickerUpdate(t);
      var bids = t.getDepthBook().getBids();
      var asks = t.getDepthBook().getAsks();
      if (!bids.isEmpty()) {
        u.bid = bids.get(0).getPrice();
        u.bidQty = bids.get(0).getSize();
      }
      if (!asks.isEmpty()) {
        u.ask = asks.get(0).getPrice();
        u.askQty = asks.get(0).getSize();
      }
      publishTick(u);
    }
    else if (e instanceof OrderUpdateEvent u) {
      // Each updated order is applied as live, from its last stored server state.
      for (Object o : u.getOrders()) toOrder(orderStates.get(((Order) o).getOrderId()), true);
    }
    else if (e instanceof Bounds2) {
      // A Bounds2 event reloads balances, then fills.
      loadAccounts();
      loadExecutions();
    }
    else if (e instanceof TableColumn2 d) {
      // A TableColumn2 event drops the connection, shows its message under the connection's
      // display name, then connects again.
      disconnect();
      Console.getInstance().showError(getSettings().getDisplayName(), d.getMessage());
      reconnect();
    }
  }

  /** A signed REST request; a refusal throws the code with the server's message. */
  private JSONObject request(String method, String path, Map params, JSONObject body, String errorCode) {
    ComponentTemplateJsonWriter r;
    try {
      // The timestamp is in seconds. The signature covers timestamp, method, full path and body
      // text, which is empty for a GET, e.g. the timestamp followed by
      // GET/api/v3/brokerage/accounts.
      String ts = "" + System.currentTimeMillis() / 1000, text = body == null ? "" : body.toString();
      Map headers = new LinkedHashMap();
      headers.put("CB-ACCESS-KEY", apiKey);
      headers.put("CB-ACCESS-TIMESTAMP", ts);
      headers.put("CB-ACCESS-SIGN", sign(ts + method + API + path + text));
      // With no body the request is a GET with the params as query; with a body it is a POST of
      // the body's JSON text. A failure while sending becomes the caller's code.
      r = body == null ? HttpUtil.get(restUrl + API + path, headers, params, 60000) : HttpUtil.post(restUrl + API + path, headers, text, "application/json", 60000);
    }
    catch (Exception e) {
      throw new MWException(e, errorCode, Util.getMessage(e));
    }
    // Only a body starting with { is parsed; anything else gives an empty object, so a refusal
    // then reports the status and raw body instead of a message.
    JSONObject jo = r.getBody() != null && r.getBody().startsWith("{") ? new JSONObject(r.getBody()) : new JSONObject();
    if (!r.isSuccess()) throw new MWException(errorCode, jo.has("message") ? jo.str("message") : r.getStatusCode() + " " + r.getBody());
    return jo;
  }

  private String sign(String message) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      // The key is the secret's bytes as given, and the digest goes out as lowercase hex.
      mac.init(new SecretKeySpec(apiSecret.getBytes(), "HmacSHA256"));
      return HexFormat.of().formatHex(mac.doFinal(message.getBytes()));
    }
    catch (Exception e) {
      throw new MWException(e, ConnectionErrorCode.E_CONNECTION_FAILED, Util.getMessage(e));
    }
  }
}
