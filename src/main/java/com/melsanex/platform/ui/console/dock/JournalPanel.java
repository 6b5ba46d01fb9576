/*
 * Shows JournalDirectory entries in a single-selection table inside a console panel, with toolbar
 * actions to export to CSV, clear the journal and open a copy in a separate tab. The constructor
 * registers the panel as a JournalListener; destroy unregisters it and nulls the table. The entry,
 * refresh and clear callbacks run on the FX thread and return early once the table is gone. The
 * title shows the row count and is updated whenever the item list changes.
 */
package com.melsanex.platform.ui.console.dock;

import com.melsanex.common.Enums.Icon;
import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.common.ui.dock.DockFactory;
import com.melsanex.common.ui.dock.DockPanel;
import com.melsanex.platform.common.Enums.ConfigOption;
import com.melsanex.platform.common.GlobalSettings;
import com.melsanex.platform.databean.Columns;
import com.melsanex.platform.databean.JournalDirectory;
import com.melsanex.platform.databean.JournalEntry;
import com.melsanex.platform.ui.watchlist.WatchListTab;

import export.CsvExportDialog;
import frame.ConsoleFrame;
import journal.JournalListener;

import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;

import org.json.JSONObject;

public class JournalPanel extends ConsolePanel implements JournalListener {
  /**
   * Null after destroy, which is why the FX-thread callbacks check it.
   */
  TableView table;

  public JournalPanel() {
    this(new com.melsanex.platform.databean.TableConfig(Util.list(Columns.Journal.ALL), Columns.Journal.TIME, false));
  }

  public JournalPanel(com.melsanex.platform.databean.TableConfig config) {
    super(new BorderPane());
    // A null config falls back to all journal columns with Columns.Journal.TIME as the sort
    // column.
    if (config == null)
      config = new com.melsanex.platform.databean.TableConfig(Util.list(Columns.Journal.ALL), Columns.Journal.TIME, false);
    setFactoryId("journalPanelFactory");
    setIcon(Icon.LOG);

    addToolbarButton("EXPORT_JOURNAL_CSV", Icon.EXPORT_EXCEL, e -> new CsvExportDialog(table).show());

    addToolbarButton("CLEAR_JOURNAL", Icon.DELETE_ALL, e -> {
      try {
        JournalDirectory.clear();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    });

    addToolbarButton("OPEN_SEPARATE_WINDOW", Icon.POPOUT, e -> {
      try {
        // The panel is serialized to JSON and read back through a new factory, so the tab gets a
        // separate panel with the same table setup. fromJson gives null when the journal is
        // disabled.
        DockPanel db = journalDockFactory().fromJson(new JSONObject(journalDockFactory().serialize(this)));
        ((ConsoleFrame) UIUtil.getMainFrame()).addTab(new WatchListTab(db));
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    });

    table = new TableView();
    table.setFocusTraversable(false);
    table.setTableMenuButtonVisible(true);
    table.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
    table.setPlaceholder(new Label());

    applyTableStyle(table);
    // Columns are configured before the sort is applied to them.
    config.configure(table);
    config.configureSort(table);
    ((BorderPane) getNode()).setCenter(table);

    setTitle(translate("LBL_JOURNAL") + " (0)");
    // The item listener is attached before the initial load, so setAll changes the title from (0)
    // to the real count.
    onItemsChanged(table, () -> {
      setTitle(translate("LBL_JOURNAL") + " (" + table.getItems().size() + ")");
    });
    table.getItems().setAll(JournalDirectory.getAllTrimmed());

    UIUtil.scrollToEnd(table);
    // The panel is registered only after the initial load is in place.
    JournalDirectory.addListener(this);
  }

  @Override
  public void destroy() {
    JournalDirectory.removeListener(this);
    table = null;
  }

  @Override
  public void updated(ConfigOption config) {
    // A config change reapplies the table style later on the UI thread.
    UIUtil.runLater(() -> applyTableStyle(table));
  }

  @Override
  public void entryAdded(JournalEntry item) {
    UIUtil.runOnFxThread(() -> {
      if (table == null)
        return;
      // Entries are appended until the row count reaches the maximum plus 10, and then the trimmed
      // list is reloaded. For example, with a maximum of 500, appends take the table to 510 rows,
      // and the next entry triggers a reload.
      if (table.getItems().size() >= GlobalSettings.getMaxJournalEntries() + 10)
        table.getItems().setAll(JournalDirectory.getAllTrimmed());
      else
        table.getItems().add(item);
      UIUtil.scrollToEnd(table);
    });
  }

  @Override
  public void refresh() {
    UIUtil.runOnFxThread(() -> {
      if (table == null)
        return;
      // refresh loads the trimmed list, like the constructor and entryAdded.
      table.getItems().setAll(JournalDirectory.getAllTrimmed());
      UIUtil.scrollToEnd(table);
    });
  }

  @Override
  public void clearItems() {
    UIUtil.runOnFxThread(() -> {
      if (table != null)
        table.getItems().clear();
    });
  }

  /**
   * Each call returns a new factory instance.
   */
  public static DockFactory journalDockFactory() {
    return new JournalDockFactory();
  }
}
