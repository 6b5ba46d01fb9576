package com.melsanex.platform.databean;

import javax.swing.SwingConstants;

import com.melsanex.platform.databean.cell.SACellFactory;

/**
 * Shared column definitions for trade tables. Each entry gives a key, a width, an alignment and,
 * where set, a cell factory and a value type.
 */
public interface Columns$Trade {
  public static TableColumnInfo TRADE_NO = new TableColumnInfo("tradeNumber", 60, SwingConstants.RIGHT, Integer.class);
  public static TableColumnInfo SYMBOL = new TableColumnInfo("symbol", 70, SwingConstants.LEFT);
  public static TableColumnInfo QUANTITY = new TableColumnInfo("quantity", 70, SwingConstants.RIGHT, Integer.class);
  public static TableColumnInfo REMAINING = new TableColumnInfo("remainingQuantity", 70, SwingConstants.RIGHT, Integer.class);
  public static TableColumnInfo ENTRY_PRICE = new TableColumnInfo("entryPrice", 80, SwingConstants.RIGHT, Double.class);
  public static TableColumnInfo EXIT_PRICE = new TableColumnInfo("exitPrice", 80, SwingConstants.RIGHT, Double.class);
  public static TableColumnInfo ENTRY_TIME = new TableColumnInfo("entryTime", 80, SwingConstants.RIGHT, Long.class);
  public static TableColumnInfo EXIT_TIME = new TableColumnInfo("exitTime", 80, SwingConstants.RIGHT, Long.class);
  /**
   * The P&L-style columns (NET_PNL, PNL, PIPS and the two cumulative P&L columns) are the only
   * ones here given an SACellFactory.
   */
  public static TableColumnInfo NET_PNL = new TableColumnInfo("netPnl", 80, SwingConstants.RIGHT, new SACellFactory(), Double.class);
  public static TableColumnInfo PNL = new TableColumnInfo("pnl", 80, SwingConstants.RIGHT, new SACellFactory(), Double.class);
  /**
   * Given only a key and a width, unlike every other column here.
   */
  public static TableColumnInfo CURRENCY = new TableColumnInfo("currency", 80);
  public static TableColumnInfo PIPS = new TableColumnInfo("pips", 80, SwingConstants.RIGHT, new SACellFactory(), Double.class);
  public static TableColumnInfo COMMISSION = new TableColumnInfo("commission", 80, SwingConstants.RIGHT, Double.class);
  public static TableColumnInfo POSITION = new TableColumnInfo("position", 80, SwingConstants.RIGHT, Integer.class);
  public static TableColumnInfo CUMULATIVE_PNL = new TableColumnInfo("cumulativePnl", 80, SwingConstants.RIGHT, new SACellFactory(), Double.class);
  public static TableColumnInfo CUMULATIVE_NET_PNL = new TableColumnInfo("cumulativeNetPnl", 80, SwingConstants.RIGHT, new SACellFactory(), Double.class);
  public static TableColumnInfo CUMULATIVE_COM = new TableColumnInfo("cumulativeCommission", 80, SwingConstants.RIGHT, Double.class);
  public static TableColumnInfo MAE = new TableColumnInfo("MAEPnl", 80, SwingConstants.RIGHT, Double.class);
  public static TableColumnInfo MFE = new TableColumnInfo("MFEPnl", 80, SwingConstants.RIGHT, Double.class);
  public static TableColumnInfo ETD = new TableColumnInfo("ETDPnl", 80, SwingConstants.RIGHT, Double.class);
  public static TableColumnInfo BARS = new TableColumnInfo("bars", 80, SwingConstants.RIGHT, Integer.class);
  public static TableColumnInfo MAX_PRICE = new TableColumnInfo("maxPrice", 80, SwingConstants.RIGHT, Double.class);
  public static TableColumnInfo MIN_PRICE = new TableColumnInfo("minPrice", 80, SwingConstants.RIGHT, Double.class);

  /**
   * Array order is the order callers get. Unlike ALL, this set holds POSITION, MAX_PRICE and
   * MIN_PRICE, and leaves out NET_PNL, PIPS, CUMULATIVE_NET_PNL and BARS.
   */
  public static TableColumnInfo TRADE_REPORT[] = new TableColumnInfo[] { TRADE_NO, SYMBOL, POSITION, QUANTITY, REMAINING, ENTRY_PRICE, EXIT_PRICE, ENTRY_TIME, EXIT_TIME, PNL, CURRENCY, CUMULATIVE_PNL, COMMISSION, CUMULATIVE_COM, MAX_PRICE, MIN_PRICE, MAE, MFE, ETD };

  /**
   * Both arrays hold the same instances. They must stay below the fields they list, because Java
   * rejects forward references in field initializers.
   */
  public static TableColumnInfo ALL[] = new TableColumnInfo[] { TRADE_NO, SYMBOL, QUANTITY, REMAINING, ENTRY_PRICE, EXIT_PRICE, ENTRY_TIME, EXIT_TIME, PNL, NET_PNL, CURRENCY, PIPS, COMMISSION, CUMULATIVE_PNL, CUMULATIVE_NET_PNL, CUMULATIVE_COM, MAE, MFE, ETD, BARS };
}
