package com.melsanex.platform.common;

import bh.GeneralSettings2;
import app.orderbook.LadderSettings;
import app.drawing.GuideSettings;
import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.common.util.ElementList;
import com.melsanex.platform.databean.AlertSettings;
import com.melsanex.platform.databean.ChartSettings;
import com.melsanex.platform.databean.DockSettings;
import com.melsanex.platform.databean.EWSettings;
import com.melsanex.platform.databean.GeneralSettings;
import com.melsanex.platform.databean.HarmonicSettings;
import com.melsanex.platform.databean.HistDataSettings;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.OptionChainSettings;
import com.melsanex.platform.databean.PageExportSchedule;
import com.melsanex.platform.databean.QuoteSettings;
import com.melsanex.platform.databean.ReplaySettings;
import com.melsanex.platform.databean.Settings;
import com.melsanex.platform.databean.StrategyPanelSettings;
import com.melsanex.platform.databean.TSSettings;
import com.melsanex.platform.databean.TableColumnInfo;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums$BarSizeType;
import com.melsanex.platform.service.AccountService;
import ladder.DomPreferences;
import dd.AppDefaults;
import i.HotkeyMap;
import n.AlertSettings2;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;

import javafx.geometry.Dimension2D;

public class GlobalSettings implements ConfigSource {
  public static final String CONNECTION_KEY = "connection";
  public static final String MID_KEY = "mid";
  public static final String TRIAL_EXPIRES_KEY = "trialExpires";
  public static final String TRIAL_EXPIRED_KEY = "trialExpired";

  public static List getAvailableBarSizes(MWInstrument instr) {
    List resp = new ArrayList();

    // A null instrument counts as having intraday data, so with no instrument every enabled bar
    // type is offered, not the daily-only fallback list.
    boolean hasIntradayData = (instr == null || instr.hasIntradayData());

    if (AccountState.isOrderFlowEnabled() && hasIntradayData)
      resp.add(BarSize.getBarSize(Enums$BarSizeType.OFA, -1));
    if (AccountState.isRenkoBarsEnabled() && hasIntradayData)
      resp.add(BarSize.getBarSize(Enums$BarSizeType.RENKO, -1));
    if (AccountState.isRenkoBarsEnabled() && hasIntradayData)
      resp.add(BarSize.getBarSize(Enums$BarSizeType.HYBRID_RENKO, -1, -1));
    if (AccountState.isRenkoBarsEnabled() && hasIntradayData)
      resp.add(BarSize.getBarSize(Enums$BarSizeType.NT_RENKO, -1));
    if (AccountState.isRangeBarsEnabled() && hasIntradayData)
      resp.add(BarSize.getBarSize(Enums$BarSizeType.RANGE, -1));
    // Point and figure and reversal bars are checked only against the account flag, so they are
    // offered even when the instrument has no intraday data.
    if (AccountState.isPointAndFigureEnabled()) {
      resp.add(BarSize.getBarSize(Enums$BarSizeType.POINT_AND_FIGURE, -1, -1));
      resp.add(BarSize.getBarSize(Enums$BarSizeType.REVERSAL, -1, -1));
    }
    if (AccountState.isTickBarsEnabled() && hasIntradayData) {
      if (AccountService.supportsConstantVolume(instr)) resp.add(BarSize.getBarSize(Enums$BarSizeType.CONSTANT_VOLUME, -1));
      // Bid/ask is added with a size of 1, while the other special types use -1.
      if (AccountService.supportsBidAsk(instr)) resp.add(BarSize.getBarSize(Enums$BarSizeType.BID_ASK, 1));
      if (AccountService.supportsTickBars(instr)) resp.add(BarSize.getBarSize(Enums$BarSizeType.TICK, -1));
    }

    if (hasIntradayData) {
      // A non-empty custom list replaces the standard linear sizes entirely; the two lists are
      // never merged. Special bar types are added before the linear sizes, so they always lead the
      // list.
      if (!Util.isEmpty(linearBarSizes))
        resp.addAll(linearBarSizes);
      else
        resp.addAll(barSizes);
    }
    else {
      // Default for non-intraday data
      resp.add(BarSize.getBarSize(Enums$BarSizeType.LINEAR, 1440));
      // Each fallback size is a multiple of 1440: 2880 is 2×1440, 10080 is 7×1440, 20160 is
      // 14×1440 and 43200 is 30×1440.
      resp.add(BarSize.getBarSize(Enums$BarSizeType.LINEAR, 2880));
      resp.add(BarSize.getBarSize(Enums$BarSizeType.LINEAR, 4320));
      resp.add(BarSize.getBarSize(Enums$BarSizeType.LINEAR, 10080));
      resp.add(BarSize.getBarSize(Enums$BarSizeType.LINEAR, 20160));
      resp.add(BarSize.getBarSize(Enums$BarSizeType.LINEAR, 43200));
    }
    return resp;
  }

  public static List getDefaultBarSizes(MWInstrument instr) {
    List resp = new ArrayList();

    boolean hasIntradayData = (instr == null || instr.hasIntradayData());
    // Bid/ask depends only on the instrument's support here, not on the tick-bar account flag or
    // on intraday data, so it can lead the defaults even for a daily-only instrument.
    if (AccountService.supportsBidAsk(instr)) resp.add(BarSize.getBarSize(Enums$BarSizeType.BID_ASK, 1));
    if (hasIntradayData) {
      if (!Util.isEmpty(linearBarSizes))
        resp.addAll(linearBarSizes);
      else
        resp.addAll(barSizes);
    }
    else {
      // Default for non-intraday data
      resp.add(BarSize.getBarSize(Enums$BarSizeType.LINEAR, 1440));
      resp.add(BarSize.getBarSize(Enums$BarSizeType.LINEAR, 2880));
      resp.add(BarSize.getBarSize(Enums$BarSizeType.LINEAR, 4320));
      resp.add(BarSize.getBarSize(Enums$BarSizeType.LINEAR, 10080));
      resp.add(BarSize.getBarSize(Enums$BarSizeType.LINEAR, 20160));
      resp.add(BarSize.getBarSize(Enums$BarSizeType.LINEAR, 43200));
    }

    return resp;
  }

  public static Enums$BarSizeType[] getBarSizeTypes(MWInstrument instr) {
    boolean hasIntradayData = (instr == null || instr.hasIntradayData());

    List res = new ArrayList();
    // LINEAR is always added first, so the returned array is never empty and always starts with
    // it.
    res.add(Enums$BarSizeType.LINEAR);
    if (AccountState.isOrderFlowEnabled() && hasIntradayData) {
      res.add(Enums$BarSizeType.OFA);
      res.add(Enums$BarSizeType.OFA_LINEAR);
    }
    if (AccountState.isTickBarsEnabled() && hasIntradayData) {
      if (AccountService.supportsBidAsk(instr))
        res.add(Enums$BarSizeType.BID_ASK);
      if (AccountService.supportsTickBars(instr))
        res.add(Enums$BarSizeType.TICK);
      if (AccountService.supportsConstantVolume(instr))
        res.add(Enums$BarSizeType.CONSTANT_VOLUME);
    }
    // This flag also gates RANGE in this list, while the bar-size list gates RANGE on its own
    // account flag.
    if (AccountState.isRenkoBarsEnabled() && hasIntradayData) {
      res.add(Enums$BarSizeType.RANGE);
      res.add(Enums$BarSizeType.RENKO);
      res.add(Enums$BarSizeType.HYBRID_RENKO);
      res.add(Enums$BarSizeType.NT_RENKO);
    }
    if (AccountState.isPointAndFigureEnabled()) {
      res.add(Enums$BarSizeType.POINT_AND_FIGURE);
      res.add(Enums$BarSizeType.REVERSAL);
    }
    return (Enums$BarSizeType[]) res.toArray(new Enums$BarSizeType[0]);
  }

  /**
   * Custom linear sizes start empty, which makes the bar-size methods use the standard sizes until
   * custom ones are set.
   */
  private static List linearBarSizes = new ArrayList();

  /**
   * The entries are copied, so later changes to the caller's list have no effect. The list is
   * cleared before the copy, so a null argument throws from addAll and leaves no custom sizes at
   * all.
   */
  public static void setCustomBarSizes(List sizes) {
    linearBarSizes.clear();
    linearBarSizes.addAll(sizes);
  }

  public static void clearCustomBarSizes() {
    linearBarSizes.clear();
  }

  public static GuideSettings getAnalysisEngine() {
    return guideSettings;
  }

  public static int getMaxBars() {
    return logMaxEntries;
  }

  public static void setMaxBars(int maxBars) {
    logMaxEntries = maxBars;
  }

  public static int getDisplayRows() {
    return logLevel;
  }

  public static void setDisplayRows(int displayRows) {
    logLevel = displayRows;
  }

  private static boolean autoScroll = true;

  public static boolean isAutoScroll2() {
    return autoScroll;
  }

  public static void setAutoScroll2(boolean autoScroll2) {
    autoScroll = autoScroll2;
  }

  private static List defaultWLColumns = null;

  public static List getTableColumns() {
    // A null or empty stored list falls back to the account defaults on every call. The stored
    // list itself is returned, so changes made through it alter the shared setting.
    if (Util.isEmpty(defaultWLColumns)) return AccountService.getDefaultTableColumns();
    else return defaultWLColumns;
  }

  /**
   * Each column is cloned, so callers can edit widths or order without touching the shared
   * columns. An empty or null result is returned as is, with nothing cloned.
   */
  public static List getTableColumnsCopy() {
    List list = getTableColumns();
    if (Util.isEmpty(list)) return list;

    List copy = new ArrayList();
    for (TableColumnInfo col : (List<TableColumnInfo>) list) {
      copy.add(col.clone());
    }
    return copy;
  }

  /**
   * The list is copied so later caller changes do not leak in. Passing null, or an empty list,
   * makes the getter fall back to the account defaults.
   */
  public static void setTableColumns(List list) {
    if (list == null) defaultWLColumns = null;
    else defaultWLColumns = new ArrayList(list);
  }

  public static int getMaxItems() {
    return uiUpdateInterval;
  }

  public static void setMaxItems(int maxItems) {
    uiUpdateInterval = maxItems;
  }

  private static File lastDir = null;

  public static File getDataDirectory() {
    // If the remembered directory was never set or has since been deleted, the home directory is
    // used instead.
    if (lastDir == null || !lastDir.exists()) return Util.getHomeDirectory();
    return lastDir;
  }

  public static void setDataDirectory(final File dataDirectory) {
    lastDir = dataDirectory;
  }

  private static boolean compactShowStatusbar = false;

  public static boolean isShowGrid2() {
    return compactShowStatusbar;
  }

  public static void setShowGrid(boolean showGrid2) {
    compactShowStatusbar = showGrid2;
  }

  private static boolean compactPages = false;

  public static boolean isShowCrosshair2() {
    return compactPages;
  }

  public static void setShowCrosshair2(boolean showCrosshair2) {
    compactPages = showCrosshair2;
  }

  private static boolean compactToolbar = false;

  public static boolean isShowTooltips() {
    return compactToolbar;
  }

  public static void setShowTooltips(boolean showTooltips) {
    compactToolbar = showTooltips;
  }

  private static boolean compactStatusBar = false;

  public static boolean isShowPriceLabels() {
    return compactStatusBar;
  }

  public static void setShowPriceLabels(boolean showPriceLabels) {
    compactStatusBar = showPriceLabels;
  }

  private static boolean compactMenubar = false;

  public static boolean isShowTimeLabels() {
    return compactMenubar;
  }

  public static void setShowTimeLabels(boolean showTimeLabels) {
    compactMenubar = showTimeLabels;
  }

  private static Map linkMap = new HashMap();

  /**
   * The live map is returned, so callers add and remove links in it directly.
   */
  public static Map getLinkMap() {
    return linkMap;
  }

  private static Enums$LinkType linkType = Enums$LinkType.INSTRUMENT;

  public static Enums$LinkType getLinkType() {
    return linkType;
  }

  public static void setLinkType(Enums$LinkType linkType2) {
    linkType = linkType2;
  }

  private static boolean enableLinking = true;

  public static boolean isEnableLinking() {
    return enableLinking;
  }

  public static void setEnableLinking(boolean enableLinking2) {
    enableLinking = enableLinking2;
  }

  // Listeners that are told when a configuration option changes
  private static ElementList listenerManager = new ElementList();

  /**
   * Registered panels receive every configuration change until they are removed.
   */
  public static void addSettingsListener(TradingPanel l) {
    listenerManager.add(l);
  }

  public static void removeSettingsListener(TradingPanel l) {
    listenerManager.remove(l);
  }

  /**
   * Fonts are refreshed before any listener runs, so listeners reacting to SYSTEM_FONTS see the
   * new fonts.
   */
  public static void notifyConfigChanged(Enums$ConfigOption opt) {
    if (opt == Enums$ConfigOption.SYSTEM_FONTS)
      AppDefaults.updateSystemFonts();
    for (TradingPanel l : (List<TradingPanel>) listenerManager.getElements()) {
      try {
        l.updated(opt);
      }
      catch (Exception ex) { ex.printStackTrace(); }
    }
  }

  private static boolean autoBackup = true;

  public static boolean isHighDpi() {
    return autoBackup;
  }

  public static void setHighDpi(boolean highDpi2) {
    autoBackup = highDpi2;
  }

  private static boolean antiAlias = true;

  public static boolean isAntiAlias() {
    return antiAlias;
  }

  public static void setAntiAlias(boolean antiAlias2) {
    antiAlias = antiAlias2;
  }

  /**
   * Starts at -1.
   */
  private static int backupInterval = -1;

  public static int getSelectedIndex() {
    return backupInterval;
  }

  public static void setSelectedIndex(int selectedIndex) {
    backupInterval = selectedIndex;
  }

  private static File backupDirectory = null;

  /**
   * The default path is rebuilt on every call and never stored, so it follows the current
   * application name. It is created if missing; the result of mkdir is not checked, so the
   * returned directory may not exist.
   */
  public static File getBackupDirectory() {
    if (backupDirectory == null) {
      File bdir = new File(Util.getHomeDirectory(), AppDefaults.getAppName() + " Backup");
      if (!bdir.exists()) bdir.mkdir();
      return bdir;
    }
    return backupDirectory;
  }

  public static void setBackupDirectory(File backupDir) {
    backupDirectory = backupDir;
  }

  private static int recentCount = 20;

  public static int getRecentCount() {
    return recentCount;
  }

  public static void setRecentCount(int recentCount2) {
    recentCount = recentCount2;
  }

  private static String lastPackExport = null;

  public static String getLanguage() {
    return lastPackExport;
  }

  public static void setLanguage(String language) {
    lastPackExport = language;
  }

  private static String accountId = null;

  public static String getCountry() {
    return accountId;
  }

  public static void setCountry(String country) {
    accountId = country;
  }

  private static String authToken = null;

  public static String getTimeZone() {
    return authToken;
  }

  public static void setTimeZone(String timeZone) {
    authToken = timeZone;
  }

  private static String currencyCode = null;

  public static String getCurrency2() {
    return currencyCode;
  }

  public static void setCurrency2(String currency2) {
    currencyCode = currency2;
  }

  private static PageExportSchedule pageExportSchedule = new PageExportSchedule();

  public static PageExportSchedule getPageExportSchedule() {
    return pageExportSchedule;
  }

  private static Color backgroundColor, backgroundColor2, textColor, borderColor;

  public static Color getBackgroundColor() {
    // When theme colors are on, the stored color is ignored and a fixed theme color is returned;
    // the stored value only applies when theme colors are off.
    if (!AppDefaults.useThemeColors()) return backgroundColor;
    return AppDefaults.getWindowTheme() == Enums$WindowTheme.LIGHT ? UIUtil.getColor(245, 245, 245) : UIUtil.getColor(40, 40, 40);
  }

  public static void setBackgroundColor(Color backgroundColor2) {
    backgroundColor = backgroundColor2;
  }

  public static Color getPanelBackgroundColor() {
    // Uses the same rule as the window background, with a darker shade in each theme: 235 for
    // light, 30 for dark.
    if (!AppDefaults.useThemeColors()) return backgroundColor2;
    return AppDefaults.getWindowTheme() == Enums$WindowTheme.LIGHT ? UIUtil.getColor(235, 235, 235) : UIUtil.getColor(30, 30, 30);
  }

  public static void setPanelBackgroundColor(Color backgroundColor2) {
    GlobalSettings.backgroundColor2 = backgroundColor2;
  }

  /**
   * Unlike the background colors, this ignores the theme-color setting and depends only on the
   * light or dark theme.
   */
  public static Color getAccentColor() {
    return AppDefaults.getWindowTheme() == Enums$WindowTheme.LIGHT ? UIUtil.createColor(0, 122, 204) : UIUtil.createColor(40, 85, 125);
  }

  public static Color getSelectionColor() {
    return textColor;
  }

  public static void setSelectionColor(Color selectionColor) {
    GlobalSettings.textColor = selectionColor;
  }

  private static boolean showBorders = true;

  public static boolean isShowBorders() {
    return showBorders;
  }

  public static void setShowBorders(boolean showBorders2) {
    showBorders = showBorders2;
  }

  public static Color getTextColor() {
    return borderColor;
  }

  public static void setTextColor(Color borderColor) {
    GlobalSettings.borderColor = borderColor;
  }

  private static boolean showCrossHairLabels = true;

  public static boolean isShowShadows() {
    return showCrossHairLabels;
  }

  public static void setShowShadows(boolean showShadows) {
    showCrossHairLabels = showShadows;
  }

  /**
   * Default window size is 800 by 600 until a different size is stored.
   */
  private static Dimension2D defaultDimension = new Dimension2D(800, 600);

  public static Dimension2D getDefaultSize() {
    return defaultDimension;
  }

  public static void setDefaultSize(Dimension2D defaultSize) {
    defaultDimension = defaultSize;
  }

  public static boolean isAnimated() {
    return animated;
  }

  public static void setAnimated(boolean animated) {
    GlobalSettings.animated = animated;
  }

  public static boolean isShowStatusBar2() {
    return rithmicMBO;
  }

  public static void setShowStatusBar(boolean statusbar) {
    rithmicMBO = statusbar;
  }

  public static boolean isShowToolbar2() {
    return rithmicMapDelayed;
  }

  public static void setShowToolbar2(boolean showToolbar2) {
    rithmicMapDelayed = showToolbar2;
  }

  /**
   * Returns true only when the setting is on and a watermark is available; the setter stores the
   * requested value either way.
   */
  public static boolean isWatermarkEnabled() {
    return cqgMBO && AppDefaults.isWatermarkAvailable();
  }

  public static void setWatermarkEnabled(boolean watermark) {
    cqgMBO = watermark;
  }

  private static boolean debugMode = false;

  public static boolean isDebugMode() {
    return debugMode;
  }

  public static void setDebugMode(boolean debugMode2) {
    debugMode = debugMode2;
  }

  private static Enums$QuoteBoardColorMode quoteBoardColorMode = Enums$QuoteBoardColorMode.LAST_PRICE;

  public static Enums$QuoteBoardColorMode getQuoteBoardColorMode() {
    return quoteBoardColorMode;
  }

  public static void setQuoteBoardColorMode(Enums$QuoteBoardColorMode colorMode) {
    quoteBoardColorMode = colorMode;
  }

  public static boolean isDeltaColorMode() {
    // True only for the DELTA mode; every other quote board mode reports false.
    return quoteBoardColorMode == Enums$QuoteBoardColorMode.DELTA;
  }

  /**
   * Starts as an immutable empty list, so the getter returns a non-null list even before any list
   * is set.
   */
  private static List copyTradeAccounts = Collections.emptyList();

  public static List getSymbolList() {
    return copyTradeAccounts;
  }

  public static void setSymbolList(List copyTradeAccounts2) {
    // Null becomes an empty list, so the getter never returns null. The result is an unmodifiable
    // view, so callers cannot change it through the getter, but later changes to the passed list
    // still show through.
    copyTradeAccounts = (copyTradeAccounts2 == null) ? Collections.emptyList() : Collections.unmodifiableList(copyTradeAccounts2);
  }

  private static File workspaceDir;
  private static File settingsDir;
  private static Map workspaceMap = new HashMap<>();
  private static File templateDir;
  private static Map templateMap = new HashMap<>();
  private static Map studyMap = new HashMap<>();
  private static File exportDir;
  private static File importDir;
  private static List recentItems = new ArrayList<>();
  private static int defaultBarCount = 2000;
  private static int defaultTickCount = 2000;
  private static int defaultRowCount = 2000;
  private static Enums$WheelAction wheelAction = Enums$WheelAction.TIME_SHIFT;
  private static Enums$WheelAction shiftWheelAction = Enums$WheelAction.BAR_WIDTH;
  private static Enums$WheelAction ctrlWheelAction = Enums$WheelAction.VERTICAL_SPACE;
  private static boolean confirmExit = true;
  private static boolean minimizeToTray = false;
  private static boolean startMinimized = false;
  private static boolean alwaysOnTop = false;
  private static DockSettings dockSettings = new DockSettings();
  private static boolean showWelcome = true;
  private static String baseCurrency = "USD";
  private static HotkeyMap hotkeyMap;
  private static Enums$TradeHistoryDisplay tradeHistoryDisplay = Enums$TradeHistoryDisplay.ENTRY_EXIT;
  private static Enums$Size toolbarSize = Enums$Size.SMALL;
  private static boolean showTradeMarkers = true;
  private static boolean showTradeLabels = false;
  private static boolean showOrders = true;
  private static boolean showPositions = true;
  private static boolean showFills = true;
  private static boolean showAlerts = true;
  private static boolean showCursor = true;
  private static boolean showLegend = true;
  private static QuoteSettings quoteSettings = new QuoteSettings();
  private static boolean autoSave = true;
  private static boolean saveOnExit = false;
  /**
   * The auto-save interval starts at 300.
   */
  private static int autoSaveInterval = 300;
  /**
   * These save-scheduling fields are package-private so other classes in this package can read and
   * update them.
   */
  static ScheduledFuture autoSaveTask = null;
  static long lastSaveTime = 0L;
  static boolean saveScheduled = false;
  private static boolean checkForUpdates = true;
  private static int updateCheckDays = 30;
  private static boolean betaUpdates = false;
  private static boolean verboseLogging = false;
  private static int repaintDelay = 500;
  private static boolean fastRendering = false;
  private static boolean doubleBuffering = true;
  private static boolean smoothScrolling = true;
  private static int tooltipDelay = 2000;
  private static int tooltipDuration = 5000;
  private static int clickDelay = 500;
  private static int scrollStep = 15;
  private static int scrollAmount = 15;
  private static boolean showHorizontalGrid = true;
  private static boolean showVerticalGrid = true;
  private static boolean lockChart = false;
  private static boolean showCrosshair = true;
  private static boolean showCursorLabels = true;
  private static int uiUpdateInterval = 200;
  private static boolean showVolumeProfile = false;
  private static Enums$VAMethod valueAreaMethod = Enums$VAMethod.STANDARD;
  private static GeneralSettings generalSettings = new GeneralSettings();
  private static HistDataSettings histDataSettings = new HistDataSettings();
  /**
   * Chart settings may be reached from more than one thread, so the map is synchronized; iterating
   * it still needs a lock on the map.
   */
  private static Map chartSettingsMap = Collections.synchronizedMap(new HashMap<>());
  private static ChartSettings chartSettings = new ChartSettings();
  private static AlertSettings alertSettings = new AlertSettings();
  private static boolean playSounds = true;
  private static boolean showPopups = true;
  private static boolean flashWindow = true;
  private static String soundFile;
  private static boolean repeatSound = false;
  private static Enums$TemplateTitle templateTitle = Enums$TemplateTitle.NAME_ONLY;
  private static boolean showTemplateName = false;
  private static boolean showStudyNames = false;
  private static boolean showStudyValues = true;
  private static boolean showStudyTitles = true;
  private static EWSettings ewSettings = new EWSettings();
  private static HarmonicSettings harmonicSettings = new HarmonicSettings();
  private static boolean ewAutoLabel = false;
  private static boolean ewShowRules = false;
  private static boolean ewShowGuides = true;
  private static boolean harmonicAutoDetect = false;
  private static boolean harmonicShowRatios = false;
  private static boolean harmonicShowLabels = true;
  private static List favoriteStudies;
  private static List favoriteDrawTools;
  private static List favoriteBarSizes;
  private static List favoriteInstruments;
  private static List favoriteTemplates;
  private static List favoriteColors;
  private static List recentStudies;
  private static List recentDrawTools;
  private static List recentInstruments;
  private static List recentTemplates = new ArrayList<>();
  private static List recentPages = new ArrayList<>();
  private static boolean useCustomFont = false;
  private static Font customFont = null;
  private static List fontList = new ArrayList<>();
  private static List fontFamilies;
  private static Enums$Speed animationSpeed = Enums$Speed.MEDIUM;
  private static boolean showAnimations = true;
  private static boolean showFps = false;
  private static boolean showMemory = false;
  private static boolean showClock = false;
  private static boolean showStatus = true;
  private static boolean showDebugInfo = false;
  private static float watermarkOpacity = 0.75F;
  private static File watermarkFile;
  private static boolean watermarkEnabled = false;
  private static Enums$Location watermarkLocation = Enums$Location.BOTTOM_LEFT;
  private static Enums$WatermarkDisplay watermarkDisplay = Enums$WatermarkDisplay.ALL;
  private static Image watermarkImage = null;
  private static long watermarkModified = 0L;
  private static Insets watermarkInsets = new Insets(0, 0, 0, 0);
  private static boolean showLogo = true;
  private static boolean scaleWatermark = true;
  private static List emailRecipients = new ArrayList<>();
  private static Enums$EmailMethod emailMethod = Enums$EmailMethod.NONE;
  private static String smtpHost;
  private static int smtpPort = 25;
  private static String smtpUser;
  private static String smtpPassword;
  private static String emailFrom;
  private static String emailTo;
  private static Enums$EmailProtocol emailProtocol = null;
  private static List emailHistory = new ArrayList<>();
  private static ReplaySettings replaySettings = new ReplaySettings();
  private static LadderSettings ladderSettings = new LadderSettings();
  private static DomPreferences domPreferences = new DomPreferences();
  private static AlertSettings2 alertSettings2;
  private static TSSettings tsSettings = new TSSettings();
  private static Settings optionChainSettings = new OptionChainSettings();
  private static GuideSettings guideSettings = new GuideSettings();
  private static int logMaxEntries = 4000;
  private static int logLevel = 15;
  private static StrategyPanelSettings strategyPanelSettings = new StrategyPanelSettings();
  private static List strategyList = new ArrayList<>();
  private static List strategyTemplates = new ArrayList<>();
  private static List barSizes = new ArrayList<>();
  private static List tickBarSizes = new ArrayList<>();
  private static List volumeBarSizes = new ArrayList<>();
  private static List rangeBarSizes = new ArrayList<>();
  private static Settings generalSettings2 = new GeneralSettings2();
  private static boolean animated = true;
  private static boolean rithmicMBO = true;
  private static boolean rithmicMapDelayed = false;
  private static boolean cqgMBO = true;
}
