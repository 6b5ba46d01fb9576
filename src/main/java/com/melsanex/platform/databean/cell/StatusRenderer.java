/*
 * Draws an order's status cell and turns clicks on it into order actions. setOrder moves the
 * property listeners from the old order to the new one. Changes to adjusted or stopLimitAdjusted,
 * and any resize, trigger draw. For an order that can still be acted on, draw paints button zones
 * laid out the same way the click handler reads them: transmit and discard thirds for a new or
 * adjusted order, and a cancel half otherwise.
 */
package com.melsanex.platform.databean.cell;

import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.Enums.OrderStatus;
import com.melsanex.platform.common.GlobalSettings;
import com.melsanex.platform.common.AccountState;
import com.melsanex.platform.common.OrderActions;
import com.melsanex.platform.common.themes.ChartTheme;
import com.melsanex.platform.common.themes.Colors;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javafx.beans.InvalidationListener;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Tooltip;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontSmoothingType;

class StatusRenderer extends Canvas implements PropertyChangeListener
{
  @Override
  public void propertyChange(PropertyChangeEvent evt)
  {
    // Events are passed through UIUtil.runLater before drawing and replacing the cell's tooltip.
    UIUtil.runLater(() -> { draw(); if (order != null) cell.setTooltip(new Tooltip(order.getStatus().toString())); });
  }

  public StatusRenderer(final OrderStatusCell cell)
  {
    this.cell = cell;
    widthProperty().addListener((InvalidationListener) observable -> draw());
    heightProperty().addListener((InvalidationListener) observable -> draw());
    setOnMouseClicked(t -> 
    {
      // Clicks act only when trading is enabled and the order is modifiable. In the three-zone
      // layout the right third does nothing; with width 90, a click at x 40 lands in the middle
      // third and discards the order.
      if (order != null && order.isModifiable() && AccountState.isTradingEnabled())
      {
        if (!order.isNew() && !order.isAdjusted() && !order.isStopLimitAdjusted())
        {
          if (t.getX() < (getWidth() / 2))
            OrderActions.cancelOrder(order);
        }
        else if (t.getX() < getWidth() / 3)
        {
          OrderActions.transmitOrder(order);
        }
        else if (t.getX() < 2 * getWidth() / 3)
        {
          OrderDirectory.discardOrder(order);
        }
      }
    });
  }

  final void draw()
  {
    double width  = getWidth();
    double height = getHeight();
    GraphicsContext gc = getGraphicsContext2D();
    gc.clearRect(0,  0, width, height);
    MWOrder order = this.order;
    if (order == null) return;

    gc.setFill(cell.getStatusColor(order.getStatus()));
    cell.setTooltip(new Tooltip(order.getStatus().toString()));
    gc.fillRect(0, 0, width, height);
    
    // A stop-limit adjusted order always gets buttons. Any other order stops at the plain status
    // fill when it is not modifiable, is cancelled or is filled.
    if (!order.isStopLimitAdjusted() && (!order.isModifiable() || order.getStatus() == OrderStatus.CANCELED || order.isFilled())) return;
    if (order.isAdjusted() || order.isNew() || order.isStopLimitAdjusted())
    {
      if (order.isBuy())
      {
        if (GlobalSettings.isBuySellGreen()) gc.setFill(UIUtil.toFXColor(Colors.getTransmitBuyGreen()));
        else gc.setFill(UIUtil.toFXColor(Colors.getTransmitBuyBlue()));
      }
      else gc.setFill(UIUtil.toFXColor(Colors.getTransmitSell()));
      gc.fillRect(0, 0, width/3, height);
      gc.setFill(UIUtil.toFXColor(ChartTheme.getTheme().CANCEL_BG));
      gc.fillRect(width/3, 0, width/3, height);
    }
    else
    {
      gc.setFill(UIUtil.toFXColor(ChartTheme.getTheme().CANCEL_BG));
      gc.fillRect(0, 0, width/2, height);
    }
    
    Font font = cell.getFont();
    // Baseline for vertically centered text, raised 3 px. Height 20 with font height 14 gives 20 -
    // 3 - 3 = 14, and the result is clamped at 0 for very short cells.
    double y = height - (height - UIUtil.getFontHeight(font)) / 2 - 3;
    y = y < 0 ? 0 : y;

    String s = "C";
    if (order.isNew() || order.isAdjusted() || order.isStopLimitAdjusted()) s = "D";
    
    if (order.isAdjusted() || order.isNew() || order.isStopLimitAdjusted())
    {
      float sw = UIUtil.getStringWidth("T", font);
      gc.setFill(Color.WHITE);
      gc.setStroke(Color.WHITE);
      gc.setFontSmoothingType(FontSmoothingType.LCD);
      // Each label is centered in its zone, at width/6 for the left third and width/2 for the
      // middle. It is clamped at 0 so it never starts left of the canvas.
      double x = width/6 - sw/2;
      x = (x < 0 ? 0 : x);
      gc.fillText("T", x, y);
      
      sw = UIUtil.getStringWidth(s, font);
      gc.setFill(Color.BLACK);
      gc.setStroke(Color.BLACK);
      x = width/2 - sw/2;
      x = (x < 0 ? 0 : x);
      gc.fillText(s, x, y);
    }
    else
    {
      double sw = UIUtil.getStringWidth(s, font);
      gc.setFill(Color.BLACK);
      gc.setStroke(Color.BLACK);
      double x = width/4 - sw/2;
      x = (x < 0 ? 0 : x);
      gc.fillText(s, x, y);
    }
  }

  final void setOrder(MWOrder order)
  {
    if (this.order == order) return;
    // The old order's listeners are removed before switching, so an order leaving this cell no
    // longer triggers redraws here.
    if (this.order != null) this.order.removePropertyChangeListener(this);
    this.order = order;
    if (this.order != null)
    {
      this.order.addPropertyChangeListener("adjusted", this);
      this.order.addPropertyChangeListener("stopLimitAdjusted", this);
      cell.setTooltip(new Tooltip(this.order.getStatus().toString()));
    }
    else cell.setTooltip(null);
  }
  
  final OrderStatusCell cell;
  MWOrder order;
}
