package com.melsanex.platform.common;

import com.melsanex.common.MWException;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.service.AccountService;

/** What the user does to an order, sent through the service that holds the order's account. */
public class OrderActions
{
  /** Sends the order: a new one is placed, a changed one is modified; the change marks are cleared. */
  public static void transmitOrder(MWOrder order) throws MWException
  {
    if (order.isNew()) AccountService.placeOrder(order, null);
    else AccountService.modifyOrder(order);
    order.setAdjusted(false);
    order.setStopLimitAdjusted(false);
  }

  public static void cancelOrder(MWOrder order) throws MWException { AccountService.cancelOrder(order); }

  /** Makes the child an order that the parent triggers once it fills. */
  public static void attachChild(MWOrder parent, MWOrder child) { parent.attachChild(child); }

  /** Orders here carry no exit strategy: there is none to take off. */
  public static void removeExitStrategy(MWOrder order) { }

  /** Opens the order's ticket. */
  public static void editOrder(MWOrder order) { new app.trading.OrderDialog(order).show(); }

  /** Cancels every working order. */
  public static void cancelAll(controls.ColumnMenuItemSource ctx)
  {
    for (MWOrder o : com.melsanex.platform.databean.OrderDirectory.getOpenOrders()) cancelQuietly(o);
  }

  /** Cancels the working orders of the instrument, of the account when one is given. */
  public static void cancelAllForInstrument(com.melsanex.platform.databean.MWInstrument instr, com.melsanex.platform.databean.Account account, controls.ColumnMenuItemSource ctx)
  {
    for (MWOrder o : com.melsanex.platform.databean.OrderDirectory.getCancellableOrders(instr))
      if (account == null || account.getAccountID().equals(o.getAccountID())) cancelQuietly(o);
  }

  // ---- the trading panels (order book, DOM) ----

  /** The working orders of the account (and its sub-accounts) in the instrument; any account or instrument when null. */
  public static java.util.List<MWOrder> getOpenOrders(com.melsanex.platform.databean.MWInstrument instrument, com.melsanex.platform.databean.Account account)
  {
    java.util.List<MWOrder> list = new java.util.ArrayList<>();
    for (MWOrder o : com.melsanex.platform.databean.OrderDirectory.getAllOrders()) {
      if (!o.isActive()) continue;
      if (instrument != null && !com.melsanex.common.Util.compare(o.getAcctInstrument().getKey(), instrument.getKey())) continue;
      if (account != null && (o.getAccount() == null ? !account.getAccountID().equals(o.getAccountID()) : o.getAccount().getLeadAccount() != account.getLeadAccount())) continue;
      list.add(o);
    }
    return list;
  }

  /** The orders a cancel would reach: the working ones. */
  public static java.util.List<MWOrder> getCancellable(com.melsanex.platform.databean.MWInstrument instrument, com.melsanex.platform.databean.Account account) { return getOpenOrders(instrument, account); }

  /** Cancels the account's working orders in the instrument, off the UI thread; a failure is shown by the panel. */
  public static void cancelAll(com.melsanex.platform.databean.MWInstrument instrument, com.melsanex.platform.databean.Account account, controls.ColumnMenuItemSource ctx)
  {
    java.util.List<MWOrder> orders = getCancellable(instrument, account);
    if (!orders.isEmpty()) ctx.runAction(() -> { for (MWOrder o : orders) cancelOrder(o); });
  }

  /** Cancels the account's working orders in the instrument and closes its position there. */
  public static void flattenAll(com.melsanex.platform.databean.MWInstrument instrument, com.melsanex.platform.databean.Account account, controls.ColumnMenuItemSource ctx)
  {
    java.util.List<MWOrder> orders = getCancellable(instrument, account);
    ctx.runAction(() -> {
      for (MWOrder o : orders) cancelOrder(o);
      AccountService.flatten(account, instrument, false, null);
    });
  }

  /** Moves a working order to another price: its stop price for a stop, else its limit price. */
  public static void moveOrder(MWOrder order, float price, controls.ColumnMenuItemSource ctx)
  {
    if (order.isStop()) order.setAdjustedAuxPrice(price);
    else order.setAdjustedLimitPrice(price);
    order.setAdjustedQuantity(order.getQuantity() - order.getFilled());
    order.setAdjustedTif(order.getTif());
    AccountService.modifyOrder(order);
  }

  private static void cancelQuietly(MWOrder o)
  {
    try
    {
      cancelOrder(o);
    }
    catch (MWException ex)
    {
      com.melsanex.common.Util.log.warning("Unable to cancel " + o + ": " + ex.getMessage());
    }
  }
}
