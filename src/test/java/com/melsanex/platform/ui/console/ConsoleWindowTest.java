/*
 * Logs in to ServiceType.COINBASE against a CoinbaseServer, places one market buy so the account
 * has a fill, then shows a ConsoleWindow and checks the panels that its second menu opens. Class
 * setup runs once: a new temporary workspace, the server's URLs in system properties, the login
 * and the wait for the execution all come before the FX toolkit starts and the window is shown.
 * Tests reach the window through fx, which runs work on the FX thread and waits for its result,
 * and through open, which fires a menu item by id. All tests share the one console and its service
 * data.
 */
package com.melsanex.platform.ui.console;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanex.common.Util;
import com.melsanex.common.ui.dock.DockPanel;
import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.Enums.OrderStatus;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.databean.Executions;
import com.melsanex.platform.databean.JournalDirectory;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.service.AccountService;
import com.melsanex.platform.service.LoginCredentials;
import com.melsanex.platform.service.srvc.BaseService;
import com.melsanex.platform.service.srvc.ConnectionService;
import com.melsanex.platform.service.srvc.ServiceRegistry;
import com.melsanex.platform.ui.console.dock.AccountsPanel;
import com.melsanex.platform.ui.console.dock.DockableTradeHistoryPanel;
import com.melsanex.platform.ui.console.dock.JournalPanel;
import com.melsanex.platform.ui.console.dock.TimeAndSalesPanel;
import com.melsanex.platform.ui.console.dock.TradeReportPanel;

import app.trading.BaseSettings;
import export.CsvExportDialog;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.coinbase.CoinbaseServer;
import tradereport.TradeReportSettings;

/** The console after a login to the Coinbase stand-in: its menu opens each panel, which shows the service's data. */
class ConsoleWindowTest
{
  static CoinbaseServer server;
  static ConsoleWindow console;
  static MWInstrument btcUsd;

  @BeforeAll
  static void start() throws Exception
  {
    // A new temporary directory on each run keeps the files of any other workspace out of this
    // one.
    System.setProperty("workspace.dir", Files.createTempDirectory("ws6").toString());
    Workspace.open();
    server = new CoinbaseServer(0, CoinbaseServer.DEFAULT_KEY, CoinbaseServer.DEFAULT_SECRET, CoinbaseServer.DEFAULT_PASSPHRASE, 100);
    server.start();
    System.setProperty("coinbase.url", server.getUrl());
    System.setProperty("coinbase.ws.url", server.getWsUrl());
    LoginCredentials c = new LoginCredentials();
    c.setApiKey(CoinbaseServer.DEFAULT_KEY);
    c.setApiSecret(CoinbaseServer.DEFAULT_SECRET);
    c.setPassword(CoinbaseServer.DEFAULT_PASSPHRASE);
    c.setServer("LIVE");
    ConnectionService cs = ServiceRegistry.get(ServiceType.COINBASE);
    // The login uses the same key, secret and pass phrase that the server was built with. A
    // refused login fails the whole class here.
    assertTrue(cs.login(c, false));
    BaseService service = cs.getService();
    btcUsd = MWInstrument.getByKey("BTC/USD.COINBASE");
    // A market buy of 0.02 for the server's default account key, good till cancelled. The trade
    // report and trade history tests rely on the fill it produces.
    MWOrder o = new MWOrder(CoinbaseServer.DEFAULT_KEY, null, LiveTicker.get(btcUsd), OrderAction.BUY, OrderType.MKT, OrderStatus.NEW);
    o.setAdjustedQuantity(0.02f);
    o.setAdjustedTif(TIF.GTC);
    service.placeOrder(o);
    // Executions are loaded again on each poll, and the wait ends once the account has at least
    // one.
    waitFor(() -> { service.loadExecutions(); return !Executions.byAccount(service.getAccount(CoinbaseServer.DEFAULT_KEY)).isEmpty(); });
    Platform.startup(() -> { });
    console = fx(() -> {
      ConsoleWindow w = new ConsoleWindow();
      w.loadChart(btcUsd);
      w.show();
      return w;
    });
  }

  @AfterAll
  static void stop()
  {
    AccountService.shutdown();
    server.stop();
  }

  /**
   * Runs the callable on the FX thread and blocks the caller for up to 20 seconds. An exception
   * thrown by the callable comes back wrapped in ExecutionException, and an FX thread that never
   * gets to it gives TimeoutException.
   */
  static <T> T fx(Callable<T> c) throws Exception
  {
    CompletableFuture<T> f = new CompletableFuture<>();
    Platform.runLater(() -> {
      try { f.complete(c.call()); }
      catch (Throwable t) { f.completeExceptionally(t); }
    });
    return f.get(20, TimeUnit.SECONDS);
  }

  static void waitFor(BooleanSupplier condition) throws Exception
  {
    // Polls every 50 ms for at most 200 rounds, about ten seconds, then asserts once more so that
    // a timeout fails the test.
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
    assertTrue(condition.getAsBoolean());
  }

  /** Chooses the menu entry of the panel's factory and answers the panel it opened. */
  static DockPanel open(String factoryName) throws Exception
  {
    // Assumes the menu bar is the first child of the console's content and that the panel
    // factories are items of its second menu. Every item with a matching id is fired. The result
    // is whatever panel the dock station has selected afterwards, so an id that matches nothing
    // returns the previously selected panel instead of failing.
    return fx(() -> {
      MenuBar bar = (MenuBar) console.getContent().getChildren().get(0);
      for (MenuItem item : bar.getMenus().get(1).getItems())
        if (factoryName.equals(item.getId())) item.fire();
      return console.getDockStation().getSelectedPanel();
    });
  }

  /**
   * Returns the first node in the panel's content that has the table-view style class, or null if
   * there is none.
   */
  static TableView table(DockPanel p) { return (TableView) p.getContent().lookup(".table-view"); }

  @Test
  void accountsPanelListsTheAccountWithItsPnl() throws Exception
  {
    DockPanel p = open("accountPanelFactory");
    assertInstanceOf(AccountsPanel.class, p);
    // Exactly one row is expected, for the single account that logged in.
    waitFor(() -> table(p).getItems().size() == 1);
    // Columns are matched by their id, not by their header text.
    assertTrue(((List<?>) table(p).getColumns()).stream().anyMatch(c -> "pnl".equals(((javafx.scene.control.TableColumn) c).getId())));
    assertFalse(((List<?>) table(p).getColumns()).stream().anyMatch(c -> "serviceName".equals(((javafx.scene.control.TableColumn) c).getId())),
        "one service is connected: no service column");
  }

  @Test
  void journalListsExportsAndClears() throws Exception
  {
    DockPanel p = open("journalPanelFactory");
    assertInstanceOf(JournalPanel.class, p);
    Util.log.info("journal entry 6");
    // The log line reaches the journal table only later, so the test polls the table's CSV export
    // for it instead of checking once.
    waitFor(() -> CsvExportDialog.toCsv(table(p)).contains("journal entry 6"));
    // Clearing the directory must also empty the table of the panel that is already open.
    JournalDirectory.clear();
    waitFor(() -> table(p).getItems().isEmpty());
  }

  @Test
  void tradeReportShowsTheAccountsTrades() throws Exception
  {
    DockPanel p = open("tradeReportFactory");
    assertInstanceOf(TradeReportPanel.class, p);
    assertFalse(((TradeReportSettings) p.getContent()).getTrades().isEmpty());
    // The Coinbase service names its account "Coinbase" and has it shown by that name.
    assertTrue(p.getTitle().contains(": Coinbase"));
  }

  @Test
  void tradeHistoryListsFillsAndAClickLoadsTheInstrument() throws Exception
  {
    // The instrument is cleared first, so the final assertSame can pass only if the click sets it
    // again.
    console.instrumentProperty().set(null);
    DockableTradeHistoryPanel p = (DockableTradeHistoryPanel) open("tradeHistoryFactory");
    // The title must end with a positive count in parentheses, such as "(1)" once the buy's fill
    // is listed.
    waitFor(() -> p.getTitle().matches(".*\\([1-9]\\d*\\)"));
    Node pane = p.getContent();
    // The click lands 40 px down in the pane, so the pane must first be laid out taller than that.
    waitFor(() -> pane.getLayoutBounds().getHeight() > 60);
    fx(() -> {
      javafx.geometry.Point2D at = pane.localToScene(150, 40); // the event takes scene coordinates
      // A single primary click with screen position 0,0. No modifier key or button is held, the
      // event is marked synthesized and still since press, and it has no pick result.
      pane.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, at.getX(), at.getY(), 0, 0, MouseButton.PRIMARY, 1, false, false, false, false, false, false, false, true, false, true, null));
      return null;
    });
    assertSame(btcUsd, console.getInstrument());
  }

  @Test
  void timeAndSalesStreamsTradesAndHasGeneralAndFilterPages() throws Exception
  {
    TimeAndSalesPanel p = (TimeAndSalesPanel) open("timeAndSalesFactory");
    // Waits until the panel has streamed at least one trade row.
    waitFor(() -> !p.getContent().getRows().isEmpty());
    int pages = fx(() -> {
      // Builds a settings dialog over the panel's content. Its pages exist only after ensurePages,
      // and then the tabs of its TabPane are counted.
      BaseSettings d = new BaseSettings(p.getContent());
      d.ensurePages();
      return ((javafx.scene.control.TabPane) d.getScene().getRoot().lookup(".tab-pane")).getTabs().size();
    });
    assertEquals(2, pages);
  }

  @Test
  void panelsAreSavedAndOpenAgainAtTheNextStart() throws Exception
  {
    open("journalPanelFactory");
    // Saves the layout and reads the panel names on the FX thread. A new console then restores
    // that layout, and its list must match both in content and in order.
    List<String> before = fx(() -> { console.saveLayout(); return names(console); });
    List<String> after = fx(() -> {
      ConsoleWindow next = new ConsoleWindow();
      next.restoreLayout();
      return names(next);
    });
    assertEquals(before, after);
  }

  static List<String> names(ConsoleWindow w)
  {
    // Lists the simple class names of the docked panels in the dock station's order.
    return w.getDockStation().getPanels().stream().map(p -> p.getClass().getSimpleName()).toList();
  }
}
