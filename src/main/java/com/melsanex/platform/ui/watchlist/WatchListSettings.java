/*
 * Shows a watch list's active tickers in a table narrowed by a symbol text, and keeps the list's
 * link, display type, sort and flag so toJSON can save them. refresh rebuilds the rows from the
 * watch list. It runs at construction, on each new filter text, and through the directory listener
 * registered in the constructor when that same list is updated. destroy removes the listener
 * again.
 */
package com.melsanex.platform.ui.watchlist;

import com.melsanex.platform.common.Enums.ChartLink;
import com.melsanex.platform.common.Enums.WatchListType;
import com.melsanex.platform.databean.Flag;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.TableColumnInfo;
import com.melsanex.platform.databean.TableConfig;
import com.melsanex.platform.databean.WatchList;
import com.melsanex.platform.databean.WatchListDirectory;

import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;

import listeners.DockContentListener;

import org.json.JSONObject;

/**
 * A watch list as a panel shows it: the table of its instruments, the link group it follows, how
 * it shows them, its sort and its flag filter.
 */
public class WatchListSettings extends BorderPane implements DockContentListener
{
  private final WatchList watchList;
  private final TableView<LiveTicker> table = new TableView<>();
  private final ObjectProperty<ChartLink> link = new SimpleObjectProperty<>();
  private final ObjectProperty<WatchListType> type = new SimpleObjectProperty<>(WatchListType.TABLE);
  private TableConfig config;
  private Flag filter;
  /**
   * Kept trimmed and upper-cased; the empty text matches every symbol.
   */
  private String filterText = "";

  /**
   * Takes the columns from the watch list and shows them as a table.
   */
  public WatchListSettings(WatchList wl) { this(wl, wl.getColumns(), WatchListType.TABLE); }

  public WatchListSettings(WatchList wl, List<TableColumnInfo> columns, WatchListType type)
  {
    this.watchList = wl;
    this.type.set(type);
    // This first config carries only the columns; setSort replaces it with one that also holds the
    // sort.
    config = new TableConfig(columns);
    config.configure(table);
    setCenter(table);
    refresh();
    WatchListDirectory.addListener(this);
  }

  public WatchList getWatchList() { return watchList; }

  public ObjectProperty<ChartLink> getLinkType() { return link; }

  public ObjectProperty<WatchListType> getType() { return type; }

  /** What the list's type chooser changes. */
  public ObjectProperty<WatchListType> getSource() { return type; }

  /**
   * Linked means following ALL; unlinked stores null, which toJSON saves as false.
   */
  public void setLinked(boolean linked) { link.set(linked ? ChartLink.ALL : null); }

  public void setSort(boolean enabled, String column, boolean ascending)
  {
    // A disabled sort passes a null column; the new config is then applied to the table's columns
    // and to its sort.
    config = new TableConfig(config.getColumns(), enabled ? column : null, ascending);
    config.configure(table);
    config.configureSort(table);
  }

  /** Sorts by the first column, ascending. */
  public void setDefaultSort(boolean enabled)
  {
    // With no columns nothing changes.
    if (!config.getColumns().isEmpty()) setSort(enabled, config.getColumns().get(0).getProperty(), true);
  }

  public Flag getFilter() { return filter; }
  public void setFilter(Flag filter) { this.filter = filter; }

  /** Shows only the instruments whose symbol holds the text. */
  public void setFilterText(String text)
  {
    // Example: "  eur " becomes "EUR" and keeps EURUSD, while null clears the filter.
    filterText = text == null ? "" : text.trim().toUpperCase();
    refresh();
  }

  private void refresh()
  {
    // Each symbol is upper-cased as well, so the match ignores case; setAll replaces all rows at
    // once.
    table.getItems().setAll(watchList.getActiveTickers().stream()
        .filter(t -> t.getInstrument().getSymbol().toUpperCase().contains(filterText)).toList());
  }

  /**
   * Only this panel's own list, by identity, triggers a refresh, deferred with Platform.runLater
   * to the JavaFX application thread.
   */
  @Override
  public void watchListUpdated(WatchList wl) { if (wl == watchList) javafx.application.Platform.runLater(this::refresh); }

  public String toJSON()
  {
    // link is saved as a plain flag, and showGrid is derived from the type being BUY_SELL. The
    // table part is read back from the live table through TableConfig.fromTable, not from config.
    return JSONObject.of("name", watchList.getName(), "link", link.get() != null, "type", type.get().name(),
        "showGrid", type.get() == WatchListType.BUY_SELL, "filter", filter == null ? null : filter.name(),
        "table", new JSONObject(TableConfig.fromTable(table).toJSON())).toString();
  }

  /**
   * Counterpart of the addListener in the constructor.
   */
  public void destroy() { WatchListDirectory.removeListener(this); }
}
