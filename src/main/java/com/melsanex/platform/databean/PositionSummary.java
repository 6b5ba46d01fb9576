package com.melsanex.platform.databean;

import javax.swing.SwingConstants;

import com.melsanex.platform.databean.cell.PositionCellFactory;

/**
 * Each constant is one column, and the arrays below give the column order per list. A constant is
 * shared by reference by every array that holds it, so changing one column changes it in every
 * list.
 */
public interface PositionSummary {
  public static final TableColumnInfo ACCOUNT = new TableColumnInfo("accountName", 100, SwingConstants.LEFT, String.class);
  public static final TableColumnInfo ACCOUNT_CURRENCY = new TableColumnInfo("accountCurrency", 100, SwingConstants.CENTER, String.class);
  public static final TableColumnInfo QUANTITY = new TableColumnInfo("quantity", 90, SwingConstants.RIGHT, Integer.class);
  public static final TableColumnInfo AVG_PRICE = new TableColumnInfo("avgPrice", 90, SwingConstants.RIGHT, Integer.class);
  /**
   * Columns built with a PositionCellFactory each get their own new instance rather than a shared
   * one.
   */
  public static final TableColumnInfo PNL = new TableColumnInfo("pnl", 90, SwingConstants.RIGHT, new PositionCellFactory(), Double.class);
  public static final TableColumnInfo PIPS = new TableColumnInfo("pips", 70, SwingConstants.RIGHT, Double.class);
  public static final TableColumnInfo SYMBOL = new TableColumnInfo("symbolDisplay", 120, SwingConstants.LEFT, String.class);
  public static final TableColumnInfo AVG_BUY = new TableColumnInfo("buyPrice", 70, SwingConstants.RIGHT, Double.class);
  public static final TableColumnInfo BUY_QUANTITY = new TableColumnInfo("buyQuantity", 70, SwingConstants.RIGHT, Integer.class);
  public static final TableColumnInfo BUY_PNL = new TableColumnInfo("buyPnl", 80, SwingConstants.RIGHT, new PositionCellFactory(), Double.class);
  public static final TableColumnInfo AVG_SELL = new TableColumnInfo("sellPrice", 70, SwingConstants.RIGHT, Double.class);
  public static final TableColumnInfo SELL_QUANTITY = new TableColumnInfo("sellQuantity", 70, SwingConstants.RIGHT, Integer.class);
  public static final TableColumnInfo SELL_PNL = new TableColumnInfo("sellPnl", 80, SwingConstants.RIGHT, new PositionCellFactory(), Double.class);
  public static final TableColumnInfo BUY_PIPS = new TableColumnInfo("buyPips", 60, SwingConstants.RIGHT, Double.class);
  public static final TableColumnInfo SELL_PIPS = new TableColumnInfo("sellPips", 60, SwingConstants.RIGHT, Double.class);
  public static final TableColumnInfo CLOSE_BUY = new TableColumnInfo("closeBuyPrice", 80, SwingConstants.RIGHT, new PositionCellFactory(), Double.class);
  public static final TableColumnInfo CLOSE_SELL = new TableColumnInfo("closeSellPrice", 80, SwingConstants.RIGHT, new PositionCellFactory(), Double.class);
  public static final TableColumnInfo BID_PRICE = new TableColumnInfo("bidPrice", 60, SwingConstants.RIGHT, new PositionCellFactory(), Double.class);
  public static final TableColumnInfo ASK_PRICE = new TableColumnInfo("askPrice", 60, SwingConstants.RIGHT, new PositionCellFactory(), Double.class);
  public static final TableColumnInfo SPREAD = new TableColumnInfo("spread", 60, SwingConstants.RIGHT, new PositionCellFactory(), Double.class);
  public static final TableColumnInfo LAST_PRICE = new TableColumnInfo("lastPrice", 80, SwingConstants.RIGHT, new PositionCellFactory(), Double.class);
  public static final TableColumnInfo LAST_TIMESTAMP = new TableColumnInfo("lastTimestamp", 110, SwingConstants.RIGHT, Long.class);
  public static final TableColumnInfo CHANGE = new TableColumnInfo("change", 70, SwingConstants.RIGHT, new PositionCellFactory(), Double.class);
  public static final TableColumnInfo HIGH = new TableColumnInfo("high", 60, SwingConstants.RIGHT, Double.class);
  public static final TableColumnInfo LOW = new TableColumnInfo("low", 60, SwingConstants.RIGHT, Double.class);
  public static final TableColumnInfo ROLL = new TableColumnInfo("roll", 80, SwingConstants.RIGHT, Double.class);
  /**
   * CLOSE is built with only a name, a width and a cell factory, with no alignment and no value
   * type. It is the last column of every position list below.
   */
  public static final TableColumnInfo CLOSE = new TableColumnInfo("close", 65, new PositionCellFactory());


  public static final TableColumnInfo NET_STOP_TRAIL_PRICE = new TableColumnInfo("netStopTrailPrice", 70, SwingConstants.RIGHT, Double.class);
  public static final TableColumnInfo NET_STOP_PL = new TableColumnInfo("netStopOrderPL", 60, SwingConstants.RIGHT, new PositionCellFactory(), Double.class);
  public static final TableColumnInfo NET_LIMIT_PRICE = new TableColumnInfo("netLimitPrice", 70, SwingConstants.RIGHT, Double.class);
  public static final TableColumnInfo NET_LIMIT_PL = new TableColumnInfo("netLimitOrderPL", 60, SwingConstants.RIGHT, new PositionCellFactory(), Double.class);


  public static final TableColumnInfo SERVICE_NAME = new TableColumnInfo("serviceName", 100, SwingConstants.LEFT);
  public static final TableColumnInfo CONNECTION_NAME = new TableColumnInfo("connectionName", 100, SwingConstants.LEFT);


  /**
   * OANDA has 10 columns: account fields first, then symbol, quantity and price, then close
   * prices, P&L and pips.
   */
  public static final TableColumnInfo OANDA[] = { ACCOUNT, ACCOUNT_CURRENCY, SYMBOL, QUANTITY, AVG_PRICE, CLOSE_SELL, CLOSE_BUY, PNL, PIPS, CLOSE };
  /**
   * Same content as OANDA but a separate array, so editing one list leaves the other unchanged.
   */
  public static final TableColumnInfo SAXO_BANK[] = { ACCOUNT, ACCOUNT_CURRENCY, SYMBOL, QUANTITY, AVG_PRICE, CLOSE_SELL, CLOSE_BUY, PNL, PIPS, CLOSE };
  /**
   * CQG adds live quote columns (bid, ask, spread, last, change, high, low) after PNL, for 14
   * columns in all.
   */
  public static final TableColumnInfo CQG[] = { ACCOUNT, SYMBOL, QUANTITY, AVG_PRICE, PNL, BID_PRICE, ASK_PRICE, SPREAD, LAST_PRICE, LAST_TIMESTAMP,
      CHANGE, HIGH, LOW, CLOSE };
  /**
   * FXCM sell columns sit left of CLOSE_BUY and CLOSE_SELL, and buy columns mirror them on the
   * right in reverse order. Totals, ROLL and CLOSE follow, 16 columns in all.
   */
  public static final TableColumnInfo FXCM[] = { ACCOUNT, SYMBOL, SELL_PNL, SELL_PIPS, SELL_QUANTITY, AVG_SELL, CLOSE_BUY, CLOSE_SELL, AVG_BUY,
      BUY_QUANTITY, BUY_PNL, BUY_PIPS, PNL, PIPS, ROLL, CLOSE };
  
  /**
   * FXCM_NET drops SELL_PIPS, BUY_PIPS and ROLL from FXCM and adds the four net stop/limit columns
   * before CLOSE. That gives 17 columns.
   */
  public static final TableColumnInfo FXCM_NET[] = { ACCOUNT, SYMBOL, SELL_PNL, SELL_QUANTITY, AVG_SELL, CLOSE_BUY, CLOSE_SELL, AVG_BUY,
      BUY_QUANTITY, BUY_PNL, PNL, PIPS, NET_STOP_TRAIL_PRICE, NET_STOP_PL, NET_LIMIT_PRICE, NET_LIMIT_PL, CLOSE };
}
