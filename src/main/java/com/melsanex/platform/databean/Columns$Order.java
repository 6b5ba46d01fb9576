package com.melsanex.platform.databean;

import com.melsanex.platform.databean.cell.OrderCellFactory;

import java.util.Date;

/**
 * Column definitions for order tables, followed by named column sets. The sets share the same
 * TableColumnInfo instances, so a change to one column shows up in every set that lists it. The
 * arrays are public and writable, so storing into one changes it for every reader.
 */
public interface Columns$Order
{
  /**
   * Every column builds its own OrderCellFactory; no factory instance is shared between columns.
   */
  public static final TableColumnInfo ACCOUNT_NAME = new TableColumnInfo("accountName", 60, 2, new OrderCellFactory());
  public static final TableColumnInfo TICKET = new TableColumnInfo("ticket", 90, 2, new OrderCellFactory());
  public static final TableColumnInfo SYMBOL = new TableColumnInfo("symbolDisplay", 70, 2, new OrderCellFactory());
  public static final TableColumnInfo EXCHANGE = new TableColumnInfo("exchange", 75, 2, new OrderCellFactory());
  public static final TableColumnInfo TRADE_ROUTE = new TableColumnInfo("tradeRoute", 90, 2, new OrderCellFactory());

  /**
   * The five-argument form adds a value class: Date here, Integer for counts, Double for prices
   * and P/L. Columns built without one, such as EXPIRES or STATUS, pass none.
   */
  public static final TableColumnInfo ORDER_DATE = new TableColumnInfo("orderDate", 80, 4, new OrderCellFactory(), Date.class);
  /**
   * The key string need not match the constant name. EXPIRES reads "adjustedExpires" and QUANTITY
   * reads "adjustedQuantity".
   */
  public static final TableColumnInfo EXPIRES = new TableColumnInfo("adjustedExpires", 75, 0, new OrderCellFactory());
  public static final TableColumnInfo ACTION = new TableColumnInfo("action", 60, 0, new OrderCellFactory());
  public static final TableColumnInfo QUANTITY = new TableColumnInfo("adjustedQuantity", 60, 4, new OrderCellFactory(), Integer.class);
  public static final TableColumnInfo TYPE = new TableColumnInfo("type", 60, 0, new OrderCellFactory());

  public static final TableColumnInfo ORDER_PRICE = new TableColumnInfo("orderPrice", 70, 4, new OrderCellFactory(), Double.class);
  public static final TableColumnInfo TRIGGER_PRICE = new TableColumnInfo("adjustedTriggerPrice", 70, 4, new OrderCellFactory(), Double.class);
  public static final TableColumnInfo LIMIT_PRICE = new TableColumnInfo("adjustedLimitPrice", 70, 4, new OrderCellFactory(), Double.class);
  public static final TableColumnInfo STOP_TRAIL_PRICE = new TableColumnInfo("stopTrailOrderPrice", 70, 4, new OrderCellFactory(), Double.class);
  public static final TableColumnInfo STOP_PL = new TableColumnInfo("stopOrderPL", 60, 4, new OrderCellFactory(), Double.class);
  public static final TableColumnInfo LIMIT_ORDER_PRICE = new TableColumnInfo("limitOrderPrice", 70, 4, new OrderCellFactory(), Double.class);
  public static final TableColumnInfo LIMIT_PL = new TableColumnInfo("limitOrderPL", 60, 4, new OrderCellFactory(), Double.class);
  public static final TableColumnInfo COMMISSION = new TableColumnInfo("commission", 60, 4, new OrderCellFactory(), Double.class);
  public static final TableColumnInfo FILL_PRICE = new TableColumnInfo("avgFillPrice", 60, 4, new OrderCellFactory(), Double.class);
  public static final TableColumnInfo REMAINING = new TableColumnInfo("remaining", 60, 4, new OrderCellFactory(), Integer.class);
  public static final TableColumnInfo FILL_QTY = new TableColumnInfo("filled", 60, 4, new OrderCellFactory(), Integer.class);
  /**
   * ORDER_DATE is typed as Date, but the last fill time is typed as Long.
   */
  public static final TableColumnInfo FILL_TIME = new TableColumnInfo("lastFillTime", 80, 4, new OrderCellFactory(), Long.class);
  public static final TableColumnInfo STATUS = new TableColumnInfo("status", 60, 4, new OrderCellFactory());
  public static final TableColumnInfo GROUP_COLOR = new TableColumnInfo("groupColor", 60, 4, new OrderCellFactory());
  public static final TableColumnInfo SERVICE_NAME = new TableColumnInfo("serviceName", 100, 2, new OrderCellFactory());
  public static final TableColumnInfo CONNECTION_NAME = new TableColumnInfo("connectionName", 100, 2, new OrderCellFactory());
  public static final TableColumnInfo TRADE_ID = new TableColumnInfo("tradeId", 100, 2, new OrderCellFactory());
  public static final TableColumnInfo CHAIN_ID = new TableColumnInfo("chainId", 100, 2, new OrderCellFactory());
  // used by the OCO column sets
  public static final TableColumnInfo SYMBOL2 = new TableColumnInfo("symbolDisplay2", 70, 2, new OrderCellFactory());

  /**
   * The sets must stay below the columns they list. An interface field initializer may not name a
   * later field by its simple name. FXCM, FOREX, TK, CQG, SIM and TRADIER hold the same 18 columns
   * in the same order, and an edit to one is not carried to the others.
   */
  public static final TableColumnInfo[] FXCM = new TableColumnInfo[] {
      ACCOUNT_NAME,
      TICKET,
      SYMBOL,
      ORDER_DATE,
      EXPIRES,
      ACTION,
      QUANTITY,
      TYPE,
      ORDER_PRICE,
      STOP_TRAIL_PRICE,
      STOP_PL,
      LIMIT_ORDER_PRICE,
      LIMIT_PL,
      FILL_PRICE,
      FILL_QTY,
      REMAINING,
      STATUS,
      GROUP_COLOR };
  /**
   * OANDA and SAXO_BANK are identical. Compared with FXCM they drop ORDER_DATE and add
   * TRIGGER_PRICE after ORDER_PRICE.
   */
  public static final TableColumnInfo[] OANDA = new TableColumnInfo[] {
    ACCOUNT_NAME,
    TICKET,
    SYMBOL,
    EXPIRES,
    ACTION,
    QUANTITY,
    TYPE,
    ORDER_PRICE,
    TRIGGER_PRICE,
    STOP_TRAIL_PRICE,
    STOP_PL,
    LIMIT_ORDER_PRICE,
    LIMIT_PL,
    FILL_PRICE,
    FILL_QTY,
    REMAINING,
    STATUS,
    GROUP_COLOR };
  public static final TableColumnInfo[] SAXO_BANK = new TableColumnInfo[] {
    ACCOUNT_NAME,
    TICKET,
    SYMBOL,
    EXPIRES,
    ACTION,
    QUANTITY,
    TYPE,
    ORDER_PRICE,
    TRIGGER_PRICE,
    STOP_TRAIL_PRICE,
    STOP_PL,
    LIMIT_ORDER_PRICE,
    LIMIT_PL,
    FILL_PRICE,
    FILL_QTY,
    REMAINING,
    STATUS,
    GROUP_COLOR };
  public static final TableColumnInfo[] FOREX = new TableColumnInfo[] {
      ACCOUNT_NAME,
      TICKET,
      SYMBOL,
      ORDER_DATE,
      EXPIRES,
      ACTION,
      QUANTITY,
      TYPE,
      ORDER_PRICE,
      STOP_TRAIL_PRICE,
      STOP_PL,
      LIMIT_ORDER_PRICE,
      LIMIT_PL,
      FILL_PRICE,
      FILL_QTY,
      REMAINING,
      STATUS,
      GROUP_COLOR };
  /**
   * TDA and DITTO are identical, with EXCHANGE in the slot where FXCM has ORDER_DATE.
   */
  public static final TableColumnInfo[] TDA = new TableColumnInfo[] {
      ACCOUNT_NAME,
      TICKET,
      SYMBOL,
      EXCHANGE,
      EXPIRES,
      ACTION,
      QUANTITY,
      TYPE,
      ORDER_PRICE,
      STOP_TRAIL_PRICE,
      STOP_PL,
      LIMIT_ORDER_PRICE,
      LIMIT_PL,
      FILL_PRICE,
      FILL_QTY,
      REMAINING,
      STATUS,
      GROUP_COLOR };
  /**
   * IB is TDA plus TRIGGER_PRICE, which gives 19 columns.
   */
  public static final TableColumnInfo[] IB = new TableColumnInfo[] {
      ACCOUNT_NAME,
      TICKET,
      SYMBOL,
      EXCHANGE,
      EXPIRES,
      ACTION,
      QUANTITY,
      TYPE,
      ORDER_PRICE,
      TRIGGER_PRICE,
      STOP_TRAIL_PRICE,
      STOP_PL,
      LIMIT_ORDER_PRICE,
      LIMIT_PL,
      FILL_PRICE,
      FILL_QTY,
      REMAINING,
      STATUS,
      GROUP_COLOR };
  /**
   * This is the only set with TRADE_ROUTE and LIMIT_PRICE, and it also has both EXCHANGE and
   * ORDER_DATE, for 22 columns.
   */
  public static final TableColumnInfo[] RITHMIC = new TableColumnInfo[] {
      ACCOUNT_NAME,
      TICKET,
      SYMBOL,
      EXCHANGE,
      TRADE_ROUTE,
      ORDER_DATE,
      EXPIRES,
      ACTION,
      QUANTITY,
      TYPE,
      ORDER_PRICE,
      TRIGGER_PRICE,
      LIMIT_PRICE,
      STOP_TRAIL_PRICE,
      STOP_PL,
      LIMIT_ORDER_PRICE,
      LIMIT_PL,
      FILL_PRICE,
      FILL_QTY,
      REMAINING,
      STATUS,
      GROUP_COLOR };
  public static final TableColumnInfo TK[] = new TableColumnInfo[] {
      ACCOUNT_NAME,
      TICKET,
      SYMBOL,
      ORDER_DATE,
      EXPIRES,
      ACTION,
      QUANTITY,
      TYPE,
      ORDER_PRICE,
      STOP_TRAIL_PRICE,
      STOP_PL,
      LIMIT_ORDER_PRICE,
      LIMIT_PL,
      FILL_PRICE,
      FILL_QTY,
      REMAINING,
      STATUS,
      GROUP_COLOR };

  public static final TableColumnInfo CQG[] = new TableColumnInfo[] {
      ACCOUNT_NAME,
      TICKET,
      SYMBOL,
      ORDER_DATE,
      EXPIRES,
      ACTION,
      QUANTITY,
      TYPE,
      ORDER_PRICE,
      STOP_TRAIL_PRICE,
      STOP_PL,
      LIMIT_ORDER_PRICE,
      LIMIT_PL,
      FILL_PRICE,
      FILL_QTY,
      REMAINING,
      STATUS,
      GROUP_COLOR };

  public static final TableColumnInfo[] DITTO = new TableColumnInfo[] {
      ACCOUNT_NAME,
      TICKET,
      SYMBOL,
      EXCHANGE,
      EXPIRES,
      ACTION,
      QUANTITY,
      TYPE,
      ORDER_PRICE,
      STOP_TRAIL_PRICE,
      STOP_PL,
      LIMIT_ORDER_PRICE,
      LIMIT_PL,
      FILL_PRICE,
      FILL_QTY,
      REMAINING,
      STATUS,
      GROUP_COLOR };
  /**
   * TS and TS3 differ only in EXCHANGE versus ORDER_DATE. Both move FILL_PRICE up beside
   * ORDER_PRICE and add COMMISSION before FILL_QTY.
   */
  public static final TableColumnInfo[] TS = new TableColumnInfo[] {
      ACCOUNT_NAME,
      TICKET,
      SYMBOL,
      EXCHANGE,
      EXPIRES,
      ACTION,
      QUANTITY,
      TYPE,
      ORDER_PRICE,
      FILL_PRICE,
      STOP_TRAIL_PRICE,
      STOP_PL,
      LIMIT_ORDER_PRICE,
      LIMIT_PL,
      COMMISSION,
      FILL_QTY,
      REMAINING,
      STATUS,
      GROUP_COLOR };
  public static final TableColumnInfo TS3[] = new TableColumnInfo[] {
      ACCOUNT_NAME,
      TICKET,
      SYMBOL,
      ORDER_DATE,
      EXPIRES,
      ACTION,
      QUANTITY,
      TYPE,
      ORDER_PRICE,
      FILL_PRICE,
      STOP_TRAIL_PRICE,
      STOP_PL,
      LIMIT_ORDER_PRICE,
      LIMIT_PL,
      COMMISSION,
      FILL_QTY,
      REMAINING,
      STATUS,
      GROUP_COLOR };
  public static final TableColumnInfo SIM[] = new TableColumnInfo[] {
      ACCOUNT_NAME,
      TICKET,
      SYMBOL,
      ORDER_DATE,
      EXPIRES,
      ACTION,
      QUANTITY,
      TYPE,
      ORDER_PRICE,
      STOP_TRAIL_PRICE,
      STOP_PL,
      LIMIT_ORDER_PRICE,
      LIMIT_PL,
      FILL_PRICE,
      FILL_QTY,
      REMAINING,
      STATUS,
      GROUP_COLOR };
  /**
   * Same order as TS3, but without COMMISSION.
   */
  public static final TableColumnInfo OEC[] = new TableColumnInfo[] {
      ACCOUNT_NAME,
      TICKET,
      SYMBOL,
      ORDER_DATE,
      EXPIRES,
      ACTION,
      QUANTITY,
      TYPE,
      ORDER_PRICE,
      FILL_PRICE,
      STOP_TRAIL_PRICE,
      STOP_PL,
      LIMIT_ORDER_PRICE,
      LIMIT_PL,
      FILL_QTY,
      REMAINING,
      STATUS,
      GROUP_COLOR };
  public static final TableColumnInfo TRADIER[] = new TableColumnInfo[] {
      ACCOUNT_NAME,
      TICKET,
      SYMBOL,
      ORDER_DATE,
      EXPIRES,
      ACTION,
      QUANTITY,
      TYPE,
      ORDER_PRICE,
      STOP_TRAIL_PRICE,
      STOP_PL,
      LIMIT_ORDER_PRICE,
      LIMIT_PL,
      FILL_PRICE,
      FILL_QTY,
      REMAINING,
      STATUS,
      GROUP_COLOR };
  /**
   * QT and DW are identical, with COMMISSION placed before FILL_PRICE rather than after LIMIT_PL.
   */
  public static final TableColumnInfo QT[] = new TableColumnInfo[] {
      ACCOUNT_NAME,
      TICKET,
      SYMBOL,
      ORDER_DATE,
      EXPIRES,
      ACTION,
      QUANTITY,
      TYPE,
      ORDER_PRICE,
      STOP_TRAIL_PRICE,
      STOP_PL,
      LIMIT_ORDER_PRICE,
      LIMIT_PL,
      COMMISSION,
      FILL_PRICE,
      FILL_QTY,
      REMAINING,
      STATUS,
      GROUP_COLOR };
  public static final TableColumnInfo DW[] = new TableColumnInfo[] {
      ACCOUNT_NAME,
      TICKET,
      SYMBOL,
      ORDER_DATE,
      EXPIRES,
      ACTION,
      QUANTITY,
      TYPE,
      ORDER_PRICE,
      STOP_TRAIL_PRICE,
      STOP_PL,
      LIMIT_ORDER_PRICE,
      LIMIT_PL,
      COMMISSION,
      FILL_PRICE,
      FILL_QTY,
      REMAINING,
      STATUS,
      GROUP_COLOR };
  /**
   * OCO rows carry no account, ticket, fill or status columns.
   */
  public static final TableColumnInfo OCO[] = new TableColumnInfo[] {
      SYMBOL2,
      ACTION,
      EXPIRES,
      QUANTITY,
      TYPE,
      ORDER_PRICE };
  /**
   * Same as OCO without EXPIRES.
   */
  public static final TableColumnInfo GAIN_OCO[] = new TableColumnInfo[] {
      SYMBOL2,
      ACTION,
      QUANTITY,
      TYPE,
      ORDER_PRICE };

  /**
   * The only full set without TICKET and EXPIRES, leaving 16 columns.
   */
  public static final TableColumnInfo KRAKEN[] = new TableColumnInfo[] {
    ACCOUNT_NAME,
    SYMBOL,
    ORDER_DATE,
    ACTION,
    QUANTITY,
    TYPE,
    ORDER_PRICE,
    STOP_TRAIL_PRICE,
    STOP_PL,
    LIMIT_ORDER_PRICE,
    LIMIT_PL,
    FILL_PRICE,
    FILL_QTY,
    REMAINING,
    STATUS,
    GROUP_COLOR};
}
