/*
 * Saves a JournalPanel's table as JSON under the "table" key and rebuilds the panel from that map.
 * It returns null when the journal is disabled. fromJson passes all journal columns as the
 * defaults, and JournalPanel itself substitutes a full-column config if it receives null.
 */
package com.melsanex.platform.ui.console.dock;

import com.melsanex.common.Util;
import com.melsanex.common.ui.dock.DockPanel;
import com.melsanex.platform.databean.Columns;

import org.json.JSONObject;

class JournalDockFactory implements ConsolePanelFactory {

  @Override
  public String serialize(DockPanel db) {
    JournalPanel panel = (JournalPanel) db;
    return joinJson(new String[]{
        tableToJson("table", panel.table)
    });
  }

  @Override
  public DockPanel fromJson(JSONObject map) {
    if (!com.melsanex.platform.common.AccountState.isJournalEnabled()) return null;
    return new JournalPanel(tableConfigFromJson(map.obj("table"), Util.list(Columns.Journal.ALL)));
  }
}
