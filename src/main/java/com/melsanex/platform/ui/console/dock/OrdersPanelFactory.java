/*
 * Saves OrdersPanel table layouts as JSON and rebuilds panels from XML or JSON. Both loaders
 * return null when trading is disabled, and otherwise build a new OrdersPanel from the loaded
 * configs.
 */
package com.melsanex.platform.ui.console.dock;

import com.melsanex.common.ui.dock.DockPanel;
import com.melsanex.common.util.XmlUtil;
import com.melsanex.platform.common.AccountState;
import com.melsanex.platform.databean.TableConfig;
import com.melsanex.platform.service.AccountService;

import org.json.JSONObject;
import org.w3c.dom.Element;

@SuppressWarnings("rawtypes")
class OrdersPanelFactory implements ConsolePanelFactory
{
  @Override
  public DockPanel loadPanel(Element e)
  {
    if (!AccountState.isTradingEnabled()) return null;
    Element panel = XmlUtil.getChildElement("ordersPanel", e);
    // The XML form restores only the active table's config, and the filled table always uses
    // defaults.
    TableConfig activeTab = loadTableConfig(panel, AccountService.getOrderTableDefaults());
    TableConfig filledTab = new TableConfig(AccountService.getFilledTableDefaults());
    return new OrdersPanel(activeTab, filledTab);
  }

  @Override
  public String savePanel(DockPanel p)
  {
    OrdersPanel panel = (OrdersPanel)p;
    // The keys "table" and "filledTable" are the ones loadPanelFromJson reads back.
    return joinJson(new String[] {
        saveTableConfig("table", panel.activeTable),
        saveTableConfig("filledTable", panel.filledTable) } );
  }

  @Override
  public DockPanel loadPanelFromJson(JSONObject obj)
  {
    if (!AccountState.isTradingEnabled()) return null;
    TableConfig activeTab = loadTableConfigJson(obj.obj("table"), AccountService.getOrderTableDefaults());
    TableConfig filledTab = new TableConfig(AccountService.getFilledTableDefaults());
    // "filledTable" is optional, so JSON saved without it falls back to the default filled config.
    if (obj.has("filledTable")) filledTab = loadTableConfigJson(obj.obj("filledTable"), AccountService.getFilledTableDefaults());
    return new OrdersPanel(activeTab, filledTab);
  }
}
