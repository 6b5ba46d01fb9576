package com.t4login.definitions.priceconversion;

import com.t4login.api.Market;

/** Stands in for the T4 (CTS) Java SDK type of this name: only the members the platform calls. */
public class PriceFormat
{
  public static double convertPriceToRealDecimal(Price price, Market market) { return price.value(market.getDecimals()); }

  /** The price nearest the value, in the market's units. */
  public static Price convertRealDecimalToPrice(double value, Market market)
  {
    return new Price(Math.round(value * Math.pow(10, market.getDecimals())), market.getDecimals());
  }
}
