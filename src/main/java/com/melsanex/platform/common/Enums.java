package com.melsanex.platform.common;

/** The platform's enumerations, each a nested type. */
public class Enums
{
  public enum InstrumentType
  {
    STOCK, FUTURE, OPTION, FUTURE_OPTION, INDEX, CASH, BOND, TREASURIES, MUTUAL_FUND, MM_FUND, SPREAD, INDICATOR, CRYPTO_CURRENCY, UNKNOWN;

    public boolean isOption() { return this == OPTION || this == FUTURE_OPTION; }
  }

  public enum OptionType { CALL, PUT }

  /** Which strikes of an option chain: in, near or out of the money. */
  public enum OptionRange { IN_THE_MONEY, NEAR_THE_MONEY, OUT_OF_THE_MONEY }

  /** Which expiries of an option chain: all, the standard ones, LEAPs, weeklies, or one month. */
  public enum OptionExpire { ALL, ALL_STANDARD, LEAP, WEEKLY, JANUARY, FEBRUARY, MARCH, APRIL, MAY, JUNE, JULY, AUGUST, SEPTEMBER, OCTOBER, NOVEMBER, DECEMBER }

  public enum OrderType
  {
    MKT, LMT, STP, STPLMT, TRAIL, TRAILLMT, MIT, LIT, MOC, MKTOPEN, UNKNOWN;

    /** A stop (market or limit) order, as MWOrder.isStop. */
    public boolean isStop() { return this == STP || this == STPLMT; }
    /** An order with a limit price. */
    public boolean isLimit() { return this == LMT || this == STPLMT || this == TRAILLMT || this == LIT; }
    public boolean isTrail() { return this == TRAIL || this == TRAILLMT; }
    /** An order that waits for a trigger price: a stop, a trailing stop, or an if-touched order. */
    public boolean isTrigger() { return isStop() || isTrail() || this == MIT || this == LIT; }
  }

  public enum TIF { DAY, GTC, GTD, IOC, FOK, OPG, ATO, ATC, MOC, MAO, DTC, DAY_PLUS, XAM, XPM }

  public enum OrderExpiry { NONE, DAY, WEEK, MONTH, DATE }

  /** What an exit strategy's orders are attached to: each entry order or the whole position. */
  public enum ExitAttach { ORDER, POSITION }

  /** The controls of a trading panel's bottom panel. */
  public enum TPWidget
  {
    BUY_MKT, SELL_MKT, BUY_BID, SELL_ASK, CANCEL_ALL, FLATTEN, FLATTEN_ALL, REVERSE, BREAK_EVEN, QUANTITY, TIF_CHOOSER, EXIT_STRATEGY;

    /** True for the buttons that open a position. */
    public boolean isEntryButton() { return this == BUY_MKT || this == SELL_MKT || this == BUY_BID || this == SELL_ASK; }
  }

  /** How prices are put on rows that group several ticks: nearest, up, down, or bids down and asks up. */
  public enum TPRMethod { ROUND, UP, DOWN, UP_DOWN }

  public enum OrderStatusFilter { ALL, WORKING, FILLED, CANCELLED }

  public enum TSPriceFormat { FULL, SHORT }

  public enum TSTimeFormat { SECONDS, MILLISECONDS }

  public enum OrderAction
  {
    BUY, SELL, SHORT, BUY_TO_COVER, EXCHANGE, EXERCISE_OPTION;

    /** A buy, as MWOrder.isBuy. */
    public boolean isBuy() { return this == BUY || this == BUY_TO_COVER; }
  }

  public enum OrderStatus
  {
    NEW, PENDING_NEW, PENDING_SUBMIT, PENDING_REVIEW, PRE_SUBMITTED, SUBMITTED, PARTIALLY_FILLED, FILLED, PENDING_CANCEL, CANCELED,
    PENDING_REPLACE, REPLACED, COMPLETE, CALCULATED, STOPPED, SUSPENDED, EXPIRED, FAILED, BUSTED
  }

  public enum ServiceType
  {
    COINBASE, COINBASE_ADV, DXFEED, ESIGNAL, EVVEREN, FENLABEX, FXCM, MB_TRADING, OEC, T4, TDA, TDA2, TORDARIA, ZALVADEX;

    /** Reads a stored service type by its name, in any case. */
    public static ServiceType read(String s) { return valueOf(s.trim().toUpperCase()); }

    /** The name instrument keys and stored settings use for the service. */
    public String getName() { return name(); }
  }

  public enum Feature { ADV_DOM, ADV_FIBONACCI, ASPEN_PL, BAR_SCHEMES, COMMENTARY, COPY_TRADE, DISJOINT_RATIO, DOM, EXPANSION, GANN, GENERAL_COMPONENTS, GUIDE, HARMONIC, PROFIT_LOSS, REPLAY, TRADE }

  // Preferences (GlobalSettings)
  public enum WheelAction { TIME_SHIFT, BAR_WIDTH, VERTICAL_SPACE }

  public enum QuoteBoardColorMode { LAST_PRICE, DELTA }

  public enum TradeHistoryDisplay { ENTRY_EXIT, ENTRY, EXIT, NONE }

  public enum Size { TINY, SMALL, MEDIUM, LARGE, EXTRA_LARGE }

  public enum VAMethod { STANDARD, VOLUME }

  public enum TemplateTitle
  {
    NAME_ONLY, LABELS_ONLY, NAME_AND_LABELS;

    /** True when the template's name is shown. */
    public boolean isShowName() { return this != LABELS_ONLY; }
  }

  public enum Speed { SLOW, MEDIUM, FAST }

  public enum Location { TOP_LEFT, TOP_MIDDLE, TOP_RIGHT, CENTER, BOTTOM_LEFT, BOTTOM_MIDDLE, BOTTOM_RIGHT }

  public enum WatermarkDisplay { ALL, CHARTS }

  public enum EmailMethod { NONE, SMTP }

  public enum EmailProtocol { TLS, SSL }

  /** The groups charts and panels are linked in; ALL links every chart. */
  public enum ChartLink
  {
    ALL, RED, GREEN, BLUE, YELLOW, ORANGE, PURPLE;

    /** The link of that name in any case, or null. */
    public static ChartLink fromString(String s)
    {
      for (ChartLink l : values()) if (l.name().equalsIgnoreCase(s == null ? "" : s.trim())) return l;
      return null;
    }

    /** The icon of a window linked by this link. */
    public com.melsanex.common.Enums.Icon getFXIcon() { return com.melsanex.common.Enums.Icon.LINK_DOCK; }

    /** True for a link that joins charts: any link there is. */
    public static boolean isValidLink(ChartLink link) { return link != null; }
  }

  public enum LinkType { INSTRUMENT, BAR_SIZE }

  public enum RatioComponent
  {
    FIB_RETRACEMENT, FIB_EXTENSION, FIB_CIRCLE, FIB_FAN, FIB_FAN_EXT, FIB_ARC, FIB_HALF_ARC, FIB_CHANNEL,
    GANN_RETRACEMENT, GANN_EXTENSION, GANN_CIRCLE, GANN_FAN, GANN_ARC, GANN_HALF_ARC
  }

  public enum BarType
  {
    CANDLESTICK, OHLC, LINE, PERCENT_CHANGE, NO_BARS;

    /** Line charts draw one price of each bar, the input chosen. */
    public boolean isLine() { return this == LINE; }

    /** True when the bars are drawn from a price input the user picks. */
    public boolean requiresInput() { return this == LINE; }

    /** True for the types charts can draw. */
    public boolean isSupported() { return true; }
  }

  public enum ChartSymbol { SYMBOL, TITLE }

  public enum ChartLabel
  {
    BAR_COUNT_DOWN("Bar: "), CURSOR_PRICE(""), DATE(""), DATE_TIME(""), LAST_BAR_CLOSE(""), LAST_BAR_CLOSE_DIFF(""), POSITION("Pos: "),
    PNL("P/L: "), ACCOUNT_BALANCE("Bal: "), ACCOUNT_SESSION_PL("Session P/L: "), ACCOUNT_UPL("Open P/L: "), BUY_BUTTON("Buy"),
    SELL_BUTTON("Sell"), ROLL_BUY("Roll Buy"), ROLL_SELL("Roll Sell"),
    LAST_BAR_TIME(""), EXT_DATA(""), ACCOUNT("Acct: "), ATR("ATR"),
    CURSOR_OPEN("O: "), CURSOR_HIGH("H: "), CURSOR_LOW("L: "), CURSOR_CLOSE("C: "), CURSOR_VOLUME("V: "), CURSOR_TIME(""),
    BID("Bid: "), ASK("Ask: "), LAST("Last: "), HIGH("High: "), LOW("Low: "), VOLUME("Vol: ");

    private final String prefix;

    ChartLabel(String prefix) { this.prefix = prefix; }

    /** The text shown before the label's value, until the user sets another. */
    public String getPrefix() { return prefix; }

    /** Labels that show what is under the cursor. */
    public boolean isCursor() { return this == CURSOR_PRICE || name().startsWith("CURSOR_"); }

    /** Labels of the position in the chart's instrument. */
    public boolean isPosition() { return this == POSITION || this == PNL; }

    /** Buttons that place orders. */
    public boolean isButton() { return this == BUY_BUTTON || this == SELL_BUTTON || this == ROLL_BUY || this == ROLL_SELL; }

    /** Labels whose text is green for gains and red for losses. */
    public boolean isChangeTextColor() { return this == LAST_BAR_CLOSE_DIFF || this == PNL || this == ACCOUNT_UPL || this == ACCOUNT_SESSION_PL; }

    /** The property of the ticker or account the label shows; null for labels computed otherwise. */
    public String getPropertyName()
    {
      switch (this)
      {
        case BID: return "bidPrice";
        case ASK: return "askPrice";
        case LAST: return "lastPrice";
        case HIGH: return "high";
        case LOW: return "low";
        case VOLUME: return "dayVolume";
        case ACCOUNT_BALANCE: return "cashBalance";
        case ACCOUNT_UPL: return "unrealizedPL";
        case ACCOUNT_SESSION_PL: return "sessionPL";
        default: return null;
      }
    }
  }

  /** What a click with modifier keys draws on a chart. */
  public enum ClickShortcut
  {
    HORIZONTAL_LINE, VERTICAL_LINE;

    public boolean isSupported() { return true; }
  }

  public enum ChartShade { NONE, HORIZONTAL, VERTICAL }

  public enum Layout { STACKED, TABBED }

  public enum BarScheme { NORMAL, TREND }

  public enum AxisStyle { NORMAL, COMPACT, INSIDE, OUTSIDE, SIMPLE }

  /** The actions a toolbar can hold. */
  public enum Action implements model.AllowedItem, command.MenuAction
  {
    ADD_STUDY, ALERT_HISTORY_WINDOW, APPLY_TEMPLATE, AUTO_ANALYZE, AUTO_SCALE, CHANGE_INTERVAL, CREATE_ALERT, DECREASE_FONT,
    GOTO_DATE, INCREASE_FONT, LOCK_COMPONENTS, LOCK_SCROLL, LOCK_STUDIES, MOVE_BACK, MOVE_FRONT, NEW_ANALYSIS, OFA_MODE,
    OPEN_ANALYSIS, PREFERENCES, REDO, SAVE, SAVE_AS, SAVE_AS_IMAGE, SEARCH_INSTRUMENT, SEMI_LOG, SET_FILL_COLOR,
    SET_LINE_COLOR, SET_LINE_DASH, SET_LINE_WIDTH, SET_TEXT_COLOR, SHOW_BIRDS_EYE_VIEW, SHOW_COMPONENT_PANEL,
    SHOW_CROSS_HAIR, SHOW_CURSOR_DATA, SHOW_DOM_PANEL, SHOW_GRID, SHOW_HISTORY, SHOW_INFO, SHOW_OBJECT_VIEWER,
    SHOW_OFA_ALGOX, SHOW_ORDERS, SHOW_ORDER_BOOK, SHOW_POSITIONS, SHOW_REPLAY_MODE, SHOW_TRADE_PANEL, SHOW_TS_PANEL,
    SHOW_VOLUME, STUDY_EDITOR, TB_BAR_DATA, TB_CHOOSE_BAR_TYPE, TB_CHOOSE_COMMENTARY_TOOL, TB_CHOOSE_EW_TOOL,
    TB_CHOOSE_FIB_TOOL, TB_CHOOSE_HARMONIC_TOOL, TB_CHOOSE_MARKER_TOOL, TB_CHOOSE_OFA_ACTIVE_TOOL, TB_CHOOSE_OFA_TOOL,
    TB_CHOOSE_REGRESSION_TOOL, TB_CHOOSE_TOOL, TB_LINK_CHART, TB_QUICK_SEARCH, TB_SEPARATOR, TB_SPACER, TIME_SPAN,
    UNDO, ZOOM_OUT, FILTER_ACTION,
    // the window menus (order book window)
    NEW_CHART_WINDOW, NEW_DOM_WINDOW, NEW_ORDER_BOOK_WINDOW, NEW_TS_WINDOW, SHOW_MENU_BAR, SHOW_STATUS_BAR;

    /** The actions a toolbar can hold: all but the filter. */
    public static final java.util.List<Action> TOOLBAR = java.util.Arrays.stream(values()).filter(a -> a != FILTER_ACTION && a.ordinal() < NEW_CHART_WINDOW.ordinal()).toList();

    /** The action of that name, or null. */
    public static Action find(String name)
    {
      for (Action a : values()) if (a.name().equals(name)) return a;
      return null;
    }

    @Override
    public boolean isAllowed() { return true; }
  }

  /** The drawing tools. */
  public enum Tool implements model.AllowedItem
  {
    DRAG_TOOL, ZOOM_TOOL, SELECT_TOOL, TEXT_TOOL, RULER_TOOL, LINE_TOOL, CHANNEL_TOOL, FORK_TOOL;

    /** The tools a toolbar can hold. */
    public static java.util.List<Tool> getToolBarTools() { return java.util.Arrays.asList(values()); }

    /** The tool of that name, or null. */
    public static Tool find(String name)
    {
      for (Tool t : values()) if (t.name().equals(name)) return t;
      return null;
    }

    @Override
    public boolean isAllowed() { return true; }
  }

  public enum WaveLabelLocation { ABOVE_BELOW, CENTER, TOP_BOTTOM, RIGHT }

  public enum WaveDegree
  {
    SUPER_MILLENNIUM, MILLENNIUM, SUB_MILLENNIUM, GRAND_SUPERCYCLE, SUPERCYCLE, CYCLE, PRIMARY, INTERMEDIATE, MINOR, MINUTE, MINUETTE, SUBMINUETTE, MICRO, SUBMICRO, MINISCULE, NANO, SUBNANO, PICO;

    /** True for degrees of larger waves (listed earlier). */
    public boolean isHigher(WaveDegree other) { return other != null && ordinal() < other.ordinal(); }

    public boolean isLower(WaveDegree other) { return other != null && ordinal() > other.ordinal(); }
  }

  public enum Align
  {
    LEFT, MIDDLE, RIGHT;

    /** The two sides. */
    public static Align[] leftRight() { return new Align[] { LEFT, RIGHT }; }
  }

  /** The points of a drawing; tag is the name a point is saved under. */
  public enum Coordinate
  {
    START("start"), END("end"), MIDDLE("middle"), CENTER("center"), SRC_START("srcStart"), SRC_END("srcEnd"),
    TOP_LEFT("topLeft"), TOP_RIGHT("topRight"), BOTTOM_LEFT("bottomLeft"), BOTTOM_RIGHT("bottomRight"),
    CONTROL1("control1"), CONTROL2("control2"), POINT_X("x"), POINT_A("a"), POINT_B("b"), POINT_C("c"), POINT_D("d");

    public final String tag;

    Coordinate(String tag) { this.tag = tag; }

    /** The coordinate saved under the tag, or null. */
    public static Coordinate resolveFromTag(String tag)
    {
      for (Coordinate c : values()) if (c.tag.equals(tag)) return c;
      return null;
    }
  }

  public enum OutlineStyle { NONE, SQUARE, ROUNDED, RECTANGLE }

  /** Which end of a ratio drawing its levels are measured from. */
  public enum RatioOrigin { START, END }

  public enum RegressionType { LINE, CHANNEL, CHANNEL_STD }

  /** The bar sizes a drawing or study shows at, relative to one bar size. */
  public enum Visibility { ALL, EQUALS, GTE, LTE }

  /** The part of the price pane an overlaid study takes. */
  public enum OverlayPosition { FULL, TOP, BOTTOM }

  /** The points of a harmonic pattern, each kept under its coordinate. */
  public enum HarmonicPoint
  {
    X(Coordinate.POINT_X), A(Coordinate.POINT_A), B(Coordinate.POINT_B), C(Coordinate.POINT_C), D(Coordinate.POINT_D);

    public final Coordinate coordinate;

    HarmonicPoint(Coordinate c) { coordinate = c; }

    /** The letter shown at the point. */
    public String getText() { return name(); }
  }

  public enum HarmonicPattern { GARTLEY, BAT, ALT_BAT, BUTTERFLY, CRAB, DEEP_CRAB, SHARK, CYPHER, ABCD, ALT_ABCD }

  public enum BraceType { CURLY, SQUARE, ROUND }

  public enum WedgeType { RISING, FALLING, SYMMETRICAL }

  /** What a zone's label says. */
  public enum ZoneLabelType { NONE, SUPPLY, DEMAND, PRICE }

  /** Where a line chart labels its last value. */
  public enum LineChartLabel { NONE, LAST_VALUE, SYMBOL }

  /** How point and figure columns are drawn. */
  public enum PFDisplay { XO, BOXES }

  public enum MouseClick { SINGLE_CLICK, DOUBLE_CLICK }

  public enum OrderCombo { NONE, MARKET, LIMIT, STOP }

  public enum DataFormat { CSV1, CSV2 }

  public enum RollMethod { NONE, BEFORE_SOM, BEFORE_BD_SOM, BEFORE_DOM, BEFORE_DOW, DOW_BEFORE_SOM }

  public enum RollWeekOfMonth { FIRST, SECOND, THIRD, FOURTH, LAST }

  public enum BackAdjustMethod { NONE, DIFFERENCE, RATIO }

  public enum OptionChainView { STANDARD, CALLS_ONLY, PUTS_ONLY }

  /** What changed, as the settings' listeners are told. */
  public enum ConfigOption { BAR_SELECTOR, CHART, SYSTEM_FONTS, THEMES, TIME_AXIS, TOOLBAR }

  public enum WindowTheme { LIGHT, DARK }

  /** How a watch list shows its instruments: a table of quotes, or buy and sell buttons. */
  public enum WatchListType { TABLE, BUY_SELL }

  /** The ticker values an alert can watch, each named by the ticker property (TickType) it follows. */
  public enum AlertInput
  {
    LAST_PRICE("LAST_PRICE"), BID_PRICE("BID_PRICE"), ASK_PRICE("ASK_PRICE"), HIGH("HIGH"), LOW("LOW"), OPEN("OPEN"), DAY_VOLUME("VOLUME");

    private final String tickerProperty;

    AlertInput(String tickerProperty) { this.tickerProperty = tickerProperty; }

    public String getTickerProperty() { return tickerProperty; }

    /** The input that follows the ticker property, or null. */
    public static AlertInput fromTickerProperty(String property)
    {
      for (AlertInput i : values()) if (i.tickerProperty.equals(property)) return i;
      return null;
    }

    /** The input of that name, or null. */
    public static AlertInput read(String name)
    {
      for (AlertInput i : values()) if (i.name().equals(name)) return i;
      return null;
    }
  }

  public enum AlertOperator { CROSSES, CROSSES_ABOVE, CROSSES_BELOW }

  public enum Operator { EQUALS, GT, GTE, LT, LTE, CROSSES, CROSSES_ABOVE, CROSSES_BELOW }

  public enum ScanType { ELLIOTT_WAVE, HARMONIC, STUDY }

  public enum ElliottWaveScanPattern { WAVE2 }

  public enum HarmonicScanPattern { XABCD }

  /** Whether a study scan needs all of its conditions or any one of them. */
  public enum EvalMethod { ALL, ANY }

  public enum PatternScore { }

  public enum OptimizeMetric { NET_PROFIT }

  public enum Optimizer { EXHAUSTIVE, GENETIC }

  /** The runs a strategy analysis keeps reports of. */
  public enum BackTestType { BACKTEST, OPTIMIZE, WALK_FORWARD }

  public enum ReplayData { BAR, TICK }

  /** The kinds of graph a chart template holds. */
  public enum Graph { STUDY }

  /** The bar percent-change bars are measured from. */
  public enum PercentChangeBar { FIRST_BAR, LAST_BAR, SPECIFIC_BAR }

  /** Which waves of an Elliott wave analysis are shown by their degree. */
  public enum WaveVisibility { SHOW_ALL, AUTO_HIDE, HIDE_BELOW, HIDE_ABOVE }

  /** How a time span is measured: trading time, or plain elapsed time. */
  public enum TimeMethod { TRADING, ELAPSED }

  /** The waves of an Elliott wave count, each kept under its coordinate of the wave drawing. */
  public enum WaveType
  {
    ORIGIN_M(Coordinate.START), ONE(Coordinate.POINT_X), TWO(Coordinate.POINT_A), THREE(Coordinate.POINT_B), FOUR(Coordinate.POINT_C), FIVE(Coordinate.POINT_D),
    A(Coordinate.POINT_A), B(Coordinate.POINT_B), C(Coordinate.POINT_C);

    public final Coordinate coordinate;

    WaveType(Coordinate c) { coordinate = c; }
  }
}
