package com.melsanex.platform.databean;

import com.melsanex.platform.databean.cell.CellFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.SwingConstants;

/** A column of a table: the bean property it shows, its width, the alignment of its cells and their type. */
public class TableColumnInfo implements Cloneable
{
  private static final Map<String, TableColumnInfo> tickerColumns = new ConcurrentHashMap<>();

  private final String property;
  private int width, align;
  private Class<?> type;
  /** The message key of the column's header; null when the header is the property's own. */
  private String labelKey;
  /** Makes the cells of the column; null for plain text cells. */
  private CellFactory cellFactory;

  /** A column of text, aligned to the left (SwingConstants). */
  public TableColumnInfo(String property, int width) { this(property, width, SwingConstants.LEFT); }

  public TableColumnInfo(String property, int width, int align) { this(property, width, align, String.class); }

  public TableColumnInfo(String property, int width, CellFactory factory) { this(property, null, width, SwingConstants.LEFT, factory, String.class); }

  public TableColumnInfo(String property, int width, int align, Class<?> type) { this(property, null, width, align, null, type); }

  public TableColumnInfo(String property, int width, int align, CellFactory factory) { this(property, null, width, align, factory, String.class); }

  public TableColumnInfo(String property, int width, int align, CellFactory factory, Class<?> type) { this(property, null, width, align, factory, type); }

  public TableColumnInfo(String property, String labelKey, int width, int align, Class<?> type) { this(property, labelKey, width, align, null, type); }

  public TableColumnInfo(String property, String labelKey, int width, int align, CellFactory factory) { this(property, labelKey, width, align, factory, String.class); }

  public TableColumnInfo(String property, String labelKey, int width, int align, CellFactory factory, Class<?> type)
  {
    this.property = property;
    this.labelKey = labelKey;
    this.width = width;
    this.align = align;
    this.type = type;
    this.cellFactory = factory;
    if (factory != null) factory.setColumnInfo(this);
  }

  public String getProperty() { return property; }

  public CellFactory getCellFactory() { return cellFactory; }

  /** Hidden columns stay in the table's settings but are not shown. */
  private boolean visible = true;

  public boolean isVisible() { return visible; }
  public void setVisible(boolean visible) { this.visible = visible; }

  public int getWidth() { return width; }
  public void setWidth(int width) { this.width = width; }

  public Class<?> getType() { return type; }

  /** The header: the message of the label key, else that of the property. */
  public String getLabel() { return com.melsanex.platform.common.MessageBundle.format(labelKey != null ? labelKey : property); }

  /** The alignment of the cells as the painted tables name it. */
  public com.melsanex.platform.common.Enums.Align getAlignEnum()
  {
    return align == SwingConstants.RIGHT || align == SwingConstants.TRAILING ? com.melsanex.platform.common.Enums.Align.RIGHT
        : align == SwingConstants.CENTER ? com.melsanex.platform.common.Enums.Align.MIDDLE : com.melsanex.platform.common.Enums.Align.LEFT;
  }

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
