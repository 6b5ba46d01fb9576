/*
 * Tests OrderBookPanel, its preferences dialog, its own window and a SpreadBar against the session
 * that StandInSession starts once for the class and stops afterwards. Blocks that touch JavaFX go
 * through fx, whose return value the tests use, and waitFor polls conditions that depend on the
 * live market. The order book settings come from GlobalSettings and are shared by every panel and
 * test, so tests that change tickGrouping or buttons set them back themselves. Orders are checked
 * both in OrderDirectory and at the session's server.
 */
package app.orderbook;

import static app.trading.StandInSession.*;
import static org.junit.jupiter.api.Assertions.*;

import com.melsanex.common.ui.dock.DockPanel;
import com.melsanex.platform.common.GlobalSettings;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.service.AccountService;
import com.melsanex.platform.service.TickType;
import com.melsanex.platform.databean.Positions;
import com.melsanex.platform.ui.console.ConsoleWindow;

import app.trading.StandInSession;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.MenuBar;
import javafx.stage.Stage;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The order book as the console opens it, on the Coinbase stand-in: depth, trading, settings, its window. */
class OrderBookPanelTest
{
  @BeforeAll
  static void login() throws Exception { StandInSession.start(); }

  @AfterAll
  static void logout() { StandInSession.stop(); }

  static DepthLadderTable ladder(OrderBookPanel ob) throws Exception
  {
    // orderBookModel is not public, so reflection with setAccessible reads the panel's ladder.
    var f = OrderBookPanel.class.getDeclaredField("orderBookModel");
    f.setAccessible(true);
    return (DepthLadderTable)f.get(ob);
  }

  static void press(Node root, String text) throws Exception
  {
    // Waits until the button exists and is enabled, then fires it on the JavaFX thread.
    waitFor(() -> button(root, text) != null && !button(root, text).isDisabled());
    fx(() -> { button(root, text).fire(); return null; });
  }

  static Button button(Node root, String text)
  {
    // Matches by style class .button and the visible text; null when no such button is present
    // yet.
    for (Node n : root.lookupAll(".button")) if (n instanceof Button b && text.equals(b.getText())) return b;
    return null;
  }

  /**
   * The most recently listed order in OrderDirectory, used to find what the last button press
   * sent.
   */
  static MWOrder last() { return (MWOrder)com.melsanex.common.Util.last(OrderDirectory.getAllOrders()); }

  @Test
  void bookShowsTheDepthAndTradesThroughItsButtons() throws Exception
  {
    GlobalSettings.getOrderBookSettings().set("tickGrouping", 1);   // one row a price, whichever test ran before
    // Builds the panel the way the console restores it, from JSON naming the instrument key; the
    // panel is the dock's content.
    DockPanel dock = fx(() -> ConsoleWindow.getFactory("orderBook2Factory").fromJson(JSONObject.of("instrKey", btcUsd.getKey())));
    OrderBookPanel ob = (OrderBookPanel)dock.getContent();
    // Shown in its own 700 by 500 window, as a user would see it.
    fx(() -> { Stage s = new Stage(); s.setScene(new Scene(dock, 700, 500)); s.show(); return s; });
    DepthLadderTable t = ladder(ob);
    // More than three rows, so rows 0 and 1 both exist for the comparison below.
    waitFor(() -> t.model.size() > 3);
    BookLevelPair top = (BookLevelPair)t.model.getRow(0), next = (BookLevelPair)t.model.getRow(1);
    // Bids fall and asks rise going down the rows.
    assertTrue(top.price1 > next.price1 && top.price2 < next.price2, "best levels first on both sides");
    assertTrue(top.price1 < top.price2, "the bid is below the ask");
    // the stand-in's market steps every 2 s: the book follows it
    waitFor(() -> ((BookLevelPair)t.model.getRow(0)).price1 != top.price1);

    assertEquals(btcUsd.getDefaultQuantity(), ob.getQuantity(), 1e-9, "a new book starts at the instrument's default quantity");
    fx(() -> { ob.quantityProperty().set(0.02f); return null; });
    press(dock, "Buy Mkt");
    // Float tolerance of 1e-6, since 0.02 is not exact in binary.
    waitFor(() -> Math.abs(ob.positionProperty().get() - 0.02f) < 1e-6);
    press(dock, "Flatten");
    // Flatten must zero both the account's position and the panel's own position property.
    waitFor(() -> Positions.getPosition(btcUsd, account) == 0 && ob.positionProperty().get() == 0);

    // a buy limit at the bid; then a resting order far below the market, which Cancel All takes off
    float bid = ob.getEffectiveTicker().getBidPrice();
    press(dock, "Buy Bid");
    // Waits until the order is a limit, has an ID and that ID is known at the server.
    waitFor(() -> last().getType() == OrderType.LMT && last().getOrderId() != null && server.getOrder(last().getOrderId()) != null);
    // the market may step while the order is sent: the limit is the bid of one of those moments
    float bidAfter = ob.getEffectiveTicker().getBidPrice();
    // 0.2% either side of the two bids, e.g. bids 30000 and 30010 allow 29940 to 30070.02.
    assertTrue(last().isBuy() && last().getLimitPrice() >= Math.min(bid, bidAfter) * 0.998 && last().getLimitPrice() <= Math.max(bid, bidAfter) * 1.002);
    // A good-till-cancelled buy at 80% of the bid, far enough below the market to stay working.
    MWOrder resting = AccountService.placeOrderAt(ob.getEffectiveTicker(), account, true, OrderType.LMT, 0.01f, bid * 0.8f, TIF.GTC, null, null);
    waitFor(() -> resting.isActive());
    press(dock, "Cancel All");
    waitFor(() -> resting.isCancelled());
    // The server no longer holds the order, not just the local copy.
    assertNull(server.getOrder(resting.getOrderId()), "cancelled at the server");
  }

  @Test
  void settingsAreSavedAndRestored() throws Exception
  {
    OrderBookPanel ob = fx(() -> new OrderBookPanel(btcUsd));
    LadderSettings s = GlobalSettings.getOrderBookSettings();
    // Grouping 4 and quantity 0.03 are saved; both are then changed, and fromJSON must bring both
    // back, so the saved JSON carries the global grouping too.
    s.set("tickGrouping", 4);
    fx(() -> { ob.quantityProperty().set(0.03f); return null; });
    String json = ob.toJSON();
    s.set("tickGrouping", 1);
    fx(() -> { ob.quantityProperty().set(0.05f); ob.fromJSON(new JSONObject(json)); return null; });
    assertEquals(4, s.getTickGrouping());
    assertEquals(0.03f, ob.getQuantity(), 1e-6);
    // Set back to 1 because the settings are shared with the other tests.
    s.set("tickGrouping", 1);
  }

  @Test
  void aStoredButtonKeyThePanelDoesNotKnowIsLeftOut() throws Exception
  {
    LadderSettings s = GlobalSettings.getOrderBookSettings();
    Object saved = s.get("buttons");
    // removedButton names no button the panel knows; it must be skipped while Buy Mkt is still
    // built, and the finally block restores the list.
    s.set("buttons", java.util.List.of("buyMkt", "removedButton"));
    try {
      OrderBookPanel ob = fx(() -> { OrderBookPanel x = new OrderBookPanel(btcUsd); x.refreshControls(); return x; });
      assertNotNull(button(ob, "Buy Mkt"));
    } finally {
      s.set("buttons", saved);
    }
  }

  @Test
  void preferencesChangeTheColumnsAndTheDepth() throws Exception
  {
    OrderBookPanel ob = fx(() -> new OrderBookPanel(btcUsd));
    LadderSettings s = GlobalSettings.getOrderBookSettings();
    // ensurePages builds the dialog's pages so getPage can find them by key.
    OrderBookPreferencesDialog d = fx(() -> { OrderBookPreferencesDialog x = new OrderBookPreferencesDialog(s, ob); x.ensurePages(); return x; });
    fx(() -> {
      config.ConfigPage columns = d.getPage("TAB_BID_ASK_COLUMNS"), depth = d.getPage("TAB_DEPTH");
      columns.ensureBuilt();
      depth.ensureBuilt();
      // Unticks the Bid Sum column, then the spinner on the depth page is set to 5.
      for (Node n : columns.lookupAll(".check-box"))
        if (((javafx.scene.control.CheckBox)n).getText().equals("Bid Sum")) ((javafx.scene.control.CheckBox)n).setSelected(false);
      ((javafx.scene.control.Spinner)depth.lookup(".spinner")).getValueFactory().setValue(5);
      // Committing must write to the shared settings and rebuild the open ladder's columns, as
      // both checks below require.
      d.commitChanges();
      return null;
    });
    assertEquals(5, s.getMaxLevels());
    assertTrue(s.getColumnValues().stream().noneMatch(v -> v.getName().equals("bidSum")));
    assertTrue(ladder(ob).getColumns().stream().noneMatch(c -> ((com.melsanex.platform.ui.table.AbstractColumn)c).getProperty().equals("bidSum")));
  }

  @Test
  void windowShowsTheBookWithItsMenuBar() throws Exception
  {
    OrderBookPanel2 w = fx(() -> { OrderBookPanel2 x = new OrderBookPanel2(btcUsd); x.show(); return x; });
    assertSame(btcUsd, w.getOrderBook().getInstrument());
    MenuBar bar = (MenuBar)w.getContent().getChildren().get(0);
    // The window's first child is its MenuBar, with four menus.
    assertEquals(4, bar.getMenus().size());
    assertTrue(w.getTitle().contains("BTC/USD"));
    JSONObject saved = new JSONObject(w.toJSON());
    // The saved JSON tags the window as "order_book".
    assertEquals("order_book", saved.str("type"));
    fx(() -> { w.close(); return null; });
  }

  @Test
  void theSpreadFollowsTheInstrumentOrdersGoTo() throws Exception
  {
    OrderBookPanel ob = fx(() -> new OrderBookPanel(btcUsd));
    waitFor(() -> ob.getTicker() != null);
    app.trading.SpreadBar spread = fx(() -> new app.trading.SpreadBar(ob));
    MWInstrument other = instrument("SPRD", 9712, 0.25);
    // SPRD has a 0.25 tick, so bid 100 and ask 101 are 1.0 apart, which is 4 ticks and shows as
    // "(4)".
    LiveTicker.get(other).update(TickType.BID_PRICE, 100);
    LiveTicker.get(other).update(TickType.ASK_PRICE, 101);
    // Switching the instrument orders go to must carry the SpreadBar to SPRD.
    fx(() -> { ob.selectedInstrumentProperty().set(other); return null; });
    waitFor(() -> "(4)".equals(spread.getText()));
  }
}
