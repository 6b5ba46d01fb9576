/*
 * Declares the four columns of a strategy metrics table: a left-aligned String metric name, then
 * three right-aligned Double columns for all, long and short trades.
 */
package com.melsanex.platform.databean;

import javax.swing.SwingConstants;

public interface StrategyMetrics {
  public static TableColumnInfo METRIC = new TableColumnInfo("metric", 60, SwingConstants.LEFT, String.class);
  public static TableColumnInfo ALL_TRADES = new TableColumnInfo("allTrades", 60, SwingConstants.RIGHT, Double.class);
  public static TableColumnInfo LONG_TRADES = new TableColumnInfo("longTrades", 60, SwingConstants.RIGHT, Double.class);
  public static TableColumnInfo SHORT_TRADES = new TableColumnInfo("shortTrades", 60, SwingConstants.RIGHT, Double.class);

  /**
   * Holds the four columns in declaration order, metric first, for code that needs them together.
   */
  public static TableColumnInfo[] ALL = { METRIC, ALL_TRADES, LONG_TRADES, SHORT_TRADES };
}
