package com.melsanex.platform.databean.cell;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;

/** The cells of the order tables: the status column paints the order's status with its buttons, the others are text. */
public class OrderCellFactory extends CellFactory
{
  @Override
  public TableCell<Object, Object> call(TableColumn<Object, Object> column)
  {
    if ("status".equals(info.getProperty())) return new OrderStatusCell(info);
    return super.call(column);
  }
}
