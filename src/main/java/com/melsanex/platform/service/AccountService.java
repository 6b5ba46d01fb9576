package com.melsanex.platform.service;

import com.melsanex.common.MWException;
import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.ExitStrategy;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.common.OrderActions;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.Positions;
import com.melsanex.platform.databean.Columns;
import com.melsanex.platform.databean.TableColumnInfo;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.service.srvc.BaseService;
import com.melsanex.platform.service.srvc.ConnectionService;
import com.melsanex.platform.service.srvc.ServiceRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import controls.ColumnMenuItemSource;

/**
 * The services the user is logged in to, as the rest of the program asks about them. Until a
 * login connects one, none is: the account is no replay, live, demo or trial account, nothing is
 * supported and no symbols or columns are offered.
 */
public class AccountService
{
  public static boolean isReplay() { return false; }
  /** True while a service is logged in. */
  public static boolean isLive() { return !connected.isEmpty(); }
  public static boolean isDemo() { return false; }
  public static boolean isTrial() { return false; }

  private static final List<ConnectionService> connected = new CopyOnWriteArrayList<>();
  private static volatile boolean offline, shuttingDown;

  /** The connections the workspace offers. */
  public static List<ConnectionService> getServices() { return ServiceRegistry.getConnections(); }

  /** The connections logged in. */
  public static List<ConnectionService> getConnectedServices() { return new ArrayList<>(connected); }

  /** The login of the connection succeeded. */
  public static void connected(ConnectionService service)
  {
    if (!connected.contains(service)) connected.add(service);
    fireAccountsChanged();
    resubscribe();
  }

  public static void disconnected(ConnectionService service)
  {
    connected.remove(service);
    fireAccountsChanged();
  }

  /** True when a logged in service trades. */
  public static boolean supportsTrading()
  {
    for (ConnectionService c : connected) if (c.getSettings().supportsTrading()) return true;
    return false;
  }

  /** The user chose to work without a connection. */
  public static void setOffline(boolean off) { offline = off; }
  public static boolean isOffline() { return offline; }

  /** A login may start unless the program is closing. */
  public static boolean canConnect() { return !shuttingDown; }

  /** What the session allows on an instrument: its settings are never held for editing in this program. */
  public static final class Status { public boolean isEditable() { return false; } }

  private static final Status STATUS = new Status();

  public static Status getStatus(MWInstrument instrument) { return STATUS; }

  /** Nothing suspends the session in this program. */
  public static boolean isSuspended() { return false; }

  public static boolean isShuttingDown() { return shuttingDown; }

  /** The program closes: every connection is logged out. */
  public static void shutdown()
  {
    shuttingDown = true;
    for (ConnectionService c : connected) c.logout();
  }

  public static boolean supportsPositions() { return false; }
  public static boolean supportsBidAsk(MWInstrument instrument) { return false; }
  /** True when bars of the instrument can be built from other data than trades (bids, asks, midpoints). */
  public static boolean supportsBarData(MWInstrument instrument) { return supportsBidAsk(instrument); }
  /** True when the instrument's bars hold trade prices. */
  public static boolean hasTradeData(MWInstrument instrument) { return supportsPriceData(instrument); }
  /** True when the instrument's bars hold bid and ask prices. */
  public static boolean hasBidAskData(MWInstrument instrument) { return supportsBidAsk(instrument); }
  public static boolean supportsTickBars(MWInstrument instrument) { return false; }
  public static boolean supportsConstantVolume(MWInstrument instrument) { return false; }
  public static boolean supportsVolumeBars(MWInstrument instrument) { return false; }

  /** The symbols of the account's instruments. */
  public static List<String> getInstrumentSymbols() { return new ArrayList<>(); }

  /** The watch list columns the service offers by default. */
  public static List getDefaultTableColumns() { return new ArrayList<>(); }

  // ---------------------------------------------------------------------------------------------
  // Accounts and trading (the order book, the DOM and the other trading panels)

  private static final List<Runnable> listeners = new CopyOnWriteArrayList<>();

  /** The listener hears when services log in or out, and so when the accounts change. */
  public static void addListener(Runnable l) { if (!listeners.contains(l)) listeners.add(l); }
  public static void removeListener(Runnable l) { listeners.remove(l); }
  public static void fireAccountsChanged()
  {
    for (Runnable l : listeners) l.run();
    for (LoginListener l : loginListeners) l.onShown();
  }

  /** The accounts of the logged in services that may trade the instrument (any instrument when null). */
  public static List<Account> getVisibleAccounts(MWInstrument instrument)
  {
    List<Account> list = new ArrayList<>();
    for (ConnectionService c : connected)
      if (c.getService() != null && c.getSettings().supportsTrading()) list.addAll(c.getService().getAccounts());
    return list;
  }

  public static Account findAccount(String id)
  {
    for (ConnectionService c : connected) {
      Account a = c.getService() == null ? null : c.getService().getAccount(id);
      if (a != null) return a;
    }
    return null;
  }

  public static Account findAccountFor(MWInstrument instrument) { return getDefaultAccount(instrument); }

  public static Account getDefaultAccount(MWInstrument instrument)
  {
    List<Account> list = getVisibleAccounts(instrument);
    return list.isEmpty() ? null : list.get(0);
  }

  public static String getDefaultCurrency() { return "USD"; }
  public static long currentTime() { return System.currentTimeMillis(); }
  public static boolean isTradingEnabled(MWInstrument instrument) { return supportsTrading(); }
  /** No service reports the single orders of a depth level. */
  public static boolean isSplitSupported(MWInstrument instrument) { return false; }
  public static boolean hasFullQuotes(MWInstrument instrument) { return false; }
  public static boolean isRithmic() { return false; }

  // ---------------------------------------------------------------------------------------------
  // The console panels (accounts, orders, trade history, watch lists)

  private static final List<LoginListener> loginListeners = new CopyOnWriteArrayList<>();

  /** The panel is shown its accounts anew (onShown) whenever the accounts change. */
  public static void addListener(LoginListener l) { if (!loginListeners.contains(l)) loginListeners.add(l); }
  public static void removeListener(LoginListener l) { loginListeners.remove(l); }

  /** The accounts of the logged in services. */
  public static List<Account> getAllAccounts()
  {
    List<Account> list = new ArrayList<>();
    for (ConnectionService c : connected) if (c.getService() != null) list.addAll(c.getService().getAccounts());
    return list;
  }

  /** The accounts the panels list: those of any instrument. */
  /** The accounts the Accounts panel shows: those of every logged in service, trading or not. */
  public static List<Account> getVisibleAccounts() { return getAllAccounts(); }

  /** Keeps the accounts' settings (the default account) in the workspace. */
  public static void persist()
  {
    defaults.AppDefaults.saveDefaults();
    fireAccountsChanged();
  }

  /** Has the logged in services load their accounts again. */
  public static void reloadAccounts()
  {
    for (ConnectionService c : connected) if (c.getService() != null) c.getService().loadAccounts();
    fireAccountsChanged();
  }

  /** Adding many instruments at once: the subscriptions follow as they come. */
  public static void beginBatch() { }
  public static void endBatch() { }

  /** Instruments can be imported from the instrument list. */
  public static boolean isImportAllowed() { return true; }

  private static final List<TableColumnInfo> ACCOUNT_COLUMNS = List.of(
      new TableColumnInfo("accountID", "LBL_ACCOUNT", 150, javax.swing.SwingConstants.LEFT, String.class),
      new TableColumnInfo("accountName", "LBL_NAME", 150, javax.swing.SwingConstants.LEFT, String.class),
      new TableColumnInfo("baseCurrency", "LBL_CURRENCY", 80, javax.swing.SwingConstants.CENTER, String.class),
      new TableColumnInfo("pnl", "LBL_PNL", 100, javax.swing.SwingConstants.RIGHT, Double.class),
      new TableColumnInfo("realizedPnl", "LBL_REALIZED_PNL", 100, javax.swing.SwingConstants.RIGHT, Double.class),
      new TableColumnInfo("default", "LBL_DEFAULT", 70, javax.swing.SwingConstants.CENTER, Boolean.class));

  /** The columns of the accounts table. */
  public static List getAccountColumns() { return new ArrayList<>(ACCOUNT_COLUMNS); }

  /** The columns of the working orders table. */
  public static List getOrderTableDefaults()
  {
    return Util.list(Columns.Order.ACCOUNT_NAME, Columns.Order.SYMBOL, Columns.Order.ORDER_DATE, Columns.Order.ACTION, Columns.Order.QUANTITY,
        Columns.Order.TYPE, Columns.Order.ORDER_PRICE, Columns.Order.TRIGGER_PRICE, Columns.Order.REMAINING, Columns.Order.STATUS);
  }

  /** The columns of the filled orders table. */
  public static List getFilledTableDefaults()
  {
    return Util.list(Columns.Order.ACCOUNT_NAME, Columns.Order.SYMBOL, Columns.Order.ACTION, Columns.Order.FILL_QTY, Columns.Order.FILL_PRICE,
        Columns.Order.FILL_TIME, Columns.Order.COMMISSION, Columns.Order.STATUS);
  }

  /** The trade history columns of the first logged in service that names some, else the execution columns. */
  public static List getDefaultTradeHistoryColumns()
  {
    for (ConnectionService c : connected)
      if (c.getSettings().getTradeHistoryColumns().length > 0) return Util.list((Object[]) c.getSettings().getTradeHistoryColumns());
    return Util.list((Object[]) Columns.Execution.ALL);
  }

  /** The watch list columns of the first logged in service that names some, else bid and ask. */
  public static List getDefaultWatchListColumns()
  {
    for (ConnectionService c : connected)
      if (c.getSettings().getWatchListColumns().length > 0) return Util.list((Object[]) c.getSettings().getWatchListColumns());
    return Util.list((Object[]) Columns.Ticker.QUOTE_BA_ONLY);
  }

  /**
   * Has the logged in service of the ticker's instrument (the one it came from, else the first
   * logged in) stream its quotes, trades and, when asked, its depth.
   */
  public static void subscribe(LiveTicker ticker, boolean depth)
  {
    BaseService s = serviceFor(ticker.getInstrument());
    if (s != null) s.subscribe(ticker, depth);
  }

  /** Has the service stop streaming the ticker, unless a view or an alert still listens to it. */
  public static void unsubscribe(LiveTicker ticker)
  {
    BaseService s = ticker.isWatched() ? null : serviceFor(ticker.getInstrument());
    if (s != null) s.unsubscribe(ticker);
  }

  private static BaseService serviceFor(MWInstrument instrument)
  {
    BaseService first = null;
    for (ConnectionService c : connected) {
      BaseService s = c.getService();
      if (s == null) continue;
      if (first == null) first = s;
      if (instrument.getSource() != null && Util.compare(instrument.getSource(), s.getSource())) return s;
    }
    return first;
  }

  /** After a login, the depth of the tickers that panels show is streamed. */
  private static void resubscribe()
  {
    for (LiveTicker t : LiveTicker.getAllLoaded()) if (t.hasDepthListeners()) subscribe(t, true);
  }

  /** Marks a batch of subscription changes; they take effect as they come. */
  public static void beginUpdate() { }
  public static void endUpdate() { }

  /** The logged in service that holds the account, or null. */
  public static BaseService getService(String accountID)
  {
    for (ConnectionService c : connected)
      if (c.getService() != null && c.getService().getAccount(accountID) != null) return c.getService();
    return null;
  }

  public static MWOrder buyMarket(Ticker t, Account a, float qty, Enums.TIF tif, ExitStrategy exit, ColumnMenuItemSource ctx)
  {
    return placeOrderAt(t, a, true, Enums.OrderType.MKT, qty, 0, tif, exit, ctx);
  }

  public static MWOrder sellMarket(Ticker t, Account a, float qty, Enums.TIF tif, ExitStrategy exit, ColumnMenuItemSource ctx)
  {
    return placeOrderAt(t, a, false, Enums.OrderType.MKT, qty, 0, tif, exit, ctx);
  }

  /** A limit order to buy at the bid, lowered by the offset in ticks. */
  public static MWOrder buyAtBid(Ticker t, Account a, float qty, Enums.TIF tif, int offset, ExitStrategy exit, ColumnMenuItemSource ctx)
  {
    MWInstrument i = t.getInstrument();
    return placeOrderAt(t, a, true, Enums.OrderType.LMT, qty, i.priceFromInt(i.priceToInt(t.getBidPrice()) - offset), tif, exit, ctx);
  }

  /** A limit order to sell at the ask, raised by the offset in ticks. */
  public static MWOrder sellAtAsk(Ticker t, Account a, float qty, Enums.TIF tif, int offset, ExitStrategy exit, ColumnMenuItemSource ctx)
  {
    MWInstrument i = t.getInstrument();
    return placeOrderAt(t, a, false, Enums.OrderType.LMT, qty, i.priceFromInt(i.priceToInt(t.getAskPrice()) + offset), tif, exit, ctx);
  }

  /**
   * Makes an order of the account and sends it to the account's service; with a panel the sending
   * runs off the UI thread and a refusal is shown to the user. A quantity below the instrument's
   * smallest, a missing account or a limit or stop without a price are refused before anything
   * is sent. Returns the order, or null when it was refused.
   */
  public static MWOrder placeOrderAt(Ticker t, Account a, boolean buy,
      Enums.OrderType type, float qty, float price, Enums.TIF tif,
      ExitStrategy exit, ColumnMenuItemSource ctx)
  {
    MWOrder order;
    try {
      order = createOrder(t, a, buy, type, qty, price, tif);
    }
    catch (MWException e) {
      if (ctx == null) throw e;
      ctx.showError(e);
      return null;
    }
    placeOrder(order, ctx);
    return order;
  }

  /** A new order, checked: see placeOrderAt. */
  public static MWOrder createOrder(Ticker t, Account a, boolean buy,
      Enums.OrderType type, float qty, float price, Enums.TIF tif)
  {
    if (a == null) throw new MWException("E_NO_ACCOUNT");
    if (t == null) throw new MWException("E_NO_INSTRUMENT");
    MWInstrument instr = t.getInstrument();
    if (!(qty > 0) || qty < instr.getMinQuantity()) throw new MWException("E_INVALID_QUANTITY", Util.shorten(Float.toString(qty)));
    if (type != Enums.OrderType.MKT && !(price > 0)) throw new MWException("E_INVALID_PRICE", type);
    MWOrder o = new MWOrder(a.getAccountID(), null, LiveTicker.get(instr),
        buy ? Enums.OrderAction.BUY : Enums.OrderAction.SELL, type, Enums.OrderStatus.NEW);
    o.setTag(OrderDirectory.genOrderTag());
    o.setAdjustedQuantity(qty);
    o.setAdjustedTif(tif == null ? Enums.TIF.GTC : tif);
    if (type == Enums.OrderType.STP) o.setAdjustedAuxPrice(instr.round(price));
    else if (type != Enums.OrderType.MKT) o.setAdjustedLimitPrice(instr.round(price));
    o.setCreated(System.currentTimeMillis());
    return o;
  }

  /** Sends the order to its account's service (off the UI thread when a panel is given). */
  public static void placeOrder(MWOrder order, ColumnMenuItemSource ctx)
  {
    Runnable send = () -> {
      BaseService s = getService(order.getAccountID());
      if (s == null) throw new MWException("E_NO_ACCOUNT");
      // listed before it is sent, so that the service's first messages about it find it
      if (order.isNew()) OrderDirectory.createOrder(order);
      s.placeOrder(order);
    };
    if (ctx == null) send.run();
    else ctx.runAction(send);
  }

  public static void modifyOrder(MWOrder order)
  {
    BaseService s = getService(order.getAccountID());
    if (s == null) throw new MWException("E_NO_ACCOUNT");
    s.modifyOrder(order);
  }

  public static void cancelOrder(MWOrder order)
  {
    BaseService s = getService(order.getAccountID());
    if (s == null) throw new MWException("E_NO_ACCOUNT");
    s.cancelOrder(order);
  }

  /** Whether a back test fills at the bid or ask by default: where the data has them. */
  public static boolean defaultFillOnBidAsk(MWInstrument instrument) { return supportsBidAsk(instrument); }

  /** Closes the account's position in the instrument, as flatten does. */
  public static void closePosition(Account a, MWInstrument instr, boolean confirm, boolean reverse, ColumnMenuItemSource ctx) { flatten(a, instr, confirm, ctx); }

  /** Sends the order with its exit orders attached to it as its children, in one OCO group. */
  public static void placeOrder(MWOrder order, Object target, Object stop, MWOrder stopTrailOrder, MWOrder limitOrder,
      boolean confirm, Object exit, Object context, ColumnMenuItemSource ctx)
  {
    String oco = OrderDirectory.genOCOID();
    for (MWOrder child : new MWOrder[] {stopTrailOrder, limitOrder})
    {
      if (child == null) continue;
      child.setOCAId(oco);
      OrderActions.attachChild(order, child);
    }
    placeOrder(order, ctx);
  }

  /** Closes the account's position in the instrument with a market order. */
  public static void flatten(Account a, MWInstrument instr, boolean confirm, ColumnMenuItemSource ctx)
  {
    float pos = a == null || instr == null ? 0 : Positions.getPosition(instr, a);
    if (pos == 0) return;
    MWOrder o = createOrder(LiveTicker.get(instr), a, pos < 0, Enums.OrderType.MKT, Math.abs(pos), 0, null);
    placeOrder(o, null);
  }

  public static void flattenPosition(Account a, MWInstrument instr, boolean confirm, ColumnMenuItemSource ctx) { flatten(a, instr, confirm, ctx); }

  /** Turns the account's position in the instrument around: a market order of twice its size the other way. */
  public static void reverse(Account a, MWInstrument instr, ColumnMenuItemSource ctx)
  {
    float pos = a == null || instr == null ? 0 : Positions.getPosition(instr, a);
    if (pos == 0) return;
    MWOrder o = createOrder(LiveTicker.get(instr), a, pos < 0, Enums.OrderType.MKT, 2 * Math.abs(pos), 0, null);
    placeOrder(o, null);
  }

  public static void reversePosition(Account a, MWInstrument instr, ColumnMenuItemSource ctx) { reverse(a, instr, ctx); }

  /** Protects the position at its average price (moved by the offset in ticks) with a stop order for its size. */
  public static void breakEven(Account a, MWInstrument instr, int offset, ColumnMenuItemSource ctx)
  {
    float pos = a == null || instr == null ? 0 : Positions.getPosition(instr, a);
    if (pos == 0) return;
    float avg = Positions.getAvgPrice(instr, a);
    float stop = instr.priceFromInt(instr.priceToInt(avg) + (pos > 0 ? offset : -offset));
    MWOrder o = createOrder(LiveTicker.get(instr), a, pos < 0, Enums.OrderType.STP, Math.abs(pos), stop, null);
    placeOrder(o, null);
  }

  // ---------------------------------------------------------------------------------------------
  // Charts: time, the data the services supply, accounts and orders

  /** The logged in service that supplies the instrument's data, or null. */
  public static BaseService getDataService(MWInstrument instrument) { return instrument == null ? null : serviceFor(instrument); }

  /** The time now as the logged in service keeps it, else the computer's. */
  public static long getNow()
  {
    for (ConnectionService c : connected) if (c.getService() != null) return c.getService().getCurrentTime();
    return System.currentTimeMillis();
  }

  public static long getServerTime() { return getNow(); }
  public static long getCurrentTime() { return getNow(); }

  /** Bars of trade prices: the services' bars and the data files both are. */
  public static boolean supportsPriceData(MWInstrument instrument) { return instrument != null; }

  /** Bars of bid and ask prices: no source here keeps them. */
  public static boolean supportsQuoteData(MWInstrument instrument) { return false; }

  /** Past trades: no source here hands them out. */
  public static boolean supportsTickData(MWInstrument instrument) { return false; }

  /** True for instruments traded around the clock: a new bar starts at the last close. */
  public static boolean isContinuous(MWInstrument instrument)
  {
    return instrument != null && instrument.getTradingHours() == null && instrument.getType() == Enums.InstrumentType.CRYPTO_CURRENCY;
  }

  /** Charts do not open bars without trades. */
  public static boolean isAutoMoveEnabled(MWInstrument instrument) { return false; }

  public static Account getAccount(String id) { return findAccount(id); }

  public static List<Account> getAccounts() { return getAllAccounts(); }

  /** Sends the order to its account's service; the window is where errors are shown. */
  public static void submitOrder(MWOrder order, javafx.stage.Window owner) { placeOrder(order, null); }
}
