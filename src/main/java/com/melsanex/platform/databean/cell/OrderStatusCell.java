/*
 * A table cell that shows an order's status through a StatusRenderer canvas set as its graphic.
 * Size changes of the cell are copied to the canvas. Each updateItem hands the row's order to the
 * renderer and redraws. getStatusColor supplies the renderer with the fill for a status.
 */
package com.melsanex.platform.databean.cell;

import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.Enums.OrderStatus;
import com.melsanex.platform.common.themes.ChartTheme;
import com.melsanex.platform.common.themes.Colors;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.TableColumnInfo;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.TableCell;
import javafx.scene.paint.Color;

public class OrderStatusCell extends TableCell
{
  public OrderStatusCell(TableColumnInfo info)
  {
    this.info = info;
    renderer = new StatusRenderer(this);
    // The canvas does not follow the cell's size by itself, so these listeners copy the cell's
    // width and height into it.
    widthProperty().addListener((ChangeListener)(ChangeListener<Number>) (observableValue, oldValue, newValue) -> renderer.setWidth(getWidth()));
    heightProperty().addListener((ChangeListener)(ChangeListener<Number>) (observableValue, oldValue, newValue) -> renderer.setHeight(getHeight()));
    setGraphic(renderer);
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void updateItem(Object obj, boolean empty)
  {
    super.updateItem(obj, empty);
    // With no row, an empty cell or a null item, the renderer gets no order, which clears the
    // canvas and the tooltip.
    if (empty || obj == null || getTableRow() == null)
    {
      renderer.setOrder(null);
      renderer.draw();
    }
    else
    {
      // The order comes from the row item rather than from obj, which only decides whether the
      // cell counts as empty.
      MWOrder order = (MWOrder)getTableRow().getItem();
      renderer.setOrder(order);
      renderer.draw();
    }
  }
  
  /**
   * Maps a status to the current theme's AWT color, converted for JavaFX. A null status falls back
   * to SUBMITTED_BG. CANCELED and unlisted statuses use the disabled button color, and SUSPENDED
   * shares PRE_SUBMITTED_BG.
   */
  final Color getStatusColor(OrderStatus status)
  {
    java.awt.Color c = ChartTheme.getTheme().SUBMITTED_BG;
    if (status == null) c = ChartTheme.getTheme().SUBMITTED_BG;
    else
      switch (status)
      {
        case NEW: c = ChartTheme.getTheme().NEW_BG;
            break;
        case SUBMITTED: c = ChartTheme.getTheme().SUBMITTED_BG;
            break;
        case FILLED: c = ChartTheme.getTheme().FILLED_BG;
            break;
        case PARTIALLY_FILLED: c = ChartTheme.getTheme().PARTIALLY_FILLED_BG;
            break;
        case CANCELED: c = Colors.getBtnDisabled();
            break;
        case PRE_SUBMITTED: c = ChartTheme.getTheme().PRE_SUBMITTED_BG;
            break;
        case SUSPENDED: c = ChartTheme.getTheme().PRE_SUBMITTED_BG;
            break;
        case PENDING_REVIEW: c = ChartTheme.getTheme().PENDING_REVIEW;
            break;
        case PENDING_SUBMIT: c = ChartTheme.getTheme().PENDING_SUBMIT;
            break;
        default: c = Colors.getBtnDisabled();
          break;
      }
    // A theme entry that is null yields a transparent fill instead of being converted.
    if (c == null) return Color.TRANSPARENT;
    return UIUtil.toFXColor(c);
  }  
  
  protected TableColumnInfo info;
  protected StatusRenderer renderer;
}
