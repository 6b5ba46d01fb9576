package com.melsanex.platform.databean;

import com.melsanex.common.Util;
import com.melsanex.platform.ui.table.ColumnSettings;
import com.melsanex.platform.ui.table.ColumnValue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import org.json.JSONObject;

/**
 * The column layout of a table of beans: which columns in which order, their widths and whether
 * shown, and the column sorted by. It builds the columns of a JavaFX table and reads them back.
 */
public class TableConfig
{
  private final List<TableColumnInfo> columns = new ArrayList<>();
  private String sortColumn;
  private boolean ascending;
  private boolean bindWidth = true;

  public TableConfig(List columns) { this(columns, null, true); }

  public TableConfig(TableColumnInfo[] columns) { this(java.util.Arrays.asList(columns)); }

  /** sortColumn is the column (a TableColumnInfo) or its property. */
  public TableConfig(List columns, Object sortColumn, boolean ascending)
  {
    if (columns != null) for (Object c : columns) this.columns.add(((TableColumnInfo) c).clone());
    this.sortColumn = sortColumn instanceof TableColumnInfo i ? i.getProperty() : (String) sortColumn;
    this.ascending = ascending;
  }

  public List<TableColumnInfo> getColumns() { return columns; }

  public boolean isDefaultSorted() { return sortColumn != null; }
  public String getDefaultSortColumnId() { return sortColumn; }
  public boolean isDefaultSortAscending() { return ascending; }

  /** With bound widths the columns share the table's width; else each keeps its own. */
  public void setBindWidth(boolean bind) { bindWidth = bind; }

  /** Gives the table its columns: one per column info, in order, hidden ones not shown. */
  public void configure(TableView table)
  {
    List<TableColumn> cols = new ArrayList<>();
    for (TableColumnInfo info : columns)
    {
      TableColumn<Object, Object> c = new TableColumn<>(info.getLabel());
      c.setId(info.getProperty());
      c.setUserData(info);
      c.setPrefWidth(info.getWidth());
      c.setVisible(info.isVisible());
      c.setCellValueFactory(f -> new ReadOnlyObjectWrapper<>(getValue(f.getValue(), info.getProperty())));
      if (info.getCellFactory() != null) c.setCellFactory((javafx.util.Callback) info.getCellFactory());
      else if (info.getType() == Long.class && info.getProperty().toLowerCase().endsWith("time"))
        c.setCellFactory(col -> new javafx.scene.control.TableCell<Object, Object>() {
          @Override
          protected void updateItem(Object item, boolean empty)
          {
            super.updateItem(item, empty);
            setText(empty || item == null ? null : Util.formatMMDDYYYYHHMMSS(Util.toLong(item)));
          }
        });
      cols.add(c);
    }
    table.getColumns().setAll(cols);
    table.setColumnResizePolicy(bindWidth ? TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN : TableView.UNCONSTRAINED_RESIZE_POLICY);
  }

  /** Sorts the table by the sort column, when there is one. */
  public void configureSort(TableView table)
  {
    table.getSortOrder().clear();
    if (sortColumn == null) return;
    for (Object o : table.getColumns())
    {
      TableColumn c = (TableColumn) o;
      if (!sortColumn.equals(c.getId())) continue;
      c.setSortType(ascending ? TableColumn.SortType.ASCENDING : TableColumn.SortType.DESCENDING);
      table.getSortOrder().add(c);
      table.sort();
      return;
    }
  }

  /** The value of the row's property: from a table row bean, else from the bean's getter. */
  public static Object getValue(Object row, String property)
  {
    if (row == null || property == null) return null;
    if (row instanceof model.TableRow r) return r.getProperty(property);
    String name = Character.toUpperCase(property.charAt(0)) + property.substring(1);
    for (String prefix : new String[] { "get", "is" })
    {
      try
      {
        Method m = row.getClass().getMethod(prefix + name);
        return m.invoke(row);
      }
      catch (NoSuchMethodException e) { }
      catch (Exception e)
      {
        return null;
      }
    }
    return null;
  }

  /** The layout the user gave the table: column order, widths, shown or not, and the sort. */
  public static TableConfig fromTable(TableView table)
  {
    List<TableColumnInfo> cols = new ArrayList<>();
    for (Object o : table.getColumns())
    {
      TableColumn c = (TableColumn) o;
      if (!(c.getUserData() instanceof TableColumnInfo info)) continue;
      TableColumnInfo i = info.clone();
      i.setWidth((int) Math.round(c.getWidth() > 0 ? c.getWidth() : c.getPrefWidth()));
      i.setVisible(c.isVisible());
      cols.add(i);
    }
    TableConfig config = new TableConfig(cols);
    if (!table.getSortOrder().isEmpty())
    {
      TableColumn c = (TableColumn) table.getSortOrder().get(0);
      config.sortColumn = c.getId();
      config.ascending = c.getSortType() == TableColumn.SortType.ASCENDING;
    }
    return config;
  }

  /** {"cols": [{"id", "w", "v"}], "sort", "asc"} */
  public String toJSON()
  {
    List<Object> cols = new ArrayList<>();
    for (TableColumnInfo c : columns) cols.add(JSONObject.of("id", c.getProperty(), "w", c.getWidth(), "v", c.isVisible()));
    JSONObject json = JSONObject.of("cols", cols);
    if (sortColumn != null) json.put("sort", sortColumn).put("asc", ascending);
    return json.toString();
  }

  /**
   * The saved layout over the default columns: saved columns that are among the defaults, in the
   * saved order, then the defaults not saved, hidden. No saved column gives the defaults.
   */
  public static TableConfig fromJSON(JSONObject json, List defaults)
  {
    List<TableColumnInfo> cols = new ArrayList<>();
    List<String> saved = new ArrayList<>();
    for (JSONObject c : json.getObjList("cols"))
    {
      TableColumnInfo info = find(defaults, c.str("id"));
      if (info == null) continue;
      info = info.clone();
      if (c.getInt("w") > 0) info.setWidth(c.getInt("w"));
      info.setVisible(c.is("v", true));
      cols.add(info);
      saved.add(info.getProperty());
    }
    boolean none = cols.isEmpty();
    if (defaults != null)
      for (Object o : defaults)
      {
        TableColumnInfo d = (TableColumnInfo) o;
        if (saved.contains(d.getProperty())) continue;
        TableColumnInfo i = d.clone();
        if (!none) i.setVisible(false);
        cols.add(i);
      }
    return new TableConfig(cols, json.str("sort"), json.is("asc"));
  }

  private static TableColumnInfo find(List defaults, String id)
  {
    if (defaults == null || id == null) return null;
    for (Object o : defaults) if (id.equals(((TableColumnInfo) o).getProperty())) return (TableColumnInfo) o;
    return null;
  }

  /** The layout as the painted tables keep it: shown columns with their widths, and the sort. */
  public ColumnSettings toTableSettings()
  {
    List<ColumnValue> l = new ArrayList<>();
    for (TableColumnInfo c : columns) if (c.isVisible()) l.add(new ColumnValue(c.getProperty(), c.getWidth()));
    return new ColumnSettings(l, sortColumn, ascending, 1);
  }

  @Override
  public String toString() { return Util.toString(toJSON()); }
}
