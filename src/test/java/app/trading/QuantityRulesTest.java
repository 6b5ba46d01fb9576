/*
 * Tests the quantity an order gets. A QuantitySelector built on the JavaFX thread shows preset
 * tabs bound to a float property and follows preset changes. AccountService.createOrder refuses a
 * zero quantity, or a limit order with no price, before anything is sent.
 */
package app.trading;

import static app.trading.StandInSession.fx;
import static org.junit.jupiter.api.Assertions.*;

import com.melsanex.common.MWException;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.OrderPreset;
import com.melsanex.platform.service.AccountService;

import presets.ListenerRegistry;

import java.util.List;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleFloatProperty;
import javafx.beans.property.SimpleObjectProperty;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The quantity an order is placed with: preset tabs, and quantities that are refused. */
class QuantityRulesTest
{
  static MWInstrument instr;

  @BeforeAll
  static void setUp()
  {
    app.trading.StandInSession.startFx();
    // A registered future with a 0.25 tick, shared by both tests.
    instr = app.trading.StandInSession.instrument("QTY", 9703, 0.25);
  }

  @Test
  void presetTabsSetTheQuantityAndFollowPresetChanges() throws Exception
  {
    SimpleFloatProperty qty = new SimpleFloatProperty(2);
    // Built with fx so the control is made on the JavaFX thread; the starting quantity of 2 must
    // select the tab at index 1, whose text is 2.
    QuantitySelector bar = fx(() -> new QuantitySelector(new SimpleObjectProperty<>(instr), qty, new SimpleBooleanProperty(false)));
    assertEquals(List.of("1", "2", "3", "5", "10", "15"), bar.getTabs().stream().map(t -> t.getText()).toList());
    assertTrue(bar.getTabs().get(1).isSelected());
    // Firing the tab at index 3, labelled 5, writes 5 into the quantity; setting 7 from outside
    // then leaves no tab selected, since no preset equals 7.
    fx(() -> { bar.getTabs().get(3).fire(); return null; });
    assertEquals(5f, qty.get());
    fx(() -> { qty.set(7); return null; });
    assertTrue(bar.getTabs().stream().noneMatch(t -> t.isSelected()), "no preset of 7");

    OrderPreset p = new OrderPreset(instr);
    p.setQuantities(List.of(4f, 8f));
    // Registering a preset for the same instrument replaces the tabs with its quantities, 4 and 8.
    fx(() -> { ListenerRegistry.register(p); return null; });
    assertEquals(List.of("4", "8"), bar.getTabs().stream().map(t -> t.getText()).toList());
  }

  @Test
  void aQuantityOfZeroIsRefusedBeforeAnythingIsSent()
  {
    MWException e = assertThrows(MWException.class, () -> AccountService.createOrder(LiveTicker.get(instr), new Account("A1"), true, OrderType.MKT, 0, 0, TIF.GTC));
    assertEquals("E_INVALID_QUANTITY", e.getCode());
    // A limit order with price 0 fails with its own code, E_INVALID_PRICE, even though its
    // quantity of 1 is valid.
    MWException p = assertThrows(MWException.class, () -> AccountService.createOrder(LiveTicker.get(instr), new Account("A1"), true, OrderType.LMT, 1, 0, TIF.GTC));
    assertEquals("E_INVALID_PRICE", p.getCode());
  }
}
