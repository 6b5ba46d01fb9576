/*
 * Time-and-sales table for one instrument. The constructor builds the columns, fills the table
 * from the ticks the ticker holds and then registers for live ticks, each of which is added at the
 * top. Both paths pass ticks through accepts, cap the table at the "rows" setting and change the
 * table only through Platform.runLater. The filters and settings are read again on each tick, and
 * fromJSON or the settings dialog reload the whole table. Without an instrument the table stays
 * empty and no ticker is used.
 */
package app.trading;

import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums.TSPriceFormat;
import com.melsanex.platform.common.Enums.TSTimeFormat;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.TSSettings;
import com.melsanex.platform.service.AccountService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;

import ladder.LadderObserver;
import market.MarketTick;

import org.json.JSONObject;

/**
 * The time and sales of an instrument: its trades as they stream in, newest first, filtered by
 * trade size and up to an end time, with its settings (TSSettings and the size filters).
 */
public class InstrumentPanelSettings extends BorderPane implements LadderObserver
{
  private final MWInstrument instrument;
  private final TSSettings settings = new TSSettings();
  private float minTradeSize, maxTradeSize;
  private boolean minEnabled, maxEnabled;
  private final TableView<MarketTick> table = new TableView<>();
  private LiveTicker ticker;

  public InstrumentPanelSettings(MWInstrument instrument)
  {
    this.instrument = instrument;
    table.setPlaceholder(new Label());
    table.getColumns().add(column("LBL_TIME", t -> formatTime(t.getTime())));
    table.getColumns().add(column("LBL_PRICE", t -> formatPrice(t.getPrice())));
    table.getColumns().add(column("LBL_SIZE", t -> Util.formatDouble(t.getVolume())));
    // The side column shows "B" when the trade is at or above a positive ask, "S" when it is at or
    // below the bid, and is blank otherwise; for example, bid 100.25, ask 100.50 and trade 100.25
    // give "S".
    table.getColumns().add(column("LBL_SIDE", t -> t.getPrice() >= t.getAskPrice() && t.getAskPrice() > 0 ? "B" : t.getPrice() <= t.getBidPrice() ? "S" : ""));
    table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
    setCenter(table);
    if (instrument == null) return;
    ticker = LiveTicker.get(instrument);
    reload();
    ticker.addTickListener(this);
    AccountService.subscribe(ticker, false);
  }

  private TableColumn<MarketTick, String> column(String key, java.util.function.Function<MarketTick, String> f)
  {
    TableColumn<MarketTick, String> c = new TableColumn<>(com.melsanex.platform.common.ThemeManager.translate(key));
    c.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(f.apply(d.getValue())));
    // Sorting is off so the rows keep their newest-first order.
    c.setSortable(false);
    return c;
  }

  String formatTime(long t)
  {
    boolean ms = settings.get("timeFormat") == TSTimeFormat.MILLISECONDS;
    return new SimpleDateFormat(ms ? "HH:mm:ss.SSS" : "HH:mm:ss").format(new Date(t));
  }

  String formatPrice(float p)
  {
    // The short format uses the instrument's own form; otherwise the price is formatted against
    // the instrument's minimum tick.
    return settings.get("priceFormat") == TSPriceFormat.SHORT ? instrument.formatShort(p) : Util.formatDouble(p, instrument.getMinTick());
  }

  /** True when the trade passes the size filters and is not after the end time. */
  public boolean accepts(MarketTick t)
  {
    // Each size bound applies only while it is enabled; for example, an enabled minimum of 5
    // rejects a 3-lot trade.
    if (minEnabled && t.getVolume() < minTradeSize) return false;
    if (maxEnabled && t.getVolume() > maxTradeSize) return false;
    long end = settings.getEndTime();
    // An end time of 0 means there is no end.
    return end == 0 || t.getTime() <= end;
  }

  /** Shows the trades the ticker kept, through the filters, as many as the settings keep. */
  public void reload()
  {
    if (ticker == null) return;
    List<MarketTick> l = new ArrayList<>();
    int rows = Util.toInt(settings.get("rows"));
    // Keeps the first accepted ticks in the order the ticker visits them and adds nothing once the
    // row limit is reached, so a limit of 0 or below leaves the table empty.
    ticker.forEachTick(0, Long.MAX_VALUE, false, t -> { if (l.size() < rows && accepts(t)) l.add(t); });
    Platform.runLater(() -> table.getItems().setAll(l));
  }

  @Override
  public void tick(MarketTick t)
  {
    if (!accepts(t)) return;
    int rows = Util.toInt(settings.get("rows"));
    Platform.runLater(() -> {
      table.getItems().add(0, t);
      // Trims from the bottom back to the limit; for example, with 100 rows a 101st tick drops the
      // oldest.
      if (table.getItems().size() > rows) table.getItems().remove(rows, table.getItems().size());
    });
  }

  /**
   * Returns the table's own live item list.
   */
  public List<MarketTick> getRows() { return table.getItems(); }

  public TSSettings getSettings() { return settings; }
  public MWInstrument getInstrument() { return instrument; }
  /** The account the trades are shown for: the instrument's default account. */
  public Account getAccount() { return instrument == null ? null : AccountService.getDefaultAccount(instrument); }

  public float getMinTradeSize() { return minTradeSize; }
  public void setMinTradeSize(float v) { minTradeSize = v; }
  public float getMaxTradeSize() { return maxTradeSize; }
  public void setMaxTradeSize(float v) { maxTradeSize = v; }
  public boolean isMinEnabled() { return minEnabled; }
  public void setMinEnabled(boolean b) { minEnabled = b; }
  public boolean isMaxEnabled() { return maxEnabled; }
  public void setMaxEnabled(boolean b) { maxEnabled = b; }

  /** Opens the settings dialog; applied settings show at once. */
  public void showSettings()
  {
    BaseSettings d = new BaseSettings(this);
    // Reloads when the dialog closes so that applied settings also take effect on the rows already
    // shown.
    d.setOnHidden(e -> reload());
    d.show();
  }

  public String toJSON()
  {
    // The keys must match the ones fromJSON reads.
    return JSONObject.of("ts", new JSONObject(settings.toJSON()), "min", minTradeSize, "max", maxTradeSize, "minOn", minEnabled, "maxOn", maxEnabled).toString();
  }

  public void fromJSON(JSONObject json)
  {
    if (json == null) return;
    // The settings are kept when "ts" is absent, and the table is reloaded afterwards under the
    // restored filters.
    if (json.has("ts")) settings.fromJSON(json.obj("ts"));
    minTradeSize = json.getFloat("min");
    maxTradeSize = json.getFloat("max");
    minEnabled = json.is("minOn");
    maxEnabled = json.is("maxOn");
    reload();
  }

  /**
   * Stops live ticks from reaching this table; the table keeps its rows.
   */
  public void destroy() { if (ticker != null) ticker.removeTickListener(this); }
}
