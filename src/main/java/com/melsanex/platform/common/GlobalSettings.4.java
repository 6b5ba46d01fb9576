package com.melsanex.platform.common;

import alerts.AlertSettings2;
import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.databean.AlertSettings;
import com.melsanex.platform.databean.DockSettings;
import com.melsanex.platform.databean.EWSettings;
import com.melsanex.platform.databean.GeneralSettings;
import com.melsanex.platform.databean.HarmonicSettings;
import com.melsanex.platform.databean.HistDataSettings;
import com.melsanex.platform.databean.OptionChainSettings;
import com.melsanex.platform.databean.QuoteSettings;
import com.melsanex.platform.databean.RatioPreset;
import com.melsanex.platform.databean.ReplaySettings;
import com.melsanex.platform.databean.StrategyPanelSettings;
import com.melsanex.platform.databean.TSSettings;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.service.AccountService;
import defaults.AppDefaults;
import ladder.DomPreferences;
import general.GeneralSettings2;
import app.drawing.GuideSettings;
import hotkeys.HotkeyMap;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import app.orderbook.LadderSettings;

import javafx.geometry.Dimension2D;

import static com.melsanex.platform.common.Enums.Action.*;
import static com.melsanex.platform.common.Enums.Tool.CHANNEL_TOOL;
import static com.melsanex.platform.common.Enums.Tool.DRAG_TOOL;
import static com.melsanex.platform.common.Enums.Tool.FORK_TOOL;
import static com.melsanex.platform.common.Enums.Tool.LINE_TOOL;
import static com.melsanex.platform.common.Enums.Tool.RULER_TOOL;
import static com.melsanex.platform.common.Enums.Tool.SELECT_TOOL;
import static com.melsanex.platform.common.Enums.Tool.TEXT_TOOL;
import static com.melsanex.platform.common.Enums.Tool.ZOOM_TOOL;
import static com.melsanex.platform.sdk.common.Enums.BarSizeType.LINEAR;
import static com.melsanex.platform.sdk.common.Enums.IntervalType.DAY;
import static com.melsanex.platform.sdk.common.Enums.IntervalType.MONTH;
import static com.melsanex.platform.sdk.common.Enums.IntervalType.WEEK;

/** Manages all application preferences and settings as well as various global defaults for things like colors, fonts, etc. */
public class GlobalSettings implements NvpProvider
{
  public static final String CONNECTION = "connection";
  public static final String TRIAL_EXPIRED = "trialExpired";

  static private String lastPackExport;
  static private String accountId;
  static private String lastUser;
  static private File lastDir;

  static private Map imageCache = new HashMap();
  static private Map instrumentFolders = new HashMap();
  static private List recentFiles = new ArrayList();


  /**
   * Most of these initializers are repeated in resetToDefaults. A changed default has to be
   * changed in both places for startup and reset to agree.
   */
  static private int maxJournalEntries = 2000;
  static private int maxTradeHistory = 2000;
  static private int maxAlertHistory = 2000;
  static private Enums.WheelAction primaryWheelAction = Enums.WheelAction.TIME_SHIFT;
  static private Enums.WheelAction secondaryWheelAction = Enums.WheelAction.BAR_WIDTH;
  static private Enums.WheelAction tertiaryWheelAction = Enums.WheelAction.VERTICAL_SPACE;

  static private boolean mouseEnabled = true;
  static private boolean compactMode = false;
  static private boolean invertAltWheel = false;
  static private boolean invertShiftWheel = false;

  static private Enums.QuoteBoardColorMode quoteBoardColorMode = Enums.QuoteBoardColorMode.LAST_PRICE;

  static private DockSettings dockSettings = new DockSettings();

  static private String defaultCurrency = "USD";

  /**
   * Null until resetToDefaults creates a new HotkeyMap as its last step.
   */
  static private HotkeyMap hotkeys;

  static private Enums.TradeHistoryDisplay tradeHistoryDisplay = Enums.TradeHistoryDisplay.ENTRY_EXIT;
  static private Enums.Size tradeHistorySize = Enums.Size.SMALL;
  static private boolean showLegend = true;
  static private boolean showOrders = false;
  static private boolean showAccount = true;
  static private boolean allowDragOrders = true;
  static private boolean autoLoadLayout = true;
  static private boolean showTimeAxis = true;
  static private boolean fullScreenEnabled = true;
  static private boolean ratioToolsEnabled = true;
  static private QuoteSettings quoteSettings = new QuoteSettings();

  static private boolean autoSave = true;
  static private boolean autoSave2 = false;
  static private int autoSaveInterval = 300;

  /**
   * These three are package-private, unlike the surrounding settings, so classes in this package
   * can read and set them directly.
   */
  static ScheduledFuture refreshTask = null;
  static long lastRefreshTime = 0;
  static boolean backupPending = false;

  static private boolean confirmExit = true;
  static private int googlePollInterval = 30;
  static private boolean iqOddLotTicks = false;
  static private boolean askBeforeDelete = false;
  static private int fxcmPollInterval = 500;

  static private boolean ibGoogleExtData = false;
  static private boolean ibTickDataEnabled = true;
  static private boolean useForwardContracts = true;
  /**
   * Timeout in milliseconds; 2000 is two seconds.
   */
  static private int connectTimeoutMs = 2000;
  static private int domHistoryLimit = 5000;
  static private int domSnapshotInterval = 500;
  static private int maxRecentFiles = 15;
  static private int maxRecentStudies = 15;
  static private boolean oathBrowserLogin = true;
  static private boolean linkStackedCharts = true;
  static private boolean filterBadTicks = false;
  static private boolean plLastPrice = true;
  static private boolean changeUseSettle = true;
  static private int uiUpdateInterval = 200;
  static private Enums.VAMethod vaMethod = Enums.VAMethod.STANDARD;
  static private GeneralSettings generalSettings = new GeneralSettings();
  static private HistDataSettings histDataSettings = new HistDataSettings();

  static private AlertSettings alertSettings = new AlertSettings();

  static private boolean overwriteStudies = true;
  static private boolean linkTemplates = true;
  static private boolean confirmOverwriteStudies = true;
  static private String defaultTemplate;
  static private boolean useDefaultTemplate = false;
  static private Enums.TemplateTitle templateTitle = Enums.TemplateTitle.NAME_ONLY;
  static private boolean useDefaultScanner = false;

  static private boolean verticalResize = false;

  static private boolean toolShowSrcLine = true;
  static private boolean toolShowRange = true;

  static private EWSettings elliottWaveSettings = new EWSettings();
  static private HarmonicSettings harmonicSettings = new HarmonicSettings();

  static private boolean lockToolbars = false;
  static private boolean hideMenuBar = false;
  static private boolean showStatusBar = true;
  static private boolean showToolbarLabels = false;
  static private boolean bottomToolbarEnabled = false;
  static private boolean bsSelectorEnabled = true;

  /**
   * These lists have no initializer and stay null until resetToDefaults assigns them.
   */
  private static List activeStudies;
  private static List alertList;
  static private List bottomToolbarActions;
  private static List drawingToolsPanelOrder;
  private static List drawingToolsPanelLayout;
  private static List activeSelectorActions;

  static private boolean tickerTapeCustomFont = false;
  static private Font tickerTapeFont = null;
  static private List tickerTapeInstruments = new ArrayList();
  static private List instrumentTickers;
  static private Enums.Speed speed = Enums.Speed.MEDIUM;
  static private boolean tickerTapeChangePer = true;
  static private boolean tickerTapeChange = false;
  static private boolean tickerTapeEnabled = false;
  static private boolean newsInBrowser = false;
  static private boolean newsPopups = true;
  static private boolean watermarkEnabled = false;
  static private float watermarkAlpha = 0.75f;
  static private File watermarkFile;
  static private boolean watermarkStretch = false;
  static private Enums.Location watermarkLocation = Enums.Location.BOTTOM_LEFT;
  static private Enums.WatermarkDisplay watermarkDisplay = Enums.WatermarkDisplay.ALL;
  static private Image watermarkImage = null;
  static private long lastSaveTime = 0;
  static private Insets watermarkInsets = new Insets(0, 0, 0, 0);
  static private boolean quickSearchAll = true;
  static private boolean quickSearchAutoComplete = true;
  static private List quickSearchInstruments = new ArrayList();

  static private Enums.EmailMethod emailMethod = Enums.EmailMethod.NONE;
  static private String smtpServer;
  static private int smtpPort = 25;
  static private String smtpUsername;
  static private String smtpPassword;
  static private String smtpFrom;
  static private String smtpTo;
  static private Enums.EmailProtocol emailProtocol = null;
  static private List recentEmails = new ArrayList();

  /**
   * Restores every preference to its built-in default. The back-fill URL in the history-data
   * settings survives the reset. The toolbar and tool lists are rebuilt from the current
   * AccountState and branding, so the result differs between accounts. The method ends by
   * initializing ratio presets, roll settings and a fresh hotkey map.
   */
  public static void resetToDefaults() {
    defaultWLColumns = null;


    maxJournalEntries = 2000;
    maxTradeHistory = 2000;
    maxAlertHistory = 2000;
    uiUpdateInterval = 200;
    primaryWheelAction = Enums.WheelAction.TIME_SHIFT;
    secondaryWheelAction = Enums.WheelAction.BAR_WIDTH;
    tertiaryWheelAction = Enums.WheelAction.VERTICAL_SPACE;
    mouseEnabled = true;
    compactMode = false;
    invertAltWheel = false;
    invertShiftWheel = false;
    dockSettings = new DockSettings();
    alertSettings = new AlertSettings();
    tradeHistoryDisplay = Enums.TradeHistoryDisplay.ENTRY_EXIT;
    tradeHistorySize = Enums.Size.SMALL;
    showLegend = true;
    showOrders = false;
    showAccount = true;
    allowDragOrders = true;
    autoLoadLayout = true;
    showTimeAxis = true;
    fullScreenEnabled = true;
    ratioToolsEnabled = true;
    quoteSettings = new QuoteSettings();
    autoSave = true;
    quoteBoardColorMode = Enums.QuoteBoardColorMode.LAST_PRICE;
    autoSave2 = false;
    autoSaveInterval = 300;

    refreshTask = null;
    lastRefreshTime = 0;
    backupPending = false;

    confirmExit = true;
    googlePollInterval = 5;
    iqOddLotTicks = false;
    askBeforeDelete = false;
    fxcmPollInterval = 500;

    ibGoogleExtData = false;
    ibTickDataEnabled = true;
    useForwardContracts = true;
    connectTimeoutMs = 2000;
    domHistoryLimit = 5000;
    domSnapshotInterval = 500;
    maxRecentFiles = 15;
    maxRecentStudies = 15;
    oathBrowserLogin = true;
    overwriteStudies = true;
    linkTemplates = true;
    confirmOverwriteStudies = true;
    defaultTemplate = null;
    useDefaultTemplate = false;
    useDefaultScanner = false;
    templateTitle = Enums.TemplateTitle.NAME_ONLY;
    verticalResize = false;
    toolShowSrcLine = true;
    toolShowRange = true;
    alertSettings = new AlertSettings();
    elliottWaveSettings = new EWSettings();
    harmonicSettings = new HarmonicSettings();
    // keep the back-fill URL across a reset
    String backFillUrl = (String)histDataSettings.get("backFillURL");
    // The URL has to be read from the old HistDataSettings before it is replaced on this line,
    // because the old object is dropped after this point.
    histDataSettings = new HistDataSettings();
    // Only a non-empty URL is copied back. When it is empty, the new object keeps its own default.
    if (!Util.isEmpty(backFillUrl))
      histDataSettings.set("backFillURL", backFillUrl);
    generalSettings = new GeneralSettings();
    lockToolbars = false;
    hideMenuBar = false;
    showStatusBar = true;
    showToolbarLabels = false;
    bottomToolbarEnabled = false;
    bsSelectorEnabled = true;
    defaultCurrency = "USD";


    // These maps and lists are cleared in place rather than replaced. The fields keep the same
    // instances, and any code already holding them sees them emptied.
    imageCache.clear();
    instrumentFolders.clear();
    recentFiles.clear();
    recentEmails.clear();
    tickerTapeCustomFont = false;
    tickerTapeFont = null;
    tickerTapeInstruments.clear();
    instrumentTickers = null;
    speed = Enums.Speed.MEDIUM;
    tickerTapeChangePer = true;
    tickerTapeChange = false;
    tickerTapeEnabled = false;
    newsInBrowser = false;
    newsPopups = true;
    watermarkEnabled = false;
    watermarkStretch = false;
    watermarkAlpha = 0.75f;
    watermarkFile = null;
    watermarkLocation = Enums.Location.BOTTOM_LEFT;
    watermarkDisplay = Enums.WatermarkDisplay.ALL;
    watermarkImage = null;
    lastSaveTime = 0;
    // java.awt.Insets has public mutable fields, so a new instance is assigned instead of keeping
    // one that may have been modified.
    watermarkInsets = new Insets(0, 0, 0, 0);
    quickSearchAll = true;
    quickSearchAutoComplete = true;
    quickSearchInstruments.clear();

    emailMethod = Enums.EmailMethod.NONE;
    smtpServer = null;
    smtpPort = 25;
    smtpUsername = null;
    smtpPassword = null;
    smtpFrom = null;
    smtpTo = null;
    emailProtocol = null;

    replaySettings = new ReplaySettings();
    dockSettings = new DockSettings();
    linkStackedCharts = true;
    filterBadTicks = false;
    plLastPrice = true;
    changeUseSettle = true;
    vaMethod = Enums.VAMethod.STANDARD;
    domSettings = new DomPreferences();
    chartEngine = new LadderSettings();

    timeSalesSettings = new TSSettings();
    activeTemplate = new AlertSettings2();
    optionChainSettings = new OptionChainSettings();
    guideSettings = new GuideSettings();
    alertHistSettings = new GeneralSettings2();
    logMaxEntries = 4000;
    logLevel = 15;
    autoScroll = true;
    lastDir = null;
    accountId = null;
    lastPackExport = null;
    compactShowStatusbar = false;
    compactPages = false;
    compactToolbar = false;
    compactStatusBar = false;
    compactMenubar = false;
    strategyPanelSettings = new StrategyPanelSettings();
    recentStudies.clear();
    recentStrategies.clear();
    recentFlags.clear();
    linearBarSizes.clear();
    linkMap.clear();
    linkType = Enums.LinkType.INSTRUMENT;
    enableLinking = true;

    barTypes = Util.list(Enums.BarType.CANDLESTICK, Enums.BarType.OHLC, Enums.BarType.LINE);
    // The plain integer sizes come first in ascending order. They are followed by linear day, week
    // and month sizes, also ascending, for 30 entries in all.
    barSizes = Util.list(BarSize.getBarSize(1),BarSize.getBarSize(2),BarSize.getBarSize(3),BarSize.getBarSize(4),
        BarSize.getBarSize(5),BarSize.getBarSize(10),BarSize.getBarSize(15),BarSize.getBarSize(20),BarSize.getBarSize(30),
        BarSize.getBarSize(45),BarSize.getBarSize(60),BarSize.getBarSize(90),BarSize.getBarSize(120), BarSize.getBarSize(180),
        BarSize.getBarSize(240), BarSize.getBarSize(300), BarSize.getBarSize(360), BarSize.getBarSize(480),
        BarSize.getBarSize(600), BarSize.getBarSize(720), BarSize.getBarSize(LINEAR, DAY, 1), BarSize.getBarSize(LINEAR, DAY, 2),
        BarSize.getBarSize(LINEAR, DAY, 3), BarSize.getBarSize(LINEAR, WEEK, 1), BarSize.getBarSize(LINEAR, WEEK, 2),
        BarSize.getBarSize(LINEAR, MONTH, 1), BarSize.getBarSize(LINEAR, MONTH, 2), BarSize.getBarSize(LINEAR, MONTH, 3),
        BarSize.getBarSize(LINEAR, MONTH, 4), BarSize.getBarSize(LINEAR, MONTH, 12));
    // Every entry here also appears in barSizes, so the selector offers a subset of the full list:
    // 15 of its 30 sizes.
    barSizeSelector = Util.list(BarSize.getBarSize(1),BarSize.getBarSize(5),BarSize.getBarSize(10),BarSize.getBarSize(15),
        BarSize.getBarSize(20),BarSize.getBarSize(30),BarSize.getBarSize(45),BarSize.getBarSize(60),BarSize.getBarSize(120),
        BarSize.getBarSize(360), BarSize.getBarSize(LINEAR, DAY, 1), BarSize.getBarSize(LINEAR, WEEK, 1),
        BarSize.getBarSize(LINEAR, WEEK, 2), BarSize.getBarSize(LINEAR, MONTH, 1), BarSize.getBarSize(LINEAR, MONTH, 3));

    // defaultStudies holds toolbar Action constants in display order. TB_SEPARATOR appears once
    // per divider, so duplicates in this list are expected.
    defaultStudies = new ArrayList();
    defaultStudies.add(TB_QUICK_SEARCH);
    defaultStudies.add(SEARCH_INSTRUMENT);
    defaultStudies.add(TB_SEPARATOR);
    defaultStudies.add(NEW_ANALYSIS);
    defaultStudies.add(SAVE);
    defaultStudies.add(SAVE_AS);
    defaultStudies.add(OPEN_ANALYSIS);
    defaultStudies.add(SAVE_AS_IMAGE);
    defaultStudies.add(TB_SEPARATOR);
    defaultStudies.add(UNDO);
    defaultStudies.add(REDO);
    defaultStudies.add(TB_SEPARATOR);
    defaultStudies.add(AUTO_ANALYZE);
    defaultStudies.add(CREATE_ALERT);
    defaultStudies.add(TB_SEPARATOR);
    defaultStudies.add(TB_CHOOSE_TOOL);
    defaultStudies.add(ZOOM_OUT);
    defaultStudies.add(TB_CHOOSE_BAR_TYPE);
    defaultStudies.add(TB_BAR_DATA);
    defaultStudies.add(SHOW_CROSS_HAIR);
    defaultStudies.add(LOCK_SCROLL);
    defaultStudies.add(AUTO_SCALE);
    defaultStudies.add(TB_LINK_CHART);
    defaultStudies.add(TB_SEPARATOR);
    defaultStudies.add(CHANGE_INTERVAL);
    defaultStudies.add(INCREASE_FONT);
    defaultStudies.add(DECREASE_FONT);
    defaultStudies.add(TB_SEPARATOR);
    defaultStudies.add(SET_LINE_WIDTH);
    defaultStudies.add(SET_LINE_DASH);
    defaultStudies.add(SET_TEXT_COLOR);
    defaultStudies.add(SET_LINE_COLOR);
    defaultStudies.add(SET_FILL_COLOR);
    defaultStudies.add(STUDY_EDITOR);
    defaultStudies.add(LOCK_COMPONENTS);
    defaultStudies.add(LOCK_STUDIES);

    // The toolbar defaults depend on AccountState at the moment of the reset. Positions need both
    // trading and AccountService position support. The DOM, order book, time and sales and order
    // flow entries need trading plus their own flag. A later change in account state is not
    // reflected here until resetToDefaults runs again.
    if (AccountState.isTradingEnabled()) {
      defaultStudies.add(SHOW_ORDERS);
      defaultStudies.add(SHOW_HISTORY);
      if (AccountService.supportsPositions())
        defaultStudies.add(SHOW_POSITIONS);
    }
    defaultStudies.add(TB_SEPARATOR);
    defaultStudies.add(SHOW_COMPONENT_PANEL);
    if (AccountState.hasFeature(Enums.Feature.REPLAY))
      defaultStudies.add(SHOW_REPLAY_MODE);
    if (AccountState.isTradingEnabled()) {
      if (AccountState.isDomEnabled()) {
        defaultStudies.add(SHOW_DOM_PANEL);
        defaultStudies.add(SHOW_ORDER_BOOK);
      }
      if (AccountState.isTimeSalesEnabled())
        defaultStudies.add(SHOW_TS_PANEL);
      if (AccountState.isOrderFlowEnabled())
        defaultStudies.add(SHOW_OFA_ALGOX);
      defaultStudies.add(SHOW_TRADE_PANEL);
    }
    defaultStudies.add(PREFERENCES);

    bsSelectorActions = new ArrayList();
    bsSelectorActions.add(OFA_MODE);
    bsSelectorActions.add(TB_CHOOSE_OFA_TOOL);
    bsSelectorActions.add(TB_CHOOSE_OFA_ACTIVE_TOOL);
    bsSelectorActions.add(SEMI_LOG);
    bsSelectorActions.add(APPLY_TEMPLATE);
    bsSelectorActions.add(SHOW_BIRDS_EYE_VIEW);
    bsSelectorActions.add(TIME_SPAN);
    bsSelectorActions.add(GOTO_DATE);

    // This list mixes Tool constants such as DRAG_TOOL and ZOOM_TOOL with Action constants, so its
    // elements are not all of one enum type.
    bsSelectorActions2 = new ArrayList();
    bsSelectorActions2.add(DRAG_TOOL);
    bsSelectorActions2.add(ZOOM_TOOL);
    bsSelectorActions2.add(SELECT_TOOL);
    bsSelectorActions2.add(TEXT_TOOL);
    bsSelectorActions2.add(TB_SEPARATOR);
    bsSelectorActions2.add(RULER_TOOL);
    bsSelectorActions2.add(LINE_TOOL);
    bsSelectorActions2.add(CHANNEL_TOOL);
    bsSelectorActions2.add(FORK_TOOL);
    bsSelectorActions2.add(TB_SEPARATOR);
    // Each drawing-tool chooser is included only when its feature flag is on at reset time. The
    // marker flag adds both the marker and the commentary choosers.
    if (AccountState.isElliottWaveEnabled())
      bsSelectorActions2.add(TB_CHOOSE_EW_TOOL);
    if (AccountState.isHarmonicEnabled())
      bsSelectorActions2.add(TB_CHOOSE_HARMONIC_TOOL);

    if (AccountState.isFibonacciEnabled())
      bsSelectorActions2.add(TB_CHOOSE_FIB_TOOL);
    if (AccountState.isRegressionEnabled())
      bsSelectorActions2.add(TB_CHOOSE_REGRESSION_TOOL);
    if (AccountState.isMarkerEnabled()) {
      bsSelectorActions2.add(TB_CHOOSE_MARKER_TOOL);
      bsSelectorActions2.add(TB_CHOOSE_COMMENTARY_TOOL);
    }
    bsSelectorActions2.add(TB_SPACER);
    bsSelectorActions2.add(MOVE_BACK);
    bsSelectorActions2.add(MOVE_FRONT);
    bsSelectorActions2.add(TB_SEPARATOR);
    bsSelectorActions2.add(SHOW_VOLUME);
    bsSelectorActions2.add(ADD_STUDY);
    bsSelectorActions2.add(SHOW_GRID);
    bsSelectorActions2.add(SHOW_CURSOR_DATA);
    bsSelectorActions2.add(TB_SEPARATOR);
    bsSelectorActions2.add(ALERT_HISTORY_WINDOW);
    bsSelectorActions2.add(SHOW_OBJECT_VIEWER);

    // drawingToolsPanelLayout, drawingToolsPanelOrder and alertList all end up pointing at the
    // same list object as bsSelectorActions2, and activeStudies and bottomToolbarActions share the
    // defaultStudies object. Adding to or removing from any one of them in place changes the
    // others as well.
    drawingToolsPanelLayout = bsSelectorActions2;
    drawingToolsPanelOrder = bsSelectorActions2;
    activeStudies = defaultStudies;
    activeSelectorActions = bsSelectorActions;
    alertList = bsSelectorActions2;
    bottomToolbarActions = defaultStudies;
    customTools.clear();
    toolGroups.clear();

    autoBackup = true;
    antiAlias = true;
    backupInterval = -1;
    backupDirectory = null;
    recentCount = 20;
    
    backgroundColor = null;
    backgroundColor2 = null;
    animated = true;
    showBorders = true;
    textColor = null;
    showCrossHairLabels = true;
    borderColor = null;
    defaultDimension = new Dimension2D(800, 600);
    // Branding runs after the neutral defaults above, so its values win. Text and border share the
    // same RGB 253,106,2 color, and crosshair labels and borders are hidden.
    if (AppDefaults.isBranded()) {
      textColor = borderColor = UIUtil.rgb(253,106,2);
      showCrossHairLabels = false;
      showBorders = false;
    }
    
    RatioPreset.initDefaults();

    initCollections();

    hotkeys = new HotkeyMap();
  }

  /**
   * Replaces rollSettingsMap with a newly created default map, discarding all previous entries. It
   * runs near the end of resetToDefaults, after the ratio presets are initialized.
   */
  private static void initCollections() {
    rollSettingsMap = createDefaultRollSettings();
  }

  /**
   * bsSelectorActions, bsSelectorActions2 and defaultStudies are built only inside resetToDefaults
   * and are null before it first runs.
   */
  private static List bsSelectorActions;

  private static List bsSelectorActions2;

  private static List defaultStudies;
  static private List customTools = new ArrayList();
  static private List toolGroups = new ArrayList();

  private static ReplaySettings replaySettings = new ReplaySettings();

  private static DomPreferences domSettings = new DomPreferences();
  private static LadderSettings chartEngine = new LadderSettings();

  /**
   * Null until resetToDefaults assigns a new AlertSettings2.
   */
  private static AlertSettings2 activeTemplate;
}
