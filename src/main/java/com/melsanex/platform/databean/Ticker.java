package com.melsanex.platform.databean;

import com.melsanex.platform.databean.cell.TickerCellFactory;

import javax.swing.JLabel;

/**
 * Table column definitions for ticker data.
 */
public interface Ticker {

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
   * These arrays must stay below the constants they list. Java rejects a simple-name reference to
   * a static field declared further down, so moving an array above its constants stops the file
   * from compiling. ALL holds every constant declared in this interface exactly once. Its order
   * follows the declarations except that MIDPOINT comes before LAST_SIZE. A new constant does not
   * join ALL on its own and must be added here by hand. The three quote layouts all start with
   * Columns.Instrument.ORDER_TICKET_SYMBOL, which belongs to another class and is not part of ALL,
   * followed by POSITION. QUOTE_BA_LAST is QUOTE_BA_ONLY plus LAST_PRICE at the end, giving 6
   * entries against 5. QUOTE_ALL has 7 entries and shows sizes in place of SPREAD. The fields are
   * final, but the arrays themselves are not. Writing to an element changes it for every caller
   * that reads the same field, so callers that need a different layout should build their own
   * array.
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
