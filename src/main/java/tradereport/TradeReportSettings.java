/*
 * Shows an account's executions in a table, filtered by the instrument combo, with a summary line
 * of totals. Any change of account or instrument, and every change reported by Executions,
 * rebuilds the instrument list, table and summary through refresh. Registered panels then have
 * their titles updated. The chosen account and instrument round-trip through toJSON and fromJSON,
 * and destroy must be called to drop the Executions listener.
 */
package tradereport;

import com.melsanex.common.Util;
import com.melsanex.platform.common.ThemeManager;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.Execution;
import com.melsanex.platform.databean.Executions;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.TableColumnInfo;
import com.melsanex.platform.databean.TableConfig;
import com.melsanex.platform.service.AccountService;
import com.melsanex.platform.ui.console.dock.TradeReportPanel;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

import org.json.JSONObject;

/**
 * The trade report of an account: its trades (fills), of one instrument or all, and their totals
 * (trades, quantity bought and sold, commission).
 */
public class TradeReportSettings extends BorderPane
{
  private final ComboBox<Account> accounts = new ComboBox<>();
  /**
   * Holds the ALL label string followed by instruments, so getInstrument treats any non-instrument
   * value as no filter.
   */
  private final ComboBox<Object> instruments = new ComboBox<>();
  private final TableView<Execution> table = new TableView<>();
  private final Label summary = new Label();
  private final List<TradeReportPanel> listeners = new ArrayList<>();
  /**
   * Posts the refresh to the FX thread. Keeping the one instance lets destroy remove the same
   * listener it added.
   */
  private final Runnable refreshTask = () -> Platform.runLater(this::refresh);
  private static final String ALL = ThemeManager.translate("LBL_ALL");

  public TradeReportSettings()
  {
    List<TableColumnInfo> cols = new ArrayList<>(List.of(com.melsanex.platform.databean.Columns.Execution.ALL));
    new TableConfig(cols, com.melsanex.platform.databean.Columns.Execution.TIME, false).configure(table);
    accounts.getItems().setAll(AccountService.getVisibleAccounts());
    if (!accounts.getItems().isEmpty()) accounts.getSelectionModel().select(0);
    accounts.valueProperty().addListener((o, a, b) -> changed());
    instruments.valueProperty().addListener((o, a, b) -> changed());
    setTop(new HBox(6, new Label(ThemeManager.translate("LBL_ACCOUNT")), accounts, new Label(ThemeManager.translate("LBL_INSTRUMENT")), instruments));
    setCenter(table);
    setBottom(summary);
    // The first refresh fills the instrument list and table before updates start arriving.
    refresh();
    Executions.addListener(refreshTask);
  }

  public Account getAccount() { return accounts.getValue(); }

  public MWInstrument getInstrument() { return instruments.getValue() instanceof MWInstrument i ? i : null; }

  public void addListener(TradeReportPanel panel) { listeners.add(panel); }

  private void changed()
  {
    refresh();
    for (TradeReportPanel p : listeners) p.updateTitle();
  }

  /** The trades of the account (of the instrument, when one is chosen), newest first. */
  public List<Execution> getTrades()
  {
    List<Execution> l = new ArrayList<>();
    if (getAccount() == null) return l;
    for (Execution e : Executions.byAccount(getAccount()))
      if (getInstrument() == null || e.getMWInstrument() == getInstrument()) l.add(e);
    // Descending time puts the newest trade first.
    l.sort((a, b) -> Long.compare(b.getTime(), a.getTime()));
    return l;
  }

  private void refresh()
  {
    Object chosen = instruments.getValue();
    List<Object> items = new ArrayList<>();
    items.add(ALL);
    if (getAccount() != null)
      for (Execution e : Executions.byAccount(getAccount())) if (!items.contains(e.getMWInstrument())) items.add(e.getMWInstrument());
    // The items are replaced only when they differ, so a refresh with no new instrument leaves the
    // combo untouched.
    if (!items.equals(instruments.getItems())) instruments.getItems().setAll(items);
    // A choice that no longer appears falls back to ALL. That value change fires the listener,
    // which refreshes once more and then settles because the value is unchanged.
    instruments.setValue(chosen != null && items.contains(chosen) ? chosen : ALL);
    List<Execution> trades = getTrades();
    table.getItems().setAll(trades);
    double bought = 0, sold = 0, commission = 0;
    for (Execution e : trades)
    {
      // Only actions named starting with BUY count as bought; any other action, or none, counts as
      // sold. For example, BUY 10 and SELL 4 give bought 10 and sold 4.
      if (e.getAction() != null && e.getAction().name().startsWith("BUY")) bought += e.getQuantity();
      else sold += e.getQuantity();
      commission += e.getCommission();
    }
    summary.setText(ThemeManager.getString("MSG_TRADE_REPORT_SUMMARY", trades.size(), Util.formatDouble(bought), Util.formatDouble(sold), Util.formatDouble(commission)));
  }

  public String toJSON()
  {
    JSONObject json = new JSONObject();
    // Keys are left out when nothing is chosen, and fromJSON then finds nothing to restore.
    if (getAccount() != null) json.put("account", getAccount().getAccountID());
    if (getInstrument() != null) json.put("instr", getInstrument().getKey());
    return json.toString();
  }

  public void fromJSON(JSONObject json)
  {
    Account a = AccountService.findAccount(json.str("account"));
    // Setting the account first refreshes the instrument list for it, so the check below sees that
    // account's instruments.
    if (a != null) accounts.setValue(a);
    MWInstrument i = MWInstrument.getByKey(json.str("instr"));
    if (i != null && instruments.getItems().contains(i)) instruments.setValue(i);
    // Called even when nothing was restored, so panel titles always reflect the loaded state.
    changed();
  }

  /**
   * Panels added through addListener stay registered.
   */
  public void destroy() { Executions.removeListener(refreshTask); }
}
