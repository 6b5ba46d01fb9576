package com.melsanex.platform.databean;

import javax.swing.SwingConstants;

import com.melsanex.platform.databean.cell.TradeHistoryCellFactory;

/**
 * Execution-history columns, with one array per connection type that picks which columns it shows
 * and in what order.
 */
public interface Columns$TradeHistory {
  public static TableColumnInfo ACCOUNT = new TableColumnInfo("accountName", 100, SwingConstants.LEFT, String.class);
  public static TableColumnInfo ACCOUNT_CURRENCY = new TableColumnInfo("accountCurrency", 100, SwingConstants.CENTER, String.class);
  public static TableColumnInfo TICKET = new TableColumnInfo("ticket", 100, SwingConstants.LEFT, String.class);
  public static TableColumnInfo ORDER_ID = new TableColumnInfo("orderId", 100, SwingConstants.LEFT, String.class);
  public static TableColumnInfo TRANS_ID = new TableColumnInfo("transId", 100, SwingConstants.LEFT, String.class);
  public static TableColumnInfo UNDERLYING = new TableColumnInfo("underlying", 100, SwingConstants.LEFT);
  /**
   * Named SYMBOL but reads the "symbolDisplay" key. At 160 it is also wider than the other text
   * columns.
   */
  public static TableColumnInfo SYMBOL = new TableColumnInfo("symbolDisplay", 160, SwingConstants.LEFT);
  public static TableColumnInfo EXCHANGE = new TableColumnInfo("exchange", 90, SwingConstants.LEFT);
  public static TableColumnInfo EXEC_TIME = new TableColumnInfo("execTime", 160, SwingConstants.RIGHT, Long.class);
  public static TableColumnInfo ACTION = new TableColumnInfo("action", 80, SwingConstants.LEFT);
  public static TableColumnInfo QUANTITY = new TableColumnInfo("quantity", 70, SwingConstants.RIGHT, Integer.class);
  public static TableColumnInfo ENTRY = new TableColumnInfo("entry", 100, SwingConstants.CENTER);
  public static TableColumnInfo PRICE = new TableColumnInfo("price", 100, SwingConstants.RIGHT, Double.class);
  /**
   * PNL is the only column in this file with a cell factory.
   */
  public static TableColumnInfo PNL = new TableColumnInfo("pnl", 100, SwingConstants.RIGHT, new TradeHistoryCellFactory(), Double.class);
  public static TableColumnInfo COMMISSION = new TableColumnInfo("commission", 100, SwingConstants.RIGHT, Double.class);
  public static TableColumnInfo BALANCE = new TableColumnInfo("balance", 100, SwingConstants.RIGHT, Double.class);
  public static TableColumnInfo CONFIRM_NUMBER = new TableColumnInfo("confirmNumber", 80, SwingConstants.RIGHT);

  public static TableColumnInfo SERVICE_NAME = new TableColumnInfo("serviceName", 100, SwingConstants.LEFT);
  public static TableColumnInfo CONNECTION_NAME = new TableColumnInfo("connectionName", 100, SwingConstants.LEFT);

  /**
   * Every set starts with ACCOUNT and keeps EXEC_TIME, ACTION, QUANTITY and PRICE in that relative
   * order. Like the constants, these arrays must stay below the fields they reference.
   */
  public static TableColumnInfo FOREX[] = new TableColumnInfo[] { ACCOUNT, TICKET, SYMBOL, EXEC_TIME, ACTION, QUANTITY, PRICE, CONFIRM_NUMBER };
  public static TableColumnInfo GFX[] = new TableColumnInfo[] { ACCOUNT, ACCOUNT_CURRENCY, TICKET, SYMBOL, EXEC_TIME, ACTION, QUANTITY, PRICE, PNL };
  public static TableColumnInfo RITHMIC[] = new TableColumnInfo[] { ACCOUNT, UNDERLYING, SYMBOL, EXCHANGE, EXEC_TIME, ACTION, QUANTITY, PRICE };
  public static TableColumnInfo TK[] = new TableColumnInfo[] { ACCOUNT, UNDERLYING, SYMBOL, EXCHANGE, EXEC_TIME, ACTION, QUANTITY, PRICE, PNL, COMMISSION };
  public static TableColumnInfo OEC[] = new TableColumnInfo[] { ACCOUNT, UNDERLYING, SYMBOL, EXCHANGE, EXEC_TIME, ACTION, QUANTITY, PRICE, COMMISSION };
  /**
   * SAXO_BANK repeats this exact list in its own array, so either one can change without affecting
   * the other.
   */
  public static TableColumnInfo OANDA[] = new TableColumnInfo[] { ACCOUNT, ACCOUNT_CURRENCY, TICKET, SYMBOL, EXEC_TIME, ACTION, QUANTITY, PRICE, PNL, BALANCE };
  public static TableColumnInfo SAXO_BANK[] = new TableColumnInfo[] { ACCOUNT, ACCOUNT_CURRENCY, TICKET, SYMBOL, EXEC_TIME, ACTION, QUANTITY, PRICE, PNL, BALANCE };
  public static TableColumnInfo CQG[] = new TableColumnInfo[] { ACCOUNT, UNDERLYING, SYMBOL, EXEC_TIME, ACTION, QUANTITY, PRICE };
  public static TableColumnInfo IB[] = new TableColumnInfo[] { ACCOUNT, TICKET, UNDERLYING, SYMBOL, EXCHANGE, EXEC_TIME, ACTION, QUANTITY, PRICE };
  public static TableColumnInfo SIM[] = new TableColumnInfo[] { ACCOUNT, TICKET, SYMBOL, EXEC_TIME, ACTION, QUANTITY, PRICE, COMMISSION };

  /**
   * BINANCE, COINBASE and KRAKEN are identical but separate arrays. All three add ORDER_ID after
   * TICKET.
   */
  public static TableColumnInfo BINANCE[] = new TableColumnInfo[] { ACCOUNT, TICKET, ORDER_ID, SYMBOL, EXEC_TIME, ACTION, QUANTITY, PRICE, COMMISSION };
  public static TableColumnInfo COINBASE[] = new TableColumnInfo[] { ACCOUNT, TICKET, ORDER_ID, SYMBOL, EXEC_TIME, ACTION, QUANTITY, PRICE, COMMISSION };
  public static TableColumnInfo KRAKEN[] = new TableColumnInfo[] { ACCOUNT, TICKET, ORDER_ID, SYMBOL, EXEC_TIME, ACTION, QUANTITY, PRICE, COMMISSION };

  public static TableColumnInfo TDA[] = new TableColumnInfo[] { ACCOUNT, TICKET, UNDERLYING, SYMBOL, EXEC_TIME, ACTION, QUANTITY, PRICE, COMMISSION };
  public static TableColumnInfo DITTO_TRADE[] = new TableColumnInfo[] { ACCOUNT, TICKET, UNDERLYING, SYMBOL, EXEC_TIME, ACTION, QUANTITY, PRICE };
  /**
   * FXCM is the only set with ENTRY, which sits between QUANTITY and PRICE.
   */
  public static TableColumnInfo FXCM[] = new TableColumnInfo[] { ACCOUNT, TICKET, ORDER_ID, SYMBOL, EXEC_TIME, ACTION, QUANTITY, ENTRY, PRICE, PNL };
  /**
   * TS, QT and DW share one column list, each in its own array.
   */
  public static TableColumnInfo TS[] = new TableColumnInfo[] { ACCOUNT, TICKET, UNDERLYING, SYMBOL, EXCHANGE, EXEC_TIME, ACTION, QUANTITY, PRICE };
  public static TableColumnInfo QT[] = new TableColumnInfo[] { ACCOUNT, TICKET, UNDERLYING, SYMBOL, EXCHANGE, EXEC_TIME, ACTION, QUANTITY, PRICE };
  public static TableColumnInfo DW[] = new TableColumnInfo[] { ACCOUNT, TICKET, UNDERLYING, SYMBOL, EXCHANGE, EXEC_TIME, ACTION, QUANTITY, PRICE };
}
