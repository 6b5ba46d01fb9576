/*
 * Records one fill of an order with its instrument, account, order, time, side, quantity and
 * price, and serves it as a row of the trade history table through getProperty and format.
 * Executions.register makes each one, since the constructor is package-private, and keeps it under
 * its execution ID. setId and Executions.rekey change that ID and that key together.
 */
package com.melsanex.platform.databean;

import com.melsanex.platform.common.Enums.OrderAction;

import lombok.Getter;

/** A fill of an order. */
@Getter
public class Execution implements model.TableRow
{
  private final MWInstrument MWInstrument;
  private final String accountID, orderID;
  /**
   * Not final: setId replaces the execution ID when the service gives the fill its own.
   */
  private String executionID, transId;
  private final long time;
  private final OrderAction action;
  private final float quantity, price;
  private float commission;

  Execution(MWInstrument instrument, String executionID, String accountID, String orderID, long time, OrderAction action, float quantity, float price, float commission)
  {
    this.MWInstrument = instrument;
    this.executionID = executionID;
    this.accountID = accountID;
    this.orderID = orderID;
    this.time = time;
    this.action = action;
    this.quantity = quantity;
    this.price = price;
    this.commission = commission;
  }

  public MWInstrument getInstrument() { return MWInstrument; }
  public String getAccountId() { return accountID; }
  public String getId() { return executionID; }

  /** The fill takes the ID the service gave it later (its transaction ID), and is kept under it. */
  public void setId(String id)
  {
    // The current ID goes to rekey as the old key, so the assignment below must come after this
    // call; rekey moves the fill only if its account map holds this same fill under that ID.
    Executions.rekey(this, executionID, id);
    executionID = id;
  }

  public void setTransId(String transId) { this.transId = transId; }
  public void setCommission(double commission) { this.commission = (float) commission; }

  // As a row of the trade history table (Columns.Execution)
  @Override
  public Object getProperty(String property)
  {
    switch (property)
    {
      case "id": return executionID;
      case "symbol": return MWInstrument == null ? null : MWInstrument.getSymbolDisplay();
      case "time": return time;
      case "action": return action;
      case "quantity": return quantity;
      case "avgPrice": return price;
      case "commission": return commission;
      default: return null;
    }
  }

  @Override
  public String format(String property)
  {
    Object v = getProperty(property);
    if (v == null) return "";
    if ("time".equals(property)) return com.melsanex.common.Util.formatMMDDYYYYHHMMSS(time);
    // Prices are formatted to the instrument's minimum tick; quantity and commission take the
    // plain float format below.
    if ("avgPrice".equals(property) && MWInstrument != null) return com.melsanex.common.Util.formatDouble(price, MWInstrument.getMinTick());
    if (v instanceof Float f) return com.melsanex.common.Util.formatDouble(f);
    return v.toString();
  }

  /** A fill does not change. */
  @Override
  public void addPropertyChangeListener(java.beans.PropertyChangeListener l) { }

  @Override
  public void removePropertyChangeListener(java.beans.PropertyChangeListener l) { }
}
