/*
 * Turns a table's visible leaf columns and items into CSV text, and show saves that text to a file
 * picked in a save dialog. toCsv writes the column headers and then one line per item. It reads
 * each cell through TableConfig by the column's id when the column has one, and from the column's
 * cell data otherwise.
 */
package export;

import com.melsanex.common.Util;
import com.melsanex.platform.common.ThemeManager;
import com.melsanex.platform.databean.TableConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.stage.FileChooser;

/** Saves the rows of a table, as shown (visible columns, in order), to a CSV file the user picks. */
public class CsvExportDialog
{
  private final TableView table;

  public CsvExportDialog(TableView table) { this.table = table; }

  public void show()
  {
    FileChooser fc = new FileChooser();
    fc.setTitle(ThemeManager.translate("EXPORT_JOURNAL_CSV"));
    fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV", "*.csv"));
    // With no scene the chooser has no owner window; a cancelled chooser returns null, so nothing
    // is written.
    File f = fc.showSaveDialog(table.getScene() == null ? null : table.getScene().getWindow());
    if (f != null) Util.writeFile(f, toCsv(table));
  }

  /** A header line of the column names, then a line per row. */
  public static String toCsv(TableView table)
  {
    List<TableColumn> cols = new ArrayList<>();
    for (Object o : table.getVisibleLeafColumns()) cols.add((TableColumn) o);
    StringBuilder sb = new StringBuilder();
    List<String> cells = new ArrayList<>();
    for (TableColumn c : cols) cells.add(quote(c.getText()));
    sb.append(String.join(",", cells)).append('\n');
    for (Object row : table.getItems())
    {
      cells.clear();
      for (TableColumn c : cols) cells.add(quote(Util.toString(c.getId() != null ? TableConfig.getValue(row, c.getId()) : c.getCellData(row))));
      sb.append(String.join(",", cells)).append('\n');
    }
    return sb.toString();
  }

  private static String quote(String s)
  {
    if (s == null) return "";
    // A null cell becomes empty. Only cells with a comma, quote or newline are wrapped in quotes,
    // with inner quotes doubled: a"b,c becomes "a""b,c".
    return s.contains(",") || s.contains("\"") || s.contains("\n") ? "\"" + s.replace("\"", "\"\"") + "\"" : s;
  }
}
