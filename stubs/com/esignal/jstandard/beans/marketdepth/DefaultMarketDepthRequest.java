package com.esignal.jstandard.beans.marketdepth;

/** Stand-in for the eSignal Java SDK (com.esignal.jstandard), which no registry serves: only what the platform calls. */
public class DefaultMarketDepthRequest extends MarketDepthRequest
{
  /** The source, type and filter are codes of the eDEPTH_ enums; the stand-in serves one book whatever they are. */
  public DefaultMarketDepthRequest(String symbol, long id, int source, int type, int filter, boolean modifyable)
  {
    super(symbol, id);
  }
}
