package com.t4login.definitions.priceconversion;

import com.t4login.api.Market;
import com.t4login.api.chartdata.ChartDataReader;

/** Stands in for the T4 (CTS) Java SDK type of this name: only the members the platform calls. */
public class Price
{
  /** The price in units of 10^-decimals; decimals < 0: the units of the market it is used with. */
  final long units;
  final int decimals;

  public Price(int units) { this(units, -1); }

  public Price(long units, int decimals)
  {
    this.units = units;
    this.decimals = decimals;
  }

  public long getUnits() { return units; }

  /** The real decimal value; a price of unknown scale gives its units. */
  public double getDoubleValue() { return decimals < 0 ? units : units / Math.pow(10, decimals); }

  double value(int marketDecimals) { return units / Math.pow(10, decimals < 0 ? marketDecimals : decimals); }

  /** The price of the number of the market's minimum increments. */
  public static Price fromIncrements(Market m, int n) { return new Price((long) n * m.getTickUnits(), m.getDecimals()); }

  /** The price whose value (per one contract at one point) is the cash amount. */
  public static Price fromCash(Market m, double cash) { return PriceFormat.convertRealDecimalToPrice(cash / m.getPointValue(), m); }

  /** The cash value of the price in the chart data's market. */
  public double toCash(ChartDataReader.State state) { return value(state.getMinPriceIncrement().decimals) * state.getPointValue(); }

  @Override
  public boolean equals(Object o) { return o instanceof Price p && p.getDoubleValue() == getDoubleValue() && (p.decimals < 0) == (decimals < 0); }

  @Override
  public int hashCode() { return Double.hashCode(getDoubleValue()); }

  @Override
  public String toString() { return String.valueOf(getDoubleValue()); }
}
