package com.melsanex.platform.databean;

import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.Enums.OrderStatus;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.common.Enums.TIF;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * An order of an account. The adjusted quantity, prices and TIF are what the user set and what is
 * sent to the service; commitChanges makes them the order's values once the service took them.
 */
@Getter @Setter
public class MWOrder extends base.DataBean
{
  private final String accountID;
  private final LiveTicker ticker;
  private String orderId, clientId, tag, rejectCode, rejectReason;
  private OrderAction action;
  private OrderType type;
  private OrderStatus status;
  private TIF tif, adjustedTif;
  private float quantity, adjustedQuantity, limitPrice, adjustedLimitPrice, stopPrice, adjustedAuxPrice;
  private float filled, lastFillPrice, avgFillPrice;
  private long created, lastFillTime;
  /** The commission the broker charged for the order's fills. */
  private double commission;
  private Date orderDate;
  private boolean rejected;
  /** True for an exit step of a trade (a stop or a target the trade placed). */
  private boolean exitStep;
  /** Set while the user changed the order (or its stop limit) and did not transmit it yet; listeners hear of it. */
  @Setter(lombok.AccessLevel.NONE) private boolean adjusted, stopLimitAdjusted;
  /** The target and the stop (or trail) sent together with the order. */
  private MWOrder limitOrder, stopTrailOrder;
  /**
   * As a broker keeps the order: its original (client) ID, status code and ticket, its parent
   * (by original ID) and OCO group, the chain of replacements, the trail stop price, the quantity
   * left, the expiry of a GTD order (adjustedGTD as the user set it), and the flags of an order
   * for outside regular hours, an attached order the platform keeps, a replace under way, and
   * an entry (not an exit) order.
   */
  private String origOrderId, statusCode, ticket, parentId, OCAId, chainId;
  private float trailStopPrice, remaining;
  private Date GTD, adjustedGTD;
  private boolean outsideRTH, forceClientAttached, cancelReplaceInProgress, entryOrder = true;
  @Getter(lombok.AccessLevel.NONE) @Setter(lombok.AccessLevel.NONE)
  private final java.util.Set<String> children = new java.util.concurrent.CopyOnWriteArraySet<>();

  public MWOrder(String accountID, String orderId, LiveTicker ticker, OrderAction action, OrderType type, OrderStatus status)
  {
    this.accountID = accountID;
    this.orderId = orderId;
    this.ticker = ticker;
    this.action = action;
    this.type = type;
    this.status = status;
  }

  /** A new order as getNVPs writes it: account, instrument (its ID), action, type, TIF, quantity and prices. */
  /** A new order of the account for the ticker's instrument, e.g. one a chart's button places. */
  public MWOrder(String accountID, Ticker ticker, OrderAction action, OrderType type)
  {
    this(accountID, null, ticker instanceof LiveTicker l ? l : LiveTicker.get(ticker.getInstrument()), action, type, OrderStatus.NEW);
  }

  public MWOrder(org.json.JSONObject json)
  {
    this(json.str("acctId"), null, LiveTicker.get(readInstrument(json, "instr")), OrderAction.valueOf(json.str("action")),
        OrderType.valueOf(json.str("type")), OrderStatus.NEW);
    tif = adjustedTif = json.has("tif") ? TIF.valueOf(json.str("tif")) : null;
    quantity = adjustedQuantity = json.getFloat("qty");
    limitPrice = adjustedLimitPrice = json.getFloat("limitPrice");
    stopPrice = adjustedAuxPrice = json.getFloat("stopPrice");
  }

  /** A new order of the legacy XML form: an element whose attributes are the keys of the JSON form. */
  public static MWOrder read(org.w3c.dom.Element e)
  {
    org.json.JSONObject json = new org.json.JSONObject();
    for (int i = 0; i < e.getAttributes().getLength(); i++)
      json.put(e.getAttributes().item(i).getNodeName(), e.getAttributes().item(i).getNodeValue());
    return new MWOrder(json);
  }

  @Override
  public java.util.List getNVPs()
  {
    return com.melsanex.common.Util.list(nvp("acctId", accountID), nvp("instr", getAcctInstrument()), nvp("action", action), nvp("type", type),
        nvp("tif", adjustedTif), nvp("qty", adjustedQuantity), nvp("limitPrice", adjustedLimitPrice, 0f), nvp("stopPrice", adjustedAuxPrice, 0f));
  }

  /** The instrument the order trades. */
  public MWInstrument getAcctInstrument() { return ticker.getInstrument(); }

  public boolean isBuy() { return action == OrderAction.BUY || action == OrderAction.BUY_TO_COVER; }
  public boolean isStop() { return type == OrderType.STP || type == OrderType.STPLMT; }
  /** True until the order was sent to the service. */
  public boolean isNew() { return status == null || status == OrderStatus.NEW; }
  public boolean isFilled() { return status == OrderStatus.FILLED; }
  public boolean isCancelled() { return status == OrderStatus.CANCELED; }
  public boolean isMarket() { return type == OrderType.MKT; }
  public boolean isLimit() { return type == OrderType.LMT || type == OrderType.STPLMT || type == OrderType.LIT; }
  /** True while the order can still be changed or cancelled: not filled, cancelled or rejected. */
  public boolean isModifiable() { return !isFilled() && !isCancelled() && !rejected; }

  /** Working at the service: sent, neither filled nor cancelled nor rejected. */
  public boolean isActive() { return !isNew() && isModifiable() && status != OrderStatus.EXPIRED && status != OrderStatus.FAILED; }

  /** The price that triggers the order: the stop price of a stop, else its limit price. */
  public float getTriggerPrice() { return isStop() ? (stopPrice != 0 ? stopPrice : adjustedAuxPrice) : (limitPrice != 0 ? limitPrice : adjustedLimitPrice); }

  public Account getAccount() { return com.melsanex.platform.service.AccountService.findAccount(accountID); }

  /** The time of the order's last change: its last fill, its date, or its creation. */
  public long getLastModified() { return Math.max(lastFillTime, Math.max(created, orderDate == null ? 0 : orderDate.getTime())); }

  /** The price that triggers the order as the user set it: the aux price of a stop, trail or MIT, else the limit price. */
  public float getAdjustedTriggerPrice()
  {
    return isStop() || type == OrderType.MIT || type == OrderType.TRAIL ? adjustedAuxPrice : adjustedLimitPrice;
  }

  public MWInstrument getInstrument() { return ticker.getInstrument(); }

  /** The order as the user knows it, e.g. in a message title. */
  public String getLabel() { return action + " " + com.melsanex.common.Util.toString(quantity) + " " + getAcctInstrument() + " " + type; }

  /** While events are off (a change made in several steps), the order's listeners hear nothing. */
  @Getter(lombok.AccessLevel.NONE) @Setter(lombok.AccessLevel.NONE) private volatile boolean eventsDisabled;
  public void disableEvents() { eventsDisabled = true; }
  public void enableEvents() { eventsDisabled = false; }

  @Override
  protected void firePropertyChange(String name, Object oldValue, Object newValue) { if (!eventsDisabled) super.firePropertyChange(name, oldValue, newValue); }

  /** The committed aux price: the stop price of a stop, the trail amount of a trail. */
  public float getAuxPrice() { return stopPrice; }
  public void setAuxPrice(float price) { stopPrice = price; }

  public void setRejectCode(String code) { rejectCode = code; }
  public void setRejectCode(int code) { rejectCode = Integer.toString(code); }

  public boolean isRejected() { return rejected; }

  /** No parent order is named. */
  public boolean isParentEmpty() { return parentId == null || parentId.isEmpty(); }

  /** Names an order (by original ID) attached to this one. */
  public void addChild(String origOrderId) { if (origOrderId != null) children.add(origOrderId); }

  /** The order that triggers this one once it fills (see OrderActions.attachChild), or null. */
  @Setter(lombok.AccessLevel.NONE) @Getter(lombok.AccessLevel.NONE) private MWOrder parentOrder;
  @Setter(lombok.AccessLevel.NONE) @Getter(lombok.AccessLevel.NONE) private final java.util.List<MWOrder> childOrders = new java.util.concurrent.CopyOnWriteArrayList<>();

  public MWOrder getParentOrder() { return parentOrder; }
  public boolean hasParent() { return parentOrder != null; }
  /** The orders this one triggers (the list itself). */
  public java.util.List<MWOrder> getChildOrders() { return childOrders; }

  /** Makes the order one that this order triggers. */
  public void attachChild(MWOrder child)
  {
    child.parentOrder = this;
    if (!childOrders.contains(child)) childOrders.add(child);
  }

  /** Whether the order may fill outside regular trading hours, as the user set it. */
  private boolean adjustedOutsideRTH;
  public MWOrder getLimitOrder() { return limitOrder; }
  public MWOrder getStopTrailOrder() { return stopTrailOrder; }
  public boolean isExitStep() { return false; }
  public void resolveClosingOrders() { }
  public boolean isPartiallyFilled() { return getFilled() > 0 && getFilled() < getQuantity(); }
  public boolean isOCO() { return false; }
  public java.awt.Color getGroupColor() { return null; }

  public void setAdjusted(boolean b)
  {
    boolean old = adjusted;
    adjusted = b;
    firePropertyChange("adjusted", old, b);
  }

  public void setStopLimitAdjusted(boolean b)
  {
    boolean old = stopLimitAdjusted;
    stopLimitAdjusted = b;
    firePropertyChange("stopLimitAdjusted", old, b);
  }

  /** Drops the changes not transmitted: the adjusted values become the order's own again. */
  public void revertChanges()
  {
    adjustedQuantity = quantity;
    adjustedLimitPrice = limitPrice;
    adjustedAuxPrice = stopPrice;
    adjustedTif = tif;
    adjustedGTD = GTD;
    adjustedOutsideRTH = outsideRTH;
    setAdjusted(false);
    setStopLimitAdjusted(false);
  }

  public void setOrderDate(Date date) { this.orderDate = date; }
  public void setOrderDate(long time) { this.orderDate = new Date(time); }

  /** As revertChanges: the order's own values (as the service has them) become the adjusted ones. */
  public void discardChanges() { revertChanges(); }

  /** Takes the adjusted values as the order's own. */
  public void commitChanges()
  {
    quantity = adjustedQuantity;
    limitPrice = adjustedLimitPrice;
    stopPrice = adjustedAuxPrice;
    tif = adjustedTif;
    GTD = adjustedGTD;
    outsideRTH = adjustedOutsideRTH;
  }

  /** A numeric property (quantity, adjustedQuantity, adjustedLimitPrice, adjustedAuxPrice, ...) as plain text; any other property as the bean gives it. */
  public String format(String property)
  {
    float v = switch (property)
    {
      case "quantity" -> quantity;
      case "adjustedQuantity" -> adjustedQuantity;
      case "limitPrice" -> limitPrice;
      case "adjustedLimitPrice" -> adjustedLimitPrice;
      case "stopPrice" -> stopPrice;
      case "adjustedAuxPrice" -> adjustedAuxPrice;
      case "filled" -> filled;
      case "avgFillPrice" -> avgFillPrice;
      default -> Float.NaN;
    };
    if (Float.isNaN(v)) return super.format(property);
    return new BigDecimal(Float.toString(v)).stripTrailingZeros().toPlainString();
  }

  @Override
  public String toString() { return action + " " + quantity + " " + getAcctInstrument() + " " + type + " " + status + " (" + orderId + ")"; }

  /** Fills in what the order leaves open from the instrument's defaults: quantity and time in force. */
  public void setFromDefaults()
  {
    MWInstrument inst = getAcctInstrument();
    if (inst != null)
    {
      if (quantity <= 0) quantity = inst.getDefaultQuantity();
      if (tif == null) tif = inst.getDefaultTIF();
    }
    // a new order transmits its adjusted values, which start as its own (as createOrder sets them)
    if (adjustedQuantity <= 0) adjustedQuantity = quantity;
    if (adjustedTif == null) adjustedTif = tif == null ? TIF.GTC : tif;
    if (adjustedLimitPrice <= 0) adjustedLimitPrice = limitPrice;
    if (adjustedAuxPrice <= 0) adjustedAuxPrice = stopPrice;
    if (tag == null || tag.isEmpty()) tag = OrderDirectory.genOrderTag();
    if (created <= 0) created = System.currentTimeMillis();
  }
}
