package com.melsanex.platform.service.srvc;

import java.util.List;

/** The instruments a broker delegate's request gave, or why it failed. */
public class SearchResult extends BrokerResult<List>
{
  public SearchResult(List instruments) { super(instruments, null, true); }
  public SearchResult(String error) { super(null, error, false); }
}
