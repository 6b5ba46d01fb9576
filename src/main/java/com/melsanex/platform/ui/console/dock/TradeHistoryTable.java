/*
 * A property table that pairs the given column settings with the trade-history panel's default
 * style.
 */
package com.melsanex.platform.ui.console.dock;

import com.melsanex.platform.ui.table.ColumnSettings;
import com.melsanex.platform.ui.table.PropertyTable;

class TradeHistoryTable extends PropertyTable {
  public TradeHistoryTable(ColumnSettings settings) {
    super(settings, DockableTradeHistoryPanel.getDefaultStyle());
  }
}
