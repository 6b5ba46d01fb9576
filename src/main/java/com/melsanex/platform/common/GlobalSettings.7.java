package com.melsanex.platform.common;

import access.AllowedItem;
import com.melsanex.common.Scheduler;
import com.melsanex.common.Util;
import com.melsanex.platform.databean.AlertSettings;
import com.melsanex.platform.databean.ChartSettings;
import com.melsanex.platform.databean.DockSettings;
import com.melsanex.platform.databean.EWSettings;
import com.melsanex.platform.databean.GeneralSettings;
import com.melsanex.platform.databean.HarmonicSettings;
import com.melsanex.platform.databean.HistDataSettings;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.OptionChainSettings;
import com.melsanex.platform.databean.QuoteSettings;
import com.melsanex.platform.databean.ReplaySettings;
import com.melsanex.platform.databean.RollSettings;
import com.melsanex.platform.databean.Settings;
import com.melsanex.platform.databean.StrategyPanelSettings;
import com.melsanex.platform.databean.StudyInfo;
import com.melsanex.platform.databean.TSSettings;
import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.sdk.common.Enums$BarData;
import ladder.DomPreferences;
import app.drawing.GuideSettings;
import hotkeys.HotkeyMap;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ScheduledFuture;
import app.orderbook.LadderSettings;
import org.w3c.dom.Element;
import prefs.GeneralSettings2;
import studies.StudyFactory;

public class GlobalSettings implements ConfigSource
{
  private static int maxJournalEntries = 2000;
  private static int maxTradeHistory = 2000;
  private static int maxAlertHistory = 2000;

  private static Enums$WheelAction primaryWheelAction = Enums$WheelAction.TIME_SHIFT;
  private static Enums$WheelAction secondaryWheelAction = Enums$WheelAction.BAR_WIDTH;
  private static Enums$WheelAction tertiaryWheelAction = Enums$WheelAction.VERTICAL_SPACE;

  private static boolean mouseEnabled = true;
  private static boolean compactMode = false;
  private static boolean invertAltWheel = false;
  private static boolean invertShiftWheel = false;

  private static DockSettings dockSettings = new DockSettings();

  private static boolean autoUpdate = true;

  /**
   * Keys shared with other code. Changing a value breaks lookups of entries already stored under
   * the old key.
   */
  public static final String CONNECTION_KEY = "connection";
  public static final String MID_KEY = "mid";
  public static final String TRIAL_EXPIRES_KEY = "trialExpires";
  public static final String TRIAL_EXPIRED_KEY = "trialExpired";
  public static final String LEASE_EXPIRES_KEY = "leaseExpires";

  private static String lastPackExport;
  private static String accountId;
  private static String authToken;

  private static String currencyCode;
  private static String defaultCurrency = "USD";

  private static File saveImageDir;
  private static Map saveImageNames = new HashMap();
  private static File backupDir;

  private static File soundDir;

  private static HotkeyMap hotkeys;

  private static Enums$TradeHistoryDisplay tradeHistoryDisplay = Enums$TradeHistoryDisplay.ENTRY_EXIT;
  private static Enums$Size tradeHistorySize = Enums$Size.SMALL;

  private static boolean showLegend = true;
  private static boolean showTooltips = false;
  private static boolean showCrosshairLabels = true;
  private static boolean allowDragOrders = true;
  private static boolean showPriceAxis = true;
  private static boolean showTimeAxis = true;
  private static boolean showWatermark = true;
  private static boolean showNews = true;

  private static QuoteSettings quoteSettings = new QuoteSettings();

  private static boolean autoSave = true;
  /**
   * Read through isLoggedIn. scheduleRefresh schedules only while this is true.
   */
  private static boolean autoSave2 = false;

  /**
   * Seconds, read through getRetryDelaySeconds to time the refresh.
   */
  private static int autoSaveInterval = 300;
  /**
   * Holds the single pending refresh scheduled by scheduleRefresh. It is null when nothing is
   * pending.
   */
  static ScheduledFuture refreshTask = null;
  static boolean refreshPending = false;

  private static boolean confirmExit = true;
  private static int googlePollInterval = 30;
  private static boolean iqOddLotTicks = false;
  private static boolean askBeforeDelete = false;
  private static int fxcmPollInterval = 500;
  private static boolean ibGoogleExtData = false;
  private static boolean ibTickDataEnabled = true;
  private static boolean useForwardContracts = true;
  private static int connectTimeoutMs = 2000;
  private static int readTimeoutMs = 5000;
  private static int pollDelayMs = 500;
  private static int maxRecentFiles = 15;
  private static int maxRecentSymbols = 15;
  private static boolean oathBrowserLogin = true;
  private static boolean linkStackedCharts = true;
  private static boolean filterBadTicks = false;
  private static boolean plLastPrice = true;
  private static boolean changeUseSettle = true;
  private static int uiUpdateInterval = 200;
  private static boolean useCommonMapping = false;

  private static GeneralSettings generalSettings = new GeneralSettings();

  private static HistDataSettings histDataSettings = new HistDataSettings();
  /**
   * Wrapped as synchronized for concurrent access. setRollSettingsMap stores whatever map it is
   * given in its place, as-is.
   */
  private static Map rollSettingsMap = Collections.synchronizedMap(new HashMap());

  private static ChartSettings chartSettings = new ChartSettings();
  private static AlertSettings alertSettings = new AlertSettings();

  private static boolean overwriteStudies = true;
  private static boolean linkTemplates = true;
  private static boolean confirmOverwriteStudies = true;
  private static String defaultTemplate;
  private static boolean useDefaultTemplate = false;
  private static Enums$TemplateTitle templateTitle = Enums$TemplateTitle.NAME_ONLY;

  private static boolean useDefaultScanner = false;

  private static boolean verticalResize = false;
  private static boolean toolShowSrcLine = true;
  private static boolean toolShowRange = true;

  private static EWSettings elliottWaveSettings = new EWSettings();
  private static HarmonicSettings harmonicSettings = new HarmonicSettings();
  private static boolean showDataLabels = false;
  private static boolean showTrendLines = false;
  private static boolean showFibonacci = true;
  private static boolean showOrderBook = false;
  private static boolean showGridMinor = false;
  private static boolean showTimeframes = true;
  private static List activeStudies;
  private static List alertList;
  private static List bottomToolbarActions;
  private static List drawingToolsPanelOrder;
  private static List drawingToolsPanelLayout;
  private static List bsSelectorActions;
  private static List defaultStudies;
  private static List builtInStudies;
  private static List allStudies;
  private static List customTools = new ArrayList();
  private static List toolGroups = new ArrayList();
  private static boolean showTickerTape = false;
  private static Font tickerTapeFont = null;

  private static List tickerTapeInstruments = new ArrayList();
  private static List instrumentTickers;
  private static Enums$Speed speed = Enums$Speed.MEDIUM;
  private static float watermarkAlpha = 0.75f;

  private static Enums$Location watermarkLocation = Enums$Location.BOTTOM_LEFT;
  private static Enums$WatermarkDisplay watermarkDisplay = Enums$WatermarkDisplay.ALL;
  private static Image watermarkImage = null;
  private static long lastSaveTime = 0;
  private static Insets watermarkInsets = new Insets(0, 0, 0, 0);

  private static Enums$EmailMethod emailMethod = Enums$EmailMethod.NONE;
  private static Enums$EmailProtocol emailProtocol = null;

  private static ReplaySettings replaySettings = new ReplaySettings();
  private static DomPreferences domSettings = new DomPreferences();
  private static LadderSettings chartEngine = new LadderSettings();
  private static alerts.AlertSettings2 activeTemplate;

  private static TSSettings timeSalesSettings = new TSSettings();
  private static Settings optionChainSettings = new OptionChainSettings();
  private static GuideSettings guideSettings = new GuideSettings();
  private static StrategyPanelSettings strategyPanelSettings = new StrategyPanelSettings();

  private static List recentStudies = new ArrayList();
  private static List recentFlags = new ArrayList();
  private static Enums$LinkType linkType = Enums$LinkType.INSTRUMENT;
  private static Settings alertHistSettings = new GeneralSettings2();

  /**
   * Reads from the templates folder under the install directory, with the name joined by a forward
   * slash.
   */
  private static String readTemplate(String filename)
  {
    String text = Util.readFile(new File(new File(Workspace.getInstallDir(), "templates").getPath()+"/"+filename));
    return text;
  }

  /**
   * A non-empty symbol attribute takes precedence, paired with exchange, which may be empty. Only
   * without a symbol is the numeric id attribute used. DOM getAttribute returns an empty string
   * for a missing attribute, not null.
   */
  private static MWInstrument parseInstrument(org.w3c.dom.Element el)
  {
    if (el == null) return null;
    String symbol = el.getAttribute("symbol");
    String exchange = el.getAttribute("exchange");
    if (!Util.isEmpty(symbol))
      return MWInstrument.get(symbol, exchange);
    return MWInstrument.get(Util.toInt(el.getAttribute("id")));
  }

  /**
   * valueOf throws for a name that is not a constant. That exception is swallowed, so unknown
   * names, empty strings and unsupported shortcuts all come back as null.
   */
  private static Enums$ClickShortcut parseClickShortcut(String str)
  {
    if (Util.isEmpty(str)) return null;
    try {
      Enums$ClickShortcut cs = Enums$ClickShortcut.valueOf(str);
      return (cs == null || !cs.isSupported()) ? null : cs;
    } catch(Exception e) {}
    return null;
  }

  /**
   * Cancels any pending task before scheduling, so at most one refresh is ever outstanding. The
   * old task is cancelled even when no new one is scheduled, so a zero or negative delay, or a
   * logged-out state, leaves nothing pending. cancel(true) may interrupt a task that is already
   * running.
   */
  public static void scheduleRefresh()
  {
    if (refreshTask != null)
    {
      refreshTask.cancel(true);
      refreshTask = null;
    }
    // The seconds value comes from autoSaveInterval. Multiplying by 1000L keeps the product in a
    // long, so large values do not overflow int; the default 300 gives 300000 ms.
    long delay = getRetryDelaySeconds()*1000L;
    if (delay > 0 && isLoggedIn())
      refreshTask = Scheduler.schedule(new RefreshTask(), delay);
  }

  /**
   * Never returns null; empty input gives an empty list. Ids are turned into StudyInfo objects. An
   * id that throws is printed and skipped so the rest still load, and null or unsupported results
   * are dropped.
   */
  private static List filterSupportedStudies(List l)
  {
    List result = new ArrayList();
    if (Util.isEmpty(l)) return result;
    for(Iterator i2 = l.iterator(); i2.hasNext(); )
    {
      String id = (String) i2.next();
      try
      {
        StudyInfo si = StudyFactory.getStudyInfo(id);
        if (si != null && si.isSupported()) result.add(si);
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }
    return result;
  }

  /**
   * text must be non-null because it is trimmed before the emptiness check. Blank input returns
   * null, not an empty list. Each comma-separated token is tried as an Action first, then as a
   * Tool. Unknown tokens are logged and dropped, so all-unknown input yields an empty list.
   */
  private static List parseActionList(String text)
  {
    text = text.trim();
    if (Util.isEmpty(text)) return null;
    List actionList = new ArrayList();
    for(Iterator i2 = Util.tokenize(text, ',').iterator(); i2.hasNext(); )
    {
      String s = (String) i2.next();
      Object o = Enums$Action.find(s);
      if (o == null) o = Enums$Tool.find(s);
      if (o == null)
      {
        Util.log.warning("Config::readActions() action/tool not found: "+s);
      }
      if (o != null)
        actionList.add(o);
    }
    return actionList;
  }

  /**
   * Returns defList itself, not a copy, when the input is empty or when no id maps to an allowed
   * item. Ids that ThemeManager cannot find, or finds but disallows, are skipped.
   */
  private static List filterAllowedItems(List l, List defList)
  {
    if (Util.isEmpty(l)) return defList;
    List l2 = new ArrayList();
    for(Iterator i2 = l.iterator(); i2.hasNext(); )
    {
      String id = (String) i2.next();
      AllowedItem ai = ThemeManager.findItem(id);
      if (ai == null || !ai.isAllowed()) continue;
      l2.add(ai);
    }
    if (Util.isEmpty(l2)) l2 = defList;
    return l2;
  }


  /**
   * Accessor names here differ from their fields. Order markers read maxJournalEntries, fill
   * markers read maxTradeHistory, and trade markers read maxAlertHistory; check the field before
   * changing a default.
   */
  public static int getMaxOrderMarkers() { return maxJournalEntries; }
  public static void setMaxOrderMarkers(int maxOrderMarkers) { maxJournalEntries = maxOrderMarkers; }
  public static int getMaxFillMarkers() { return maxTradeHistory; }
  public static void setMaxFillMarkers(int maxFillMarkers) { maxTradeHistory = maxFillMarkers; }
  public static int getMaxTradeMarkers() { return maxAlertHistory; }
  public static void setMaxTradeMarkers(int maxTradeMarkers) { maxAlertHistory = maxTradeMarkers; }
  /**
   * Recent tools read customTools and recent symbols read toolGroups. The setters replace the
   * lists by reference.
   */
  public static List getRecentTools() { return customTools; }
  public static void setRecentTools(List customTools) { GlobalSettings.customTools = customTools; }
  public static List getRecentSymbols() { return toolGroups; }
  public static void setRecentSymbols(List toolGroups) { GlobalSettings.toolGroups = toolGroups; }
  public static DockSettings getDockSettings() { return dockSettings; }
  public static Enums$WheelAction getPrimaryWheelAction() { return primaryWheelAction; }
  public static void setPrimaryWheelAction(Enums$WheelAction primaryWheelAction) { GlobalSettings.primaryWheelAction = primaryWheelAction; }
  /**
   * Backed by mouseEnabled. The volume and open-interest pairs below are backed by the invert
   * wheel flags.
   */
  public static boolean isShowGrid() { return mouseEnabled; }
  public static void setShowGrid2(boolean showGrid) { mouseEnabled = showGrid; }
  public static boolean isCompactMode2() { return compactMode; }
  public static void setCompactMode2(boolean compactMode) { GlobalSettings.compactMode = compactMode; }
  public static boolean isShowVolume2() { return invertAltWheel; }
  public static void setShowVolume2(boolean showVolume) { invertAltWheel = showVolume; }
  public static boolean isShowOpenInterest() { return invertShiftWheel; }
  public static void setShowOpenInterest(boolean showOpenInterest) { invertShiftWheel = showOpenInterest; }
  public static Enums$WheelAction getSecondaryWheelAction() { return secondaryWheelAction; }
  public static void setSecondaryWheelAction(Enums$WheelAction secondaryWheelAction) { GlobalSettings.secondaryWheelAction = secondaryWheelAction; }
  public static Enums$WheelAction getTertiaryWheelAction() { return tertiaryWheelAction; }
  public static void setTertiaryWheelAction(Enums$WheelAction tertiaryWheelAction) { GlobalSettings.tertiaryWheelAction = tertiaryWheelAction; }
  public static HotkeyMap getHotkeys() { return hotkeys; }
  public static AlertSettings getAlertSettings() { return alertSettings; }
  public static Enums$TradeHistoryDisplay getTradeHistoryDisplay() { return tradeHistoryDisplay; }
  public static void setTradeHistoryDisplay(Enums$TradeHistoryDisplay tradeHistoryDisplay) { GlobalSettings.tradeHistoryDisplay = tradeHistoryDisplay; }
  public static Enums$Size getPanelSize() { return tradeHistorySize; }
  public static void setPanelSize(Enums$Size tradeHistorySize) { GlobalSettings.tradeHistorySize = tradeHistorySize; }
  public static boolean isShowIndicators() { return confirmExit; }
  public static void setShowIndicators(boolean showIndicators) { GlobalSettings.confirmExit = showIndicators; }

  public static boolean isAutoSave() { return autoSave; }
  public static void setAutoSave(boolean autoConnect) { GlobalSettings.autoSave = autoConnect; }
  public static boolean isLoggedIn() { return autoSave2; }
  public static void setLoggedIn(boolean connected) { GlobalSettings.autoSave2 = connected; }
  public static int getRetryDelaySeconds() { return autoSaveInterval; }
  public static void setRetryDelaySeconds(int retryDelay) { GlobalSettings.autoSaveInterval = retryDelay; }

  public static boolean isNonLinearScale() { return useCommonMapping; }

  /**
   * The early return skips the cache sweep when the value has not changed. On a real change, every
   * known instrument drops its cached analysis directories, so none keeps a directory cached under
   * the previous value.
   */
  public static void setNonLinearScale(boolean value)
  {
      if (value == useCommonMapping) return;
      useCommonMapping = value;
      // clear each instrument's cached analysis directories
      for(Iterator i2 = MWInstrument.getAll().iterator(); i2.hasNext(); )
        ((MWInstrument) i2.next()).clearAnalysisDirMap();
  }

  public static int getBarSpacing() { return googlePollInterval; }
  /**
   * Values below 2 are clamped to 2, so 0 or -5 is stored as 2 and 7 is stored as 7. The field
   * starts at 30.
   */
  public static void setBarSpacing(int barSpacing) { if (barSpacing < 2) barSpacing = 2; GlobalSettings.googlePollInterval = barSpacing; }
  public static boolean isShowDrawings() { return iqOddLotTicks; }
  public static void setShowDrawings(boolean showDrawings) { GlobalSettings.iqOddLotTicks = showDrawings; }
  public static boolean isShowMarkers() { return askBeforeDelete; }
  public static void setShowMarkers(boolean showMarkers) { GlobalSettings.askBeforeDelete = showMarkers; }
  public static boolean isShowAlerts() { return ibGoogleExtData; }
  public static void setShowAlerts(boolean showAlerts) { GlobalSettings.ibGoogleExtData = showAlerts; }
  public static boolean isShowOrders() { return ibTickDataEnabled; }
  public static void setShowOrders(boolean showOrders) { GlobalSettings.ibTickDataEnabled = showOrders; }
  public static int getRefreshIntervalMs() { return fxcmPollInterval; }
  public static void setRefreshIntervalMs(int refreshIntervalMs) { GlobalSettings.fxcmPollInterval = refreshIntervalMs; }
  public static boolean isShowCursor() { return oathBrowserLogin; }
  public static void setShowCursor(boolean showCursor) { GlobalSettings.oathBrowserLogin = showCursor; }
  public static boolean isShowFills() { return useForwardContracts; }
  public static void setShowFills(boolean showFills) { GlobalSettings.useForwardContracts = showFills; }
  public static boolean isShowCrosshairLabels() { return showCrosshairLabels; }
  public static void setShowCrosshairLabels(boolean showCrosshairLabels) { GlobalSettings.showCrosshairLabels = showCrosshairLabels; }
  public static boolean isAllowDragOrders() { return allowDragOrders; }
  public static void setAllowDragOrders(boolean allowDragOrders) { GlobalSettings.allowDragOrders = allowDragOrders; }
  public static boolean isShowLegend2() { return showLegend; }
  public static void setShowLegend2(boolean showLegend) { GlobalSettings.showLegend = showLegend; }
  public static boolean isShowTooltips2() { return showTooltips; }
  public static void setShowTooltips2(boolean showTooltips) { GlobalSettings.showTooltips = showTooltips; }

  public static boolean isShowPriceAxis() { return showPriceAxis; }
  public static void setShowPriceAxis(boolean showPriceAxis) { GlobalSettings.showPriceAxis = showPriceAxis; }
  public static boolean isShowTimeAxis() { return showTimeAxis; }
  public static void setShowTimeAxis(boolean showTimeAxis) { GlobalSettings.showTimeAxis = showTimeAxis; }
  public static boolean isShowWatermark() { return showWatermark; }
  public static void setShowWatermark(boolean showWatermark) { GlobalSettings.showWatermark = showWatermark; }
  public static boolean isShowNews() { return showNews; }
  public static void setShowNews(boolean showNews) { GlobalSettings.showNews = showNews; }

  public static QuoteSettings getQuoteSettings() { return quoteSettings; }
  public static boolean isBuySellGreen() { return quoteSettings.isBSGreen(); }

  public static TimeZone getChartTimeZone() { return chartSettings.getTimeZone(); }
  public static boolean isUsingDefaultTimeZone() { return chartSettings.getTimeZone() == TimeZone.getDefault(); }
  public static boolean isShowCrossHair() { return chartSettings.is("crossHair"); }
  public static boolean isAutoScale() { return chartSettings.is("autoScale"); }
  public static Enums$BarType getBarType() { return (Enums$BarType) chartSettings.get("barType"); }
  /**
   * Returns false instead of failing when chartSettings is null. The neighbouring accessors do not
   * check for null.
   */
  public static boolean isStudyBarUpdates() { return (chartSettings == null) ? false : chartSettings.is("studyBarUpdates"); }
  public static boolean isStudyUseAccountPosition() { return (chartSettings == null) ? false : chartSettings.is("studyUseAccountPosition"); }
  /**
   * The integer chart accessors here and below return 0 when their key has no value.
   */
  public static int getMaxLinearBars() { return ((Integer) chartSettings.get("maxLinearBars", Integer.valueOf(0))).intValue(); }
  public static int getMaxNonLinearBars() { return ((Integer) chartSettings.get("maxNonLinearBars", Integer.valueOf(0))).intValue(); }
  public static Enums$Tool getDefaultTool() { return (Enums$Tool) chartSettings.get("defaultTool"); }
  public static boolean isDoubleClickProperties() { return chartSettings.is("doubleClickProperties"); }

  /**
   * An instrument without intraday data always gets 1440, whatever the chart setting. A null
   * instrument falls through to the chart setting, which yields 0 when barSize is unset.
   */
  public static int getBarSize(MWInstrument ins)
  {
    if (ins != null && !ins.hasIntradayData()) return 1440;
    return ((Integer) chartSettings.get("barSize", Integer.valueOf(0))).intValue();
  }

  public static int getStudyMinHeight() { return ((Integer) chartSettings.get("studyMinHeight", Integer.valueOf(0))).intValue(); }
  public static int getStudyPrefHeight() { return ((Integer) chartSettings.get("studyPrefHeight", Integer.valueOf(0))).intValue(); }
  public static int getHoverPopupDelay() { return ((Integer) chartSettings.get("hoverPopupDelay", Integer.valueOf(0))).intValue(); }
  public static Enums$BarData getBarData() { return (Enums$BarData) chartSettings.get("barData"); }
  public static int getBottomSpace() { return ((Integer) chartSettings.get("bottomSpace", Integer.valueOf(0))).intValue(); }
  public static int getTopSpace() { return ((Integer) chartSettings.get("topSpace", Integer.valueOf(0))).intValue(); }
  public static int getBarWidth() { return chartSettings.getBarWidth(); }

  public static Enums$TemplateTitle getTemplateTitle() { return templateTitle; }
  public static void setTemplateTitle(Enums$TemplateTitle templateTitleSetting) { GlobalSettings.templateTitle = templateTitleSetting; }

  public static boolean isShowTradeLog() { return overwriteStudies; }
  public static void setShowTradeLog(boolean overwriteStudies) { GlobalSettings.overwriteStudies = overwriteStudies; }
  public static boolean isShowDomPanel() { return linkTemplates; }
  public static void setShowDomPanel(boolean linkTemplates) { GlobalSettings.linkTemplates = linkTemplates; }
  public static boolean isShowChartTitles() { return confirmOverwriteStudies; }
  public static void setShowChartTitles(boolean confirmOverwriteStudies) { GlobalSettings.confirmOverwriteStudies = confirmOverwriteStudies; }

  public static String getDefaultTemplate() { return defaultTemplate; }
  public static void setDefaultTemplate(String defaultTemplate) { GlobalSettings.defaultTemplate = defaultTemplate; }

  public static boolean isUseDefaultTemplate() { return useDefaultTemplate; }
  public static void setUseDefaultTemplate(boolean useDefaultTemplate) { GlobalSettings.useDefaultTemplate = useDefaultTemplate; }

  public static boolean isShowOrderEntry() { return useDefaultScanner; }
  public static void setShowOrderEntry(boolean useDefaultScanner) { GlobalSettings.useDefaultScanner = useDefaultScanner; }

  /**
   * Returns true only when the flag is set, a template name is present, and the account is active.
   * All three are required.
   */
  public static boolean isDefaultTemplateLoaded()
  {
    if (!useDefaultTemplate || Util.isEmpty(getDefaultTemplate())) return false;
    if (!AccountState.isActive()) return false;
    return true;
  }

  public static boolean isShowQuotePanel() { return toolShowSrcLine; }
  public static void setShowQuotePanel(boolean showQuotePanel) { GlobalSettings.toolShowSrcLine = showQuotePanel; }
  public static boolean isShowSummary() { return toolShowRange; }
  public static void setShowSummary(boolean showSummary) { GlobalSettings.toolShowRange = showSummary; }
  public static boolean isAutoLoadWorkspace() { return verticalResize; }
  public static void setAutoLoadWorkspace(boolean autoLoadWorkspace) { GlobalSettings.verticalResize = autoLoadWorkspace; }

  public static HarmonicSettings getHarmonicSettings() { return harmonicSettings; }

  public static EWSettings getEwSettings() { return elliottWaveSettings; }

  public static HistDataSettings getHistDataSettings() { return histDataSettings; }

  public static GeneralSettings getGeneralSettings() { return generalSettings; }

  /**
   * A per-instrument override applies only when contract defaults are on and the instrument is
   * non-null. It is looked up by the instrument's common base, so all instruments sharing a base
   * share one entry. With no entry, the global roll settings are returned.
   */
  public static RollSettings getRollSettings(MWInstrument ins)
  {
    HistDataSettings s = getHistDataSettings();
    if (ins == null || !s.isContractDefaults()) return s.getRollSettings();
    RollSettings rs = (RollSettings) rollSettingsMap.get(ins.getCommonBase());
    if (rs != null) return rs;
    return s.getRollSettings();
  }

  public static Map getRollSettingsMap() { return rollSettingsMap; }
  public static void setRollSettingsMap(Map rollSettingsMap) { GlobalSettings.rollSettingsMap = rollSettingsMap; }

  public static boolean isShowFibonacci() { return showFibonacci; }
  public static void setShowFibonacci(boolean showFibonacci) { GlobalSettings.showFibonacci = showFibonacci; }

  public static List getActiveStudies() { return activeStudies; }
  public static void setActiveStudies(List activeStudies2) { activeStudies = activeStudies2; }
  /**
   * Assigns the defaultStudies list itself, so later changes made through the active list also
   * show up in defaultStudies.
   */
  public static void resetActiveStudies() { activeStudies = defaultStudies; }

  public static List getPinnedStudies() { return bsSelectorActions; }
  public static void setPinnedStudies(List pinnedStudies) { bsSelectorActions = pinnedStudies; }
  /**
   * Shares the allStudies list by reference, the same way resetActiveStudies shares the default
   * list.
   */
  public static void resetPinnedStudies() { bsSelectorActions = allStudies; }

  public static void setShowTimeframes(boolean showTimeframes) { GlobalSettings.showTimeframes = showTimeframes; }
  public static boolean isShowTimeframes() { return showTimeframes; }

  public static boolean isShowOrderBook() { return showOrderBook; }
  public static void setShowOrderBook(boolean showOrderBook) { GlobalSettings.showOrderBook = showOrderBook; }

  public static List getFavoriteStudies() { return alertList; }
  public static void setFavoriteStudies(List favoriteStudies) { alertList = favoriteStudies; }

  public static boolean isShowGridMinor() { return showGridMinor; }
  public static void setShowGridMinor(boolean showGridMinor) { GlobalSettings.showGridMinor = showGridMinor; }
  public static List getHiddenStudies() { return bottomToolbarActions; }
  public static void setHiddenStudies(List hiddenStudies) { bottomToolbarActions = hiddenStudies; }

  public static boolean isShowDataLabels() { return showDataLabels; }
  public static void setShowDataLabels(boolean showDataLabels) { GlobalSettings.showDataLabels = showDataLabels; }

  public static List getSavedStudies() { return drawingToolsPanelOrder; }
  public static void setSavedStudies(List savedStudies) { drawingToolsPanelOrder = savedStudies; }

  public static boolean isShowTrendLines() { return showTrendLines; }
  public static void setShowTrendLines(boolean showTrendLines) { GlobalSettings.showTrendLines = showTrendLines; }

  public static List getSharedStudies() { return drawingToolsPanelLayout; }
  public static void setSharedStudies(List sharedStudies) { drawingToolsPanelLayout = sharedStudies; }

  public static List getAllStudies() { return allStudies; }
  public static List getDefaultStudies() { return defaultStudies; }
  public static List getBuiltInStudies() { return builtInStudies; }

  /**
   * Removing before inserting moves a repeated search to the front instead of listing it twice.
   * Empty or null input is ignored. Once the list passes 14 entries, it is replaced by a new list
   * of the first 14, so a list obtained earlier from getRecentSearches stops seeing later
   * additions.
   */
  public static void addRecentSearch(String v)
  {
    if (Util.isEmpty(v)) return;
    recentFlags.remove(v);
    recentFlags.add(0, v);
    if (recentFlags.size() > 14)
    {
      List l = new ArrayList();
      for(int i = 0; i < 14; i++)
      {
        l.add((String) recentFlags.get(i));
      }
      recentFlags = l;
    }
  }

  public static List getRecentSearches() { return recentFlags; }

  /**
   * The study is always removed first, so a repeat moves to the front. Strategies and unsupported
   * studies are only removed and never re-added. The cap is maxRecentFiles (15 by default), and
   * trimming swaps in a new list, just as for recent searches.
   */
  public static void addRecentStudy(StudyInfo si)
  {
    if (si == null) return;
    recentStudies.remove(si);
    if (!si.isStrategy() && si.isSupported()) recentStudies.add(0, si);
    if (recentStudies.size() > maxRecentFiles)
    {
      List l = new ArrayList();
      for(int i = 0; i < maxRecentFiles; i++)
      {
        l.add((StudyInfo) recentStudies.get(i));
      }
      recentStudies = l;
    }
  }

  public static List getRecentStudies() { return recentStudies; }
}
