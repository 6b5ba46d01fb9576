package com.melsanex.platform.common;
import com.melsanex.common.Util;
import com.melsanex.platform.databean.AlertSettings;
import com.melsanex.platform.databean.ChartSettings;
import com.melsanex.platform.databean.CustomTool;
import com.melsanex.platform.databean.DOMSettings;
import com.melsanex.platform.databean.DockSettings;
import com.melsanex.platform.databean.EWSettings;
import com.melsanex.platform.databean.GeneralSettings;
import com.melsanex.platform.databean.HarmonicSettings;
import com.melsanex.platform.databean.HistDataSettings;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.OptionChainSettings;
import com.melsanex.platform.databean.OrderBookSettings;
import com.melsanex.platform.databean.QuoteSettings;
import com.melsanex.platform.databean.RatioPreset;
import com.melsanex.platform.databean.ReplaySettings;
import com.melsanex.platform.databean.RollSettings;
import com.melsanex.platform.databean.Settings;
import com.melsanex.platform.databean.StrategyPanelSettings;
import com.melsanex.platform.databean.TSSettings;
import com.melsanex.platform.databean.TableColumnInfo;
import com.melsanex.platform.databean.ToolGroup;
import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarData;
import com.melsanex.platform.sdk.common.Enums.BarSizeType;
import java.awt.Font;
import java.awt.Insets;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;

import org.json.JSONObject;
import org.w3c.dom.Document;

/**
 * Holds application-wide settings in static fields. An instance carries no state of its own and
 * exists so the NvpProvider read and write methods can move these statics to and from JSON.
 */
public class GlobalSettings implements NvpProvider {
  public final static String CONNECTION_KEY = "connection";
  public final static String MID_KEY = "mid";
  public final static String TRIAL_EXPIRES_KEY = "trialExpires";
  public final static String TRIAL_EXPIRED_KEY = "trialExpired";
  public final static String LEASE_EXPIRES_KEY = "leaseExpires";

  public static boolean configLoaded = false;

  private static String lastPackExport;
  private static String lastPackImport;
  private static String lastPageExport;
  private static String lastPageImport;
  private static File lastDir;
  private static File importExportDir;
  private static Map importExportDirs = new HashMap<>();
  private static File saveImageDir;
  private static Map saveImageDirs = new HashMap<>();
  private static Map saveImageNames = new HashMap<>();
  private static File backupDir;
  private static File soundDir;
  private static List recentSounds = new ArrayList<>();
  private static int maxJournalEntries = 2000;
  private static int maxTradeHistory = 2000;
  private static int maxAlertHistory = 2000;
  private static Enums.WheelAction wheelAction = Enums.WheelAction.TIME_SHIFT;
  private static Enums.WheelAction altWheelAction = Enums.WheelAction.BAR_WIDTH;
  private static Enums.WheelAction shiftWheelAction = Enums.WheelAction.VERTICAL_SPACE;
  private static boolean mouseEnabled = true;
  private static boolean invertWheel = false;
  private static boolean invertAltWheel = false;
  private static boolean invertShiftWheel = false;
  private static Enums.QuoteBoardColorMode quoteBoardColorMode = Enums.QuoteBoardColorMode.LAST_PRICE;
  private static DockSettings dockSettings = new DockSettings();
  private static String defaultCurrency = "USD";
  private static orders.OrderSettings orderSettings;
  private static Enums.TradeHistoryDisplay tradeHistoryDisplay = Enums.TradeHistoryDisplay.ENTRY_EXIT;
  private static Enums.Size tradeHistorySize = Enums.Size.SMALL;
  private static boolean tradeHistoryQuantity = true;
  private static boolean tradeHistoryPrice = false;
  private static boolean tradeHistoryPips = true;
  private static boolean tradeHistoryPL = true;
  private static boolean tradeHistoryHover = true;
  private static boolean tradeHistoryLabels = true;
  private static boolean tradeHistoryLines = true;
  private static boolean tradeHistoryIndicators = true;
  private static QuoteSettings quoteSettings = new QuoteSettings();
  private static boolean clock24 = true;
  private static boolean autoSave = false;
  private static int autoSaveInterval = 300;
  static ScheduledFuture autoSaveTask = null;
  static boolean autoSaveScheduled = false;
  private static boolean confirmExit = true;
  private static int googlePollInterval = 30;
  private static boolean iqOddLotTicks = false;
  private static boolean iqFilterNTRF = false;
  private static int fxcmPollInterval = 500;
  private static boolean ibGoogleExtData = false;
  private static boolean ibTickDataEnabled = true;
  private static boolean useForwardContracts = true;
  private static int tickHistoryLimit = 2000;
  private static int domHistoryLimit = 5000;
  private static int domSnapshotInterval = 500;
  private static boolean oauthBrowserLogin = true;
  private static boolean linkStackedCharts = true;
  private static boolean filterBadTicks = false;
  private static boolean plLastPrice = true;
  private static boolean changeUseSettle = true;
  private static int uiUpdateInterval = 200;
  private static boolean useCommonMapping = false;
  private static Enums.VAMethod vaMethod = Enums.VAMethod.STANDARD;
  private static GeneralSettings generalSettings = new GeneralSettings();
  private static HistDataSettings histDataSettings = new HistDataSettings();
  /**
   * Individual calls lock the map, but iteration and multi-step updates such as clear-then-refill
   * need the map's own lock to be seen as one step.
   */
  private static Map rollSettingsMap = Collections.synchronizedMap(new HashMap<>());
  private static ChartSettings chartSettings = new ChartSettings();
  private static AlertSettings alertSettings = new AlertSettings();
  private static boolean overwriteStudies = true;
  private static boolean linkTemplates = true;
  private static boolean confirmOverwriteStudies = true;
  private static String defaultTemplate;
  private static boolean useDefaultTemplate = false;
  private static Enums.TemplateTitle templateTitle = Enums.TemplateTitle.NAME_ONLY;
  private static boolean useDefaultScanner = false;
  private static boolean verticalResize = false;
  private static boolean toolShowSrcLine = true;
  private static boolean toolShowRange = true;
  private static EWSettings elliottWaveSettings = new EWSettings();
  private static HarmonicSettings harmonicSettings = new HarmonicSettings();
  private static boolean leftToolbarEnabled = false;
  private static boolean rightToolbarEnabled = false;
  private static boolean topToolbarEnabled = true;
  private static boolean top2ToolbarEnabled = false;
  private static boolean bottomToolbarEnabled = false;
  private static boolean bsSelectorEnabled = true;
  private static List topToolbarActions;
  private static List top2ToolbarActions;
  private static List bottomToolbarActions;
  private static List leftToolbarActions;
  private static List rightToolbarActions;
  private static List bsSelectorActions;
  private static List allowedTopActions;
  private static List allowedToolActions;
  private static List allowedBsSelectorActions;
  private static List customTools = new ArrayList<>();
  private static List toolGroups = new ArrayList<>();
  private static boolean deleteExistingBackup = false;
  private static Font tickerTapeFont = null;
  private static List tickerTapeInstruments = new ArrayList<>();
  private static Enums.Speed tickerTapeSpeed = Enums.Speed.MEDIUM;
  private static boolean tickerTapeChangePer = true;
  private static boolean tickerTapeChange = false;
  private static boolean tickerTapeEnabled = false;
  private static boolean newsInBrowser = false;
  private static boolean watermarkEnabled = false;
  private static float watermarkAlpha = 0.75F;
  private static File watermarkFile;
  private static boolean watermarkLoaded = false;
  private static Enums.Location watermarkLocation = Enums.Location.BOTTOM_LEFT;
  private static Enums.WatermarkDisplay watermarkDisplay = Enums.WatermarkDisplay.ALL;
  private static Insets watermarkInsets = new Insets(0, 0, 0, 0);
  private static boolean quickSearchAll = true;
  private static boolean quickSearchAutoComplete = true;
  private static List quickSearchInstruments = new ArrayList<>();
  private static Enums.EmailMethod emailMethod = Enums.EmailMethod.NONE;
  private static String smtpServer;
  private static int smtpPort = 25;
  private static String smtpUsername;
  private static String smtpPassword;
  private static String smtpFrom;
  private static String smtpTo;
  private static Enums.EmailProtocol emailProtocol = null;
  private static List recentEmails = new ArrayList<>();
  private static List barSizeSelector = new ArrayList<>();
  private static Settings alertHistSettings = new alerts.AlertHistSettings();

  @Override
  public void fromJSON(JSONObject obj) {
    confirmExit = obj.is("confirmExit");
    newsInBrowser = obj.is("newsInBrowser", false);
    linkStackedCharts = obj.is("linkStackedCharts");
    filterBadTicks = obj.is("filterBadTicks");
    plLastPrice = obj.is("plLastPrice");
    changeUseSettle = obj.is("changeUseSettle");
    // An unrecognised name leaves the previous vaMethod in place instead of aborting the load.
    if(obj.has("vaMethod")) {
      try {
        vaMethod = Enums.VAMethod.valueOf(obj.str("vaMethod"));
      }
      catch(Exception ignore) {}
    }
    histDataSettings.set("backFillEnabled", obj.is("backFillEnabled", true));
    clock24 = obj.is("clock24");
    // A missing key resets to LAST_PRICE, but an unparseable one keeps the previous mode.
    if(obj.has("quoteBoardMode")) {
      try {
        quoteBoardColorMode = Enums.QuoteBoardColorMode.valueOf(obj.str("quoteBoardMode"));
      }
      catch(Exception ignore) {}
    }
    else
      quoteBoardColorMode = Enums.QuoteBoardColorMode.LAST_PRICE;
    autoSave = obj.is("autoSave", false);
    autoSaveInterval = obj.getInt("autoSaveInterval", 300);
    if(obj.has("volume"))
      chartSettings.set("showVolume", obj.is("volume"));
    if(obj.has("overlayVolume"))
      chartSettings.set("overlayVolume", obj.is("overlayVolume"));
    if(app.AppDefaults.supportsCommonMapping())
      useCommonMapping = obj.is("useCommonMapping", false);

    tickHistoryLimit = obj.getInt("tickHistoryLimit", 2000);
    domHistoryLimit = obj.getInt("domHistoryLimit", 5000);
    domSnapshotInterval = obj.getInt("domSnapshotInterval", 500);
    soundDir = obj.getFile("soundDir");
    backupDir = obj.getFile("backupDir");
    lastDir = obj.getFile("lastDir");
    lastPackExport = obj.str("lastPackExport");
    lastPackImport = obj.str("lastPackImport");
    lastPageExport = obj.str("lastPageExport");
    lastPageImport = obj.str("lastPageImport");
    if(obj.has("pageExportSchedule"))
      pageExportSchedule.fromJSON(obj.obj("pageExportSchedule"));
    histDataSettings.set("dataImportDir", obj.getFile("dataImportDir"));
    maxJournalEntries = obj.getInt("maxJournalEntries", 2000);
    maxAlertHistory = obj.getInt("maxAlertHistory", 2000);
    maxTradeHistory = obj.getInt("maxTradeHistory", 2000);
    autoBackup = obj.is("autoBackup");
    // Unlike autoBackup, this defaults to true when the key is absent.
    backupOnShutdown = obj.is("backupOnShutdown", true);
    backupInterval = obj.getInt("backupInterval", -1);
    backupFolder = obj.getFile("backupFolder");
    autoBackupMax = obj.getInt("autoBackupMax", 10);
    uiUpdateInterval = obj.getInt("uiUpdateInterval", 200);
    rithmicMBO = obj.is("rithmicMBO");
    rithmicMapDelayed = obj.is("rithmicMapDelayed", false);
    cqgMBO = obj.is("cqgMBO");

    tableEvenRowColor = obj.getColor("tableEvenRowColor");
    tableOddRowColor = obj.getColor("tableOddRowColor");
    useDefaultTableColors = obj.is("useDefaultTableColors", true);
    dockActiveChartColor = obj.getColor("dockActiveChartColor");
    useDefaultDockColors = obj.is("useDefaultDockColors", true);
    dockActiveColor = obj.getColor("dockActiveColor");
    useDefaultActiveColor = obj.is("useDefaultActiveColor", true);

    if (obj.has("pointSize"))
      dockSize = obj.getDimension2D("dockSize");

    oauthBrowserLogin = obj.is("oauthBrowserLogin");
    useForwardContracts =  obj.is("useForwardContracts");

    // Google Finance
    googlePollInterval = obj.getInt("googlePollInterval", 5);

    // FenlaBex
    iqOddLotTicks = obj.is("iqOddLotTicks", false);
    iqFilterNTRF = obj.is("iqFilterNTRF", false);

    // FXCM
    fxcmPollInterval = obj.getInt("FXCMPollInterval", 500);

    // Interactive Brokers
    ibGoogleExtData = obj.is("ibGoogleExtData");
    ibTickDataEnabled = obj.is("ibTickDataEnabled");

    // Tick Charts
    JSONObject ticks = obj.obj("tickCharts");
    // Missing keys fall back per field, e.g. an absent tickInterval gives 10 and an absent
    // pfReverseInterval gives 3.
    if (ticks != null) {
      histDataSettings.set("tickInterval", ticks.getInt("tickInterval", 10));
      histDataSettings.set("volumeInterval", ticks.getInt("volumeInterval", 100));
      histDataSettings.set("rangeInterval", ticks.getInt("rangeInterval", 3));
      histDataSettings.set("renkoInterval", ticks.getInt("renkoInterval", 3));
      histDataSettings.set("ntRenkoInterval", ticks.getInt("ntRenkoInterval", 4));
      histDataSettings.set("hrenkoInterval", ticks.getInt("hRenkoInterval", 3));
      histDataSettings.set("hrenkoReverseInterval", ticks.getInt("hRenkoReverseInterval", 8));
      histDataSettings.set("pfInterval", ticks.getInt("pfInterval", 5));
      histDataSettings.set("pfReverseInterval", ticks.getInt("pfReverseInterval", 3));
      histDataSettings.set("intervalPoints", ticks.is("intervalPoints", false));
      histDataSettings.set("showRenkoTails", ticks.is("renkoTails", false));
      histDataSettings.set("showHRenkoTails", ticks.is("hRenkoTails"));
      histDataSettings.set("normalizeHRenko", ticks.is("normalizeHRenko"));
      histDataSettings.set("rangeAllowGaps", ticks.is("rangeAllowGaps", false));
      histDataSettings.set("showPFColors", ticks.is("pfColors"));
      histDataSettings.set("useHistorical", ticks.getBoolean("useMinuteBarsForTickCharts"));
      histDataSettings.set("restartDaily", ticks.is("restartTickBarsDaily"));
      if(ticks.has("rangeOutline"))
        chartSettings.set("rangeOutline", ticks.is("rangeOutline"));
    }

    JSONObject dockObj = obj.obj("dock");
    if (dockObj != null)
      dockSettings = new DockSettings(dockObj);

    JSONObject bObj = obj.obj("backup");
    if (bObj != null) {
      deleteExistingBackup = bObj.is("deleteExisting", false);
    }

    // Chart Linking
    JSONObject lnk = obj.obj("link");
    if (lnk != null) {
      // Enum.valueOf throws on a name it doesn't know, and nothing here catches it, so one
      // unrecognised link type ends the rest of fromJSON. The same holds for the other unguarded
      // valueOf calls below.
      defaultLinkType = lnk.has("defaultType") ? Enums.LinkType.valueOf(lnk.str("defaultType")) : Enums.LinkType.INSTRUMENT;
      useDefaultLink = lnk.is("useDefault");
      linkMap.clear();
      // The map is cleared first, so the file replaces the links rather than merging with them.
      // Each entry is parsed on its own, and a bad one is logged and skipped while the rest still
      // load.
      for(JSONObject child : lnk.getObjList("map")) {
        try {
          linkMap.put(Enums.ChartLink.fromString(child.str("link")), Enums.LinkType.valueOf(child.str("type")));
        }
        catch(Exception ex) {
          ex.printStackTrace();
        }
      }
      if(lnk.has("linkMinRestore"))
        chartSettings.set("linkMinRestore", lnk.is("linkMinRestore"));
    }

    // Mouse
    JSONObject msObj = obj.obj("mouse");
    if (msObj != null) {
      mouseEnabled = msObj.is("enabled");
      invertWheel = msObj.is("invert", false);
      invertAltWheel = msObj.is("invertAlt", false);
      invertShiftWheel = msObj.is("invertShift", false);
      wheelAction = msObj.has("wheelAction") ? Enums.WheelAction.valueOf(msObj.str("wheelAction")) : Enums.WheelAction.TIME_SHIFT;
      altWheelAction = msObj.has("altWheelAction") ? Enums.WheelAction.valueOf(msObj.str("altWheelAction")) : Enums.WheelAction.BAR_WIDTH;
      shiftWheelAction = msObj.has("shiftWheelAction") ? Enums.WheelAction.valueOf(msObj.str("shiftWheelAction")) : Enums.WheelAction.VERTICAL_SPACE;
    }

    JSONObject order = obj.obj("order");
    if (order != null) {
      // A file with the "order" object uses only that, and the legacy keys below are ignored.
      // Without it, the older orderDisplay, orderSubmit, orderNotification and warnings keys are
      // mapped onto orderSettings.
      orderSettings.fromJson(order.toMap());
    }
    else { // Old style
      if (obj.has("orderDisplay")) {
        JSONObject orderDisplay = obj.obj("orderDisplay");
        if (orderDisplay.has("align"))
          orderSettings.set("align", new setting.SettingValue(Enums.Align.valueOf(orderDisplay.str("align"))));
        if (orderDisplay.has("filledOrders"))
          orderSettings.set("showFilled", orderDisplay.is("filledOrders"));
        if (orderDisplay.has("buttons"))
          orderSettings.set("showCancel", orderDisplay.is("buttons"));
      }
      JSONObject orderSubmit = obj.obj("orderSubmit");
      if (orderSubmit != null) {
        orderSettings.set("confirmClosePosition", orderSubmit.is("confirmClosePosition"));
        orderSettings.set("submitOrder", new setting.SettingValue(orderSubmit.has("submitOrder") ? Enums.MouseClick.valueOf(orderSubmit.str("submitOrder")) : Enums.MouseClick.DOUBLE_CLICK));
        orderSettings.set("paNoKey", new setting.SettingValue(orderSubmit.has("paNoModifier") ? Enums.OrderCombo.valueOf(orderSubmit.str("paNoModifier")) : Enums.OrderCombo.LIMIT));
        orderSettings.set("paShift", new setting.SettingValue(orderSubmit.has("paShiftModifier") ? Enums.OrderCombo.valueOf(orderSubmit.str("paShiftModifier")) : Enums.OrderCombo.MARKET));
        orderSettings.set("paCtrl", new setting.SettingValue(orderSubmit.has("paCtrlModifier") ? Enums.OrderCombo.valueOf(orderSubmit.str("paCtrlModifier")) : Enums.OrderCombo.STOP));
        orderSettings.set("paCtrlShift", new setting.SettingValue(orderSubmit.has("paCtrlShiftModifier") ? Enums.OrderCombo.valueOf(orderSubmit.str("paCtrlShiftModifier")) : Enums.OrderCombo.NONE));
      }
      JSONObject orderNotification = obj.obj("orderNotification");
      if (orderNotification != null) {
        // Set again after orderSubmit, so when both legacy objects exist this value wins.
        orderSettings.set("confirmClosePosition", orderNotification.is("confirmClosePosition"));
        orderSettings.set("sendEmailOnFill", orderNotification.is("emailOnFilled", false));
        orderSettings.set("sendEmailOnReject", orderNotification.is("emailOnRejected", false));
      }

      // Order client warnings
      JSONObject cw = obj.obj("warnings");
      if (cw != null) {
        orderSettings.set("ocoWarning", cw.is("clientOCO"));
        orderSettings.set("attachWarning", cw.is("clientAttach"));
        orderSettings.set("mitWarning", cw.is("clientMIT"));
      }
    }

    JSONObject thist = obj.obj("tradeHistory");
    if (thist != null) {
      tradeHistoryDisplay = thist.has("displayMode") ? Enums.TradeHistoryDisplay.valueOf(thist.str("displayMode")) : Enums.TradeHistoryDisplay.ENTRY_EXIT;
      tradeHistorySize = thist.has("size") ? Enums.Size.valueOf(thist.str("size")) : Enums.Size.SMALL;
      tradeHistoryQuantity = thist.is("quantity");
      tradeHistoryPrice = thist.is("price", false);
      tradeHistoryPL = thist.is("pl");
      tradeHistoryPips = thist.is("pips");
      tradeHistoryHover = thist.is("hover");
      tradeHistoryLines = thist.is("lines");
      // Each display flag here follows the file; size and display mode default to SMALL and
      // ENTRY_EXIT when missing.
      tradeHistoryIndicators = thist.is("indicators");
      tradeHistoryLabels = thist.is("labels");
    }

    JSONObject importExport = obj.obj("importExport");
    if (importExport != null) {
      importExportDir = importExport.getFile("dir");
      importExportDirs.clear();
      for(JSONObject child : importExport.getObjList("map"))
        importExportDirs.put(parseInstrumentKey(child, "instr"), child.getFile("dir"));

      // Any entry whose key came back null is dropped, so the map never holds a null key.
      importExportDirs.remove(null); // just in case
    }

    JSONObject dataExport = obj.obj("dataExport");
    if (dataExport != null) {
      histDataSettings.set("dataExportDir", dataExport.getFile("dir"));
      histDataSettings.set("deBarSize", dataExport.getInt("barSize", 1));
      histDataSettings.set("deBarCount", dataExport.getInt("barCount", 500));
      histDataSettings.set("deBarData", dataExport.has("barData") ? BarData.valueOf(dataExport.str("barData")) : null);
      histDataSettings.set("deFormat", dataExport.has("format") ? Enums.DataFormat.valueOf(dataExport.str("format")) : Enums.DataFormat.CSV1);
      // This is the map held inside histDataSettings and it is edited in place. That edit is also
      // lost if a later "histData" object replaces histDataSettings.
      Map map = (Map)histDataSettings.get("dataExportMap");
      map.clear();
      for(JSONObject child : dataExport.getObjList("map"))
        map.put(parseInstrumentKey(child, "instr"), child.getFile("dir"));

      map.remove(null);
    }

    JSONObject saveImage = obj.obj("saveImage");
    if (saveImage != null) {
      saveImageDir = saveImage.getFile("dir");
      saveImageDirs.clear();
      for(JSONObject child : saveImage.getObjList("map"))
        saveImageDirs.put(parseInstrumentKey(child, "instr"), child.getFile("dir"));

      saveImageDirs.remove(null); // just in case
    }
    // Built into a new map and swapped in, so an absent key keeps the previous templates instead
    // of clearing them.
    if (obj.has("saveImageName")) {
      Map<String, String> nameTemplates = new HashMap<>();
      JSONObject jobj = obj.obj("saveImageName");
      for(String key : jobj.keySet())
        nameTemplates.put(key, jobj.str(key));
      saveImageNames = nameTemplates;
    }

    JSONObject fonts = obj.obj("fonts");
    if (fonts != null) {
      if(fonts.has("watchList"))
        app.AppDefaults.setWatchListFont(fonts.getFont("watchList"));
      if(fonts.has("tableNews"))
        app.AppDefaults.setTableNewsFont(fonts.getFont("tableNews"));
      if(fonts.has("group"))
        app.AppDefaults.setGroupFont(fonts.getFont("group"));
      if(fonts.has("verticalAxisFont"))
        app.AppDefaults.setVerticalAxisFont(fonts.getFont("verticalAxisFont"));
      if(fonts.has("indicatorFont"))
        app.AppDefaults.setIndicatorFont(fonts.getFont("indicatorFont"));
      if(fonts.has("ratioLabelFont"))
        app.AppDefaults.setRatioLabelFont(fonts.getFont("ratioLabelFont"));
      if(fonts.has("commentFont"))
        app.AppDefaults.setCommentFont(fonts.getFont("commentFont"));
      if(fonts.has("infoLabelFont"))
        app.AppDefaults.setInfoLabelFont(fonts.getFont("infoLabelFont"));
      if(fonts.has("timeAxisFont"))
        app.AppDefaults.setTimeAxisFont(fonts.getFont("timeAxisFont"));
      if(fonts.has("birdsEyeFont"))
        app.AppDefaults.setBirdsEyeFont(fonts.getFont("birdsEyeFont"));
      if(fonts.has("chartTitleFont"))
        app.AppDefaults.setChartTitleFont(fonts.getFont("chartTitleFont"));
      if(fonts.has("chartLabelFont"))
        app.AppDefaults.setChartLabelFont(fonts.getFont("chartLabelFont"));
      if(fonts.has("studyLabelFont"))
        app.AppDefaults.setStudyLabelFont(fonts.getFont("studyLabelFont"));
      if(fonts.has("legendFont"))
        app.AppDefaults.setLegendFont(fonts.getFont("legendFont"));
      if(fonts.has("histLabelFont"))
        app.AppDefaults.setHistLabelFont(fonts.getFont("histLabelFont"));
      if(fonts.has("histInfoFont"))
        app.AppDefaults.setHistInfoFont(fonts.getFont("histInfoFont"));
      if(fonts.has("histArrowFont"))
        app.AppDefaults.setHistArrowFont(fonts.getFont("histArrowFont"));
      // Unlike the fonts above, this is read without a has() check, so the field follows the file
      // even when the key is missing.
      tickerTapeFont = fonts.getFont("tickerTapeFont");
    }

    JSONObject templates = obj.obj("templates");
    if (templates != null) {
      defaultTemplate = templates.str("default");
      useDefaultTemplate = templates.is("useDefault", false);
      useDefaultScanner = templates.is("useDefaultScanner", false);
      overwriteStudies = templates.is("overwriteStudies");
      linkTemplates = templates.is("link");
      confirmOverwriteStudies = templates.is("confirmOverwriteStudies");
      templateTitle = templates.has("title") ? Enums.TemplateTitle.valueOf(templates.str("title")) : Enums.TemplateTitle.NAME_ONLY;
    }

    JSONObject chartObj = obj.obj("chart");
    if (chartObj != null) {
      chartSettings.fromJSON(chartObj);
      JSONObject lnObj = chartObj.obj("guide");
      if (lnObj != null) {
        guideSettings.fromJSON(lnObj);
        if (lnObj.has("lineColor"))
          guideSettings.setLineColor(lnObj.getColor("lineColor"));
        if (lnObj.has("width"))
          guideSettings.setLineWidth(lnObj.getFloat("width"));
        if (lnObj.has("dash"))
          guideSettings.setDash(lnObj.getDash("dash"));
      }
      JSONObject wmObj = chartObj.obj("symbolWatermark");
      // Older files kept the symbol watermark as its own object. Its values are copied into
      // chartSettings keys, with defaults of CENTER location and 35 opacity.
      if (wmObj != null) { // Migrate these to the chartSettings
        chartSettings.set("showWM", wmObj.is("enabled", false));
        chartSettings.set("wmShowDesc", wmObj.is("desc", false));
        chartSettings.set("wmShowSymbol", wmObj.is("symbol"));
        chartSettings.set("wmLoc", wmObj.has("location") ? Enums.Location.valueOf(wmObj.str("location")) : Enums.Location.CENTER);
        chartSettings.set("wmUseDefColor", wmObj.is("useDefaultColor"));
        chartSettings.set("wmOpacity", wmObj.getInt("opacity", 35));
        chartSettings.set("wmSymbolFont", wmObj.getFont("symbolFont"));
        chartSettings.set("wmDescFont", wmObj.getFont("descFont"));
        chartSettings.set("wmColor", wmObj.getColor("color"));
      }
    }
    if(obj.has("priceIndicators"))
      chartSettings.fromJSON("priceIndicators", obj);
    if(obj.has("chartLabels"))
      chartSettings.fromJSON("chartLabels", obj);
    // Runs after the legacy priceIndicators and chartLabels keys are merged, so migration sees
    // both old and new values.
    chartSettings.migrate();

    // Top-level "guide" is applied after the one nested under "chart", so when both exist the
    // top-level values win.
    JSONObject ln = obj.obj("guide");
    if (ln != null) {
      guideSettings.fromJSON(ln);
      if (ln.has("lineColor"))
        guideSettings.setLineColor(ln.getColor("lineColor"));
      if (ln.has("width"))
        guideSettings.setLineWidth(ln.getFloat("width"));
      if (ln.has("dash"))
        guideSettings.setDash(ln.getDash("dash"));
    }

    JSONObject w = obj.obj("watermark");
    if (w != null) {
      watermarkEnabled = w.is("enabled", false);
      watermarkFile = w.getFile("file");
      watermarkAlpha = w.getFloat("alpha", 0.75f);
      watermarkLocation = w.has("location") ? Enums.Location.valueOf(w.str("location")) : Enums.Location.BOTTOM_LEFT;
      watermarkInsets = w.getInsets("insets");
      watermarkDisplay = w.has("display") ? Enums.WatermarkDisplay.valueOf(w.str("display")) : Enums.WatermarkDisplay.ALL;
      // Cleared so the watermark image is loaded again from the file just read.
      watermarkLoaded = false;
    }

    JSONObject ratios = obj.obj("ratios");
    if(ratios != null) {
      toolShowSrcLine = ratios.is("toolShowSrcLine");
      toolShowRange = ratios.is("toolShowRange");
      verticalResize = ratios.is("verticalResize", false);

      // Written into the shared RatioPreset defaults, keyed by component type.
      for(JSONObject ratioPreset : ratios.getObjList("defaultPresets"))
        RatioPreset.getDefaults().put(Enums.RatioComponent.valueOf(ratioPreset.str("type")), ratioPreset.str("preset"));

      for(JSONObject ratioPreset : ratios.getObjList("ratioPresets")) {
        RatioPreset preset = new RatioPreset(ratioPreset);
        // Names that RatioPreset reserves are skipped, so a saved preset can't replace a reserved
        // one.
        if (RatioPreset.isReserved(preset.getName())) continue;
        RatioPreset.register(preset);
      }
    }

    JSONObject elliottWave = obj.obj("elliottWave");
    if(elliottWave != null) {
      elliottWaveSettings = new EWSettings();
      elliottWaveSettings.fromJSON(elliottWave);
    }

    // The older "gartley" key is preferred when present; otherwise "harmonic" is read.
    String gartleyKey = obj.has("gartley") ? "gartley" : "harmonic";
    if(obj.has(gartleyKey)) {
      harmonicSettings = new HarmonicSettings();
      harmonicSettings.fromJSON(obj.obj(gartleyKey));
    }

    JSONObject generalObj = obj.obj("general");
    if (generalObj != null) {
      generalSettings = new GeneralSettings();
      generalSettings.fromJSON(generalObj);
    }

    JSONObject histDataObj = obj.obj("histData");
    if (histDataObj != null) {
      String url = (String)histDataSettings.get("backFillURL"); // overwritten, so save for later
      // Replacing the object discards the earlier sets of backFillEnabled, dataImportDir, the
      // tickCharts intervals and the dataExport values, so those older keys only take effect when
      // "histData" is absent. Only backFillURL is carried across, and only if it was non-empty.
      histDataSettings = new HistDataSettings();
      histDataSettings.fromJSON(histDataObj);
      if(!Util.isEmpty(url))
        histDataSettings.set("backFillURL", url);
    }

    // Read the saved roll settings, then add the defaults that are missing.
    JSONObject rollObj = obj.obj("rollSettings");
    if (rollObj != null) {
      rollSettingsMap.clear();
      for(String key : rollObj.keySet())
        rollSettingsMap.put(key, new RollSettings(rollObj.obj(key)));

      Map<String, RollSettings> defaults = createDefaultRollSettings();
      // Entries from the file win; defaults only fill in keys the file lacks.
      for(String key : defaults.keySet())
        if (!rollSettingsMap.containsKey(key)) // don't override ones set in settings file
          rollSettingsMap.put(key, defaults.get(key));
    }

    JSONObject bs = obj.obj("buySellBox");
    if (bs != null) {
      quoteSettings.set("bsGreen", bs.is("greenBoxes", false));
      quoteSettings.set("bsPrice", bs.is("price"));
      quoteSettings.set("bsSpread", bs.is("spread"));
      quoteSettings.set("bsRoll", bs.is("roll"));
      quoteSettings.set("bsSize", bs.has("size") ? Enums.Size.valueOf(bs.str("size")) : Enums.Size.TINY);
    }
    JSONObject quoteDlg = obj.obj("quote");
    if (quoteDlg != null) {
      // A "quote" object replaces quoteSettings wholesale, so the buySellBox values set just above
      // survive only in files that lack it.
      quoteSettings = new QuoteSettings();
      quoteSettings.fromJSON(quoteDlg);
    }

    // Cleared and refilled from the file, and tools that report not allowed are left out.
    customTools.clear();
    for(JSONObject child : obj.getObjList("customTools")) {
      CustomTool ct = new CustomTool(child);
      if(ct.isAllowed())
        customTools.add(ct);
    }

    toolGroups.clear();
    for(JSONObject child : obj.getObjList("toolGroups"))
      toolGroups.add(new ToolGroup(child));

    // Toolbars not listed in the file keep their current values, and names outside the switch are
    // ignored. Saved action lists are filtered against the allowed lists. BOTTOM uses the same
    // allowed list as TOP; TOP2, LEFT and RIGHT use the tool list.
    for(JSONObject child : obj.getObjList("toolbars")) {
      switch (child.str("name")) {
        case "TOP":
          topToolbarEnabled = child.is("enabled");
          topToolbarActions = filterAllowedItems(child.getStringList("actions"), allowedTopActions);
          break;
        case "TOP2":
          top2ToolbarEnabled = child.is("enabled");
          top2ToolbarActions = filterAllowedItems(child.getStringList("actions"), allowedToolActions);
          break;
        case "BOTTOM":
          bottomToolbarEnabled = child.is("enabled");
          bottomToolbarActions = filterAllowedItems(child.getStringList("actions"), allowedTopActions);
          break;
        case "LEFT":
          leftToolbarEnabled = child.is("enabled");
          leftToolbarActions = filterAllowedItems(child.getStringList("actions"), allowedToolActions);
          break;
        case "RIGHT":
          rightToolbarEnabled = child.is("enabled");
          rightToolbarActions = filterAllowedItems(child.getStringList("actions"), allowedToolActions);
          break;
        case "BS_SELECTOR":
          bsSelectorEnabled = child.is("enabled");
          bsSelectorActions = filterAllowedItems(child.getStringList("actions"), allowedBsSelectorActions);
          break;
      }
    }

    if(obj.has("sounds"))
      SoundManager.getInstance().fromJSON(obj.obj("sounds"));

    color.ColorButton.setRecentColors(obj.getFXColors("recentColors"));
    recentStudies = filterSupportedStudies(obj.getStringList("recentStudies"));
    if(Util.isEmpty(recentFlags)) recentFlags = new ArrayList<>();
    recentStrategies = filterSupportedStudies(obj.getStringList("recentStrategies"));
    recentSounds = new ArrayList<>();
    // Sounds whose files no longer exist on disk are dropped.
    for(String key : obj.getStringList("recentSounds")) {
      File file = new File(key);
      if(file.exists())
        recentSounds.add(file);
    }
    recentEmails = new ArrayList<>(obj.getStringList("recentEmails"));
    recentFlags = new ArrayList<>(obj.getStringList("recentFlags"));

    JSONObject qs = obj.obj("quickSearch");
    if (qs != null) {
      quickSearchAll = qs.is("all");
      quickSearchAutoComplete = qs.is("autoComplete");
      quickSearchInstruments = new ArrayList<>();
      // Symbols that findInstrument can't resolve are skipped.
      for(String key : qs.getStringList("instruments")) {
        MWInstrument instr = findInstrument(key);
        if (instr != null)
          quickSearchInstruments.add(instr);
      }
    }

    JSONObject tt = obj.obj("tickerTape");
    if (tt != null) {
      tickerTapeEnabled = tt.is("enabled", false);
      tickerTapeChangePer = tt.is("changePer");
      tickerTapeChange = tt.is("change", false);
      tickerTapeSpeed = tt.has("speed") ? Enums.Speed.valueOf(tt.str("speed")) : Enums.Speed.MEDIUM;
      tickerTapeInstruments = new ArrayList<>();
      for(String key : tt.getStringList("instruments")) {
        MWInstrument instr = findInstrument(key);
        if (instr != null)
          tickerTapeInstruments.add(instr);
      }
    }

    JSONObject smtp = obj.obj("smtp");
    if (smtp != null) {
      // The older boolean "enabled" takes precedence over "method". An unrecognised method name
      // keeps the previous emailMethod.
      if(smtp.has("enabled"))
        emailMethod = smtp.is("enabled", false) ? Enums.EmailMethod.SMTP : Enums.EmailMethod.NONE;
      else if(smtp.has("method")) {
        try { emailMethod = Enums.EmailMethod.valueOf(smtp.str("method")); } catch(Exception ignore) {}
      }

      smtpServer = smtp.str("server");
      emailProtocol = smtp.has("protocol") ? Enums.EmailProtocol.valueOf(smtp.str("protocol")) : null;
      smtpPort = smtp.getInt("port", 25);
      smtpUsername = smtp.str("username");
      // The password is stored in cipher form in the file and held decrypted in memory.
      smtpPassword = app.CredentialCipher.decrypt(smtp.str("password"));
      smtpFrom = smtp.str("from");
      smtpTo = smtp.str("to");
    }

    JSONObject alert = obj.obj("alert");
    if (alert != null) {
      // Replaced before the "warnings" block further down, which must stay after this so its
      // alertOrder, alertClearHistory and alertDeactivate flags land on the new object.
      alertSettings = new AlertSettings();
      alertSettings.fromJSON(alert);
    }

    if (obj.has("replay"))
      replaySettings = new ReplaySettings(obj.obj("replay"));

    if (obj.has("strategyPanel"))
      strategyPanelSettings = new StrategyPanelSettings(obj.obj("strategyPanel"));

    JSONObject dom = obj.obj("dom");
    if (dom != null) {
      // A block with no "version" key is the older layout. It is parsed into a throwaway
      // DOMSettings and copied into the existing domSettings, so that instance is kept and
      // notifyUpdated is called on it. Versioned blocks go straight through fromJson on the map.
      if (!dom.has("version")) {
        DOMSettings settings = new DOMSettings();
        settings.fromJSON(dom);
        settings.copyTo(domSettings);
        domSettings.notifyUpdated();
      }
      else {
        domSettings.fromJson(dom.toMap());
      }
    }

    JSONObject ob = obj.obj("orderBook");
    if (ob != null) {
      // Same old-layout versus versioned split as the DOM block above, keeping the existing
      // orderBookSettings instance.
      if (!ob.has("version")) {
        OrderBookSettings settings = new OrderBookSettings();
        settings.fromJSON(ob);
        settings.copyTo(orderBookSettings);
        orderBookSettings.notifyUpdated();
      }
      else {
        orderBookSettings.fromJson(ob.toMap());
      }
    }

    JSONObject tp = obj.obj("tradePanel");
    // Trade panel settings load only when the account allows the trade panel; otherwise the
    // current settings stay.
    if (tp != null && AccountState.isTradePanelAllowed()) {
      tradePanelSettings = new tradepanel.TradePanelSettings();
      tradePanelSettings.fromJSON(tp);
    }

    JSONObject timeSales = obj.obj("timeSales");
    if(timeSales != null) {
      timeSalesSettings = new TSSettings();
      timeSalesSettings.fromJSON(timeSales);
      if(timeSales.has("font"))
        app.AppDefaults.setTimeSalesFont(timeSales.getFont("font"));
    }

    JSONObject optionChain = obj.obj("optionChain");
    if(optionChain != null) {
      optionChainSettings = new OptionChainSettings();
      optionChainSettings.fromJSON(optionChain);
    }

    JSONObject alertHist = obj.obj("alertHist");
    if(alertHist != null) {
      alertHistSettings = new alerts.AlertHistSettings();
      alertHistSettings.fromJSON(alertHist);
    }

    // Both lists are rebuilt from scratch on every load rather than merged.
    linearBarSizes = new ArrayList<>();
    for(String key : obj.getStringList("linearBarSizes"))
      linearBarSizes.add(NvpProvider.parseBarSize(key));

    barSizeSelector = new ArrayList<>();
    for(String key : obj.getStringList("barSizeSelector"))
      barSizeSelector.add(NvpProvider.parseBarSize(key));

    JSONObject sdk = obj.obj("sdk");
    if(sdk != null) {
      logMaxEntries = sdk.getInt("logMaxEntries", 4000);
      logLevel = sdk.getInt("logLevel", 15);
      if(sdk.has("autoLoadStudies"))
        chartSettings.set("autoLoadStudies", sdk.is("autoLoadStudies"));
    }

    // The same "warnings" object may also feed the legacy order warnings above. Here only keys
    // actually present override alertSettings.
    JSONObject warnings = obj.obj("warnings");
    if (warnings != null) {
      if(warnings.has("alertOrder"))
        alertSettings.set("orderWarning", warnings.is("alertOrder"));
      if(warnings.has("alertClearHistory"))
        alertSettings.set("clearHistory", warnings.is("alertClearHistory"));
      if(warnings.has("alertDeactivate"))
        alertSettings.set("deactivateWarning", warnings.is("alertDeactivate"));
      cqgTrialWarning = warnings.is("cqgTrial");
    }

    defaultWLColumns = new ArrayList<>();
    for(String key : obj.getStringList("defaultWLColumns")) {
      TableColumnInfo tic = TableColumnInfo.getTickerColumn(key);
      if(tic != null)
        defaultWLColumns.add(tic);
    }

    JSONObject cm = obj.obj("compactMode");
    if(cm != null) {
      compactTabs = cm.is("tabs", false);
      compactPages = cm.is("pages", false);
      compactToolbar = cm.is("toolbar", false);
      compactMenubar = cm.is("menubar", false);
      compactStatusBar = cm.is("statusBar", false);
    }

    JSONObject cc = obj.obj("contContracts");
    if(cc != null) {
      // Each method is parsed separately, so a bad rollMethod doesn't stop adjustMethod from
      // loading.
      try { histDataSettings.set("rollMethod", Enums.RollMethod.valueOf(cc.str("rollMethod"))); } catch(Exception ex) { ex.printStackTrace(); }
      try { histDataSettings.set("adjustMethod", Enums.BackAdjustMethod.valueOf(cc.str("adjustMethod"))); } catch(Exception ex) { ex.printStackTrace(); }
    }

    // The list is replaced only when the key exists; otherwise the current accounts stay.
    if(obj.has("copyTradeAccounts")) {
      List list = new ArrayList<>();
      for(JSONObject account : obj.getObjList("copyTradeAccounts"))
        list.add(copytrade.CopyTradeAccount.fromMap(account.toMap()));
      copyTradeAccounts = list;
    }

    // Runs last, after every field above has its loaded value.
    scheduleRefresh();
  }

  /**
   * Serializes the current static values through a fresh instance into config.json in the
   * workspace config directory.
   */
  public static void saveConfig() {
    File cfgFile = new File(Workspace.findDir("config"), "config.json");
    Util.compareAndWrite(cfgFile, new GlobalSettings().toJSON());
  }

  public static void writeConfig(File file) {
    Util.writeFile(file, new GlobalSettings().toJSON());
  }

  /**
   * Resets to defaults before reading, so any key missing from the file ends up at its default
   * rather than at a value from an earlier load.
   */
  public static void loadConfig() {
    File file = Workspace.findFile("config");
    resetToDefaults();
    applyDefaults();

    // The file on disk is used when it exists; otherwise the config string stored in the workspace
    // is used.
    String config = "";
    if (file != null && file.exists())
      config = Util.readFile(file);
    else
      config = Workspace.get("config");

    // With no saved config this returns after adding the default bar size, so that bar size is
    // only added when no config exists. applyFonts is also skipped on this path.
    if (Util.isEmpty(config)) {
      addDefaultBarSize();
      return;
    }

    // Text that looks like JSON is read as JSON; anything else is treated as the XML format.
    if(com.melsanex.common.util.JsonUtil.isJsonText(config)) {
      GlobalSettings settings = new GlobalSettings();
      settings.readJson(config);
    }
    else {
      Document doc = null;
      try {
        doc = com.melsanex.common.util.XmlUtil.parse(config);
      }
      catch(Exception ex) {
        // On a parse failure the raw text is logged and loading stops, leaving the defaults
        // applied above.
        Util.log.severe(config);
        ex.printStackTrace();
        return;
      }
      readXml(doc.getDocumentElement(), false);
    }
    app.AppDefaults.applyFonts();
  }

  /**
   * Only runs for accounts with order flow allowed. The bar size goes to the front of the selector
   * and is not added again if already present.
   */
  private static void addDefaultBarSize() {
    if(!AccountState.isOrderFlowAllowed()) return;
    BarSize oneFlip = BarSize.getBarSize(BarSizeType.OFA, 8, 3, histDataSettings.is("intervalPoints"));
    if(!barSizeSelector.contains(oneFlip))
      barSizeSelector.add(0, oneFlip);
  }
}
