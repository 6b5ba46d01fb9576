package com.melsanex.platform.service;

import com.melsanex.common.MWException;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.service.srvc.BaseService;

/** Works one order with the service that trades it: places, modifies and cancels it. */
public class BaseOrderHandler
{
  protected final BaseService service;
  protected final MWOrder order;

  public BaseOrderHandler(BaseService service, MWOrder order)
  {
    this.service = service;
    this.order = order;
  }

  public MWOrder getOrder() { return order; }

  public void submit() throws MWException { service.placeOrder(order); }

  public void modify() throws MWException { service.modifyOrder(order); }

  public void cancel() { service.cancelOrder(order); }
}
