/*
 * Builds trade-history dock panels from saved layouts and writes them back as JSON. Both readers
 * return null when trade history is disabled for the account. Otherwise they turn the stored
 * column layout into a DockableTradeHistoryPanel, with the account's default trade-history columns
 * as the base. serialize refreshes the table's state before it writes the column model's map.
 */
package com.melsanex.platform.ui.console.dock;

import com.melsanex.common.Util;
import com.melsanex.common.ui.dock.DockPanel;
import com.melsanex.common.util.XmlUtil;
import com.melsanex.platform.databean.TableConfig;
import com.melsanex.platform.service.AccountService;
import com.melsanex.platform.ui.table.ColumnSettings;

import org.json.JSONObject;
import org.w3c.dom.Element;

class DockableTradeHistoryFactory implements ConsolePanelFactory {

  @Override
  public DockPanel fromXml(Element parent) {
    if (!com.melsanex.platform.common.AccountState.isTradeHistoryEnabled()) return null;
    Element el = XmlUtil.getChild("tradeHistoryPanel", parent);
    TableConfig config = tableConfigFromXml(el, AccountService.getDefaultTradeHistoryColumns());
    return new DockableTradeHistoryPanel(config == null ? null : config.toTableSettings());
  }

  @Override
  public String serialize(DockPanel db) {
    TradeHistoryTable table = ((DockableTradeHistoryPanel) db).table;
    // These two calls run before getModel is read, so any update they make to the model ends up in
    // the JSON.
    table.onResize();
    table.onViewChanged();
    ColumnSettings tableSettings = table.getModel();
    return mapToJson(tableSettings.toMap());
  }

  @Override
  public DockPanel fromJson(JSONObject map) {
    if (!com.melsanex.platform.common.AccountState.isTradeHistoryEnabled()) return null;
    // A null or empty map gives a panel built by the no-argument constructor, which applies its
    // own defaults.
    if (map == null || map.isEmpty())
      return new DockableTradeHistoryPanel();

    // Older layouts store the settings under "table"
    if (map.has("table")) {
      TableConfig config = tableConfigFromJson(map.obj("table"), AccountService.getDefaultTradeHistoryColumns());
      return new DockableTradeHistoryPanel(config == null ? null : config.toTableSettings());
    }
    // Current layouts store the ColumnSettings map directly. If that map has no columns, the
    // panel's default columns are added so the table is not left without columns.
    ColumnSettings settings = ColumnSettings.fromMap(map.toMap());
    if (Util.isEmpty(settings.getColumns()))
      settings.getColumns().addAll(DockableTradeHistoryPanel.getDefaultColumns());
    return new DockableTradeHistoryPanel(settings);
  }
}
