/*
 * Builds the market-makers preferences page: two check boxes, a list seeded from the settings'
 * market makers, and three callbacks. The refresh callback sets which controls are enabled, the
 * changed-check compares the list selection with the stored makers, and the save callback writes
 * the selection back into the settings.
 */
package app.orderbook;

import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;

import controls.ContentPanel;
import controls.MarketMakerList;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.GridPane;

class MarketMakersTab extends ContentPanel {
  public MarketMakersTab(OrderBookPreferencesDialog owner, LadderSettings settings) {
    super("TAB_MARKET_MAKERS");

    CheckBox marketMakerCb = createCheckBox(settings, "expandMMs", "LBL_EXPAND_MARKET_MAKERS");
    CheckBox colorCb = createCheckBox(settings, "showMMColors", "LBL_SHOW_MM_COLORS");

    MarketMakerList marketMakerList = new MarketMakerList(UIUtil.toItems(settings.getMarketMakers()));
    // Any change to the list's items calls refresh(), which keeps the enabled states current.
    marketMakerList.itemsProperty().addListener((ChangeListener)(obs, oldVal, newVal) -> refresh());

    GridPane marketMakersPanel = new GridPane();
    marketMakersPanel.addRow(0, marketMakerCb);
    marketMakersPanel.addRow(1, colorCb);
    marketMakersPanel.addRow(2, marketMakerList);

    setCenter(marketMakersPanel);

    setRefreshAction(() -> {
      // The enable rules are chained: the list needs both boxes ticked, and the colour box needs
      // the expand box ticked. For example, with expand unticked, both the colour box and the list
      // are disabled.
      marketMakerList.setDisable(!marketMakerCb.isSelected() || !colorCb.isSelected());
      colorCb.setDisable(!marketMakerCb.isSelected());
    });
    
    setChangedCheck(() -> {
      // The page counts as changed when the selected makers differ from the settings'
      // market makers.
      return !Util.compare(settings.getMarketMakers(), marketMakerList.getSelected());
    });

    setSaveAction(() -> {
      // The current selection is stored first; then the selected items are converted with
      // fromItems and set as the settings' market makers.
      storeSelection(currentSelection());
      settings.setMarketMakers(UIUtil.fromItems(marketMakerList.getSelected()));
    });
  }
}
