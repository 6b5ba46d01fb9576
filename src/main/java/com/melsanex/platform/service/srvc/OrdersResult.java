package com.melsanex.platform.service.srvc;

import java.util.List;

/** The orders a broker delegate's request gave, or why it failed. */
public class OrdersResult extends BrokerResult<List>
{
  public OrdersResult(List orders) { super(orders, null, true); }
  public OrdersResult(String error) { super(null, error, false); }
}
