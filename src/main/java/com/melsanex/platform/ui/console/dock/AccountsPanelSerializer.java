package com.melsanex.platform.ui.console.dock;

import com.melsanex.common.ui.dock.DockPanel;
import com.melsanex.platform.service.AccountService;

import org.json.JSONObject;

/** An accounts panel is saved as the layout of its table, under "table". */
class AccountsPanelSerializer implements ConsolePanelFactory
{
  @Override
  public String serialize(DockPanel panel) { return join(new String[] { tableToJson("table", ((AccountsPanel) panel).accountTable) }); }

  @Override
  public DockPanel fromJson(JSONObject json) { return new AccountsPanel(tableConfigFromJson(json.obj("table"), AccountService.getAccountColumns())); }
}
