package com.melsanex.platform.databean.cell;

import base.DataBean;

import com.melsanex.platform.databean.TableColumnInfo;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * Makes the cells of one table column (the column's TableColumnInfo hands itself to its factory):
 * each cell shows its row bean's property as the bean formats it, else the cell value as text.
 */
public class CellFactory implements Callback<TableColumn<Object, Object>, TableCell<Object, Object>>
{
  protected TableColumnInfo info;

  public void setColumnInfo(TableColumnInfo info) { this.info = info; }

  @Override
  public TableCell<Object, Object> call(TableColumn<Object, Object> column) { return new TextCell(); }

  /** A cell of text. */
  protected class TextCell extends TableCell<Object, Object>
  {
    @Override
    protected void updateItem(Object item, boolean empty)
    {
      super.updateItem(item, empty);
      Object row = getTableRow() == null ? null : getTableRow().getItem();
      if (empty) setText(null);
      else if (row instanceof DataBean bean) setText(bean.format(info.getProperty()));
      else setText(item == null ? "" : item.toString());
    }
  }
}
