/*
 * A quantity tab that holds its preset quantity and a back-reference to its QuantitySelector. Its
 * context menu offers a configure item that opens the instrument configuration dialog for the
 * selector's current instrument.
 */
package app.trading;

import com.melsanex.common.ui.UIUtil;
import com.melsanex.common.ui.fx.TabItem;
import com.melsanex.platform.databean.MWInstrument;

import javafx.scene.control.ContextMenu;
import javafx.scene.input.ContextMenuEvent;

class QuantityTab extends TabItem {
  private float quantity;
  final QuantitySelector owner;

  public QuantityTab(QuantitySelector owner, String title, float quantity) {
    super(title);
    this.owner = owner;
    getStyleClass().add("qty-tab");
    this.quantity = quantity;
  }

  @Override
  protected void showContextMenu(ContextMenuEvent event) {
    ContextMenu menu = new ContextMenu();
    owner.addContextMenuItem(menu, "LBL_CONFIGURE", e -> {
      // The instrument is read from the owner when the item is clicked, not when the tab is built,
      // so it reflects the current selection.
      new InstrumentConfigDialog((MWInstrument)owner.instrument.get()).show();
    });
    UIUtil.showMenu(menu, event);
  }

  /**
   * QuantitySelector reads this value for matching and to write the property when the tab is
   * selected.
   */
  public float getQuantity() { return quantity; }
}
