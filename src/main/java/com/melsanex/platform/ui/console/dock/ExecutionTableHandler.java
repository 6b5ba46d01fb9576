/*
 * Handles mouse input on the trade-history table. A primary click loads the clicked execution's
 * instrument into the owning console's chart. Row selection keeps a single highlighted execution,
 * which can be toggled off with control-click. The context menu sets the frozen-column count from
 * 0 to 4 and offers chart and book actions for the row under the pointer. Each path finds the row
 * with getItemAt at the event's coordinates and calls invalidateLayout after changing highlights.
 */
package com.melsanex.platform.ui.console.dock;

import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.AccountState;
import com.melsanex.platform.common.Enums.Feature;
import com.melsanex.platform.common.InstrumentViews;
import com.melsanex.platform.databean.Execution;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.ui.console.ConsoleWindow;
import com.melsanex.platform.ui.table.PropertyTableMouseHandler;

import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.input.MouseEvent;

class ExecutionTableHandler extends PropertyTableMouseHandler {
  /**
   * The owning panel supplies the console window and the menu-building helpers.
   */
  final DockableTradeHistoryPanel panel;
  TradeHistoryTable table;

  public ExecutionTableHandler(DockableTradeHistoryPanel panel, Node node, TradeHistoryTable table) {
    super(node, table);
    this.panel = panel;
    this.table = table;
  }

  @Override
  public void onPrimaryClick(MouseEvent e) {
    // Column resizing is tried before the viewport check, so clicks outside the viewport still
    // reach it. Only clicks inside the viewport go on to load a chart.
    resizeColumnAt(e);
    if (!table.getViewport().contains(e.getX(), e.getY()))
      return;
    clampScrollPosition();
    // getItemAt gives null when no row is under the pointer, and such clicks do nothing.
    Execution order = (Execution) table.getItemAt(e.getX(), e.getY());
    if (order == null) return;

    // The chart is loaded through the panel's console, as the context menu does.
    ConsoleWindow consolePanel = (ConsoleWindow) panel.getConsolePanel();
    consolePanel.loadChart(order.getMWInstrument());
  }

  @Override
  public void onRowSelect(MouseEvent e) {
    // The base handler runs first, then this method keeps the highlighted set to at most one row.
    super.onRowSelect(e);

    Execution order = (Execution) table.getItemAt(e.getX(), e.getY());
    if (order == null) return;

    // Clicking an already highlighted row without control leaves the highlight unchanged.
    if (table.getHighlightedItems().contains(order)) {
      // Allow toggling off selected rows only if they were control clicked.
      if (UIUtil.isControlDown(e)) {
        table.getHighlightedItems().remove(order);
        table.invalidateLayout();
      }
      return;
    }
    // Otherwise the highlight is replaced by only the clicked row.
    table.getHighlightedItems().clear();
    table.getHighlightedItems().add(order);
    table.invalidateLayout();
  }

  @Override
  public void showContextMenu(MouseEvent event) {
    ContextMenu menu = new ContextMenu();
    // The current count decides which of the five items is checked. A count above 4 leaves none
    // checked.
    int now = table.getModel().getFrozenCount();
    Menu fixedMenu = panel.createMenu("LBL_FIXED_COLUMNS");

    panel.addCheckMenuItem(fixedMenu, "LBL_FIXED_COLUMNS_0", now == 0, e -> {
      table.getModel().setFrozenCount(0);
      // fireChanged follows each setFrozenCount so listeners of the model see the new count.
      table.getModel().fireChanged();
    });
    panel.addCheckMenuItem(fixedMenu, "LBL_FIXED_COLUMNS_1", now == 1, e -> {
      table.getModel().setFrozenCount(1);
      table.getModel().fireChanged();
    });
    panel.addCheckMenuItem(fixedMenu, "LBL_FIXED_COLUMNS_2", now == 2, e -> {
      table.getModel().setFrozenCount(2);
      table.getModel().fireChanged();
    });
    panel.addCheckMenuItem(fixedMenu, "LBL_FIXED_COLUMNS_3", now == 3, e -> {
      table.getModel().setFrozenCount(3);
      table.getModel().fireChanged();
    });
    panel.addCheckMenuItem(fixedMenu, "LBL_FIXED_COLUMNS_4", now == 4, e -> {
      table.getModel().setFrozenCount(4);
      table.getModel().fireChanged();
    });

    menu.getItems().add(fixedMenu);

    // Right-clicking a row also highlights it, as onRowSelect does. On empty space only the
    // frozen-columns menu is shown.
    Execution order = (Execution) table.getItemAt(event.getX(), event.getY());
    ConsoleWindow consolePanel = (ConsoleWindow) panel.getConsolePanel();
    if (order != null) {
      table.getHighlightedItems().clear();
      table.getHighlightedItems().add(order);
      table.invalidateLayout();
      MWInstrument instrument = order.getMWInstrument();
      panel.addMenuItem(menu, "LOAD_CHART", e -> consolePanel.loadChart(instrument));
      panel.addMenuItem(menu, "OPEN_CHART", e -> InstrumentViews.openChart(instrument));
      // DOM and order-book entries appear only when the account has the DOM feature.
      if (AccountState.hasFeature(Feature.DOM)) {
        panel.addMenuItem(menu, "OPEN_DOM", e -> InstrumentViews.openDom(instrument));
        panel.addMenuItem(menu, "OPEN_ORDER_BOOK", e -> InstrumentViews.openOrderBook(instrument));
      }
    }
    // The menu is anchored to the console window at the event's screen coordinates.
    menu.show(consolePanel, event.getScreenX(), event.getScreenY());
  }
}
