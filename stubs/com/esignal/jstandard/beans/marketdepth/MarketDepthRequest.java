package com.esignal.jstandard.beans.marketdepth;

/** Stand-in for the eSignal Java SDK (com.esignal.jstandard), which no registry serves: only what the platform calls. */
public abstract class MarketDepthRequest
{
  public enum eDEPTH_TYPE
  {
    DEFAULT;
    public int getCode() { return ordinal(); }
  }

  public enum eDEPTH_FILTER
  {
    DEFAULT;
    public int getCode() { return ordinal(); }
  }

  public enum eDEPTH_SOURCE
  {
    DEFAULT, NASDAQ, NYSE, BT, ARCA, TSE, TSX, LSIN, CBOT, CME, COMEX, NYMEX, EURONEXT_EQUITY;
    public int getCode() { return ordinal(); }
  }

  private final String symbol;
  private final long id;

  protected MarketDepthRequest(String symbol, long id)
  {
    this.symbol = symbol;
    this.id = id;
  }

  public String getSymbol() { return symbol; }
  public long getId() { return id; }
}
