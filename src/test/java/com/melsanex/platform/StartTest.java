/*
 * Runs the program's start through its windows. It writes alerts.json and starts a CoinbaseServer
 * on a free port with the service's URLs pointed at it. It starts PlatformApp, presses the startup
 * screen's login button, fills the login dialog's private fields through reflection and connects.
 * It then waits for the console. The checks are that the saved alert streams BTC/USD with no view
 * open, and that the Journal opened from the console menu lists messages logged before the login.
 * Window work runs on the FX thread through Platform.runLater or UIUtil.runAndWait, while the test
 * thread only polls.
 */
package com.melsanex.platform;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanex.common.ui.UIUtil;
import com.melsanex.common.ui.dock.DockPanel;
import com.melsanex.platform.common.MessageBundle;
import com.melsanex.platform.databean.AlertDirectory;
import com.melsanex.platform.databean.JournalEntry;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.service.AccountService;
import com.melsanex.platform.service.LoginDialog;
import com.melsanex.platform.ui.console.ConsoleWindow;
import com.melsanex.platform.ui.startup.StartupScreen;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import standin.coinbase.CoinbaseServer;

/** The program's start as the user goes through it: the login to the Coinbase stand-in, then the console. */
class StartTest
{
  static CoinbaseServer server;

  @AfterAll
  static void stop()
  {
    AccountService.shutdown();
    server.stop();
  }

  static void waitFor(BooleanSupplier condition) throws InterruptedException
  {
    // Polls up to 300 times at 50 ms, about 15 s, since the whole start runs inside these waits.
    for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) Thread.sleep(50);
    assertTrue(condition.getAsBoolean());
  }

  static <T extends Window> T window(Class<T> type)
  {
    // Returns the first showing window of the type, or null while none is showing.
    for (Window w : Window.getWindows()) if (type.isInstance(w) && w.isShowing()) return type.cast(w);
    return null;
  }

  static <T> T field(Object o, String name) throws Exception
  {
    // getDeclaredField finds only fields declared in the object's own class. The unchecked cast
    // fails only where the value is used.
    var f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return (T) f.get(o);
  }

  @Test
  void theJournalKeepsTheStartsMessagesAndSavedAlertsStreamWithNoViewOpen() throws Exception
  {
    File ws = Files.createTempDirectory("ws").toFile();
    System.setProperty("workspace.dir", ws.toString());
    // an alert saved on BTC/USD, far from the price, so that it stays
    Files.writeString(new File(ws, "alerts.json").toPath(),
        "[{\"name\": \"far\", \"instr\": \"BTC/USD.COINBASE\", \"conditions\": [{\"input\": \"LAST_PRICE\", \"condition\": \"CROSSES\", \"targetValue\": 1}]}]");
    server = new CoinbaseServer(0, CoinbaseServer.DEFAULT_KEY, CoinbaseServer.DEFAULT_SECRET, CoinbaseServer.DEFAULT_PASSPHRASE, 100);
    server.start();
    System.setProperty("coinbase.url", server.getUrl());
    System.setProperty("coinbase.ws.url", server.getWsUrl());
    Platform.startup(() -> { });
    // Keeps the toolkit alive even if no window is showing for a moment during the start.
    Platform.setImplicitExit(false);

    Platform.runLater(() -> {
      // start must run on the FX thread. A failure there is rethrown on that thread, not in the
      // test.
      try { new PlatformApp().start(new Stage()); }
      catch (Exception e) { throw new RuntimeException(e); }
    });
    waitFor(() -> window(StartupScreen.class) != null);
    StartupScreen startup = window(StartupScreen.class);
    // Coinbase Pro is the first connection; Log in opens its login
    Platform.runLater(() -> startup.getScene().getRoot().lookupAll(".button").stream().map(n -> (Button) n)
        .filter(b -> b.getText().equals(MessageBundle.format("BTN_LOGIN"))).findFirst().get().fire());
    waitFor(() -> window(LoginDialog.class) != null);
    LoginDialog login = window(LoginDialog.class);
    // These are LoginDialog's private field names, read as they stand.
    TextField key = field(login, "apiKeyField"), secret = field(login, "apiSecretPasswordField"), passphrase = field(login, "passwordField");
    Button connect = field(login, "connectButton");
    // The text is set and connect is fired on the FX thread, and the test continues only after
    // that has run.
    UIUtil.runAndWait(() -> {
      key.setText(CoinbaseServer.DEFAULT_KEY);
      secret.setText(CoinbaseServer.DEFAULT_SECRET);
      passphrase.setText(CoinbaseServer.DEFAULT_PASSPHRASE);
      connect.fire();
    });
    waitFor(() -> window(ConsoleWindow.class) != null);
    ConsoleWindow console = window(ConsoleWindow.class);

    // no view shows BTC/USD, yet its saved alert has the service stream it
    assertEquals(1, AlertDirectory.getAll().size());
    LiveTicker btc = LiveTicker.get(MWInstrument.getByKey("BTC/USD.COINBASE"));
    waitFor(() -> btc.getLastPrice() > 0);

    // the Journal, opened from the console's menu, lists what the start logged before the login
    TableView table = new java.util.concurrent.CompletableFuture<TableView>() {{
      // The initializer posts the work to the FX thread. The get() below blocks the test thread
      // until this code completes the future with the Journal's table.
      Platform.runLater(() -> {
        MenuBar bar = (MenuBar) console.getContent().getChildren().get(0);
        // The second menu holds the item with ID journalPanelFactory. Firing it opens the Journal
        // as the selected dock panel.
        for (MenuItem item : bar.getMenus().get(1).getItems()) if ("journalPanelFactory".equals(item.getId())) item.fire();
        DockPanel p = console.getDockStation().getSelectedPanel();
        complete((TableView) p.getContent().lookup(".table-view"));
      });
    }}.get();
    List<String> messages = ((List<JournalEntry>) table.getItems()).stream().map(JournalEntry::getMessage).toList();
    // Passing the full list as the message shows every logged line when the check fails.
    assertTrue(messages.contains("Creating the workspace database in " + ws), messages.toString());
    assertTrue(messages.contains("Loaded 0 currencies"), messages.toString());
  }
}
