package model;

import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.Enums.OrderStatus;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.common.Enums.TIF;

import com.melsanex.common.Util;

import lombok.Getter;
import lombok.Setter;

/**
 * An order as a broker delegate takes and reports it. A new order has no order id yet. An entry
 * may carry attached exits (stop loss, take profit) unless detached; an attached order knows its
 * parent.
 */
@Getter @Setter
public class OrderInfo
{
  private final String accountId, instrumentKey;
  private final OrderType type;
  private final OrderAction action;
  private String orderId, tag, parentId, ocoGroup, errorMessage;
  private float quantity, displayQuantity, filledQuantity, limitPrice, stopPrice, trailPrice, avgFillPrice;
  private TIF tif = TIF.DAY;
  private OrderStatus status = OrderStatus.NEW;
  private boolean failed, detached;
  private long fillTime;
  private OrderInfo stopLoss, takeProfit, parent;

  public OrderInfo(String accountId, String orderId, String instrumentKey, OrderType type, OrderAction action, float quantity)
  {
    this.accountId = accountId;
    this.orderId = orderId;
    this.instrumentKey = instrumentKey;
    this.type = type;
    this.action = action;
    this.quantity = quantity;
  }

  public boolean isBuy() { return action != null && action.isBuy(); }

  public boolean isNew() { return Util.isEmpty(orderId); }

  /** The price the order works at: its limit, else its stop (trigger). */
  public float getPrice() { return type != null && type.isLimit() ? limitPrice : stopPrice; }

  @Override
  public String toString() { return orderId + " " + action + " " + quantity + " " + type + " " + instrumentKey + " " + status; }
}
