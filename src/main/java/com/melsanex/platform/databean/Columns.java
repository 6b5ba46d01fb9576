/*
 * Defines, as constants in nested interfaces, the TableColumnInfo descriptors for each kind of
 * table, and for most kinds one or more arrays that pick and order those descriptors into column
 * sets. No method runs here: all the work happens during static initialization. When a nested
 * interface is first used, each field builds its TableColumnInfo, creating a fresh cell factory
 * object where one is passed, and then the arrays collect references to those same objects. A
 * caller gets a column set by taking one of the arrays, so one descriptor object can sit in many
 * sets at once. The only link between interfaces is Ticker's quote sets, which reuse a column
 * declared in Instrument.
 */
package com.melsanex.platform.databean;

import com.melsanex.platform.databean.cell.AlertCellFactory;
import com.melsanex.platform.databean.cell.OrderCellFactory;
import com.melsanex.platform.databean.cell.SACellFactory;
import com.melsanex.platform.databean.cell.TickCellFactory;
import com.melsanex.platform.databean.cell.TradeHistoryCellFactory;
import com.melsanex.platform.databean.cell.PositionCellFactory;
import com.melsanex.platform.databean.cell.TickerCellFactory;

import java.util.Date;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Define all of the table columns that could be used.
 */
public class Columns
{
  /**
   * Columns for the Instruments table.
   */
  public static interface Instrument
  {
    /**
     * Each column is built from a key string, a number and a third int. Where that int is a
     * literal, 2, 4 and 0 equal SwingConstants.LEFT, RIGHT and CENTER, the constants that other
     * interfaces here pass by name in the same constructor shape, so either spelling gives the
     * same column. A trailing Class argument and a cell factory are optional extras chosen per
     * column.
     */
    public static final TableColumnInfo UNDERLYING = new TableColumnInfo("underlying", 85, 2);
    /**
     * SYMBOL, OPTION_SYMBOL and ORDER_TICKET_SYMBOL all use the key "symbolDisplay" and differ
     * only in the number that follows (80, 180, 170). A table picks the variant that fits its
     * layout, not a different value source.
     */
    public static final TableColumnInfo SYMBOL = new TableColumnInfo("symbolDisplay", 80, 2);
    public static final TableColumnInfo OPTION_SYMBOL = new TableColumnInfo("symbolDisplay", 180, 2);
    /**
     * Ticker's three quote sets begin with this exact object, so editing this line changes the
     * first column of those sets as well as this entry in ALL.
     */
    public static final TableColumnInfo ORDER_TICKET_SYMBOL = new TableColumnInfo("symbolDisplay", 170, 2);
    public static final TableColumnInfo ACTIVE_CONTRACT = new TableColumnInfo("activeContract", 80, 2);
    public static final TableColumnInfo TYPE = new TableColumnInfo("type", 60, 0);
    /**
     * EXPIRY_DATE and STRIKE_PRICE are the only columns in this group that pass a Class argument
     * (Date.class and Double.class); the rest use the shorter constructors.
     */
    public static final TableColumnInfo EXPIRY_DATE = new TableColumnInfo("expiryDate", 100, 0, Date.class);
    public static final TableColumnInfo CURRENCY = new TableColumnInfo("currency", 60, 0);
    public static final TableColumnInfo EXCHANGE = new TableColumnInfo("exchange", 75, 2);
    public static final TableColumnInfo TITLE = new TableColumnInfo("title", 100, 2);
    public static final TableColumnInfo SECTOR = new TableColumnInfo("sectorName", 150, 2);
    public static final TableColumnInfo INDUSTRY_GROUP = new TableColumnInfo("industryGroupName", 200, 2);
    public static final TableColumnInfo DESCRIPTION = new TableColumnInfo("description", 200, 2);
    /**
     * DESCRIPTION and the three SEARCH_DESC columns share the key "description" and differ only in
     * the number (200, 500, 300, 250). Because ALL lists all four, a table built from ALL gets
     * four columns on the one key.
     */
    public static final TableColumnInfo SEARCH_DESC = new TableColumnInfo("description", 500, 2);
    public static final TableColumnInfo SEARCH_DESC2 = new TableColumnInfo("description", 300, 2);
    public static final TableColumnInfo SEARCH_DESC3 = new TableColumnInfo("description", 250, 2);
    public static final TableColumnInfo PRIMARY_EXCHANGE = new TableColumnInfo("primaryExchange", 100, 2);
    /**
     * STRIKE_PRICE pairs 4 (RIGHT) with Double.class, the same pairing that Alert's LAST_VALUE
     * uses for its Double column.
     */
    public static final TableColumnInfo STRIKE_PRICE = new TableColumnInfo("strikePrice", 90, 4, Double.class);
    public static final TableColumnInfo OPTION_TYPE = new TableColumnInfo("optionType", 80, 0);
    public static final TableColumnInfo PL_DIVISOR = new TableColumnInfo("pLDivisor", 70, 0);
    public static final TableColumnInfo PRICE_MAGNIFIER = new TableColumnInfo("priceMagnifier", 70, 0);
    public static final TableColumnInfo SERVICE_NAME = new TableColumnInfo("serviceName", 100, 2);
    public static final TableColumnInfo CONNECTION_NAME = new TableColumnInfo("connectionName", 100, 2);
    /**
     * NOTES is the only column here with a label key ("LBL_NOTES") and a cell factory. It takes a
     * TickerCellFactory built for this column alone, through the five-argument form that carries
     * no Class.
     */
    public static final TableColumnInfo NOTES = new TableColumnInfo("notes", "LBL_NOTES", 200, 2, new TickerCellFactory());

    /**
     * ALL holds all 24 columns declared above, but not in declaration order: ACTIVE_CONTRACT comes
     * before ORDER_TICKET_SYMBOL, and NOTES sits right after DESCRIPTION. Arrays must stay below
     * the fields they name, because a simple-name reference to a static field declared later in
     * the same interface is an illegal forward reference.
     */
    public static final TableColumnInfo ALL[] = { UNDERLYING, SYMBOL, OPTION_SYMBOL, ACTIVE_CONTRACT, ORDER_TICKET_SYMBOL, TYPE, EXPIRY_DATE, CURRENCY, EXCHANGE, TITLE, SECTOR, INDUSTRY_GROUP, DESCRIPTION, NOTES, SEARCH_DESC, SEARCH_DESC2, SEARCH_DESC3, PRIMARY_EXCHANGE,
        STRIKE_PRICE, OPTION_TYPE, PL_DIVISOR, PRICE_MAGNIFIER, SERVICE_NAME, CONNECTION_NAME };
  }

  /**
   * Columns for the alerts table.
   */
  public static interface Alert
  {
    /**
     * Every Alert column except CHART and CANCEL passes a Class argument: String for the text
     * columns, Double for LAST_VALUE and Long for the two time columns.
     */
    public static final TableColumnInfo SYMBOL = new TableColumnInfo("symbol", 100, 2, String.class);
    public static final TableColumnInfo NAME = new TableColumnInfo("name", 150, 2, String.class);
    /**
     * COMMENTS is the only column in this group with a label key. AlertHistory declares its own
     * COMMENTS with the same key "LBL_COMMENTS", but with 250 instead of 200.
     */
    public static final TableColumnInfo COMMENTS = new TableColumnInfo("comments", "LBL_COMMENTS", 200, 2, String.class);
    /**
     * REPLAY passes 0 (CENTER), while the other String columns here pass 2 (LEFT).
     */
    public static final TableColumnInfo REPLAY = new TableColumnInfo("replay", 60, 0, String.class);
    public static final TableColumnInfo LAST_VALUE = new TableColumnInfo("lastValue", 100, 4, Double.class);
    public static final TableColumnInfo ORDER = new TableColumnInfo("orderName", 220, 2, String.class);
    /**
     * EXPIRES and LAST_ACTIVATED carry Long.class with 4 (RIGHT), the same pairing that
     * Execution.TIME and Journal.TIME use for their time columns.
     */
    public static final TableColumnInfo EXPIRES = new TableColumnInfo("expires", 110, 4, Long.class);
    public static final TableColumnInfo LAST_ACTIVATED = new TableColumnInfo("lastActivated", 110, 4, Long.class);
    /**
     * CHART and CANCEL use the three-argument form: key, number and cell factory, with no
     * alignment int and no Class. Each gets its own AlertCellFactory object, so the two columns
     * share no factory instance.
     */
    public static final TableColumnInfo CHART = new TableColumnInfo("chart", 70, new AlertCellFactory());
    public static final TableColumnInfo CANCEL = new TableColumnInfo("cancel", 30, new AlertCellFactory());

    /**
     * ALL contains all ten columns. REPLAY moves up to second place right after SYMBOL, and the
     * factory-backed CHART and CANCEL come last.
     */
    public static final TableColumnInfo ALL[] = { SYMBOL, REPLAY, NAME, COMMENTS, LAST_VALUE, ORDER, EXPIRES, LAST_ACTIVATED, CHART, CANCEL };
  }

  /**
   * Columns for the alert history table.
   */
  public static interface AlertHistory
  {
    /**
     * These keys repeat Alert's, but the objects are separate and several numbers differ (SYMBOL
     * 90 against 100, NAME 180 against 150, ORDER 200 against 220). Editing one interface
     * therefore never changes the other table's columns.
     */
    public static final TableColumnInfo SYMBOL = new TableColumnInfo("symbol", 90, 2, String.class);
    /**
     * BARSIZE is a String column passed 4 (RIGHT), while the other String columns here pass 2 or
     * 0.
     */
    public static final TableColumnInfo BARSIZE = new TableColumnInfo("barSize", 75, 4, String.class);
    public static final TableColumnInfo NAME = new TableColumnInfo("name", 180, 2, String.class);
    public static final TableColumnInfo COMMENTS = new TableColumnInfo("comments", "LBL_COMMENTS", 250, 2, String.class);
    public static final TableColumnInfo REPLAY = new TableColumnInfo("replay", 60, 0, String.class);
    public static final TableColumnInfo SIGNAL = new TableColumnInfo("signalName", 100, 2, String.class);
    public static final TableColumnInfo LAST_VALUE = new TableColumnInfo("lastValue", 100, 4, Double.class);
    /**
     * Where Alert has the pair EXPIRES and LAST_ACTIVATED, this group has the single Long column
     * ACTIVATED, numbered 130 against their 110.
     */
    public static final TableColumnInfo ACTIVATED = new TableColumnInfo("activated", 130, 4, Long.class);
    public static final TableColumnInfo ORDER = new TableColumnInfo("orderName", 200, 2, String.class);
    public static final TableColumnInfo CHART = new TableColumnInfo("chart", 70, new AlertCellFactory());
    /**
     * REMOVE, like CHART above, uses the three-argument form and its own AlertCellFactory. Alert's
     * matching last column is CANCEL, with key "cancel" and 30.
     */
    public static final TableColumnInfo REMOVE = new TableColumnInfo("remove", 40, new AlertCellFactory());

    /**
     * ALL lists all eleven columns in an order that differs from the declarations. REPLAY and
     * SIGNAL move ahead of NAME, ORDER comes before ACTIVATED, and the two factory columns close
     * the row.
     */
    public static final TableColumnInfo ALL[] = { SYMBOL, BARSIZE, REPLAY, SIGNAL, NAME, COMMENTS, LAST_VALUE, ORDER, ACTIVATED, CHART, REMOVE };
  }

  /**
   * Columns for the closed positions table
   */
  public static interface ClosedPosition
  {
    /**
     * Most columns here pass a Class; CURRENCY, SERVICE_NAME and CONNECTION_NAME do not. Every set
     * below starts with ACCOUNT and includes SYMBOL and PNL, so those three are the shared core of
     * the closed-position tables.
     */
    public static final TableColumnInfo ACCOUNT = new TableColumnInfo("accountName", 120, 2, String.class);
    public static final TableColumnInfo ACCOUNT_CURRENCY = new TableColumnInfo("accountCurrency", 100, 0, String.class);
    public static final TableColumnInfo TICKET = new TableColumnInfo("ticket", 120, 0, String.class);
    public static final TableColumnInfo SYMBOL = new TableColumnInfo("symbolDisplay", 150, 2, String.class);
    public static final TableColumnInfo CURRENCY = new TableColumnInfo("currency", 70, 0);
    public static final TableColumnInfo QUANTITY = new TableColumnInfo("quantity", 90, 4, Integer.class);
    public static final TableColumnInfo AVG_PRICE = new TableColumnInfo("avgPrice", 90, 4, Double.class);
    public static final TableColumnInfo CLOSE_PRICE = new TableColumnInfo("avgClosePrice", 90, 4, Double.class);
    /**
     * PNL and NET_PNL are the only columns here with a cell factory. Each gets its own
     * PositionCellFactory, passed before Double.class in the five-argument form.
     */
    public static final TableColumnInfo PNL = new TableColumnInfo("pnl", 100, 4, new PositionCellFactory(), Double.class);
    public static final TableColumnInfo PIPS = new TableColumnInfo("pips", 80, 4, Double.class);
    public static final TableColumnInfo NET_PNL = new TableColumnInfo("netPnl", 90, 4, new PositionCellFactory(), Double.class);
    public static final TableColumnInfo OPEN_TIME = new TableColumnInfo("openTime", 120, 4, Long.class);
    public static final TableColumnInfo CLOSE_TIME = new TableColumnInfo("closeTime", 120, 4, Long.class);
    public static final TableColumnInfo ROLL = new TableColumnInfo("roll", 60, 4, Double.class);
    public static final TableColumnInfo COMMISSION = new TableColumnInfo("commission", 100, 4, Double.class);
    public static final TableColumnInfo SERVICE_NAME = new TableColumnInfo("serviceName", 100, 2);
    public static final TableColumnInfo CONNECTION_NAME = new TableColumnInfo("connectionName", 100, 2);

    /**
     * FOREX has 11 columns. The set below has the same 11 except ROLL in place of NET_PNL at the
     * ninth position (after PIPS), so the two differ in one column only.
     */
    public static final TableColumnInfo FOREX[] = { ACCOUNT, TICKET, SYMBOL, QUANTITY, AVG_PRICE, CLOSE_PRICE, PNL, PIPS, NET_PNL, OPEN_TIME, CLOSE_TIME };
    public static final TableColumnInfo FXCM[] = { ACCOUNT, TICKET, SYMBOL, QUANTITY, AVG_PRICE, CLOSE_PRICE, PNL, PIPS, ROLL, OPEN_TIME, CLOSE_TIME };
    /**
     * This seven-column set has COMMISSION but no TICKET and no time columns.
     */
    public static final TableColumnInfo OEC[] = { ACCOUNT, SYMBOL, QUANTITY, AVG_PRICE, CLOSE_PRICE, PNL, COMMISSION };
    /**
     * This nine-column set and the next are the only sets here with ACCOUNT_CURRENCY; the next set
     * is this one without TICKET.
     */
    public static final TableColumnInfo OANDA[] = { ACCOUNT, ACCOUNT_CURRENCY, TICKET, SYMBOL, QUANTITY, AVG_PRICE, CLOSE_PRICE, PNL, CLOSE_TIME };
    public static final TableColumnInfo SAXO_BANK[] = { ACCOUNT, ACCOUNT_CURRENCY, SYMBOL, QUANTITY, AVG_PRICE, CLOSE_PRICE, PNL, CLOSE_TIME };
    /**
     * SIM is the earlier seven-column set (ACCOUNT through COMMISSION) with CLOSE_TIME appended.
     */
    public static final TableColumnInfo SIM[] = { ACCOUNT, SYMBOL, QUANTITY, AVG_PRICE, CLOSE_PRICE, PNL, COMMISSION, CLOSE_TIME };
    /**
     * At nine columns, this is the only set here that carries PNL, NET_PNL and COMMISSION
     * together.
     */
    public static final TableColumnInfo KRAKEN[] = { ACCOUNT, SYMBOL, QUANTITY, AVG_PRICE, CLOSE_PRICE, PNL, NET_PNL, COMMISSION, CLOSE_TIME };
    /**
     * The three-column set ACCOUNT, SYMBOL, PNL appears twice, here and as the last set of this
     * group. The two are distinct arrays with equal contents, so editing one leaves the other
     * unchanged.
     */
    public static final TableColumnInfo IB[] = { ACCOUNT, SYMBOL, PNL };
    /**
     * These seven columns are SIM without COMMISSION.
     */
    public static final TableColumnInfo CQG[] = { ACCOUNT, SYMBOL, QUANTITY, AVG_PRICE, CLOSE_PRICE, PNL, CLOSE_TIME };
    public static final TableColumnInfo QT[] = { ACCOUNT, SYMBOL, QUANTITY, PNL };
    public static final TableColumnInfo RITHMIC[] = { ACCOUNT, SYMBOL, PNL };
  }

  /**
   * Columns for the Executions table
   */
  public static interface Execution
  {
    /**
     * The Execution columns without a Class (ID, SYMBOL, ACTION) use the three-int form. TIME is
     * the widest-numbered at 155 and carries Long.class.
     */
    public static final TableColumnInfo ID = new TableColumnInfo("id", 70, 2);
    public static final TableColumnInfo SYMBOL = new TableColumnInfo("symbol", 70, 2);
    public static final TableColumnInfo TIME = new TableColumnInfo("time", 155, 4, Long.class);
    public static final TableColumnInfo ACTION = new TableColumnInfo("action", 80, 0);
    public static final TableColumnInfo QUANTITY = new TableColumnInfo("quantity", 70, 4, Integer.class);
    public static final TableColumnInfo AVG_PRICE = new TableColumnInfo("avgPrice", 80, 4, Double.class);
    public static final TableColumnInfo COMMISSION = new TableColumnInfo("commission", 80, 4, Double.class);

    /**
     * ALL keeps all seven columns in declaration order.
     */
    public static final TableColumnInfo ALL[] = { ID, SYMBOL, TIME, ACTION, QUANTITY, AVG_PRICE, COMMISSION };
  }

  /**
   * Columns every accounts table can add: the service and the connection an account comes from.
   */
  public static interface Account
  {
    /**
     * Account declares only these two columns and no array, so a table gets them by naming each
     * field. Both pass SwingConstants.LEFT by name and no Class.
     */
    public static final TableColumnInfo SERVICE_NAME = new TableColumnInfo("serviceName", 100, SwingConstants.LEFT);
    public static final TableColumnInfo CONNECTION_NAME = new TableColumnInfo("connectionName", 100, SwingConstants.LEFT);
  }

  /**
   * Columns for the balances of an account, one row per currency.
   */
  public static interface Balance
  {
    /**
     * CURRENCY passes SwingConstants.CENTER with String.class, and the three amount columns below
     * pass RIGHT with Double.class.
     */
    public static final TableColumnInfo ACCOUNT = new TableColumnInfo("accountID", 100, SwingConstants.LEFT, String.class);
    public static final TableColumnInfo CURRENCY = new TableColumnInfo("currency", 70, SwingConstants.CENTER, String.class);
    public static final TableColumnInfo AVAILABLE = new TableColumnInfo("available", 100, SwingConstants.RIGHT, Double.class);
    public static final TableColumnInfo HELD = new TableColumnInfo("held", 100, SwingConstants.RIGHT, Double.class);
    public static final TableColumnInfo TOTAL = new TableColumnInfo("total", 100, SwingConstants.RIGHT, Double.class);

    /**
     * The one set here lists all five columns in declaration order.
     */
    public static final TableColumnInfo COINBASE[] = { ACCOUNT, CURRENCY, AVAILABLE, HELD, TOTAL };
  }

  /**
   * Columns for the list of saved templates of a drawing tool.
   */
  public static interface Template
  {
    /**
     * NAME takes the five-argument form with a label key ("LBL_NAME") and a Class but no cell
     * factory.
     */
    public static final TableColumnInfo NAME = new TableColumnInfo("name", "LBL_NAME", 250, SwingConstants.LEFT, String.class);

    /**
     * CMP is a one-element set holding NAME.
     */
    public static final TableColumnInfo CMP[] = { NAME };
  }

  /**
   * Columns for the journal of the program's messages.
   */
  public static interface Journal
  {
    /**
     * Both journal columns pass a label key. MESSAGE's 500 equals Instrument.SEARCH_DESC's, the
     * largest number passed anywhere in this file.
     */
    public static final TableColumnInfo TIME = new TableColumnInfo("time", "LBL_TIME", 150, SwingConstants.RIGHT, Long.class);
    public static final TableColumnInfo MESSAGE = new TableColumnInfo("message", "LBL_MESSAGE", 500, SwingConstants.LEFT, String.class);

    /**
     * ALL lists TIME, then MESSAGE.
     */
    public static final TableColumnInfo ALL[] = { TIME, MESSAGE };
  }

  /**
   * Columns for the calls and the puts of the option chain. The put columns mirror the call
   * columns around the strike.
   */
  public static interface CallPut
  {
    /**
     * CallPut declares each column once, and both sets below reuse the same six objects. A change
     * here therefore affects the call side and the put side together.
     */
    public static final TableColumnInfo BID = new TableColumnInfo("bid", 70, 4, Double.class);
    public static final TableColumnInfo ASK = new TableColumnInfo("ask", 70, 4, Double.class);
    public static final TableColumnInfo LAST = new TableColumnInfo("last", 70, 4, Double.class);
    public static final TableColumnInfo CHANGE = new TableColumnInfo("change", 70, 4, Double.class);
    public static final TableColumnInfo VOLUME = new TableColumnInfo("volume", 80, 4, Long.class);
    public static final TableColumnInfo OPEN_INTEREST = new TableColumnInfo("openInterest", 80, 4, Long.class);

    /**
     * The call order is the put order reversed, except that BID stays ahead of ASK. Put runs BID,
     * ASK, LAST, CHANGE, VOLUME, OPEN_INTEREST, while call runs OPEN_INTEREST, VOLUME, CHANGE,
     * LAST, BID, ASK. The call set thus ends, and the put set begins, with the BID, ASK pair.
     */
    public static final TableColumnInfo ALL_CALL_COLS[] = { OPEN_INTEREST, VOLUME, CHANGE, LAST, BID, ASK };
    public static final TableColumnInfo ALL_PUT_COLS[] = { BID, ASK, LAST, CHANGE, VOLUME, OPEN_INTEREST };
  }

  /**
   * Every Order column passes its own new OrderCellFactory, so initializing this interface creates
   * one factory object per column field. The third int is always a literal here (2, 0 or 4).
   */
  public static interface Order
  {
    /**
     * The five identity columns at the top pass 2 and no Class, using the four-argument form that
     * ends in the factory.
     */
    public static final TableColumnInfo ACCOUNT_NAME = new TableColumnInfo("accountName", 60, 2, new OrderCellFactory());
    public static final TableColumnInfo TICKET = new TableColumnInfo("ticket", 90, 2, new OrderCellFactory());
    public static final TableColumnInfo SYMBOL = new TableColumnInfo("symbolDisplay", 70, 2, new OrderCellFactory());
    public static final TableColumnInfo EXCHANGE = new TableColumnInfo("exchange", 75, 2, new OrderCellFactory());
    public static final TableColumnInfo TRADE_ROUTE = new TableColumnInfo("tradeRoute", 90, 2, new OrderCellFactory());

    /**
     * ORDER_DATE is the only Order column with Date.class. The numeric columns below pass their
     * factory before the Class.
     */
    public static final TableColumnInfo ORDER_DATE = new TableColumnInfo("orderDate", 80, 4, new OrderCellFactory(), Date.class);
    /**
     * Several keys carry an "adjusted" prefix that the constant names omit. EXPIRES reads
     * "adjustedExpires", QUANTITY "adjustedQuantity", TRIGGER_PRICE "adjustedTriggerPrice" and
     * LIMIT_PRICE "adjustedLimitPrice", while ORDER_PRICE, STOP_TRAIL_PRICE and the fill columns
     * use keys without it. Go by the key string when tracing a column to its value.
     */
    public static final TableColumnInfo EXPIRES = new TableColumnInfo("adjustedExpires", 75, 0, new OrderCellFactory());
    public static final TableColumnInfo ACTION = new TableColumnInfo("action", 60, 0, new OrderCellFactory());
    public static final TableColumnInfo QUANTITY = new TableColumnInfo("adjustedQuantity", 60, 4, new OrderCellFactory(), Integer.class);
    public static final TableColumnInfo TYPE = new TableColumnInfo("type", 60, 0, new OrderCellFactory());

    /**
     * ORDER_PRICE is in every set of this interface, including both OCO sets, and always comes
     * right after TYPE.
     */
    public static final TableColumnInfo ORDER_PRICE = new TableColumnInfo("orderPrice", 70, 4, new OrderCellFactory(), Double.class);
    public static final TableColumnInfo TRIGGER_PRICE = new TableColumnInfo("adjustedTriggerPrice", 70, 4, new OrderCellFactory(), Double.class);
    public static final TableColumnInfo LIMIT_PRICE = new TableColumnInfo("adjustedLimitPrice", 70, 4, new OrderCellFactory(), Double.class);
    /**
     * Every set except the two OCO sets lists STOP_TRAIL_PRICE, STOP_PL, LIMIT_ORDER_PRICE and
     * LIMIT_PL as one run in that order, each price followed by its matching PL column.
     */
    public static final TableColumnInfo STOP_TRAIL_PRICE = new TableColumnInfo("stopTrailOrderPrice", 70, 4, new OrderCellFactory(), Double.class);
    public static final TableColumnInfo STOP_PL = new TableColumnInfo("stopOrderPL", 60, 4, new OrderCellFactory(), Double.class);
    public static final TableColumnInfo LIMIT_ORDER_PRICE = new TableColumnInfo("limitOrderPrice", 70, 4, new OrderCellFactory(), Double.class);
    public static final TableColumnInfo LIMIT_PL = new TableColumnInfo("limitOrderPL", 60, 4, new OrderCellFactory(), Double.class);
    /**
     * COMMISSION appears in four sets, and its place varies. In two it follows LIMIT_PL ahead of
     * the fill and remaining columns, and in the other two it sits between LIMIT_PL and
     * FILL_PRICE.
     */
    public static final TableColumnInfo COMMISSION = new TableColumnInfo("commission", 60, 4, new OrderCellFactory(), Double.class);
    /**
     * FILL_PRICE reads "avgFillPrice". In three sets it comes right after ORDER_PRICE; in the
     * remaining non-OCO sets it follows the stop and limit run.
     */
    public static final TableColumnInfo FILL_PRICE = new TableColumnInfo("avgFillPrice", 60, 4, new OrderCellFactory(), Double.class);
    public static final TableColumnInfo REMAINING = new TableColumnInfo("remaining", 60, 4, new OrderCellFactory(), Integer.class);
    public static final TableColumnInfo FILL_QTY = new TableColumnInfo("filled", 60, 4, new OrderCellFactory(), Integer.class);
    public static final TableColumnInfo FILL_TIME = new TableColumnInfo("lastFillTime", 80, 4, new OrderCellFactory(), Long.class);
    /**
     * STATUS and GROUP_COLOR pass 4 and no Class, and they close every set except the two OCO
     * sets, in that order.
     */
    public static final TableColumnInfo STATUS = new TableColumnInfo("status", 60, 4, new OrderCellFactory());
    public static final TableColumnInfo GROUP_COLOR = new TableColumnInfo("groupColor", 60, 4, new OrderCellFactory());
    public static final TableColumnInfo SERVICE_NAME = new TableColumnInfo("serviceName", 100, 2, new OrderCellFactory());
    public static final TableColumnInfo CONNECTION_NAME = new TableColumnInfo("connectionName", 100, 2, new OrderCellFactory());
    public static final TableColumnInfo TRADE_ID = new TableColumnInfo("tradeId", 100, 2, new OrderCellFactory());
    public static final TableColumnInfo CHAIN_ID = new TableColumnInfo("chainId", 100, 2, new OrderCellFactory());
    // used by the OCO column sets
    public static final TableColumnInfo SYMBOL2 = new TableColumnInfo("symbolDisplay2", 70, 2, new OrderCellFactory());

    /**
     * This set has 18 columns. FOREX, SIM and three other sets below list these same 18 in the
     * same order; each is a separate array, so editing one leaves the others as they are.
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
     * This 18-column set has no ORDER_DATE and adds TRIGGER_PRICE right after ORDER_PRICE. The set
     * directly below has identical contents.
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
    /**
     * These contents are identical to the set above, column for column.
     */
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
    /**
     * FOREX has the same 18 columns, in the same order, as the first set in this interface.
     */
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
     * This 18-column set has EXCHANGE after SYMBOL in place of ORDER_DATE and otherwise matches
     * the first set. A later set further down has identical contents.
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
     * This is the set above plus TRIGGER_PRICE after ORDER_PRICE, giving 19 columns.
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
     * At 22 columns this is the widest set here and the only one with TRADE_ROUTE and LIMIT_PRICE.
     * It is also the only set that holds EXCHANGE, ORDER_DATE and TRIGGER_PRICE together.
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
    /**
     * These are the same 18 columns, in the same order, as the first set in this interface.
     */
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

    /**
     * This set also has the first set's 18 columns in the same order.
     */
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

    /**
     * These contents match the earlier set that has EXCHANGE in place of ORDER_DATE.
     */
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
     * This 19-column set has EXCHANGE without ORDER_DATE, moves FILL_PRICE up right after
     * ORDER_PRICE, and adds COMMISSION after LIMIT_PL.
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
    /**
     * This matches the set above except that ORDER_DATE stands in place of EXCHANGE.
     */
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
    /**
     * SIM has the same 18 columns as the first set in this interface.
     */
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
     * This set has the first set's 18 columns, but with FILL_PRICE moved right after ORDER_PRICE
     * and no COMMISSION.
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
    /**
     * This set also has the first set's 18 columns in the same order.
     */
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
     * This 19-column set is the first set with COMMISSION inserted between LIMIT_PL and
     * FILL_PRICE. The next set has identical contents.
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
    /**
     * These contents are identical to the set above.
     */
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
     * OCO starts with SYMBOL2, whose key is "symbolDisplay2", instead of SYMBOL. It leaves out the
     * account, ticket, stop and limit, fill and status columns, keeping six.
     */
    public static final TableColumnInfo OCO[] = new TableColumnInfo[] {
        SYMBOL2,
        ACTION,
        EXPIRES,
        QUANTITY,
        TYPE,
        ORDER_PRICE };
    /**
     * This is the OCO set without EXPIRES, five columns.
     */
    public static final TableColumnInfo GAIN_OCO[] = new TableColumnInfo[] {
        SYMBOL2,
        ACTION,
        QUANTITY,
        TYPE,
        ORDER_PRICE };

    /**
     * This 16-column set has no TICKET and no EXPIRES. It is the only non-OCO set here missing
     * either of them.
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

  /**
   * Trade's fields omit final, yet fields of an interface are implicitly public, static and final,
   * so none can be reassigned. The third argument is given by SwingConstants name throughout.
   */
  public static interface Trade
  {
    public static TableColumnInfo TRADE_NO = new TableColumnInfo("tradeNumber", 60, SwingConstants.RIGHT, Integer.class);
    public static TableColumnInfo SYMBOL = new TableColumnInfo("symbol", 70, SwingConstants.LEFT);
    public static TableColumnInfo QUANTITY = new TableColumnInfo("quantity", 70, SwingConstants.RIGHT, Integer.class);
    public static TableColumnInfo REMAINING = new TableColumnInfo("remainingQuantity", 70, SwingConstants.RIGHT, Integer.class);
    public static TableColumnInfo ENTRY_PRICE = new TableColumnInfo("entryPrice", 80, SwingConstants.RIGHT, Double.class);
    public static TableColumnInfo EXIT_PRICE = new TableColumnInfo("exitPrice", 80, SwingConstants.RIGHT, Double.class);
    public static TableColumnInfo ENTRY_TIME = new TableColumnInfo("entryTime", 80, SwingConstants.RIGHT, Long.class);
    public static TableColumnInfo EXIT_TIME = new TableColumnInfo("exitTime", 80, SwingConstants.RIGHT, Long.class);
    /**
     * NET_PNL, PNL, PIPS and the two cumulative PnL columns take an SACellFactory, each its own
     * instance. COMMISSION, CUMULATIVE_COM and the excursion columns pass the Class alone.
     */
    public static TableColumnInfo NET_PNL = new TableColumnInfo("netPnl", 80, SwingConstants.RIGHT, new SACellFactory(), Double.class);
    public static TableColumnInfo PNL = new TableColumnInfo("pnl", 80, SwingConstants.RIGHT, new SACellFactory(), Double.class);
    /**
     * CURRENCY uses the two-argument form, key and number only. It is the one Trade column with no
     * alignment constant and no Class.
     */
    public static TableColumnInfo CURRENCY = new TableColumnInfo("currency", 80);
    public static TableColumnInfo PIPS = new TableColumnInfo("pips", 80, SwingConstants.RIGHT, new SACellFactory(), Double.class);
    public static TableColumnInfo COMMISSION = new TableColumnInfo("commission", 80, SwingConstants.RIGHT, Double.class);
    public static TableColumnInfo POSITION = new TableColumnInfo("position", 80, SwingConstants.RIGHT, Integer.class);
    public static TableColumnInfo CUMULATIVE_PNL = new TableColumnInfo("cumulativePnl", 80, SwingConstants.RIGHT, new SACellFactory(), Double.class);
    public static TableColumnInfo CUMULATIVE_NET_PNL = new TableColumnInfo("cumulativeNetPnl", 80, SwingConstants.RIGHT, new SACellFactory(), Double.class);
    public static TableColumnInfo CUMULATIVE_COM = new TableColumnInfo("cumulativeCommission", 80, SwingConstants.RIGHT, Double.class);
    /**
     * The keys here are "MAEPnl", "MFEPnl" and "ETDPnl", while Period's like-named columns read
     * "MAE", "MFE" and "ETD".
     */
    public static TableColumnInfo MAE = new TableColumnInfo("MAEPnl", 80, SwingConstants.RIGHT, Double.class);
    public static TableColumnInfo MFE = new TableColumnInfo("MFEPnl", 80, SwingConstants.RIGHT, Double.class);
    public static TableColumnInfo ETD = new TableColumnInfo("ETDPnl", 80, SwingConstants.RIGHT, Double.class);
    public static TableColumnInfo BARS = new TableColumnInfo("bars", 80, SwingConstants.RIGHT, Integer.class);
    public static TableColumnInfo MAX_PRICE = new TableColumnInfo("maxPrice", 80, SwingConstants.RIGHT, Double.class);
    public static TableColumnInfo MIN_PRICE = new TableColumnInfo("minPrice", 80, SwingConstants.RIGHT, Double.class);

    /**
     * TRADE_REPORT has 19 columns. It adds POSITION, MAX_PRICE and MIN_PRICE, which ALL lacks, and
     * omits NET_PNL, PIPS, CUMULATIVE_NET_PNL and BARS. MAX_PRICE and MIN_PRICE sit just before
     * the MAE, MFE, ETD run.
     */
    public static TableColumnInfo TRADE_REPORT[] = new TableColumnInfo[] { TRADE_NO, SYMBOL, POSITION, QUANTITY, REMAINING, ENTRY_PRICE, EXIT_PRICE, ENTRY_TIME, EXIT_TIME, PNL, CURRENCY, CUMULATIVE_PNL, COMMISSION, CUMULATIVE_COM, MAX_PRICE, MIN_PRICE, MAE, MFE, ETD };

    /**
     * ALL holds 20 of the 23 columns declared here, leaving out POSITION, MAX_PRICE and MIN_PRICE;
     * together with TRADE_REPORT it covers all 23. PNL comes before NET_PNL here, although NET_PNL
     * is declared first.
     */
    public static TableColumnInfo ALL[] = new TableColumnInfo[] { TRADE_NO, SYMBOL, QUANTITY, REMAINING, ENTRY_PRICE, EXIT_PRICE, ENTRY_TIME, EXIT_TIME, PNL, NET_PNL, CURRENCY, PIPS, COMMISSION, CUMULATIVE_PNL, CUMULATIVE_NET_PNL, CUMULATIVE_COM, MAE, MFE, ETD, BARS };
  }

  /**
   * No field here says public, but interface fields are public, static and final regardless.
   */
  public static interface Period
  {
    static final TableColumnInfo PERIOD = new TableColumnInfo("period", 80, 2);
    /**
     * Only NET_PROFIT, GROSS_PROFIT, GROSS_LOSS and AVG_TRADE take an SACellFactory; the other
     * Double columns pass the Class alone.
     */
    static final TableColumnInfo NET_PROFIT = new TableColumnInfo("netProfit", 80, 4, new SACellFactory(), Double.class);
    static final TableColumnInfo GROSS_PROFIT = new TableColumnInfo("grossProfit", 80, 4, new SACellFactory(), Double.class);
    static final TableColumnInfo GROSS_LOSS = new TableColumnInfo("grossLoss", 80, 4, new SACellFactory(), Double.class);
    /**
     * NUMBER_OF_TRADES reads the key "totalTrades", so the constant name and the key differ here.
     */
    static final TableColumnInfo NUMBER_OF_TRADES = new TableColumnInfo("totalTrades", 80, 4, Integer.class);
    static final TableColumnInfo PERCENT_WINNNING_TRADES = new TableColumnInfo("percentWinningTrades", 80, 4, Double.class);
    static final TableColumnInfo AVG_TRADE = new TableColumnInfo("avgTrade", 80, 4, new SACellFactory(), Double.class);
    static final TableColumnInfo AVG_WINNING_TRADE = new TableColumnInfo("avgWinningTrade", 80, 4, Double.class);
    static final TableColumnInfo AVG_LOSING_TRADE = new TableColumnInfo("avgLosingTrade", 80, 4, Double.class);
    static final TableColumnInfo LARGEST_WINNING_TRADE = new TableColumnInfo("largestWinningTrade", 80, 4, Double.class);
    static final TableColumnInfo LARGEST_LOSING_TRADE = new TableColumnInfo("largestLosingTrade", 80, 4, Double.class);
    /**
     * These three keys lack the "Pnl" suffix that Trade's MFE, MAE and ETD keys carry.
     */
    static final TableColumnInfo MFE = new TableColumnInfo("MFE", 80, 4, Double.class);
    static final TableColumnInfo MAE = new TableColumnInfo("MAE", 80, 4, Double.class);
    static final TableColumnInfo ETD = new TableColumnInfo("ETD", 80, 4, Double.class);
    static final TableColumnInfo PERCENT_OF_TRADES = new TableColumnInfo("percentOfTrades", 80, 4, Double.class);

    /**
     * ALL lists all 15 columns in declaration order.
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

  /**
   * Fields here without final are still final, as in Trade. Every set below includes ACCOUNT,
   * SYMBOL, EXEC_TIME, ACTION, QUANTITY and PRICE, in that relative order, with ACCOUNT always
   * first.
   */
  public static interface TradeHistory
  {
    public static TableColumnInfo ACCOUNT = new TableColumnInfo("accountName", 100, SwingConstants.LEFT, String.class);
    public static TableColumnInfo ACCOUNT_CURRENCY = new TableColumnInfo("accountCurrency", 100, SwingConstants.CENTER, String.class);
    public static TableColumnInfo TICKET = new TableColumnInfo("ticket", 100, SwingConstants.LEFT, String.class);
    public static TableColumnInfo ORDER_ID = new TableColumnInfo("orderId", 100, SwingConstants.LEFT, String.class);
    public static TableColumnInfo TRANS_ID = new TableColumnInfo("transId", 100, SwingConstants.LEFT, String.class);
    /**
     * UNDERLYING, SYMBOL, EXCHANGE, ACTION, ENTRY and CONFIRM_NUMBER pass no Class, unlike the ID
     * and number columns around them.
     */
    public static TableColumnInfo UNDERLYING = new TableColumnInfo("underlying", 100, SwingConstants.LEFT);
    public static TableColumnInfo SYMBOL = new TableColumnInfo("symbolDisplay", 160, SwingConstants.LEFT);
    public static TableColumnInfo EXCHANGE = new TableColumnInfo("exchange", 90, SwingConstants.LEFT);
    /**
     * EXEC_TIME shares 160, the largest number in this group, with SYMBOL.
     */
    public static TableColumnInfo EXEC_TIME = new TableColumnInfo("execTime", 160, SwingConstants.RIGHT, Long.class);
    public static TableColumnInfo ACTION = new TableColumnInfo("action", 80, SwingConstants.LEFT);
    public static TableColumnInfo QUANTITY = new TableColumnInfo("quantity", 70, SwingConstants.RIGHT, Integer.class);
    /**
     * ENTRY appears in one set only, between QUANTITY and PRICE.
     */
    public static TableColumnInfo ENTRY = new TableColumnInfo("entry", 100, SwingConstants.CENTER);
    public static TableColumnInfo PRICE = new TableColumnInfo("price", 100, SwingConstants.RIGHT, Double.class);
    /**
     * PNL is the only column here with a cell factory, a TradeHistoryCellFactory of its own.
     */
    public static TableColumnInfo PNL = new TableColumnInfo("pnl", 100, SwingConstants.RIGHT, new TradeHistoryCellFactory(), Double.class);
    public static TableColumnInfo COMMISSION = new TableColumnInfo("commission", 100, SwingConstants.RIGHT, Double.class);
    public static TableColumnInfo BALANCE = new TableColumnInfo("balance", 100, SwingConstants.RIGHT, Double.class);
    /**
     * CONFIRM_NUMBER appears only in FOREX, as its last column.
     */
    public static TableColumnInfo CONFIRM_NUMBER = new TableColumnInfo("confirmNumber", 80, SwingConstants.RIGHT);

    public static TableColumnInfo SERVICE_NAME = new TableColumnInfo("serviceName", 100, SwingConstants.LEFT);
    public static TableColumnInfo CONNECTION_NAME = new TableColumnInfo("connectionName", 100, SwingConstants.LEFT);

    /**
     * FOREX has 8 columns and is the only set ending in CONFIRM_NUMBER.
     */
    public static TableColumnInfo FOREX[] = new TableColumnInfo[] { ACCOUNT, TICKET, SYMBOL, EXEC_TIME, ACTION, QUANTITY, PRICE, CONFIRM_NUMBER };
    /**
     * This 9-column set puts ACCOUNT_CURRENCY after ACCOUNT and ends with PNL.
     */
    public static TableColumnInfo GFX[] = new TableColumnInfo[] { ACCOUNT, ACCOUNT_CURRENCY, TICKET, SYMBOL, EXEC_TIME, ACTION, QUANTITY, PRICE, PNL };
    public static TableColumnInfo RITHMIC[] = new TableColumnInfo[] { ACCOUNT, UNDERLYING, SYMBOL, EXCHANGE, EXEC_TIME, ACTION, QUANTITY, PRICE };
    public static TableColumnInfo TK[] = new TableColumnInfo[] { ACCOUNT, UNDERLYING, SYMBOL, EXCHANGE, EXEC_TIME, ACTION, QUANTITY, PRICE, PNL, COMMISSION };
    public static TableColumnInfo OEC[] = new TableColumnInfo[] { ACCOUNT, UNDERLYING, SYMBOL, EXCHANGE, EXEC_TIME, ACTION, QUANTITY, PRICE, COMMISSION };
    /**
     * This set and the next are identical, and they are the only two that end with BALANCE.
     */
    public static TableColumnInfo OANDA[] = new TableColumnInfo[] { ACCOUNT, ACCOUNT_CURRENCY, TICKET, SYMBOL, EXEC_TIME, ACTION, QUANTITY, PRICE, PNL, BALANCE };
    public static TableColumnInfo SAXO_BANK[] = new TableColumnInfo[] { ACCOUNT, ACCOUNT_CURRENCY, TICKET, SYMBOL, EXEC_TIME, ACTION, QUANTITY, PRICE, PNL, BALANCE };
    public static TableColumnInfo CQG[] = new TableColumnInfo[] { ACCOUNT, UNDERLYING, SYMBOL, EXEC_TIME, ACTION, QUANTITY, PRICE };
    public static TableColumnInfo IB[] = new TableColumnInfo[] { ACCOUNT, TICKET, UNDERLYING, SYMBOL, EXCHANGE, EXEC_TIME, ACTION, QUANTITY, PRICE };
    public static TableColumnInfo SIM[] = new TableColumnInfo[] { ACCOUNT, TICKET, SYMBOL, EXEC_TIME, ACTION, QUANTITY, PRICE, COMMISSION };

    /**
     * These three sets are identical: ORDER_ID after TICKET, and COMMISSION last.
     */
    public static TableColumnInfo BINANCE[] = new TableColumnInfo[] { ACCOUNT, TICKET, ORDER_ID, SYMBOL, EXEC_TIME, ACTION, QUANTITY, PRICE, COMMISSION };
    public static TableColumnInfo COINBASE[] = new TableColumnInfo[] { ACCOUNT, TICKET, ORDER_ID, SYMBOL, EXEC_TIME, ACTION, QUANTITY, PRICE, COMMISSION };
    public static TableColumnInfo KRAKEN[] = new TableColumnInfo[] { ACCOUNT, TICKET, ORDER_ID, SYMBOL, EXEC_TIME, ACTION, QUANTITY, PRICE, COMMISSION };

    /**
     * This 9-column set has UNDERLYING and ends with COMMISSION; the next set is the same without
     * COMMISSION.
     */
    public static TableColumnInfo TDA[] = new TableColumnInfo[] { ACCOUNT, TICKET, UNDERLYING, SYMBOL, EXEC_TIME, ACTION, QUANTITY, PRICE, COMMISSION };
    public static TableColumnInfo DITTO_TRADE[] = new TableColumnInfo[] { ACCOUNT, TICKET, UNDERLYING, SYMBOL, EXEC_TIME, ACTION, QUANTITY, PRICE };
    /**
     * This 10-column set is the only one with ENTRY, and it also carries ORDER_ID and PNL.
     */
    public static TableColumnInfo FXCM[] = new TableColumnInfo[] { ACCOUNT, TICKET, ORDER_ID, SYMBOL, EXEC_TIME, ACTION, QUANTITY, ENTRY, PRICE, PNL };
    /**
     * This set and the two below match, column for column, the earlier set with TICKET, UNDERLYING
     * and EXCHANGE, each as its own array.
     */
    public static TableColumnInfo TS[] = new TableColumnInfo[] { ACCOUNT, TICKET, UNDERLYING, SYMBOL, EXCHANGE, EXEC_TIME, ACTION, QUANTITY, PRICE };
    public static TableColumnInfo QT[] = new TableColumnInfo[] { ACCOUNT, TICKET, UNDERLYING, SYMBOL, EXCHANGE, EXEC_TIME, ACTION, QUANTITY, PRICE };
    public static TableColumnInfo DW[] = new TableColumnInfo[] { ACCOUNT, TICKET, UNDERLYING, SYMBOL, EXCHANGE, EXEC_TIME, ACTION, QUANTITY, PRICE };
  }

  /**
   * Table column definitions for ticker data.
   */
  public static interface Ticker
  {

    /**
     * All Ticker columns are declared in one statement whose modifiers apply to each declarator. A
     * new column is added by inserting a declarator before the final semicolon, and also adding it
     * to ALL if it should appear there. JLabel.LEFT, RIGHT and CENTER are SwingConstants values,
     * since JLabel implements SwingConstants. FLAG, the bid, ask and last price and size columns,
     * BID_ASK_SIZE, MIDPOINT, LAST_TIMESTAMP, the change and percent-off columns and
     * UNREALIZED_PNL each get their own TickerCellFactory. MIDPOINT is the only column with a
     * label key.
     */
    public static final TableColumnInfo
      FLAG = new TableColumnInfo("flagId", 20, JLabel.CENTER, new TickerCellFactory(),String.class),
      ASK_PRICE = new TableColumnInfo("askPrice", 70, JLabel.RIGHT, new TickerCellFactory(), Float.class),
      ASK_SIZE = new TableColumnInfo("askSize", 60, JLabel.RIGHT, new TickerCellFactory(), Integer.class),
      BID_PRICE = new TableColumnInfo("bidPrice", 70, JLabel.RIGHT, new TickerCellFactory(), Float.class),
      BID_SIZE = new TableColumnInfo("bidSize", 60, JLabel.RIGHT, new TickerCellFactory(), Integer.class),
      BID_ASK_SIZE = new TableColumnInfo("bidAskSize", 60, JLabel.RIGHT, new TickerCellFactory(), Integer.class),
      SPREAD = new TableColumnInfo("spread", 60, JLabel.RIGHT, Double.class),

      VOLUME = new TableColumnInfo("dayVolume", 70, JLabel.RIGHT, Long.class),
      YESTERDAY_VOLUME = new TableColumnInfo("yesterdayVolume", 70, JLabel.RIGHT, Long.class),
      LAST_PRICE = new TableColumnInfo("lastPrice", 70, JLabel.RIGHT, new TickerCellFactory(), Float.class),
      LAST_SIZE = new TableColumnInfo("lastSize", 60, JLabel.RIGHT, new TickerCellFactory(), Integer.class),
      MIDPOINT = new TableColumnInfo("midpoint", "LBL_MIDPOINT", 70, JLabel.RIGHT, new TickerCellFactory(), Float.class),

      LAST_TIMESTAMP = new TableColumnInfo("lastTimestamp", 100, JLabel.RIGHT, new TickerCellFactory(), Long.class),

      HIGH = new TableColumnInfo("high", 70, JLabel.RIGHT, Float.class),
      LOW = new TableColumnInfo("low", 70, JLabel.RIGHT, Float.class),
      CLOSE = new TableColumnInfo("close", 60, JLabel.RIGHT, Float.class),
      OPEN = new TableColumnInfo("open", 60, JLabel.RIGHT, Float.class),
      CHANGE = new TableColumnInfo("change", 70, JLabel.RIGHT, new TickerCellFactory(), Float.class),
      CHANGE_PER = new TableColumnInfo("changePer", 80, JLabel.RIGHT, new TickerCellFactory(), Float.class),
      INV_CHANGE = new TableColumnInfo("invChange", 80, JLabel.RIGHT, new TickerCellFactory(), Float.class),
      INV_CHANGE_PER = new TableColumnInfo("invChangePer", 85, JLabel.RIGHT, new TickerCellFactory(), Float.class),
      PERCENT_OFF_HIGH = new TableColumnInfo("percentOffHigh", 70, JLabel.RIGHT, new TickerCellFactory(), Float.class),
      PERCENT_OFF_LOW = new TableColumnInfo("percentOffLow", 70, JLabel.RIGHT, new TickerCellFactory(), Float.class),
      PERCENT_OFF_OPEN = new TableColumnInfo("percentOffOpen", 70, JLabel.RIGHT, new TickerCellFactory(), Float.class),

      DAY_RANGE = new TableColumnInfo("dayRange", 80, JLabel.RIGHT, Float.class),
      DAY_RANGE_PERCENT = new TableColumnInfo("dayRangePercent", 80, JLabel.RIGHT, Float.class),

      POSITION = new TableColumnInfo("position", 70, JLabel.RIGHT, Integer.class),
      PIPS = new TableColumnInfo("pips", 55, JLabel.RIGHT, Float.class),
      ROLLS = new TableColumnInfo("rollSell", 55, JLabel.RIGHT, Float.class),
      ROLLB = new TableColumnInfo("rollBuy", 55, JLabel.RIGHT, Float.class),
      MMR = new TableColumnInfo("mmr", 55, JLabel.RIGHT, Float.class),
      PIP_COST = new TableColumnInfo("pipCost", 55, JLabel.RIGHT, Float.class),
      AVG_PRICE = new TableColumnInfo("avgPrice", 65, JLabel.RIGHT, Float.class),
      UNREALIZED_PNL = new TableColumnInfo("unrealizedPnL", 80, JLabel.RIGHT, new TickerCellFactory(), Double.class),
      MARKET_VALUE = new TableColumnInfo("marketValue", 90, JLabel.RIGHT, Double.class),

      SHORTABLE = new TableColumnInfo("shortable", 70, JLabel.CENTER, Boolean.class),

      AVG_VOLUME = new TableColumnInfo("avgVolume", 70, JLabel.RIGHT, Float.class),

      LOW_13_WEEK = new TableColumnInfo("low13Week", 85, JLabel.RIGHT, Float.class),
      HIGH_13_WEEK = new TableColumnInfo("high13Week", 85, JLabel.RIGHT, Float.class),

      LOW_26_WEEK = new TableColumnInfo("low26Week", 85, JLabel.RIGHT, Float.class),
      HIGH_26_WEEK = new TableColumnInfo("high26Week", 85, JLabel.RIGHT, Float.class),

      LOW_52_WEEK = new TableColumnInfo("low52Week", 85, JLabel.RIGHT, Float.class),
      HIGH_52_WEEK = new TableColumnInfo("high52Week", 85, JLabel.RIGHT, Float.class),

      LOW_CALENDAR_YEAR = new TableColumnInfo("lowCalendarYear", 70, JLabel.RIGHT, Float.class),
      HIGH_CALENDAR_YEAR = new TableColumnInfo("highCalendarYear", 70, JLabel.RIGHT, Float.class),

      LOW_LIFE = new TableColumnInfo("lowLife", 70, JLabel.RIGHT, Float.class),
      HIGH_LIFE = new TableColumnInfo("highLife", 70, JLabel.RIGHT, Float.class),

      LOW_52_WEEK_DATE = new TableColumnInfo("low52WeekDate", 70, JLabel.RIGHT, Float.class),
      HIGH_52_WEEK_DATE = new TableColumnInfo("high52WeekDate", 70, JLabel.RIGHT, Float.class),

      LOW_YEAR_DATE = new TableColumnInfo("lowYearDate", 70, JLabel.RIGHT, Float.class),
      HIGH_YEAR_DATE = new TableColumnInfo("highYearDate", 70, JLabel.RIGHT, Float.class),

      PE = new TableColumnInfo("PE", 70, JLabel.RIGHT, Float.class),

      PRICE_TO_BOOK_RATIO = new TableColumnInfo("priceToBookRatio", 70, JLabel.RIGHT, Double.class),
      DIVIDEND_AMOUNT = new TableColumnInfo("dividendAmount", 70, JLabel.RIGHT, Double.class),
      DIVIDEND_RATE = new TableColumnInfo("dividendRate", 70, JLabel.RIGHT, Float.class),
      DIVIDEND_YIELD = new TableColumnInfo("dividendYield", 70, JLabel.RIGHT, Double.class),

      DIVIDEND_PAY_DATE = new TableColumnInfo("dividendPayDate", 70, JLabel.RIGHT, java.util.Date.class),
      DIVIDEND_EX_DATE = new TableColumnInfo("exDividendDate", 70, JLabel.RIGHT, java.util.Date.class),

      BID_EXCHANGE = new TableColumnInfo("bidExchange", 70, JLabel.LEFT, String.class),
      ASK_EXCHANGE = new TableColumnInfo("askExchange", 70, JLabel.LEFT, String.class),
      LAST_EXCHANGE = new TableColumnInfo("lastExchange", 70, JLabel.LEFT, String.class),

      // Options, Futures
      OPEN_INTEREST = new TableColumnInfo("openInterest", 80, JLabel.RIGHT, Integer.class),
      IMPLIED_VOL = new TableColumnInfo("impliedVolatility", 70, JLabel.RIGHT, Float.class),
      HISTORICAL_VOL = new TableColumnInfo("historicalVolatility", 70, JLabel.RIGHT, Float.class),
      IN_THE_MONEY = new TableColumnInfo("inTheMoney", 80, JLabel.RIGHT, Boolean.class),

      THEORETICAL_VALUE = new TableColumnInfo("theoreticalValue", 70, JLabel.RIGHT, Float.class),
      THEORETICAL_PRICE = new TableColumnInfo("theoreticalPrice", 70, JLabel.RIGHT, Float.class),
      INTRINSIC_VALUE = new TableColumnInfo("intrinsicValue", 70, JLabel.RIGHT, Float.class),

      BETA = new TableColumnInfo("beta", 70, JLabel.RIGHT, Float.class),
      DELTA = new TableColumnInfo("delta", 70, JLabel.RIGHT, Float.class),
      GAMMA = new TableColumnInfo("gamma", 70, JLabel.RIGHT, Float.class),
      THETA = new TableColumnInfo("theta", 70, JLabel.RIGHT, Float.class),
      VEGA = new TableColumnInfo("vega", 70, JLabel.RIGHT, Float.class),
      RHO = new TableColumnInfo("rho", 70, JLabel.RIGHT, Float.class),

      BID_TIME_VALUE = new TableColumnInfo("bidTimeValue", 70, JLabel.RIGHT, Float.class),
      BID_IMPLIED_VOL = new TableColumnInfo("bidImpliedVolatility", 70, JLabel.RIGHT, Float.class),
      BID_BETA = new TableColumnInfo("bidBeta", 70, JLabel.RIGHT, Float.class),
      BID_DELTA = new TableColumnInfo("bidDelta", 70, JLabel.RIGHT, Float.class),
      BID_GAMMA = new TableColumnInfo("bidGamma", 70, JLabel.RIGHT, Float.class),
      BID_THETA = new TableColumnInfo("bidTheta", 70, JLabel.RIGHT, Float.class),
      BID_VEGA = new TableColumnInfo("bidVega", 70, JLabel.RIGHT, Float.class),
      BID_RHO = new TableColumnInfo("bidRho", 70, JLabel.RIGHT, Float.class),

      ASK_TIME_VALUE = new TableColumnInfo("askTimeValue", 70, JLabel.RIGHT, Float.class),
      ASK_IMPLIED_VOL = new TableColumnInfo("askImpliedVolatility", 70, JLabel.RIGHT, Float.class),
      ASK_BETA = new TableColumnInfo("askBeta", 70, JLabel.RIGHT, Float.class),
      ASK_DELTA = new TableColumnInfo("askDelta", 70, JLabel.RIGHT, Float.class),
      ASK_GAMMA = new TableColumnInfo("askGamma", 70, JLabel.RIGHT, Float.class),
      ASK_THETA = new TableColumnInfo("askTheta", 70, JLabel.RIGHT, Float.class),
      ASK_VEGA = new TableColumnInfo("askVega", 70, JLabel.RIGHT, Float.class),
      ASK_RHO = new TableColumnInfo("askRho", 70, JLabel.RIGHT, Float.class),

      DAYS_TO_EXPIRE = new TableColumnInfo("daysToExpire", 70, JLabel.RIGHT, Integer.class),
      TIME_VALUE = new TableColumnInfo("timeValue", 70, JLabel.RIGHT, Float.class),

      SHORT_INTEREST = new TableColumnInfo("shortInterest", 70, JLabel.RIGHT, Integer.class),
      EPS = new TableColumnInfo("EPS", 70, JLabel.RIGHT, Double.class),
      EPS_DATE = new TableColumnInfo("EPSDate", 70, JLabel.RIGHT, Double.class),
      EPS_DILUTED = new TableColumnInfo("EPSDiluted", 70, JLabel.RIGHT, Double.class),
      EPS_DILUTED_DATE = new TableColumnInfo("EPSDilutedDate", 70, JLabel.RIGHT, Double.class),
      NEXT_YEAR_EPS = new TableColumnInfo("nextYearEPS", 70, JLabel.RIGHT, Double.class),
      EPS_GROWTH_5_YEAR = new TableColumnInfo("EPSGrowth5Year", 70, JLabel.RIGHT, Double.class),
      PERCENT_HELD = new TableColumnInfo("percentHeld", 70, JLabel.RIGHT, Double.class),
      LEAPS = new TableColumnInfo("leaps", 70, JLabel.RIGHT, String.class),
      CURRENT_ASSETS = new TableColumnInfo("currentAssets", 70, JLabel.RIGHT, Double.class),
      CURRENT_LIABILITIES = new TableColumnInfo("currentLiabilities", 70, JLabel.RIGHT, Double.class),
      BALANCE_SHEET_DATE = new TableColumnInfo("balanceSheetDate", 70, JLabel.RIGHT, java.util.Date.class),
      LONG_TERM_DEBT = new TableColumnInfo("longTermDebt", 70, JLabel.RIGHT, Double.class),
      COMMON_SHARES_OUTSTANDING = new TableColumnInfo("commonSharesOutstanding", 70, JLabel.RIGHT, Double.class),

      YEAR_END_CLOSE = new TableColumnInfo("yearEndClose", 70, JLabel.RIGHT, Double.class),
      MARKET_CAP = new TableColumnInfo("marketCap", 70, JLabel.RIGHT, Double.class),
      SUPPLY = new TableColumnInfo("supply", 70, JLabel.RIGHT, Double.class),
      YIELD_7_DAY = new TableColumnInfo("yield7Day", 70, JLabel.RIGHT, Double.class),
      AVG_MATURITY_DAYS = new TableColumnInfo("avgMaturityDays", 70, JLabel.RIGHT, Double.class),
      NET_ASSET_VALUE = new TableColumnInfo("netAssetValue", 70, JLabel.RIGHT, Double.class),
      NET_ASSET_VALUE2 = new TableColumnInfo("netAssetValue2", 70, JLabel.RIGHT, Double.class),
      PERCENT_OFF_AVG_VOLUME = new TableColumnInfo("percentOffAvgVolume", 70, JLabel.RIGHT, Double.class),
      SETTLE = new TableColumnInfo("settle", 70, JLabel.RIGHT, Double.class),
      SETTLEMENT_DATE = new TableColumnInfo("settlementDate", 70, JLabel.RIGHT, java.util.Date.class),
      DOMAIN = new TableColumnInfo("domain", 70, JLabel.RIGHT, String.class),
      DEALABLE = new TableColumnInfo("dealable", 70, JLabel.RIGHT, String.class),
      SERVICE_NAME = new TableColumnInfo("serviceName", 100, JLabel.LEFT),
      CONNECTION_NAME = new TableColumnInfo("connectionName", 100, JLabel.LEFT),

      LIMIT_UP_PRICE = new TableColumnInfo("limitUpPrice", 70, JLabel.RIGHT, Double.class),
      LIMIT_DOWN_PRICE = new TableColumnInfo("limitDownPrice", 70, JLabel.RIGHT, Double.class);

    /**
     * The quote sets start with Columns.Instrument.ORDER_TICKET_SYMBOL, a non-constant field, so
     * initializing Ticker also initializes Instrument if it has not run yet. All three sets share
     * that one object. QUOTE_BA_LAST is QUOTE_BA_ONLY plus LAST_PRICE at the end, while QUOTE_ALL
     * has no SPREAD and brackets the two prices with their sizes. ALL follows the declaration
     * order above, except that MIDPOINT comes before LAST_SIZE.
     */
    public static final TableColumnInfo[]
      QUOTE_ALL = new TableColumnInfo[] { Columns.Instrument.ORDER_TICKET_SYMBOL, POSITION, BID_SIZE, BID_PRICE, ASK_PRICE, ASK_SIZE, LAST_PRICE },
      QUOTE_BA_ONLY = new TableColumnInfo[] { Columns.Instrument.ORDER_TICKET_SYMBOL, POSITION, BID_PRICE, ASK_PRICE, SPREAD },
      QUOTE_BA_LAST = new TableColumnInfo[] { Columns.Instrument.ORDER_TICKET_SYMBOL, POSITION, BID_PRICE, ASK_PRICE, SPREAD, LAST_PRICE },
      ALL = new TableColumnInfo[] {
              FLAG, ASK_PRICE, ASK_SIZE, BID_PRICE, BID_SIZE, BID_ASK_SIZE, SPREAD,
              VOLUME, YESTERDAY_VOLUME, LAST_PRICE, MIDPOINT, LAST_SIZE, LAST_TIMESTAMP,
              HIGH, LOW, CLOSE, OPEN, CHANGE, CHANGE_PER, INV_CHANGE, INV_CHANGE_PER,
              PERCENT_OFF_HIGH, PERCENT_OFF_LOW, PERCENT_OFF_OPEN, DAY_RANGE, DAY_RANGE_PERCENT,
              POSITION, PIPS, ROLLS, ROLLB, MMR, PIP_COST, AVG_PRICE, UNREALIZED_PNL, MARKET_VALUE, SHORTABLE,
              AVG_VOLUME, LOW_13_WEEK, HIGH_13_WEEK, LOW_26_WEEK, HIGH_26_WEEK, LOW_52_WEEK, HIGH_52_WEEK,
              LOW_CALENDAR_YEAR, HIGH_CALENDAR_YEAR, LOW_LIFE, HIGH_LIFE, LOW_52_WEEK_DATE, HIGH_52_WEEK_DATE, LOW_YEAR_DATE, HIGH_YEAR_DATE,
              PE, PRICE_TO_BOOK_RATIO, DIVIDEND_AMOUNT, DIVIDEND_RATE, DIVIDEND_YIELD, DIVIDEND_PAY_DATE, DIVIDEND_EX_DATE,
              BID_EXCHANGE, ASK_EXCHANGE, LAST_EXCHANGE, OPEN_INTEREST, IMPLIED_VOL, HISTORICAL_VOL, IN_THE_MONEY,
              THEORETICAL_VALUE, THEORETICAL_PRICE, INTRINSIC_VALUE, BETA, DELTA, GAMMA, THETA, VEGA, RHO,
              BID_TIME_VALUE, BID_IMPLIED_VOL, BID_BETA, BID_DELTA, BID_GAMMA, BID_THETA, BID_VEGA, BID_RHO,
              ASK_TIME_VALUE, ASK_IMPLIED_VOL, ASK_BETA, ASK_DELTA, ASK_GAMMA, ASK_THETA, ASK_VEGA, ASK_RHO,
              DAYS_TO_EXPIRE, TIME_VALUE, SHORT_INTEREST, EPS, EPS_DATE, EPS_DILUTED, EPS_DILUTED_DATE, NEXT_YEAR_EPS, EPS_GROWTH_5_YEAR, PERCENT_HELD, LEAPS,
              CURRENT_ASSETS, CURRENT_LIABILITIES, BALANCE_SHEET_DATE, LONG_TERM_DEBT, COMMON_SHARES_OUTSTANDING, YEAR_END_CLOSE, MARKET_CAP, SUPPLY,
              YIELD_7_DAY, AVG_MATURITY_DAYS, NET_ASSET_VALUE, NET_ASSET_VALUE2, PERCENT_OFF_AVG_VOLUME, SETTLE, SETTLEMENT_DATE, DOMAIN, DEALABLE, SERVICE_NAME, CONNECTION_NAME, LIMIT_UP_PRICE, LIMIT_DOWN_PRICE
      };
  }

  /**
   * Every Tick column takes the six-argument form: key, label key, number, SwingConstants name,
   * its own TickCellFactory and a Class.
   */
  public static interface Tick
  {
    public static final TableColumnInfo TIME = new TableColumnInfo("time", "LBL_TIME", 150, SwingConstants.RIGHT, new TickCellFactory(), Long.class);
    public static final TableColumnInfo PRICE = new TableColumnInfo("price", "LBL_PRICE", 60, SwingConstants.RIGHT, new TickCellFactory(), Float.class);
    public static final TableColumnInfo VOLUME = new TableColumnInfo("volume", "LBL_VOLUME", 60, SwingConstants.RIGHT, new TickCellFactory(), Integer.class);
    public static final TableColumnInfo ASK_PRICE = new TableColumnInfo("askPrice", "LBL_ASK", 60, SwingConstants.RIGHT, new TickCellFactory(), Float.class);
    public static final TableColumnInfo ASK_SIZE = new TableColumnInfo("askSize", "LBL_ASK_SIZE", 60, SwingConstants.RIGHT, new TickCellFactory(), Integer.class);
    public static final TableColumnInfo BID_PRICE = new TableColumnInfo("bidPrice", "LBL_BID", 60, SwingConstants.RIGHT, new TickCellFactory(), Float.class);
    public static final TableColumnInfo BID_SIZE = new TableColumnInfo("bidSize", "LBL_BID_SIZE", 60, SwingConstants.RIGHT, new TickCellFactory(), Integer.class);
    /**
     * ASK_TICK and the exchange and order-ID columns are String columns passed CENTER, while the
     * numeric columns pass RIGHT.
     */
    public static final TableColumnInfo ASK_TICK = new TableColumnInfo("askTick", "LBL_ASK_TICK", 60, SwingConstants.CENTER, new TickCellFactory(), String.class);
    public static final TableColumnInfo EXCHANGE = new TableColumnInfo("exchange", "LBL_EXCHANGE", 90, SwingConstants.CENTER, new TickCellFactory(), String.class);
    /**
     * ORDER_ID and AGG_ORDER_ID share the label key "LBL_ORDER_ID" but read different keys
     * ("exchOrderId" and "aggExchOrderId"). ALL below includes only AGG_ORDER_ID.
     */
    public static final TableColumnInfo ORDER_ID = new TableColumnInfo("exchOrderId", "LBL_ORDER_ID", 90, SwingConstants.CENTER, new TickCellFactory(), String.class);
    public static final TableColumnInfo AGG_ORDER_ID = new TableColumnInfo("aggExchOrderId", "LBL_ORDER_ID", 90, SwingConstants.CENTER, new TickCellFactory(), String.class);

    /**
     * The set TIME, PRICE, VOLUME appears here and in six other sets below. Each is a separate
     * array, so changing one leaves the others unchanged.
     */
    public static final TableColumnInfo[] PRICE_COLS = { TIME, PRICE, VOLUME };
    /**
     * This set and the next two are identical two-column sets, TIME and PRICE.
     */
    public static final TableColumnInfo[] OANDA_COLS = { TIME, PRICE };
    public static final TableColumnInfo[] SAXO_BANK_COLS = { TIME, PRICE };
    public static final TableColumnInfo[] GOOGLE_COLS = { TIME, PRICE };
    public static final TableColumnInfo[] TK_ALL = { TIME, PRICE, VOLUME };
    /**
     * FOREX_COLS shows bid and ask without PRICE, and FOREX_ALL_COLS adds PRICE between TIME and
     * BID_PRICE.
     */
    public static final TableColumnInfo[] FOREX_COLS = { TIME, BID_PRICE, ASK_PRICE };
    public static final TableColumnInfo[] FOREX_ALL_COLS = { TIME, PRICE, BID_PRICE, ASK_PRICE };
    /**
     * Apart from ALL, BID_ASK is the only set that carries the two size columns.
     */
    public static final TableColumnInfo[] BID_ASK = { TIME, BID_PRICE, BID_SIZE, ASK_PRICE, ASK_SIZE };
    public static final TableColumnInfo[] TRUE_DATA = { TIME, PRICE, VOLUME };
    /**
     * This five-column set and the next are identical.
     */
    public static final TableColumnInfo[] OEC_ALL = { TIME, PRICE, VOLUME, BID_PRICE, ASK_PRICE };
    public static final TableColumnInfo[] FENLABEX_ALL = { TIME, PRICE, VOLUME, BID_PRICE, ASK_PRICE };
    /**
     * This set ends with EXCHANGE after TIME, PRICE, VOLUME, and the set ending with EXCHANGE
     * further down has the same contents.
     */
    public static final TableColumnInfo[] CRYTPO_COMPARE = { TIME, PRICE, VOLUME, EXCHANGE };
    public static final TableColumnInfo[] BITSTAMP = { TIME, PRICE, VOLUME };
    public static final TableColumnInfo[] BINANCE = { TIME, PRICE, VOLUME };
    public static final TableColumnInfo[] KRAKEN = { TIME, PRICE, VOLUME };
    public static final TableColumnInfo[] COINBASE = { TIME, PRICE, VOLUME };
    public static final TableColumnInfo[] ZALVADEX = { TIME, PRICE, VOLUME, EXCHANGE };
    /**
     * ALL has ten of the eleven columns, leaving out ORDER_ID. It is the only set with ASK_TICK
     * and AGG_ORDER_ID.
     */
    public static final TableColumnInfo[] ALL = {TIME, PRICE, VOLUME, BID_PRICE, BID_SIZE, ASK_PRICE, ASK_SIZE, ASK_TICK, AGG_ORDER_ID, EXCHANGE };
  }

  /**
   * PositionSummary passes the third argument by SwingConstants name. Every set below ends with
   * the CLOSE column.
   */
  public static interface PositionSummary
  {
    public static final TableColumnInfo ACCOUNT = new TableColumnInfo("accountName", 100, SwingConstants.LEFT, String.class);
    public static final TableColumnInfo ACCOUNT_CURRENCY = new TableColumnInfo("accountCurrency", 100, SwingConstants.CENTER, String.class);
    public static final TableColumnInfo QUANTITY = new TableColumnInfo("quantity", 90, SwingConstants.RIGHT, Integer.class);
    public static final TableColumnInfo AVG_PRICE = new TableColumnInfo("avgPrice", 90, SwingConstants.RIGHT, Double.class);
    /**
     * PNL, the buy and sell PnL columns, CLOSE_BUY, CLOSE_SELL, the quote columns BID_PRICE,
     * ASK_PRICE, SPREAD, LAST_PRICE and CHANGE, the two net PL columns and CLOSE each take their
     * own PositionCellFactory.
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
    /**
     * CLOSE_BUY and CLOSE_SELL read "closeBuyPrice" and "closeSellPrice", and they carry a cell
     * factory, unlike AVG_BUY and AVG_SELL.
     */
    public static final TableColumnInfo CLOSE_BUY = new TableColumnInfo("closeBuyPrice", 80, SwingConstants.RIGHT, new PositionCellFactory(), Double.class);
    public static final TableColumnInfo CLOSE_SELL = new TableColumnInfo("closeSellPrice", 80, SwingConstants.RIGHT, new PositionCellFactory(), Double.class);
    public static final TableColumnInfo BID_PRICE = new TableColumnInfo("bidPrice", 60, SwingConstants.RIGHT, new PositionCellFactory(), Double.class);
    public static final TableColumnInfo ASK_PRICE = new TableColumnInfo("askPrice", 60, SwingConstants.RIGHT, new PositionCellFactory(), Double.class);
    public static final TableColumnInfo SPREAD = new TableColumnInfo("spread", 60, SwingConstants.RIGHT, new PositionCellFactory(), Double.class);
    public static final TableColumnInfo LAST_PRICE = new TableColumnInfo("lastPrice", 80, SwingConstants.RIGHT, new PositionCellFactory(), Double.class);
    /**
     * LAST_TIMESTAMP is a Long column without a factory, although the quote columns around it have
     * one.
     */
    public static final TableColumnInfo LAST_TIMESTAMP = new TableColumnInfo("lastTimestamp", 110, SwingConstants.RIGHT, Long.class);
    public static final TableColumnInfo CHANGE = new TableColumnInfo("change", 70, SwingConstants.RIGHT, new PositionCellFactory(), Double.class);
    public static final TableColumnInfo HIGH = new TableColumnInfo("high", 60, SwingConstants.RIGHT, Double.class);
    public static final TableColumnInfo LOW = new TableColumnInfo("low", 60, SwingConstants.RIGHT, Double.class);
    public static final TableColumnInfo ROLL = new TableColumnInfo("roll", 80, SwingConstants.RIGHT, Double.class);
    /**
     * CLOSE uses the three-argument form, key, number and factory, like Alert.CHART, with no
     * alignment int and no Class.
     */
    public static final TableColumnInfo CLOSE = new TableColumnInfo("close", 65, new PositionCellFactory());


    /**
     * The four NET_ columns appear only in the last set of this interface, placed just before
     * CLOSE.
     */
    public static final TableColumnInfo NET_STOP_TRAIL_PRICE = new TableColumnInfo("netStopTrailPrice", 70, SwingConstants.RIGHT, Double.class);
    public static final TableColumnInfo NET_STOP_PL = new TableColumnInfo("netStopOrderPL", 60, SwingConstants.RIGHT, new PositionCellFactory(), Double.class);
    public static final TableColumnInfo NET_LIMIT_PRICE = new TableColumnInfo("netLimitPrice", 70, SwingConstants.RIGHT, Double.class);
    public static final TableColumnInfo NET_LIMIT_PL = new TableColumnInfo("netLimitOrderPL", 60, SwingConstants.RIGHT, new PositionCellFactory(), Double.class);


    public static final TableColumnInfo SERVICE_NAME = new TableColumnInfo("serviceName", 100, SwingConstants.LEFT);
    public static final TableColumnInfo CONNECTION_NAME = new TableColumnInfo("connectionName", 100, SwingConstants.LEFT);


    /**
     * This 10-column set puts CLOSE_SELL before CLOSE_BUY, and the set below has identical
     * contents.
     */
    public static final TableColumnInfo OANDA[] = { ACCOUNT, ACCOUNT_CURRENCY, SYMBOL, QUANTITY, AVG_PRICE, CLOSE_SELL, CLOSE_BUY, PNL, PIPS, CLOSE };
    public static final TableColumnInfo SAXO_BANK[] = { ACCOUNT, ACCOUNT_CURRENCY, SYMBOL, QUANTITY, AVG_PRICE, CLOSE_SELL, CLOSE_BUY, PNL, PIPS, CLOSE };
    /**
     * This 14-column set adds the quote columns BID_PRICE through LOW to the shared core, then
     * ends with CLOSE.
     */
    public static final TableColumnInfo CQG[] = { ACCOUNT, SYMBOL, QUANTITY, AVG_PRICE, PNL, BID_PRICE, ASK_PRICE, SPREAD, LAST_PRICE, LAST_TIMESTAMP,
        CHANGE, HIGH, LOW, CLOSE };
    /**
     * These 16 columns mirror around the close prices: SELL_PNL, SELL_PIPS, SELL_QUANTITY and
     * AVG_SELL, then CLOSE_BUY and CLOSE_SELL, then AVG_BUY, BUY_QUANTITY, BUY_PNL and BUY_PIPS.
     * The totals PNL, PIPS and ROLL follow, then CLOSE.
     */
    public static final TableColumnInfo FXCM[] = { ACCOUNT, SYMBOL, SELL_PNL, SELL_PIPS, SELL_QUANTITY, AVG_SELL, CLOSE_BUY, CLOSE_SELL, AVG_BUY,
        BUY_QUANTITY, BUY_PNL, BUY_PIPS, PNL, PIPS, ROLL, CLOSE };

    /**
     * This 17-column variant of the set above drops SELL_PIPS, BUY_PIPS and ROLL, and it inserts
     * the four NET_ columns between PIPS and CLOSE.
     */
    public static final TableColumnInfo FXCM_NET[] = { ACCOUNT, SYMBOL, SELL_PNL, SELL_QUANTITY, AVG_SELL, CLOSE_BUY, CLOSE_SELL, AVG_BUY,
        BUY_QUANTITY, BUY_PNL, PNL, PIPS, NET_STOP_TRAIL_PRICE, NET_STOP_PL, NET_LIMIT_PRICE, NET_LIMIT_PL, CLOSE };
  }
}
