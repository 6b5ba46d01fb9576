package com.melsanex.platform.service.srvc;

import java.util.List;

/** The bars a broker delegate's request gave, or why it failed. */
public class BarsResult extends BrokerResult<List>
{
  public BarsResult(List bars) { super(bars, null, true); }
  public BarsResult(String error) { super(null, error, false); }
}
