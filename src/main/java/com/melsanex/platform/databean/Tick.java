package com.melsanex.platform.databean;

import javax.swing.SwingConstants;

import com.melsanex.platform.databean.cell.TickCellFactory;

/**
 * Every tick column carries a label key as its second argument, and each column has its own
 * TickCellFactory instance.
 */
public interface Tick {
  public static final TableColumnInfo TIME = new TableColumnInfo("time", "LBL_TIME", 150, SwingConstants.RIGHT, new TickCellFactory(), Long.class);
  /**
   * Prices here are Float, while the position columns use Double.
   */
  public static final TableColumnInfo PRICE = new TableColumnInfo("price", "LBL_PRICE", 60, SwingConstants.RIGHT, new TickCellFactory(), Float.class);
  public static final TableColumnInfo VOLUME = new TableColumnInfo("volume", "LBL_VOLUME", 60, SwingConstants.RIGHT, new TickCellFactory(), Integer.class);
  public static final TableColumnInfo ASK_PRICE = new TableColumnInfo("askPrice", "LBL_ASK", 60, SwingConstants.RIGHT, new TickCellFactory(), Float.class);
  public static final TableColumnInfo ASK_SIZE = new TableColumnInfo("askSize", "LBL_ASK_SIZE", 60, SwingConstants.RIGHT, new TickCellFactory(), Integer.class);
  public static final TableColumnInfo BID_PRICE = new TableColumnInfo("bidPrice", "LBL_BID", 60, SwingConstants.RIGHT, new TickCellFactory(), Float.class);
  public static final TableColumnInfo BID_SIZE = new TableColumnInfo("bidSize", "LBL_BID_SIZE", 60, SwingConstants.RIGHT, new TickCellFactory(), Integer.class);
  public static final TableColumnInfo ASK_TICK = new TableColumnInfo("askTick", "LBL_ASK_TICK", 60, SwingConstants.CENTER, new TickCellFactory(), String.class);
  public static final TableColumnInfo EXCHANGE = new TableColumnInfo("exchange", "LBL_EXCHANGE", 90, SwingConstants.CENTER, new TickCellFactory(), String.class);
  public static final TableColumnInfo ORDER_ID = new TableColumnInfo("exchOrderId", "LBL_ORDER_ID", 90, SwingConstants.CENTER, new TickCellFactory(), String.class);
  /**
   * Shares LBL_ORDER_ID with ORDER_ID, so both columns show the same header.
   */
  public static final TableColumnInfo AGG_ORDER_ID = new TableColumnInfo("aggExchOrderId", "LBL_ORDER_ID", 90, SwingConstants.CENTER, new TickCellFactory(), String.class);

  /**
   * Every tick list starts with TIME, and the rest follow in display order.
   */
  public static final TableColumnInfo[] PRICE_COLS = { TIME, PRICE, VOLUME };
  public static final TableColumnInfo[] OANDA_COLS = { TIME, PRICE };
  public static final TableColumnInfo[] SAXO_BANK_COLS = { TIME, PRICE };
  public static final TableColumnInfo[] GOOGLE_COLS = { TIME, PRICE };
  public static final TableColumnInfo[] TK_ALL = { TIME, PRICE, VOLUME };
  /**
   * FOREX_COLS shows bid and ask without a trade price. FOREX_ALL_COLS adds PRICE between TIME and
   * the quotes.
   */
  public static final TableColumnInfo[] FOREX_COLS = { TIME, BID_PRICE, ASK_PRICE };
  public static final TableColumnInfo[] FOREX_ALL_COLS = { TIME, PRICE, BID_PRICE, ASK_PRICE };
  public static final TableColumnInfo[] BID_ASK = { TIME, BID_PRICE, BID_SIZE, ASK_PRICE, ASK_SIZE };
  public static final TableColumnInfo[] TRUE_DATA = { TIME, PRICE, VOLUME };
  public static final TableColumnInfo[] OEC_ALL = { TIME, PRICE, VOLUME, BID_PRICE, ASK_PRICE };
  public static final TableColumnInfo[] FENLABEX_ALL = { TIME, PRICE, VOLUME, BID_PRICE, ASK_PRICE };
  public static final TableColumnInfo[] CRYTPO_COMPARE = { TIME, PRICE, VOLUME, EXCHANGE };
  public static final TableColumnInfo[] BITSTAMP = { TIME, PRICE, VOLUME };
  public static final TableColumnInfo[] BINANCE = { TIME, PRICE, VOLUME };
  public static final TableColumnInfo[] KRAKEN = { TIME, PRICE, VOLUME };
  public static final TableColumnInfo[] COINBASE = { TIME, PRICE, VOLUME };
  public static final TableColumnInfo[] ZALVADEX = { TIME, PRICE, VOLUME, EXCHANGE };
  /**
   * ALL holds AGG_ORDER_ID but not ORDER_ID, so one order-id column shows, with EXCHANGE last.
   */
  public static final TableColumnInfo[] ALL = {TIME, PRICE, VOLUME, BID_PRICE, BID_SIZE, ASK_PRICE, ASK_SIZE, ASK_TICK, AGG_ORDER_ID, EXCHANGE };
}
