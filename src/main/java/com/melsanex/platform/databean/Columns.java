package com.melsanex.platform.databean;

import com.melsanex.platform.databean.cell.AlertCellFactory;
import com.melsanex.platform.databean.cell.PositionCellFactory;
import com.melsanex.platform.databean.cell.TickerCellFactory;

import java.util.Date;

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
    public static final TableColumnInfo UNDERLYING = new TableColumnInfo("underlying", 85, 2);
    public static final TableColumnInfo SYMBOL = new TableColumnInfo("symbolDisplay", 80, 2);
    /**
     * OPTION_SYMBOL and ORDER_TICKET_SYMBOL read the same "symbolDisplay" property as SYMBOL. They
     * differ only in the numeric arguments, so one piece of data can be shown with different
     * settings in different tables.
     */
    public static final TableColumnInfo OPTION_SYMBOL = new TableColumnInfo("symbolDisplay", 180, 2);
    public static final TableColumnInfo ORDER_TICKET_SYMBOL = new TableColumnInfo("symbolDisplay", 170, 2);
    public static final TableColumnInfo ACTIVE_CONTRACT = new TableColumnInfo("activeContract", 80, 2);
    public static final TableColumnInfo TYPE = new TableColumnInfo("type", 60, 0);
    public static final TableColumnInfo EXPIRY_DATE = new TableColumnInfo("expiryDate", 100, 0, Date.class);
    public static final TableColumnInfo CURRENCY = new TableColumnInfo("currency", 60, 0);
    public static final TableColumnInfo EXCHANGE = new TableColumnInfo("exchange", 75, 2);
    public static final TableColumnInfo TITLE = new TableColumnInfo("title", 100, 2);
    public static final TableColumnInfo SECTOR = new TableColumnInfo("sectorName", 150, 2);
    public static final TableColumnInfo INDUSTRY_GROUP = new TableColumnInfo("industryGroupName", 200, 2);
    public static final TableColumnInfo DESCRIPTION = new TableColumnInfo("description", 200, 2);
    /**
     * The three SEARCH_DESC variants and DESCRIPTION all read "description" and differ only in the
     * second argument. Choose the variant by the table it goes into, not by the data it shows.
     */
    public static final TableColumnInfo SEARCH_DESC = new TableColumnInfo("description", 500, 2);
    public static final TableColumnInfo SEARCH_DESC2 = new TableColumnInfo("description", 300, 2);
    public static final TableColumnInfo SEARCH_DESC3 = new TableColumnInfo("description", 250, 2);
    public static final TableColumnInfo PRIMARY_EXCHANGE = new TableColumnInfo("primaryExchange", 100, 2);
    public static final TableColumnInfo STRIKE_PRICE = new TableColumnInfo("strikePrice", 90, 4, Double.class);
    public static final TableColumnInfo OPTION_TYPE = new TableColumnInfo("optionType", 80, 0);
    public static final TableColumnInfo PL_DIVISOR = new TableColumnInfo("pLDivisor", 70, 0);
    public static final TableColumnInfo PRICE_MAGNIFIER = new TableColumnInfo("priceMagnifier", 70, 0);
    public static final TableColumnInfo SERVICE_NAME = new TableColumnInfo("serviceName", 100, 2);
    public static final TableColumnInfo CONNECTION_NAME = new TableColumnInfo("connectionName", 100, 2);
    /**
     * NOTES is the only Instrument column with a label key and a cell factory. Its
     * TickerCellFactory is built once, when this interface is first initialized, and every table
     * that uses NOTES shares it.
     */
    public static final TableColumnInfo NOTES = new TableColumnInfo("notes", "LBL_NOTES", 200, 2, new TickerCellFactory());

    /**
     * ALL does not follow declaration order. ACTIVE_CONTRACT comes before ORDER_TICKET_SYMBOL, and
     * NOTES sits right after DESCRIPTION. A new constant is not part of ALL until it is listed
     * here.
     */
    public static final TableColumnInfo ALL[] = { UNDERLYING, SYMBOL, OPTION_SYMBOL, ACTIVE_CONTRACT, ORDER_TICKET_SYMBOL, TYPE, EXPIRY_DATE, CURRENCY, EXCHANGE, TITLE, SECTOR, INDUSTRY_GROUP, DESCRIPTION, NOTES, SEARCH_DESC, SEARCH_DESC2, SEARCH_DESC3, PRIMARY_EXCHANGE,
        STRIKE_PRICE, OPTION_TYPE, PL_DIVISOR, PRICE_MAGNIFIER, SERVICE_NAME, CONNECTION_NAME };
  }

  /**
   * Columns for the alerts table.
   */
  public static interface Alert
  {
    public static final TableColumnInfo SYMBOL = new TableColumnInfo("symbol", 100, 2, String.class);
    public static final TableColumnInfo NAME = new TableColumnInfo("name", 150, 2, String.class);
    public static final TableColumnInfo COMMENTS = new TableColumnInfo("comments", "LBL_COMMENTS", 200, 2, String.class);
    public static final TableColumnInfo REPLAY = new TableColumnInfo("replay", 60, 0, String.class);
    public static final TableColumnInfo LAST_VALUE = new TableColumnInfo("lastValue", 100, 4, Double.class);
    public static final TableColumnInfo ORDER = new TableColumnInfo("orderName", 220, 2, String.class);
    /**
     * Expiry and activation times use Long as their value type here, while Instrument.EXPIRY_DATE
     * uses Date.
     */
    public static final TableColumnInfo EXPIRES = new TableColumnInfo("expires", 110, 4, Long.class);
    public static final TableColumnInfo LAST_ACTIVATED = new TableColumnInfo("lastActivated", 110, 4, Long.class);
    /**
     * CHART and CANCEL each get their own AlertCellFactory instance rather than sharing one. Both
     * use the constructor that takes no value type.
     */
    public static final TableColumnInfo CHART = new TableColumnInfo("chart", 70, new AlertCellFactory());
    public static final TableColumnInfo CANCEL = new TableColumnInfo("cancel", 30, new AlertCellFactory());

    public static final TableColumnInfo ALL[] = { SYMBOL, REPLAY, NAME, COMMENTS, LAST_VALUE, ORDER, EXPIRES, LAST_ACTIVATED, CHART, CANCEL };
  }

  /**
   * Columns for the alert history table.
   */
  public static interface AlertHistory
  {
    /**
     * These constants are separate objects from the Alert columns with the same property names.
     * Changing a setting here does not affect the alerts table.
     */
    public static final TableColumnInfo SYMBOL = new TableColumnInfo("symbol", 90, 2, String.class);
    public static final TableColumnInfo BARSIZE = new TableColumnInfo("barSize", 75, 4, String.class);
    public static final TableColumnInfo NAME = new TableColumnInfo("name", 180, 2, String.class);
    public static final TableColumnInfo COMMENTS = new TableColumnInfo("comments", "LBL_COMMENTS", 250, 2, String.class);
    public static final TableColumnInfo REPLAY = new TableColumnInfo("replay", 60, 0, String.class);
    public static final TableColumnInfo SIGNAL = new TableColumnInfo("signalName", 100, 2, String.class);
    public static final TableColumnInfo LAST_VALUE = new TableColumnInfo("lastValue", 100, 4, Double.class);
    public static final TableColumnInfo ACTIVATED = new TableColumnInfo("activated", 130, 4, Long.class);
    public static final TableColumnInfo ORDER = new TableColumnInfo("orderName", 200, 2, String.class);
    public static final TableColumnInfo CHART = new TableColumnInfo("chart", 70, new AlertCellFactory());
    public static final TableColumnInfo REMOVE = new TableColumnInfo("remove", 40, new AlertCellFactory());

    public static final TableColumnInfo ALL[] = { SYMBOL, BARSIZE, REPLAY, SIGNAL, NAME, COMMENTS, LAST_VALUE, ORDER, ACTIVATED, CHART, REMOVE };
  }

  /**
   * Columns for the closed positions table
   */
  public static interface ClosedPosition
  {
    public static final TableColumnInfo ACCOUNT = new TableColumnInfo("accountName", 120, 2, String.class);
    public static final TableColumnInfo ACCOUNT_CURRENCY = new TableColumnInfo("accountCurrency", 100, 0, String.class);
    public static final TableColumnInfo TICKET = new TableColumnInfo("ticket", 120, 0, String.class);
    public static final TableColumnInfo SYMBOL = new TableColumnInfo("symbolDisplay", 150, 2, String.class);
    public static final TableColumnInfo CURRENCY = new TableColumnInfo("currency", 70, 0);
    public static final TableColumnInfo QUANTITY = new TableColumnInfo("quantity", 90, 4, Integer.class);
    public static final TableColumnInfo AVG_PRICE = new TableColumnInfo("avgPrice", 90, 4, Double.class);
    public static final TableColumnInfo CLOSE_PRICE = new TableColumnInfo("avgClosePrice", 90, 4, Double.class);
    /**
     * PNL and NET_PNL pass a PositionCellFactory before the value type. The other numeric columns
     * pass only the value type.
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
     * The arrays below reuse the same constant instances. Changing a column above therefore
     * changes it in every array that lists it. Each array holds its own subset and order. IB and
     * RITHMIC hold the same three columns.
     */
    public static final TableColumnInfo FOREX[] = { ACCOUNT, TICKET, SYMBOL, QUANTITY, AVG_PRICE, CLOSE_PRICE, PNL, PIPS, NET_PNL, OPEN_TIME, CLOSE_TIME };
    public static final TableColumnInfo FXCM[] = { ACCOUNT, TICKET, SYMBOL, QUANTITY, AVG_PRICE, CLOSE_PRICE, PNL, PIPS, ROLL, OPEN_TIME, CLOSE_TIME };
    public static final TableColumnInfo OEC[] = { ACCOUNT, SYMBOL, QUANTITY, AVG_PRICE, CLOSE_PRICE, PNL, COMMISSION };
    public static final TableColumnInfo OANDA[] = { ACCOUNT, ACCOUNT_CURRENCY, TICKET, SYMBOL, QUANTITY, AVG_PRICE, CLOSE_PRICE, PNL, CLOSE_TIME };
    public static final TableColumnInfo SAXO_BANK[] = { ACCOUNT, ACCOUNT_CURRENCY, SYMBOL, QUANTITY, AVG_PRICE, CLOSE_PRICE, PNL, CLOSE_TIME };
    public static final TableColumnInfo SIM[] = { ACCOUNT, SYMBOL, QUANTITY, AVG_PRICE, CLOSE_PRICE, PNL, COMMISSION, CLOSE_TIME };
    public static final TableColumnInfo KRAKEN[] = { ACCOUNT, SYMBOL, QUANTITY, AVG_PRICE, CLOSE_PRICE, PNL, NET_PNL, COMMISSION, CLOSE_TIME };
    public static final TableColumnInfo IB[] = { ACCOUNT, SYMBOL, PNL };
    public static final TableColumnInfo CQG[] = { ACCOUNT, SYMBOL, QUANTITY, AVG_PRICE, CLOSE_PRICE, PNL, CLOSE_TIME };
    public static final TableColumnInfo QT[] = { ACCOUNT, SYMBOL, QUANTITY, PNL };
    public static final TableColumnInfo RITHMIC[] = { ACCOUNT, SYMBOL, PNL };
  }

  /**
   * Columns for the Executions table
   */
  public static interface Execution
  {
    public static final TableColumnInfo ID = new TableColumnInfo("id", 70, 2);
    public static final TableColumnInfo SYMBOL = new TableColumnInfo("symbol", 70, 2);
    public static final TableColumnInfo TIME = new TableColumnInfo("time", 155, 4, Long.class);
    public static final TableColumnInfo ACTION = new TableColumnInfo("action", 80, 0);
    public static final TableColumnInfo QUANTITY = new TableColumnInfo("quantity", 70, 4, Integer.class);
    public static final TableColumnInfo AVG_PRICE = new TableColumnInfo("avgPrice", 80, 4, Double.class);
    public static final TableColumnInfo COMMISSION = new TableColumnInfo("commission", 80, 4, Double.class);

    /**
     * ALL here lists every Execution column in declaration order.
     */
    public static final TableColumnInfo ALL[] = { ID, SYMBOL, TIME, ACTION, QUANTITY, AVG_PRICE, COMMISSION };
  }

  /**
   * Columns for the calls and the puts of the option chain. The put columns mirror the call
   * columns around the strike.
   */
  public static interface CallPut
  {
    public static final TableColumnInfo BID = new TableColumnInfo("bid", 70, 4, Double.class);
    public static final TableColumnInfo ASK = new TableColumnInfo("ask", 70, 4, Double.class);
    public static final TableColumnInfo LAST = new TableColumnInfo("last", 70, 4, Double.class);
    public static final TableColumnInfo CHANGE = new TableColumnInfo("change", 70, 4, Double.class);
    public static final TableColumnInfo VOLUME = new TableColumnInfo("volume", 80, 4, Long.class);
    public static final TableColumnInfo OPEN_INTEREST = new TableColumnInfo("openInterest", 80, 4, Long.class);

    public static final TableColumnInfo ALL_CALL_COLS[] = { OPEN_INTEREST, VOLUME, CHANGE, LAST, BID, ASK };
    public static final TableColumnInfo ALL_PUT_COLS[] = { BID, ASK, LAST, CHANGE, VOLUME, OPEN_INTEREST };
  }
}
