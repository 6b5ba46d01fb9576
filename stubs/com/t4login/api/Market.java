/*
 * Reads contract details from a local definition table rather than from server data, and has no
 * options: getStrikePrice gives null for every market.
 */
package com.t4login.api;

import com.t4login.datetime.NDateTime;
import com.t4login.definitions.priceconversion.Price;

import standin.t4.T4Exchange;

/** Stands in for the T4 (CTS) Java SDK type of this name: only the members the platform calls. */
public class Market
{
  public final Contract Contract;
  private final T4Exchange.ContractDef def;
  private final String marketID;
  private final long lastTradingDay;

  public Market(T4Exchange.ContractDef def, String marketID, long lastTradingDay)
  {
    this.def = def;
    this.Contract = new Contract(def.exchange(), def.id(), def.description());
    this.marketID = marketID;
    this.lastTradingDay = lastTradingDay;
  }

  public String getMarketID() { return marketID; }
  public String getExchangeID() { return def.exchange(); }
  public String getContractID() { return def.id(); }
  public String getDescription() { return def.description() + " " + marketID.substring(marketID.indexOf('(') + 1, marketID.indexOf(')')); }
  public Price getMinPriceIncrement() { return new Price(def.tick(), def.decimals()); }
  public double getTickValue() { return def.tickValue(); }
  public NDateTime getLastTradingDate() { return NDateTime.fromEpochMS(lastTradingDay); }
  public Price getStrikePrice() { return null; }

  public int getDecimals() { return def.decimals(); }
  public int getTickUnits() { return def.tick(); }
  /** The value of one point of price per contract. */
  public double getPointValue() { return def.tickValue() / getMinPriceIncrement().getDoubleValue(); }
}
