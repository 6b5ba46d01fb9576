/*
 * Shows the visible accounts of AccountService in a single-selection table inside a dockable
 * console panel, with toolbar actions to add a copy-trade account, reload accounts and reopen the
 * panel as a separate tab. The constructor builds the column config, wires the context menu and
 * double-click handlers, fills the table and registers the panel as an AccountService listener,
 * and destroy removes that registration. Refreshes go through refreshTask: it is scheduled with a
 * 100 ms delay and then moves to the FX thread to repopulate. Configuration changes re-apply the
 * table layout on the UI thread.
 */
package com.melsanex.platform.ui.console.dock;

import com.melsanex.common.Enums.Icon;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.common.Scheduler;
import com.melsanex.common.ui.dock.DockFactory;
import com.melsanex.common.ui.dock.DockPanel;
import com.melsanex.platform.common.AccountState;
import com.melsanex.platform.common.InstrumentViews;
import com.melsanex.platform.common.Enums.ConfigOption;
import com.melsanex.platform.common.Enums.Feature;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.Columns;
import com.melsanex.platform.databean.TableConfig;
import com.melsanex.platform.service.AccountService;
import com.melsanex.platform.service.LoginListener;
import com.melsanex.platform.ui.watchlist.WatchListTab;

import app.trading.AccountEditRequest;

import copytrade.CopyTradeAccount;

import frame.ChartWindow;
import frame.ConsoleFrame;

import defaults.AppDefaults;

import java.util.List;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;

import org.json.JSONObject;

public class AccountsPanel extends ConsolePanel implements LoginListener {
    /**
     * Built once, so each scheduleRefresh hands the same Runnable to Scheduler. The table is only
     * touched inside the runOnFxThread wrapper, because JavaFX controls must be changed on the FX
     * thread.
     */
    private Runnable refreshTask = () -> UIUtil.runOnFxThread((Runnable)() -> populateAccounts());
    TableView accountTable;

    public AccountsPanel() {
        this(null);
    }
    public AccountsPanel(TableConfig tableConfig) {
        super("LBL_ACCOUNTS", new BorderPane());
        setFactoryName("accountPanelFactory");
        setIcon(Icon.ACCOUNTS);

        // The add-copier action exists only when the copy-trade feature is on. It opens the
        // account editor of the hosting ChartWindow with a fresh CopyTradeAccount.
        if (AccountState.isFeatureEnabled(Feature.COPY_TRADE))
            addAction("ADD_TRADE_COPIER_ACCOUNT", Icon.PLUS, e -> ((ChartWindow)getContent().getScene().getWindow()).handleAccountEdit(new AccountEditRequest(new CopyTradeAccount())));
        addAction("RELOAD_ACCOUNT", Icon.REFRESH, e -> {
            // The reload runs on the Scheduler rather than on the thread handling the click.
            Scheduler.submit(() -> InstrumentViews.reloadAccounts(null));
        });
        addAction("OPEN_SEPARATE_WINDOW", Icon.POPOUT, e -> {
            try {
                // Opening in a separate window round-trips this panel through its own factory: it
                // is serialized to a JSON string, parsed, and rebuilt as a new DockPanel that is
                // wrapped in a WatchListTab on the active ConsoleFrame. Failures are only printed.
                DockPanel dp = createDockFactory().fromJson(new JSONObject(createDockFactory().serialize(this)));
                ((ConsoleFrame)UIUtil.getActiveWindow()).addTab(new WatchListTab(dp));
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

        });

        // With no saved config, the columns come from AccountService. When more than one service
        // is connected, service and connection name columns are added so rows from different
        // services can be told apart.
        if (tableConfig == null) {
            List columns = AccountService.getAccountColumns();
            if (AccountService.getConnectedServices().size() > 1) {
                // The list returned by getAccountColumns is extended in place. Checking contains
                // first keeps a column that is already present from being added twice.
                if (!columns.contains(Columns.Account.SERVICE_NAME))
                    columns.add(Columns.Account.SERVICE_NAME.clone());
                if (!columns.contains(Columns.Account.CONNECTION_NAME))
                    columns.add(Columns.Account.CONNECTION_NAME.clone());
            }
            tableConfig = new TableConfig(columns);
        }

        AccountService.addListener(this);

        accountTable = new TableView();
        accountTable.setTableMenuButtonVisible(true);
        accountTable.setFocusTraversable(false);
        accountTable.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);

        configureTable(accountTable);

        accountTable.setOnContextMenuRequested(e -> {
            // With fewer than two rows there is no other account to choose as default, so no menu
            // is shown.
            if (accountTable.getItems().size() < 2) return;

            Account acct = (Account)UIUtil.getContextMenuItem(e);
            // Replay accounts never get a menu, so they can never be made the default here.
            if (acct == null || acct.isReplay()) return;

            ContextMenu menu = new ContextMenu();
            ChartWindow win = (ChartWindow)getContent().getScene().getWindow();

            addMenuItem(menu, "SET_DEFAULT_ACCOUNT", e2 -> {
                // The clicked non-replay account is the only one flagged as default, and every
                // other account, replay ones included, is cleared. The id is then stored and the
                // accounts are persisted.
                for (Account tmpAcct : (List<Account>)AccountService.getAllAccounts()) {
                    if (tmpAcct.isReplay())
                        tmpAcct.setDefault(false);
                    else if (tmpAcct == acct)
                        tmpAcct.setDefault(true);
                    else
                        tmpAcct.setDefault(false);
                }
                Account.setDefaultAccountID(acct.getAccountID());
                AccountService.persist();
            });

            if (acct instanceof CopyTradeAccount) {
                addMenuItem(menu, "EDIT_ACCOUNT", e2 -> win.handleAccountEdit(new AccountEditRequest((CopyTradeAccount)acct)));
            }
            menu.show(win, e.getScreenX(), e.getScreenY());
        });
        accountTable.setOnMouseClicked(e -> {
            // Only a double-click on a copy-trade account opens its editor; other account types
            // ignore it.
            if (!UIUtil.isDoubleClick(e)) return;
            Account acct = (Account)UIUtil.getClickedItem(e);
            if (acct == null) return;
            if (acct instanceof CopyTradeAccount) {
                ((ChartWindow)getContent().getScene().getWindow()).handleAccountEdit(new AccountEditRequest((CopyTradeAccount)acct));
            }
        });

        // Width binding is turned off before the config is applied, and sorting is then set up on
        // the same table.
        tableConfig.setBindWidth(false);
        tableConfig.configure(accountTable);
        tableConfig.configureSort(accountTable);

        ((BorderPane)getContent()).setCenter(accountTable);
        populateAccounts();
        AccountService.addListener(this);
        AppDefaults.reloadDefaults();
        AppDefaults.syncDefaults();
    }

    @Override
    public void destroy() {
        // The listener is removed before the base teardown so AccountService no longer calls into
        // a destroyed panel.
        AccountService.removeListener(this);
        super.destroy();
    }

    @Override
    public void updated(ConfigOption option) {
        // runLater defers the reconfigure so it happens on the UI thread rather than inside the
        // caller.
        UIUtil.runLater(() -> configureTable(accountTable));
    }

    private void scheduleRefresh() {
        Scheduler.schedule(refreshTask, 100);
    }

    @Override
    public void onShown() {
        // Each time the panel is shown, a refresh is scheduled 100 ms later rather than populating
        // at once.
        scheduleRefresh();
    }

    private void populateAccounts() {
        var table = accountTable;
        if (table == null) return;
        // The title carries the visible-account count; for example, three visible accounts give
        // the translated label followed by (3).
        setTitle(translate("LBL_ACCOUNTS") + " (" + AccountService.getVisibleAccounts().size() + ")");
        var list = AccountService.getVisibleAccounts();
        // setAll replaces all rows in one change. Each account's PnL is then recalculated and the
        // table refreshed so that computed cells redraw.
        table.getItems().setAll(list);
        for (Account acct : (List<Account>)list)
            acct.calcPnl();
        UIUtil.refreshTable(table);
    }

    public static DockFactory createDockFactory() {
        return new AccountsPanelSerializer();
    }
}
