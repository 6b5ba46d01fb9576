/*
 * Logs in to ServiceType.OEC on a local OECServer, then turns typed text into instruments in two
 * ways: through the console's Symbol Search dialog and through an InstrumentSelector. The search
 * test types a root symbol, waits for the lookup's results, and checks that the picked contract
 * becomes the console's default instrument. The selector test resolves an OEC contract whatever
 * the case of the typed text, and keeps its current value for text that nothing matches. After a
 * second login, to ServiceType.FENLABEX on a FenlaBexServer, it resolves a symbol through that
 * service. Each UI step runs on the FX thread through ConsoleWindowTest.fx.
 */
package com.melsanex.platform.ui.console;

import static com.melsanex.platform.ui.console.ConsoleWindowTest.fx;
import static org.junit.jupiter.api.Assertions.*;

import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.service.AccountService;
import com.melsanex.platform.service.LoginCredentials;
import com.melsanex.platform.service.srvc.ServiceRegistry;

import controls.InstrumentSelector;

import java.nio.file.Files;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.fenlabex.FenlaBexServer;
import standin.oec.OECServer;

/** Choosing an instrument while logged in to OEC (a lookup) and FenlaBex (any symbol): the console's search and the instrument selector. */
class SymbolSearchTest
{
  static OECServer oec;
  static FenlaBexServer fenlabex;
  static ConsoleWindow console;

  @BeforeAll
  static void start() throws Exception
  {
    System.setProperty("workspace.dir", Files.createTempDirectory("ws22").toString());
    Workspace.open();
    oec = new OECServer(0, 100);
    oec.start();
    // The client takes a host:port address, here with the port the server actually bound.
    System.setProperty("oec.url", "127.0.0.1:" + oec.getPort());
    LoginCredentials c = new LoginCredentials();
    c.setUsername("demo");
    c.setPassword("demo123");
    c.setServer("Sim");
    assertTrue(ServiceRegistry.get(ServiceType.OEC).login(c, false));
    Platform.startup(() -> { });
    console = fx(() -> {
      ConsoleWindow w = new ConsoleWindow();
      w.show();
      return w;
    });
  }

  @AfterAll
  static void stop() throws Exception
  {
    AccountService.shutdown();
    oec.close();
    // fenlabex is set only inside the selector test, so it is still null if that test never
    // reached that point.
    if (fenlabex != null) fenlabex.stop();
  }

  @Test
  void aResultPickedInTheConsolesSearchBecomesTheConsolesInstrument() throws Exception
  {
    DialogPane pane = fx(() -> {
      MenuBar bar = (MenuBar) console.getContent().getChildren().get(0);
      // The menu item is found by its text in the second menu, and get throws if no item has that
      // text.
      MenuItem search = bar.getMenus().get(1).getItems().stream().filter(i -> "Symbol Search".equals(i.getText())).findFirst().get();
      search.fire();
      // The dialog is taken to be the first open window whose root is a DialogPane, so it must
      // already be showing when this FX call returns.
      return (DialogPane) Window.getWindows().stream().filter(w -> w.getScene().getRoot() instanceof DialogPane).findFirst().get().getScene().getRoot();
    });
    // Relies on the results list being the second child of the dialog's VBox content.
    ListView<MWInstrument> results = (ListView<MWInstrument>) ((VBox) pane.getContent()).getChildren().get(1);
    fx(() -> {
      TextField text = (TextField) pane.lookup(".text-field");
      text.setText("ES");
      // Firing an ActionEvent on the field runs the search for the text set just above.
      text.fireEvent(new ActionEvent());
      return null;
    });
    // Polls for up to 100 rounds of 50 ms, reading the list on the FX thread. Nothing is asserted
    // here, so an empty list fails later at findFirst().get().
    for (int i = 0; i < 100 && fx(() -> results.getItems().isEmpty()); i++) Thread.sleep(50);
    // the front ES contract, whichever month it is today: the search lists futures in expiry order
    MWInstrument front = fx(() -> results.getItems().stream().filter(m -> m.getSymbol().matches("ES[A-Z]\\d")).findFirst().get());
    MWInstrument picked = fx(() -> {
      results.getSelectionModel().select(front);
      ((Button) pane.lookupButton(ButtonType.OK)).fire();
      // After OK is pressed, the choice is read back as ConsoleManager's default instrument.
      return ConsoleManager.getInstance().getDefaultInstrument();
    });
    assertEquals(front.getSymbol(), picked.getSymbol());
    // The instrument is registered under its symbol plus ".OEC", and that key returns the very
    // same object.
    assertSame(picked, MWInstrument.getByKey(front.getSymbol() + ".OEC"));
  }

  @Test
  void theSelectorTakesTheServicesExactMatchOrAnyFenlaBexSymbolAndKeepsItsInstrumentForAnUnknownOne() throws Exception
  {
    InstrumentSelector selector = fx(() -> new InstrumentSelector(new SimpleObjectProperty()));
    // Lower-case "nqh7" resolves to the same instance that MWInstrument.get returns for "NQH7".
    MWInstrument nq = fx(() -> selector.getConverter().fromString("nqh7"));
    assertEquals(ServiceType.OEC, nq.getSourceType());
    assertSame(nq, MWInstrument.get("NQH7"));
    fx(() -> { selector.setValue(nq); return null; });
    // Once nq is the selector's value, text that matches nothing gives nq back.
    assertSame(nq, fx(() -> selector.getConverter().fromString("ZZZ9")));
    // OEC knows no IBM; FenlaBex's feed takes any symbol.
    fenlabex = new FenlaBexServer(0, 0, 0, 100);
    fenlabex.start();
    System.setProperty("registry.Level1Port", "" + fenlabex.getLevel1Port());
    System.setProperty("registry.Level2Port", "" + fenlabex.getLevel2Port());
    System.setProperty("registry.LookupPort", "" + fenlabex.getLookupPort());
    // The FenlaBex login is given empty credentials.
    assertTrue(ServiceRegistry.get(ServiceType.FENLABEX).login(new LoginCredentials(), false));
    MWInstrument ibm = fx(() -> selector.getConverter().fromString("IBM"));
    assertEquals(ServiceType.FENLABEX, ibm.getSourceType());
    // The resolved instrument is registered under the key "IBM.FENLABEX".
    assertSame(ibm, MWInstrument.getByKey("IBM.FENLABEX"));
  }
}
