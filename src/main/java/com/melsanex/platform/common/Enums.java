package com.melsanex.platform.common;

/** The platform's enumerations, each a nested type. */
public class Enums
{
  public enum InstrumentType { STOCK, FUTURE, OPTION, FUTURE_OPTION, INDEX, CASH, BOND, TREASURIES, MUTUAL_FUND, MM_FUND, SPREAD, INDICATOR, CRYPTO_CURRENCY, UNKNOWN }

  public enum OptionType { CALL, PUT }

  public enum OrderType { MKT, LMT, STP, STPLMT, TRAIL, TRAILLMT, MIT, LIT, MOC, MKTOPEN, UNKNOWN }

  public enum TIF { DAY, GTC, GTD, IOC, FOK, OPG, ATO, ATC, MOC, MAO, DTC, DAY_PLUS, XAM, XPM }

  public enum OrderExpiry { NONE, DAY, WEEK, MONTH, DATE }

  public enum ServiceType
  {
    COINBASE, COINBASE_ADV, DXFEED, ESIGNAL, FXCM, OEC, TDA, TDA2;

    /** Reads a stored service type by its name, in any case. */
    public static ServiceType read(String s) { return valueOf(s.trim().toUpperCase()); }
  }

  public enum Feature { ADV_DOM, ADV_FIBONACCI, ASPEN_PL, BAR_SCHEMES, COMMENTARY, COPY_TRADE, DISJOINT_RATIO, DOM, EXPANSION, GANN, GENERAL_COMPONENTS, GUIDE, HARMONIC, PROFIT_LOSS, REPLAY, TRADE }

  // Preferences (GlobalSettings)
  public enum WheelAction { TIME_SHIFT, BAR_WIDTH, VERTICAL_SPACE }

  public enum QuoteBoardColorMode { LAST_PRICE, DELTA }

  public enum TradeHistoryDisplay { ENTRY_EXIT, ENTRY, EXIT, NONE }

  public enum Size { TINY, SMALL, MEDIUM, LARGE, EXTRA_LARGE }

  public enum VAMethod { STANDARD, VOLUME }

  public enum TemplateTitle { NAME_ONLY, LABELS_ONLY, NAME_AND_LABELS }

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
  }

  public enum LinkType { INSTRUMENT, BAR_SIZE }

  public enum RatioComponent { FIB_RETRACEMENT, FIB_EXTENSION, FIB_CHANNEL }

  public enum BarType { CANDLESTICK, OHLC, LINE, PERCENT_CHANGE, NO_BARS }

  public enum ChartSymbol { SYMBOL, TITLE }

  public enum ChartLabel { BAR_COUNT_DOWN, CURSOR_PRICE, DATE, DATE_TIME, LAST_BAR_CLOSE, LAST_BAR_CLOSE_DIFF, POSITION, PNL, ACCOUNT_BALANCE, ACCOUNT_SESSION_PL, ACCOUNT_UPL, BUY_BUTTON, SELL_BUTTON }

  /** What a click with modifier keys draws on a chart. */
  public enum ClickShortcut
  {
    HORIZONTAL_LINE, VERTICAL_LINE;

    public boolean isSupported() { return true; }
  }

  public enum ChartShade { NONE, HORIZONTAL, VERTICAL }

  public enum Layout { STACKED, TABBED }

  public enum BarScheme { NORMAL, TREND }

  public enum AxisStyle { NORMAL, COMPACT }

  /** The actions a toolbar can hold. */
  public enum Action implements model.AllowedItem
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
    TOOLBAR, UNDO, ZOOM_OUT;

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

    /** The tool of that name, or null. */
    public static Tool find(String name)
    {
      for (Tool t : values()) if (t.name().equals(name)) return t;
      return null;
    }

    @Override
    public boolean isAllowed() { return true; }
  }

  public enum WaveLabelLocation { ABOVE_BELOW, CENTER }

  public enum WaveDegree { SUPER_MILLENNIUM, MILLENNIUM, SUB_MILLENNIUM, GRAND_SUPERCYCLE, SUPERCYCLE, CYCLE, PRIMARY, INTERMEDIATE, MINOR, MINUTE, MINUETTE, SUBMINUETTE, MICRO, SUBMICRO, MINISCULE, NANO, SUBNANO, PICO }

  public enum Align { LEFT, MIDDLE, RIGHT }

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
}
