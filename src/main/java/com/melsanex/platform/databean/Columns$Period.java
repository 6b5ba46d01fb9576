package com.melsanex.platform.databean;

import com.melsanex.platform.databean.cell.SACellFactory;

/**
 * Columns for per-period performance rows. The fields are declared without public, but like all
 * interface fields they are still public static final.
 */
public interface Columns$Period
{
  static final TableColumnInfo PERIOD = new TableColumnInfo("period", 80, 2);
  /**
   * Only NET_PROFIT, GROSS_PROFIT, GROSS_LOSS and AVG_TRADE get an SACellFactory. The other
   * columns pass just a value class, and PERIOD passes neither.
   */
  static final TableColumnInfo NET_PROFIT = new TableColumnInfo("netProfit", 80, 4, new SACellFactory(), Double.class);
  static final TableColumnInfo GROSS_PROFIT = new TableColumnInfo("grossProfit", 80, 4, new SACellFactory(), Double.class);
  static final TableColumnInfo GROSS_LOSS = new TableColumnInfo("grossLoss", 80, 4, new SACellFactory(), Double.class);
  static final TableColumnInfo NUMBER_OF_TRADES = new TableColumnInfo("totalTrades", 80, 4, Integer.class);
  static final TableColumnInfo PERCENT_WINNNING_TRADES = new TableColumnInfo("percentWinningTrades", 80, 4, Double.class);
  static final TableColumnInfo AVG_TRADE = new TableColumnInfo("avgTrade", 80, 4, new SACellFactory(), Double.class);
  static final TableColumnInfo AVG_WINNING_TRADE = new TableColumnInfo("avgWinningTrade", 80, 4, Double.class);
  static final TableColumnInfo AVG_LOSING_TRADE = new TableColumnInfo("avgLosingTrade", 80, 4, Double.class);
  static final TableColumnInfo LARGEST_WINNING_TRADE = new TableColumnInfo("largestWinningTrade", 80, 4, Double.class);
  static final TableColumnInfo LARGEST_LOSING_TRADE = new TableColumnInfo("largestLosingTrade", 80, 4, Double.class);
  static final TableColumnInfo MFE = new TableColumnInfo("MFE", 80, 4, Double.class);
  static final TableColumnInfo MAE = new TableColumnInfo("MAE", 80, 4, Double.class);
  static final TableColumnInfo ETD = new TableColumnInfo("ETD", 80, 4, Double.class);
  static final TableColumnInfo PERCENT_OF_TRADES = new TableColumnInfo("percentOfTrades", 80, 4, Double.class);

  /**
   * ALL lists every column once, in declaration order. A new column appears here only if it is
   * added to this array below its own declaration.
   */
  static final TableColumnInfo[] ALL = {
      PERIOD,
      NET_PROFIT, GROSS_PROFIT, GROSS_LOSS,
      NUMBER_OF_TRADES, PERCENT_WINNNING_TRADES,
      AVG_TRADE, AVG_WINNING_TRADE, AVG_LOSING_TRADE,
      LARGEST_WINNING_TRADE, LARGEST_LOSING_TRADE,
      MFE, MAE, ETD, PERCENT_OF_TRADES
  };
}
