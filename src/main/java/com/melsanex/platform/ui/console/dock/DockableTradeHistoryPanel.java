package com.melsanex.platform.ui.console.dock;

import com.melsanex.common.Enums.Icon;
import com.melsanex.common.Scheduler;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.common.ui.dock.DockFactory;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.Columns;
import com.melsanex.platform.databean.Execution;
import com.melsanex.platform.databean.Executions;
import com.melsanex.platform.databean.TableColumnInfo;
import com.melsanex.platform.service.AccountService;
import com.melsanex.platform.service.srvc.ConnectionService;
import com.melsanex.platform.ui.table.ColumnSettings;
import com.melsanex.platform.ui.table.ColumnValue;
import com.melsanex.platform.ui.table.PropertyColumn;
import com.melsanex.platform.ui.table.TablePane;

import java.util.ArrayList;
import java.util.List;

/**
 * Dock panel of the executions (fills) of the visible accounts, on a painted table: columns sort,
 * resize, move, freeze and hide, and a click on a row loads that instrument's chart.
 */
public class DockableTradeHistoryPanel extends ConsolePanel
{
  final TradeHistoryTable table;
  private final TablePane pane;
  private final Runnable refreshTask = () -> UIUtil.runLater(this::refresh);

  public DockableTradeHistoryPanel() { this(null); }

  public DockableTradeHistoryPanel(ColumnSettings settings)
  {
    super("LBL_TRADE_HISTORY", new TablePane());
    setFactoryName("tradeHistoryFactory");
    setIcon(Icon.TRADE_REPORT);
    if (settings == null) settings = new ColumnSettings(getDefaultColumns());
    table = new TradeHistoryTable(settings);
    pane = (TablePane) getContent();
    new ExecutionTableHandler(this, pane, table);
    pane.setTable(table);
    table.setRefresher(pane);
    // Reload asks the connected services for their fills again (they are loaded at login only).
    addAction("RELOAD", Icon.REFRESH, e -> Scheduler.submit(() -> {
      for (ConnectionService c : AccountService.getConnectedServices()) if (c.getService() != null) c.getService().loadExecutions();
      refreshTask.run();
    }));
    refresh();
    Executions.addListener(refreshTask);
    AccountService.addListener(refreshTask);
  }

  /** Shows the executions of the visible accounts again. */
  public void refresh()
  {
    List<Execution> rows = new ArrayList<>();
    for (Account a : AccountService.getVisibleAccounts()) rows.addAll(Executions.byAccount(a));
    table.setProperties(rows);
    setTitle(translate("LBL_TRADE_HISTORY") + " (" + rows.size() + ")");
  }

  /** Every column the table can show. */
  public static List getDefaultStyle()
  {
    List l = new ArrayList();
    for (TableColumnInfo c : Columns.Execution.ALL) l.add(new PropertyColumn(c));
    return l;
  }

  /** The columns shown when none were saved: all of them, at their widths. */
  public static List getDefaultColumns()
  {
    List l = new ArrayList();
    for (TableColumnInfo c : Columns.Execution.ALL) l.add(new ColumnValue(c.getProperty(), c.getWidth()));
    return l;
  }

  @Override
  public void destroy()
  {
    Executions.removeListener(refreshTask);
    AccountService.removeListener(refreshTask);
    pane.destroy();
    super.destroy();
  }

  public static DockFactory createDockFactory() { return new DockableTradeHistoryFactory(); }
}
