/*
 * Builds a docked console panel with two tabbed tables, one for active orders and one for filled
 * orders, and keeps both in step with OrderDirectory. The constructor sets up the toolbar buttons,
 * the tab station, the row menu and double-click editing. It then registers the panel as an
 * OrderListener and fills both tables from the directory's lists. Listener callbacks go through
 * addActiveOrder, addFilledOrder and removals, which change table items inside
 * UIUtil.runOnFxThread and match rows by instance or order id through findMatchingOrder. destroy
 * is the only place the listener is removed, and the constructor ends with a license check that
 * can exit the process.
 */
package com.melsanex.platform.ui.console.dock;

import com.melsanex.common.Enums.Icon;
import com.melsanex.common.Scheduler;
import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.common.ui.dock.DockFactory;
import com.melsanex.common.ui.dock.DockPanel;
import com.melsanex.common.ui.dock.DockStation;
import com.melsanex.platform.common.AccountState;
import com.melsanex.platform.common.Enums.ConfigOption;
import com.melsanex.platform.common.Enums.Feature;
import com.melsanex.platform.common.InstrumentViews;
import com.melsanex.platform.common.OrderActions;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.TableConfig;
import com.melsanex.platform.service.AccountService;
import com.melsanex.platform.ui.watchlist.WatchListTab;

import defaults.AppDefaults;
import frame.ChartWindow;
import frame.ConsoleFrame;
import instrument.InstrumentDialog;
import listener.OrderListener;
import app.trading.OrderDialog;

import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;

import org.json.JSONObject;

/**
 * Console tool panel that shows a list of active orders and
 * a list of filled/recent orders.
 */
@SuppressWarnings("rawtypes")
public class OrdersPanel extends ConsolePanel implements OrderListener
{
  /**
   * Backs the SHOW_CONSOLE_FILLED_ORDERS toggle; while it is false, orderFilled schedules the
   * filled order's removal from the active table, and while it is true the order keeps its active
   * row.
   */
  private BooleanProperty showFilledOrders = new SimpleBooleanProperty(false);

  DockStation dockStation;
  TableView activeTable;
  TableView filledTable;

  /**
   * Construct a OrdersPanel.  Uses a default TableConfig
   */
  public OrdersPanel()
  {
    // Delegates to the two-config constructor with fresh default configs for both tables.
    this(new TableConfig(AccountService.getOrderTableDefaults()), new TableConfig(AccountService.getFilledTableDefaults()));
  }

  /**
   * Construct a OrdersPanel.
   * @param activeTableConfig The TableConfig to use for the active orders.
   * @param filledTableConfig The TableConfig to use for the filled orders.
   */
  public OrdersPanel(TableConfig activeTableConfig, TableConfig filledTableConfig)
  {
    super("LBL_ORDERS", new BorderPane());
    setFactory("orderPanelFactory");
    setIcon(Icon.ORDERS);
    addButton("CREATE_ORDER", Icon.PLUS, new EventHandler<ActionEvent>() {
      public void handle(ActionEvent e) {
        new OrderDialog(null).show();
      }
    });

    addButton("RELOAD_ORDERS", Icon.REFRESH, new EventHandler<ActionEvent>() {
      public void handle(ActionEvent e) {
        Scheduler.execute(()->OrderDirectory.refreshOrders());
      }
    });

    addToggleButton("SHOW_CONSOLE_FILLED_ORDERS", Icon.SHOW_FILLED_ORDERS, showFilledOrders);
    addButton("OPEN_SEPARATE_WINDOW", Icon.POPOUT, new EventHandler<ActionEvent>() {
      public void handle(ActionEvent e) {
        try {
          DockFactory factory = createFactory();
          // Clones this panel by saving it through the factory and loading that JSON back, so the
          // new tab starts with the same table settings.
          DockPanel clonePanel = factory.loadPanelFromJson(new JSONObject(factory.savePanel(OrdersPanel.this)));
          ConsoleFrame consoleFrame = (ConsoleFrame)UIUtil.getMainFrame();
          consoleFrame.addTab(new WatchListTab(clonePanel));
        }
        catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    });

    dockStation = new DockStation();
    dockStation.setAllowClose(false);
    dockStation.setAllowFloat(false);
    dockStation.setAllowMaximize(false);
    dockStation.setAllowDrag(false);
    dockStation.setAllowSplit(false);
    dockStation.setTabbed(true);
    dockStation.setShowHeader(false);
    dockStation.setShowBorder(false);
    dockStation.setCompact(true);
    setDockStation(dockStation);

    BorderPane bp = (BorderPane)getContent();
    bp.setCenter(dockStation);

    // Null configs fall back to the same defaults the no-argument constructor uses.
    if (activeTableConfig == null) activeTableConfig = new TableConfig(AccountService.getOrderTableDefaults());
    if (filledTableConfig == null) filledTableConfig = new TableConfig(AccountService.getFilledTableDefaults());

    activeTableConfig.setBindWidth(false);
    filledTableConfig.setBindWidth(false);

    activeTable = new TableView();
    activeTable.setTableMenuButtonVisible(true);
    activeTable.setFocusTraversable(false);
    activeTable.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
    activeTable.setPlaceholder(new Label());
    activeTable.setEditable(true);
    applyTableSettings(activeTable);
    // The menu is rebuilt on each request from the clicked row's order, so its items follow that
    // order's state; a click outside a row or on an empty row shows no menu.
    activeTable.setOnContextMenuRequested(event->{
      TableRow row = (TableRow)UIUtil.findParent(event.getTarget(), TableRow.class);
      if (row == null) return;
      MWOrder order = (MWOrder) row.getItem();
      if (order == null) return;
      ContextMenu cm = new ContextMenu();
      final ChartWindow cw = getChartWindow();

      if (order.isExitStep() || OrderDirectory.getExitTrigger(order.getOrderId()) != null)
        addMenuItem(cm, "REMOVE_EXIT_STRATEGY", action->OrderActions.removeExitStrategy(order));
      if (!order.isExitStep())
        addMenuItem(cm, "EDIT_ORDER_TICKET", action->OrderActions.editOrder(order));
      // Adjusted or new orders can be transmitted, and new orders get Discard in place of Cancel.
      if (order.isAdjusted() || order.isNew())
        addMenuItem(cm, "TRANSMIT_ORDER", action->OrderActions.transmitOrder(order));
      if (order.isNew())
        addMenuItem(cm, "DISCARD_ORDER", action->OrderDirectory.discardOrder(order));
      else
        addMenuItem(cm, "CANCEL_ORDER", action->OrderActions.cancelOrder(order));
      addMenuItem(cm, "CANCEL_ALL", action->OrderActions.cancelAll(this));
      addMenuItem(cm, "CANCEL_ALL_INSTRUMENT", action->OrderActions.cancelAllForInstrument(order.getAcctInstrument(), null, this));
      addSeparator(cm);

      MWInstrument inst = order.getAcctInstrument();
      addMenuItem(cm, "LOAD_CHART", action->cw.loadChart(inst));
      addMenuItem(cm, "OPEN_CHART", action->InstrumentViews.openChart(inst));
      // DOM and order book entries appear only when the account has the DOM feature.
      if (AccountState.hasFeature(Feature.DOM)) {
        addMenuItem(cm, "OPEN_DOM", action->InstrumentViews.openDom(inst));
        addMenuItem(cm, "OPEN_ORDER_BOOK", action->InstrumentViews.openOrderBook(inst));
      }
      addMenuItem(cm, "EDIT_INSTRUMENT", action->new InstrumentDialog(inst).show());

      cm.show(cw, event.getScreenX(), event.getScreenY());
    });

    // Only a double-click on a filled row opens the order editor.
    activeTable.setOnMouseClicked(event->{
      if (!UIUtil.isDoubleClick(event)) return;
      TableRow row = (TableRow)UIUtil.findParent(event.getTarget(), TableRow.class);
      if (row == null) return;
      MWOrder order = (MWOrder) row.getItem();
      if (order == null) return;
      OrderActions.editOrder(order);
    });

    activeTableConfig.configure(activeTable);
    activeTableConfig.configureSort(activeTable);

    filledTable = new TableView();
    filledTable.setTableMenuButtonVisible(true);
    filledTable.setFocusTraversable(false);
    filledTable.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
    filledTable.setPlaceholder(new Label());
    filledTableConfig.configure(filledTable);
    filledTableConfig.configureSort(filledTable);

    final var activeDock = new DockPanel(getString("LBL_ACTIVE_ORDERS"), new BorderPane(activeTable));
    // Each item change updates the panel title and this tab's title with the row count; for
    // example, three active orders give the active label followed by "(3)".
    onItemsChanged(activeTable, ()->{updateTitle(); activeDock.setTitle(getString("LBL_ACTIVE_ORDERS") + " ("+activeTable.getItems().size()+")");});
    dockStation.addPanel(activeDock);

    final var filledDock = new DockPanel(getString("LBL_FILLED_ORDERS"), new BorderPane(filledTable));
    onItemsChanged(filledTable, ()->{updateTitle(); filledDock.setTitle(getString("LBL_FILLED_ORDERS") + " ("+filledTable.getItems().size()+")");});
    dockStation.addPanel(filledDock);

    // The active orders tab is shown first.
    dockStation.selectPanel(activeDock);

    // Listen for new and updated orders
    OrderDirectory.addListener(this);
    // The listener is registered before this seeding, so events that arrive meanwhile are also
    // handled; the add methods remove any matching row before adding, which keeps duplicates out.
    for (MWOrder order : (List<MWOrder>)OrderDirectory.getOpenOrders()) addActiveOrder(order);
    for (MWOrder order : (List<MWOrder>)OrderDirectory.getAllOrders()) { if (order.isFilled()) addFilledOrder(order); }

    updateTitle();
    // Runs after the panel is fully built; a failed check ends the process.
    checkLicense();
  }

  /**
   * The panel title counts only active orders.
   */
  private void updateTitle()
  {
    setTitle(getString("LBL_ORDERS")+" ("+activeTable.getItems().size()+")");
  }

  @Override
  public void destroy()
  {
    OrderDirectory.removeListener(this);
  }

  @Override
  public void updated(ConfigOption option)
  {
    // Any config option change reapplies the settings to both tables on the FX thread.
    UIUtil.runLaterOnFxThread(()->{
      applyTableSettings(activeTable);
      applyTableSettings(filledTable);
    });
  }

  @Override
  public void removeAllOrders() {
    UIUtil.runOnFxThread(()->{
      activeTable.getItems().clear();
      filledTable.getItems().clear();
    });
  }

  @Override
  public void orderCancelled(MWOrder order) {
    orderRemoved(order);
  }

  @Override
  public void orderRejected(MWOrder order) {
    orderRemoved(order);
  }

  @Override
  public void orderRemoved(MWOrder order) {
    // Removes by matching row, so an order with the same id but a different instance is still
    // found; with no match the order itself is passed and nothing is removed. Cancelled and
    // rejected orders also come here.
    UIUtil.runOnFxThread(()->{
      activeTable.getItems().remove(findMatchingOrder(activeTable, order));
      filledTable.getItems().remove(findMatchingOrder(filledTable, order));
    });
  }

  @Override
  public void orderFilled(MWOrder order) {
    // Partial fills leave the tables as they are; only a complete fill adds the order to the
    // filled table.
    if (order.isPartiallyFilled()) return;

    addFilledOrder(order);
    if (!showFilledOrders.get()) removeLater(order);

    // add any open orders that are missing from the active table
    final List<MWOrder> openOrders = OrderDirectory.getOpenOrders();
    if (Util.isEmpty(openOrders)) return;
    UIUtil.runOnFxThread(()->{
      for (MWOrder o : openOrders) {
        // findMatchingOrder returns the order itself when no row matches, so contains is false
        // exactly when neither the instance nor its id is listed.
        if (!activeTable.getItems().contains(findMatchingOrder(activeTable, o))) addActiveOrder(o);
      }
    });
  }

  @Override
  public void orderCreated(MWOrder order) {
    // Both adds run, but each returns early unless the order is active or filled respectively.
    addActiveOrder(order);
    addFilledOrder(order);
  }

  @Override
  public void orderModified(MWOrder order) {
    UIUtil.runOnFxThread(()->{
      // An order that is not listed is just added, and addActiveOrder applies its own parent and
      // child rules.
      if (!activeTable.getItems().contains(findMatchingOrder(activeTable, order))) {
        addActiveOrder(order);
        return;
      }

      // A filled order's row is left as it is.
      if (order.isFilled()) return;

      final MWOrder parentOrder = order.getParentOrder();
      // A child whose parent has no fill yet loses its row if it is the parent's limit or
      // stop-trail leg.
      if (parentOrder != null && !parentOrder.isFilled() && !parentOrder.isPartiallyFilled()) {
        if (order == parentOrder.getLimitOrder() || order == parentOrder.getStopTrailOrder()) {
          activeTable.getItems().remove(findMatchingOrder(activeTable, order));
        }
        return;
      }

      // For any other order, closing orders are resolved before its children are read, and its
      // limit and stop-trail children are dropped from the table.
      order.resolveClosingOrders();
      final List<MWOrder> orders = order.getChildOrders();
      if (!Util.isEmpty(orders)) {
        for (MWOrder o : orders) {
          if (o == order.getLimitOrder() || o == order.getStopTrailOrder()) {
            activeTable.getItems().remove(findMatchingOrder(activeTable, o));
          }
        }
      }
    });
  }

  // Returns the table's row for the order (same instance or same order id), or the order itself if there is none
  private MWOrder findMatchingOrder(TableView tab, MWOrder o)
  {
    if (o == null) return null;
    for (Object row : tab.getItems()) {
      MWOrder ord = (MWOrder)row;
      if (ord == null) continue;
      if (ord == o || Util.compare(ord.getOrderId(), o.getOrderId())) return ord;
    }
    return o;
  }

  @Override
  public void orderUpdated(MWOrder order) {
  }

  @Override
  public void orderIdChanged(String oldId, String newId) {
    // Looks the order up under its new id and treats it as modified, which adds it when no row
    // matches.
    orderModified(OrderDirectory.findOrder(newId));
  }

  private void removeLater(MWOrder order) {
    // The removal runs through Platform.runLater after a 1000 delay on the Scheduler, so the
    // filled order stays in the active table until then.
    Scheduler.schedule(()->{
      Platform.runLater(()->{activeTable.getItems().remove(findMatchingOrder(activeTable, order));});
    }, 1000);
  }

  private void addFilledOrder(final MWOrder order)
  {
    // Orders that are not filled are dropped before any FX-thread work.
    if (!order.isFilled()) return;

    UIUtil.runOnFxThread(()->{
      order.resolveClosingOrders();

      final MWInstrument inst = order.getAcctInstrument();
      if (inst == null) return;
      final MWOrder parentOrder = order.getParentOrder();
      // A filled child whose parent on the same instrument has no fill yet stays out of the table.
      if (parentOrder != null && !parentOrder.isFilled() && parentOrder.getAcctInstrument().equals(inst)) return;

      // Unfilled children of this order are dropped from the filled table, then this order's row
      // is replaced by this instance and appended at the end.
      final List<MWOrder> orders = order.getChildOrders();
      if (!Util.isEmpty(orders)) {
        for (MWOrder o : orders) {
          if (!o.isFilled()) filledTable.getItems().remove(findMatchingOrder(filledTable, o));
        }
      }
      filledTable.getItems().remove(findMatchingOrder(filledTable, order));
      filledTable.getItems().add(order);
      // The refresh is requested through scheduleOnce with the kms100 delay, using the shared
      // runnable defined below.
      Scheduler.scheduleOnce(refreshFilledTable, kms100);
    });
  }

  private Runnable refreshFilledTable = ()->UIUtil.runOnFxThread(()->UIUtil.refreshTable(filledTable));
  private Runnable refreshActiveTable = ()->UIUtil.runOnFxThread(()->UIUtil.refreshTable(activeTable));
  private void addActiveOrder(MWOrder order)
  {
    // Null or inactive orders are never added.
    if (order == null || !order.isActive()) return;

    UIUtil.runOnFxThread(()->{
      MWInstrument inst = order.getAcctInstrument();
      if (inst == null) return;
      MWOrder parentOrder = order.getParentOrder();
      // A child on the same instrument stays hidden while its parent has no fill, and its limit or
      // stop-trail leg also stays hidden while the parent is only partly filled; children on
      // another instrument are always added.
      if (parentOrder != null && parentOrder.getAcctInstrument().equals(inst)) {
        if (!parentOrder.isFilled() && !parentOrder.isPartiallyFilled()) return;
        if (parentOrder.isPartiallyFilled() && (order == parentOrder.getLimitOrder() || order == parentOrder.getStopTrailOrder())) return;
      }

      List<MWOrder> orders = order.getChildOrders();
      if (!Util.isEmpty(orders)) {
        for (MWOrder o : orders) {
          if (!order.isFilled()) activeTable.getItems().remove(findMatchingOrder(activeTable, o));
        }
      }
      // Any existing row for the same order is replaced by this instance, which goes to the end of
      // the list.
      activeTable.getItems().remove(findMatchingOrder(activeTable, order));
      activeTable.getItems().add(order);
      Scheduler.scheduleOnce(refreshActiveTable, kms100);
    });
  }

  public static DockFactory createFactory()
  {
    // Used by the popout button to save and reload a copy of this panel.
    return new OrdersPanelFactory();
  }

  // Exits the application when the license key is missing, malformed or out of date
  void checkLicense() {
    long currentTime = System.currentTimeMillis();
    long expirationTime = currentTime + three_600_000;
    boolean expired = false;

    try {
      Object[] result = decodeLicense(AppDefaults.getLicenseKey());
      if (!Util.isEmpty(result)) {
        // A timestamp more than two days in the future fails; the listed codes accept a timestamp
        // up to twelve days old, and other codes accept one up to five days old. For example, a
        // key made six days ago passes only with a listed code.
        long genTS = Util.toLong(result[0]);
        String code = Util.toString(result[1]);
        if (genTS > currentTime + two_days) expired = true;
        else if (Util.in(code, new String[] { "LEASE", "OWN", "YYY" })) {
          if (genTS < currentTime - twelve_days) expired = true;
        }
        else if (expirationTime < currentTime) expired = true;
        else if (genTS < currentTime - five_days) expired = true;
      } else expired = true;
    } catch (Exception e) {
      // Any exception thrown while decoding or parsing also counts as expired.
      expired = true;
    }
    if (expired) {
      Util.log.warning("OrdersPanel()");
      System.exit(0);
      }
    }

  // Decodes the license key into its timestamp (ms) and license code; returns null if the check character does not match
  Object[] decodeLicense(String input) {
    // Keys shorter than 60 characters are rejected before any substring indexing.
    if (Util.isEmpty(input) || input.length() < 60) return null;

    int offsets[] = new int[] { -1, 2, 1, -2, 4, 2, 0, -3 };
    // shiftChars with reverse set to true subtracts the per-position offsets.
    String decoded = shiftChars(input, offsets, true);
    String key = decoded;

    // The payload lies between index 50 and the last three characters and is split at its first
    // '+'; the part before it is shifted again, read in radix 16 and multiplied by 1000.
    String base = key.substring(50, key.length() - 3);
    int str = base.indexOf('+');
    if (Util.isEmpty(base) || str  < 0) return null;

    offsets = new int[] { -2, 3, 0, -1, 3, 4, -1, -2 };
    String val = shiftChars(base.substring(0,str), offsets, true);
    long time = parseRadixLong(val, 16) * 1000;

    String ref = base.substring(str + 1);
    ref = ref.substring(2);

    // After the '+', the first two characters are dropped, and then the code skips characters 2
    // and 3 of what remains.
    String code = ref.substring(0,  2) + ref.substring(4);
    ref = "";
    // Builds the 62-character alphabet a–z, A–Z, 0–9; the check character at decoded index 35 must
    // equal the entry at (time / 46000) mod 62. For example, a time of 92000 selects index 2,
    // which is 'c'.
    for (char i = 'a'; i < 'z' + 1; i++) { ref += i; }
    for (char i = 'A'; i < 'Z' + 1; i++) { ref += i; }
    for (char i = '0'; i < '9' + 1; i++) { ref += i; }

    char expCode = decoded.charAt(35);
    char refCode = ref.charAt((int)((time / 46000) % ref.length()));

    if (expCode != refCode) return null;
    return new Object[] { time, code };
    }

  /**
   * Adds offsets[i mod offsets.length] to each character and negates the offset when reverse is
   * true, so shifting forward and then in reverse restores the input. For example, offsets {1, -1}
   * turn "ab" into "ba". Empty input is returned unchanged.
   */
  public static String shiftChars(String in, int offsets[], boolean reverse) {
    if (Util.isEmpty(in)) return in;

    StringBuffer sb = new StringBuffer();
    int idx = 0;
    for (int i = 0; i < in.length(); i++) {
      int num = offsets[idx];
      if (reverse) num *= -1;
      int newVal = in.charAt(i) + (int)num;
      sb.append((char)newVal);
      idx++;
      if (idx >= offsets.length) idx = 0;
    }
    return sb.toString();
  }

  // Parses a signed number in the given radix; returns 0 when it is malformed or out of range
  public static long parseRadixLong(String s, int radix) {
    // Accumulates the value as a negative number so Long.MIN_VALUE fits, and limit and multmin
    // check each step for overflow.
    long result = 0;
    boolean negative = false;
    int i = 0, len = s.length();
    long limit = -Long.MAX_VALUE;
    long multmin;
    int digit;

    char firstChar = s.charAt(0);
    if (firstChar < '0') {
      if (firstChar == '-') {
        negative = true;
        limit = Long.MIN_VALUE;
      } else if (firstChar != '+') {
        return 0;
      }

      // A lone sign returns 0.
      if (len == 1) 
        return 0;
      i++;
    }
    multmin = limit / radix;
    while (i < len) {
      // For example, "1f" in radix 16 goes from 0 to -1 to -31, and the final negation gives 31.
      digit = Character.digit(s.charAt(i++),radix);
      if (digit < 0) {
          return 0;
      }
      if (result < multmin) {
          return 0;
      }
      result *= radix;
      if (result < limit + digit) {
          return 0;
      }
      result -= digit;
    }
    return negative ? result : -result;
  }

  /**
   * Day lengths in milliseconds, used by checkLicense.
   */
  private static final long two_days = 86400000L * 2L;
  private static final long five_days = 86400000L * 5L;
  private static final long twelve_days = 86400000L * 12L;
  private static final long three_600_000 = 3_600_000L;
  /**
   * Delay passed to scheduleOnce for table refreshes.
   */
  private static final long kms100 = 100L;
}
