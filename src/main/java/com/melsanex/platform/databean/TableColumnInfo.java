package com.melsanex.platform.databean;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A column of a table: the bean property it shows, its width, the alignment of its cells and their type. */
public class TableColumnInfo implements Cloneable
{
  private static final Map<String, TableColumnInfo> tickerColumns = new ConcurrentHashMap<>();

  private final String property;
  private int width, align;
  private Class<?> type;

  public TableColumnInfo(String property, int width, int align) { this(property, width, align, String.class); }

  public TableColumnInfo(String property, int width, int align, Class<?> type)
  {
    this.property = property;
    this.width = width;
    this.align = align;
    this.type = type;
  }

  public String getProperty() { return property; }

  /** Makes the columns known as the columns a watch list can show. */
  public static void registerTickerColumns(TableColumnInfo... columns)
  {
    for (TableColumnInfo c : columns) tickerColumns.put(c.getProperty(), c);
  }

  /** A copy of the watch list column that shows the property, or null. */
  public static TableColumnInfo getTickerColumn(String property)
  {
    TableColumnInfo c = property == null ? null : tickerColumns.get(property);
    return c == null ? null : c.clone();
  }

  @Override
  public TableColumnInfo clone()
  {
    try { return (TableColumnInfo) super.clone(); }
    catch (CloneNotSupportedException ex) { throw new IllegalStateException(ex); }
  }
}
