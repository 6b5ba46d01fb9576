package com.melsanex.platform.service.srvc;

import java.util.List;

/** The ticks a broker delegate's request gave, or why it failed. */
public class TimeAndSalesResult extends BrokerResult<List>
{
  public TimeAndSalesResult(List ticks) { super(ticks, null, true); }
  public TimeAndSalesResult(String error) { super(null, error, false); }
}
