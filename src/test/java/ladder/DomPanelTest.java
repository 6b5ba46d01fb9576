package ladder;

import static app.trading.StandInSession.*;
import static org.junit.jupiter.api.Assertions.*;

import com.melsanex.common.ui.dock.DockPanel;
import com.melsanex.platform.common.GlobalSettings;
import com.melsanex.platform.common.OrderActions;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.ui.console.ConsoleWindow;

import app.trading.StandInSession;

import javafx.scene.Scene;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The DOM as the console opens it, on the Coinbase stand-in: centred depth, click trading, notes and settings. */
class DomPanelTest
{
  @BeforeAll
  static void login() throws Exception
  {
    // a still market: a step of the stand-in's walk spans many rows, and would fill the limit order clicked in
    StandInSession.start(120_000);
  }

  @AfterAll
  static void logout() { StandInSession.stop(); }

  static void click(LadderTable l, LadderRow row, double x, MouseButton button) throws Exception
  {
    // a press, a release and a click, as the ladder's table hands them to its mouse handler
    fx(() -> {
      double y = l.viewport.getMinY() + row.index * l.rowHeight - l.getScrollY() + l.rowHeight / 2;
      for (var type : java.util.List.of(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED))
        l.getCursor().handleMouse(new MouseEvent(type, x, y, x, y, button, 1, false, false, false, false,
            button == MouseButton.PRIMARY, false, button == MouseButton.SECONDARY, true, false, true, null));
      return null;
    });
  }

  @Test
  void domCentresOnTheMarketShowsDepthAndTradesByClicks() throws Exception
  {
    GlobalSettings.getDomSettings().set("ticksPerRow", 1);
    DockPanel dock = fx(() -> ConsoleWindow.getFactory("domFactory").fromJson(JSONObject.of("instrKey", btcUsd.getKey())));
    DomPanel dom = (DomPanel)dock.getContent();
    fx(() -> { Stage s = new Stage(); s.setScene(new Scene(dock, 600, 700)); s.show(); return s; });
    LadderTable l = dom.domHandler;
    waitFor(() -> l.model.size() == l.settings.getRowCount() && !l.askDepthVolumes.isEmpty() && !l.bidDepthVolumes.isEmpty());
    LadderRow middle = (LadderRow)l.model.getRow(l.model.size() / 2);
    assertTrue(Math.abs(middle.priceInt - btcUsd.priceToInt(l.ticker.getMidOrLast())) <= l.settings.getRecenter().getInt() + 1);

    // a click in the buy column five ticks below the bid places a buy limit there; a right click cancels it
    assertEquals(btcUsd.getDefaultQuantity(), dom.getQuantity(), 1e-9, "a new DOM starts at the instrument's default quantity");
    fx(() -> { dom.quantityProperty().set(0.01f); return null; });
    LadderRow below = (LadderRow)l.rowsByPrice.get(l.bidPriceInt - 5);
    click(l, below, 5, MouseButton.PRIMARY);
    waitFor(() -> OrderActions.getOpenOrders(btcUsd, account).size() == 1 && l.orderGroups.containsKey(below.priceInt));
    MWOrder o = OrderActions.getOpenOrders(btcUsd, account).get(0);
    assertTrue(o.isBuy());
    assertEquals(below.price, o.getLimitPrice(), 1e-6);
    click(l, below, 5, MouseButton.SECONDARY);
    waitFor(() -> OrderActions.getOpenOrders(btcUsd, account).isEmpty() && !l.orderGroups.containsKey(below.priceInt));
    assertNull(server.getOrder(o.getOrderId()), "cancelled at the server");
  }

  @Test
  void notesAndSettingsAreSavedAndRestored() throws Exception
  {
    DomPanel dom = fx(() -> { DomPanel d = new DomPanel(btcUsd); d.setSubscribed(true); return d; });
    int p = btcUsd.priceToInt(30000f);
    dom.domHandler.addOrder(p, new OrderEntry("support"));
    dom.domHandler.settings.set("ticksPerRow", 3);
    String json = dom.toJSON();
    dom.domHandler.clearOrders();
    dom.domHandler.settings.set("ticksPerRow", 1);
    fx(() -> { dom.fromJSON(new JSONObject(json)); return null; });
    assertEquals(3, dom.domHandler.settings.getTicksPerRow());
    assertEquals("support", dom.domHandler.getOrderAt(p).getText());
    dom.domHandler.settings.set("ticksPerRow", 1);
  }
}
