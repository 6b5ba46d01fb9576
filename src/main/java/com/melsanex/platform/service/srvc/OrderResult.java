package com.melsanex.platform.service.srvc;

import model.OrderInfo;

/** The order as a broker delegate took it, or why it refused it. */
public class OrderResult extends BrokerResult<OrderInfo>
{
  public OrderResult(OrderInfo order) { super(order, null, true); }
  public OrderResult(String error) { super(null, error, false); }
}
