/*
 * Builds the DOM preferences dialog from two pages over the DomPreferences it is given: LadderPage
 * with the ladder's numeric and on/off settings, and a bid/ask columns page whose column list is
 * COLUMNS. Each control names the setting property it edits, so the property strings here must
 * match the ones DomPreferences keeps.
 */
package ladder;

import app.trading.BidAskColumnsPage;

import com.melsanex.platform.common.Enums.TPRMethod;

import controls.ContentPanel;

import dialogs.PreferencesPage;

import pages.ItemAdder;

import java.util.List;

/** The DOM's preferences: the ladder (rows, grouping, recentring, updates) and its columns. */
class SettingsDialog extends PreferencesPage
{
  /** The DOM's columns (property names) in their usual order. */
  static final List<String> COLUMNS = List.of("notes", "buyOrders", "atBid", "bidSize", "bidDelta", "price", "askDelta", "askSize", "atAsk", "sellOrders",
      "volume", "profile", "bidVol", "askVol", "deltaVol", "trades", "buyCount", "sellCount", "lastTrade", "position", "orders");

  final DomPanel panel;

  SettingsDialog(DomPreferences settings, DomPanel panel)
  {
    super(settings, "TITLE_DOM_PREFERENCES");
    this.panel = panel;
  }

  @Override
  protected void addPages(ItemAdder items)
  {
    items.add(new LadderPage());
    // The anonymous subclass only changes which column names are offered, so the page lists the
    // twenty-one DOM properties of COLUMNS in that order.
    items.add(new BidAskColumnsPage(currentSettings)
    {
      @Override
      protected List<String> columnNames() { return COLUMNS; }
    });
  }

  /** The ladder: rows, ticks per row, recentring, update rate, trade reset time. */
  static class LadderPage extends ContentPanel
  {
    LadderPage() { super("TAB_DOM"); }

    @Override
    protected void buildControls()
    {
      // Resets the shared row counter so that each build of the controls lays them out from the
      // grid's first row.
      row = 0;
      grid.addRow(row++, label("LBL_ROW_COUNT"), spinner(settings, "rowCount", 10, 2000, 10));
      grid.addRow(row++, label("LBL_TICKS_PER_ROW"), spinner(settings, "ticksPerRow", 1, 1000, 1));
      // The rounding choice offers every TPRMethod constant, in declaration order.
      grid.addRow(row++, label("LBL_ROUNDING"), comboBox(settings, "tprMethod", TPRMethod.values()));
      grid.addRow(row++, label("LBL_UPDATE_RATE"), spinner(settings, "updateRate", 10, 10000, 10));
      // Trade reset time is the only spinner here whose lower bound is zero.
      grid.addRow(row++, label("LBL_TRADE_RESET_TIME"), spinner(settings, "tradeResetTime", 0, 3600000, 1000));
      // The check boxes carry their own label key and fill the row alone, while the spinners and
      // the combo box get a separate label cell.
      grid.addRow(row++, checkBox(settings, "pauseRecenter", "LBL_PAUSE_RECENTER"));
      grid.addRow(row++, checkBox(settings, "applyToAll", "LBL_APPLY_TO_ALL"));
      grid.addRow(row++, checkBox(settings, "showValueArea", "LBL_SHOW_VALUE_AREA"));
      grid.addRow(row++, checkBox(settings, "roundVolume", "LBL_ROUND_VOLUME"));
    }
  }
}
