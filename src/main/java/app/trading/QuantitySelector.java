/*
 * A tab bar of preset order quantities kept in step with a shared quantity property in both
 * directions: picking a tab writes its quantity to the property, and a change to the property
 * selects the tab with a matching value. Tabs are rebuilt whenever the instrument property changes
 * or an order preset changes. An optional BooleanProperty drives the bar's disabled state. The
 * constructor registers the listeners, and destroy must be called to remove them.
 */
package app.trading;

import com.melsanex.common.Util;
import com.melsanex.common.ui.fx.TabBar;
import com.melsanex.common.ui.fx.TabItem;
import com.melsanex.platform.common.ThemeManager;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.OrderPreset;

import controls.ColumnMenuItemSource;

import presets.ListenerRegistry;
import presets.PresetListener;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.FloatProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Pos;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

@SuppressWarnings("unchecked")
public class QuantitySelector extends TabBar implements ColumnMenuItemSource, PresetListener {
  ObjectProperty instrument;
  private FloatProperty quantity;

  /**
   * Listeners are kept in fields so destroy can remove the same instances it added; a null new
   * value is ignored.
   */
  private ChangeListener quantityListener = (obs, oldVal, newVal) -> { if (newVal != null) selectQuantity(((Number)newVal).floatValue()); };
  private ChangeListener instrumentListener = (obs, oldVal, newVal) -> refreshQuantities();
  private BooleanProperty disabledProperty = null;
  private ChangeListener disabledListener = (obs, oldVal, newVal) -> setDisable((Boolean)newVal);

  public QuantitySelector(ObjectProperty instrument, FloatProperty quantity, BooleanProperty disabled) {
    getStyleClass().add("qty-selector");

    this.instrument = instrument;
    this.quantity = quantity;

    // Tabs are built and selected before the tab-selection listener is attached, so construction
    // never writes into the quantity property.
    refreshQuantities();

    ListenerRegistry.register(this);
    instrument.addListener(instrumentListener);
    quantity.addListener(quantityListener);
    selectedTabProperty().addListener((ChangeListener)(obs, oldVal, newVal) -> {
      // While the bar is disabled, tab changes are not written back, so the property keeps its
      // value.
      if (isDisable()) return;
      // A null selection leaves the quantity unchanged.
      if (newVal != null)
        this.quantity.setValue(((QuantityTab)newVal).getQuantity());
    });

    // disabled may be null; the bar then keeps its own disabled state, and destroy skips removing
    // the listener.
    this.disabledProperty = disabled;
    if (disabledProperty != null) {
      disabledProperty.addListener(disabledListener);
      // The current value is copied once here, because the listener reacts only to later changes.
      setDisable(disabledProperty.get());
    }

    HBox.setHgrow(this, Priority.ALWAYS);
    setAlignment(Pos.CENTER_LEFT);
  }

  @Override
  public void destroy() {
    super.destroy();
    ListenerRegistry.unregister(this);
    instrument.removeListener(instrumentListener);
    quantity.removeListener(quantityListener);
    if (disabledProperty != null)
      disabledProperty.removeListener(disabledListener);
  }

  @Override
  public void onPresetChanged(OrderPreset preset) {
    refreshQuantities();
  }

  /**
   * With no instrument, the quantities are the fixed list 1, 2, 3, 5, 10 and 15; otherwise the
   * instrument's preset quantities are used.
   */
  private List availableQuantities() {
    MWInstrument instrument = (MWInstrument)this.instrument.get();
    if (instrument != null) return instrument.getPresetQuantities();
    return Util.list(new Float[] {1f, 2f, 3f, 5f, 10f, 15f});
  }

  private void refreshQuantities() {
    List tabs = new ArrayList();
    MWInstrument instrument = (MWInstrument)this.instrument.get();
    List<Float> presets = availableQuantities();
    for(Float qty : presets) {
      // Labels are built from the instrument when there is one; otherwise the quantity itself is
      // passed to quantityLabel for both arguments.
      String txt = (instrument == null) ? ThemeManager.quantityLabel(qty, qty) : ThemeManager.instrumentQuantityLabel(qty, instrument);
      tabs.add(new QuantityTab(this, txt, qty));
    }
    // All existing tabs are replaced, then the current property value is selected again among the
    // new tabs.
    getTabs().setAll(tabs);
    selectQuantity(quantity.get());
  }

  private void selectQuantity(float qty) {
    for(Object item : getTabs()) {
      QuantityTab qtyTab = (QuantityTab)item;
      // Matching uses exact float equality. For example, with the default list, 10 selects the
      // "10" tab, while 7 or 2.5 match nothing and fall through to clearing every tab.
      if (qtyTab.getQuantity() == qty) {
        selectTab(qtyTab);
        return;
      }
    }

    // No preset matches the quantity: clear the selection
    for(Object item : getTabs()) {
      ((TabItem)item).setSelected(false);
    }
  }

  @Override
  public boolean isInteractive() {
    return false;
  }

  @Override
  public boolean isCollapsible() { return false; }
}
