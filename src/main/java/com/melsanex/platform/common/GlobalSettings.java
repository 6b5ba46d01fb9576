package com.melsanex.platform.common;

import colors.ColorButton;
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
import com.melsanex.platform.databean.RatioPreset;
import com.melsanex.platform.databean.ReplaySettings;
import com.melsanex.platform.databean.Settings;
import com.melsanex.platform.databean.TSSettings;
import copytrade.CopyTradeAccount;
import app.drawing.GuideSettings;
import java.awt.Font;
import java.awt.Insets;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javafx.geometry.Dimension2D;
import ladder.DomPreferences;
import order.OrderSettings;
import app.orderbook.LadderSettings;
import org.json.JSONObject;
import support.AppDefaults;
import support.CredentialCipher;
import trade.TradePanelSettings;

/**
 * This class holds every setting in static fields. An instance exists only to expose them as
 * name/value pairs through getNVPs, so all instances read the same state.
 */
public class GlobalSettings implements NvpProvider {

	private static String lastPackExport;
	private static String lastPackImport;
	private static String lastPageExport;
	private static String lastPageImport;
	private static File lastDir;
	private static File settingsDir;
	private static File importExportDir;
	/**
	 * The keys are MWInstrument and the values are File. getNVPs casts to these types.
	 */
	private static Map importExportDirs=new HashMap();
	private static File saveImageDir;
	/**
	 * The keys are MWInstrument and the values are File, as with importExportDirs.
	 */
	private static Map saveImageDirs=new HashMap();
	private static Map saveImageNames=new HashMap();
	private static File backupDir;
	private static File soundDir;
	private static List recentSounds=new ArrayList();
	/**
	 * The initial values of maxJournalEntries and maxTradeHistory are not passed as defaults in
	 * getNVPs, but maxAlertHistory's is (2000).
	 */
	private static int maxJournalEntries=2000;
	private static int maxTradeHistory=2000;
	private static int maxAlertHistory=2000;

	/* Wheel mouse settings */
	private static Enums$WheelAction wheelAction=Enums$WheelAction.TIME_SHIFT;
	private static Enums$WheelAction altWheelAction=Enums$WheelAction.BAR_WIDTH;
	private static Enums$WheelAction shiftWheelAction=Enums$WheelAction.VERTICAL_SPACE;
	private static boolean wheelEnabled=true;
	private static boolean wheelInvert=false;
	private static boolean wheelInvertAlt=false;
	private static boolean wheelInvertShift=false;

	private static Enums$QuoteBoardColorMode quoteBoardMode=Enums$QuoteBoardColorMode.LAST_PRICE;
	private static DockSettings dockSettings=new DockSettings();
	/**
	 * This field is set elsewhere. getNVPs calls toJson() on it directly.
	 */
	private static OrderSettings orderSettings;

	// Trade history display
	private static Enums$TradeHistoryDisplay tradeHistoryDisplay=Enums$TradeHistoryDisplay.ENTRY_EXIT;
	private static Enums$Size tradeHistorySize=Enums$Size.SMALL;
	private static boolean tradeHistoryQuantity=true;			// Include quantity
	private static boolean tradeHistoryPrice=false;			// Include price
	private static boolean tradeHistoryPips=true;				// Include P&L in pips
	private static boolean tradeHistoryPL=true;			// Include P&L
	private static boolean tradeHistoryHover=true;				// Show tool tip on hover
	private static boolean tradeHistoryLabels=true;				// Show labels
	private static boolean tradeHistoryLines=true;				// Show lines
	private static boolean tradeHistoryIndicators=true;				// Show indicators

	private static QuoteSettings quoteSettings=new QuoteSettings();
	private static boolean clock24=true;
	private static boolean autoSave=false;
	private static int autoSaveInterval=300;
	private static boolean confirmExit=true;
	private static int googlePollInterval=30;
	private static boolean iqOddLotTicks=false;
	private static boolean iqFilterNTRF=false;
	private static int fxcmPollInterval=500;
	private static boolean ibGoogleExtData=false;
	private static boolean ibTickDataEnabled=true;
	private static boolean useForwardContracts=true;
	private static int tickHistoryLimit=2000;
	private static int domHistoryLimit=5000;
	private static int domSnapshotInterval=500;
	private static boolean oathBrowserLogin=true;
	private static boolean linkStackedCharts=true;
	private static boolean filterBadTicks=false;
	private static boolean plLastPrice=true;
	private static boolean changeUseSettle=true;

	private static int uiUpdateInterval=200;				// UI update interval

	private static boolean useCommonMapping=false;
	private static Enums$VAMethod vaMethod=Enums$VAMethod.STANDARD;

	private static GeneralSettings generalSettings=new GeneralSettings();
	private static HistDataSettings histDataSettings=new HistDataSettings();
	/**
	 * This map is wrapped with Collections.synchronizedMap. Its keys are read as String when
	 * written out.
	 */
	private static Map rollSettings=Collections.synchronizedMap(new HashMap());
	private static ChartSettings chartSettings=new ChartSettings();
	private static AlertSettings alertSettings=new AlertSettings();

	// Templates
	private static boolean overwriteStudies=true;
	private static boolean linkTemplates=true;
	private static boolean confirmOverwriteStudies=true;
	private static String defaultTemplate;
	private static boolean useDefaultTemplate=false;
	private static Enums$TemplateTitle templateTitle=Enums$TemplateTitle.NAME_ONLY;
	private static boolean useDefaultScannerTemplate=false;

	private static boolean ratioVerticalResize=false;		// True to allow vertical resizing of Ratio charts
	private static boolean toolShowSrcLine=true;
	private static boolean toolShowRange=true;
	private static EWSettings ewSettings=new EWSettings();
	private static HarmonicSettings harmonicSettings=new HarmonicSettings();

	private static boolean showFibonacci=false;
	private static boolean showTimeframes=true;
	private static boolean showOrderBook=false;
	private static boolean showGridMinor=false;
	private static boolean showDataLabels=true;

	private static List activeStudies;
	private static List savedStudies;
	private static List defaultStudies;
	private static List allStudies;
	private static List customTools=new ArrayList();
	private static List toolGroups = new ArrayList();
	private static boolean backupDeleteExisting=false;

	// Ticker tape
	private static Font tickerTapeFont=null;
	private static List tickerTapeInstruments=new ArrayList();
	private static Enums$Speed tickerTapeSpeed=Enums$Speed.MEDIUM;
	private static boolean tickerTapeChangePer=true;
	private static boolean tickerTapeChange=false;
	private static boolean tickerTapeEnabled=false;

	private static boolean newsInBrowser=false;

	// Application watermark
	private static boolean watermarkEnabled=false;
	/**
	 * This value, 0.75f, is also passed as the default for "alpha" in the watermark group.
	 */
	private static float watermarkAlpha=0.75f;
	private static File watermarkFile;
	private static Enums$Location watermarkLocation=Enums$Location.BOTTOM_LEFT;
	private static Enums$WatermarkDisplay watermarkDisplay=Enums$WatermarkDisplay.ALL;
	/**
	 * The insets start at zero on all four sides. They are written without a default argument.
	 */
	private static Insets watermarkInsets=new Insets(0, 0, 0, 0);

	// Quick search
	private static boolean quickSearchAll=true;
	private static boolean quickSearchAutoComplete=true;
	private static List quickSearchInstruments=new ArrayList();

	// E-mail
	private static Enums$EmailMethod emailMethod=Enums$EmailMethod.NONE;
	private static String smtpServer;
	private static int smtpPort=25;
	private static String smtpUsername;
	private static String smtpPassword;
	private static String smtpFrom;
	private static String smtpTo;
	private static Enums$EmailProtocol emailProtocol=null;
	private static List recentEmails=new ArrayList();

	private static ReplaySettings replaySettings=new ReplaySettings();
	private static DomPreferences domSettings=new DomPreferences();
	private static LadderSettings orderBookSettings=new LadderSettings();
	/**
	 * This field is set elsewhere. It is serialized only while the trade panel is enabled.
	 */
	private static TradePanelSettings tradePanelSettings;
	private static TSSettings timeSalesSettings=new TSSettings();
	private static Settings optionChainSettings=new OptionChainSettings();
	private static GuideSettings guideSettings=new GuideSettings();
	private static int sdkLogMaxEntries=4000;
	private static boolean compactStatusBar=false;

	public static final String CONNECTION="connection";
	public static final String MID="mid";
	public static final String TRIAL_EXPIRES="trialExpires";
	public static final String TRIAL_EXPIRED="trialExpired";
	public static final String LEASE_EXPIRES="leaseExpires";
	public static boolean loaded=false;

	/**
	 * The first matching edition wins, so the order of these checks decides the name when more
	 * than one flag is set. If none match, the last line is the fallback.
	 */
	public static String getBrandName() {
		if(PlatformFlags.isChartsEdition()) return("Alpha Suite Powered by Examplesoft");
		if(PlatformFlags.isAnalysisEdition()) return("Beta Suite Powered by Examplesoft");
		if(PlatformFlags.isTradingEdition()) return("Gamma Suite Powered by Examplesoft");
		if(AppDefaults.isDomEdition()) return("partner-one.example");
		if(AppDefaults.isBrokerEdition()) return("partner-two.example");
		if(AppDefaults.isTraderEdition()) return("partner-three.example");
		return("vendor.example");
	}

	/**
	 * Only the charts edition and the three AppDefaults editions have their own key. The analysis
	 * and trading editions fall through to LBL_COPYRIGHT.
	 */
	public static String getCopyrightKey() {
		if(PlatformFlags.isChartsEdition()) return("LBL_COPYRIGHT_ITG");
		if(AppDefaults.isDomEdition()) return("LBL_COPYRIGHT_DOM");
		if(AppDefaults.isBrokerEdition()) return("LBL_COPYRIGHT_EDGEX");
		if(AppDefaults.isTraderEdition()) return("LBL_COPYRIGHT_SIGMA");
		return("LBL_COPYRIGHT");
	}

	@Override
	public List getNVPs() {
		// Entries with a third argument pass a default that matches the field's initializer, for
		// example 300 for autoSaveInterval and 5000 for domHistoryLimit. When changing an
		// initializer, change the matching argument here as well.
		List items = Util.list(
				nvp("filterBadTicks", filterBadTicks),
				nvp("confirmExit", confirmExit),
				nvp("newsInBrowser", newsInBrowser, false),
				nvp("linkStackedCharts", linkStackedCharts),
				nvp("clock24", clock24),
				nvp("quoteBoardMode", quoteBoardMode, Enums$QuoteBoardColorMode.LAST_PRICE),
				nvp("autoSave", autoSave, false),
				nvp("autoSaveInterval", autoSaveInterval, 300),
				nvp("autoBackup", autoBackup),
				nvp("backupOnShutdown", backupOnShutdown),
				nvp("backupInterval", backupInterval, -1),
				nvp("backupFolder", backupDirectory),
				nvp("autoBackupMax", autoBackupMax, 20),
				AppDefaults.supportsCommonMapping() ? nvp("useCommonMapping", useCommonMapping) : "",
				nvp("tickHistoryLimit", tickHistoryLimit, 2000),
				nvp("domHistoryLimit", domHistoryLimit, 5000),
				nvp("domSnapshotInterval", domSnapshotInterval, 500),
				nvp("soundDir", soundDir),
				nvp("backupDir", backupDir),
				nvp("lastDir", lastDir),
				namedNvp("lastPackExport", lastPackExport),
				namedNvp("lastPackImport", lastPackImport),
				namedNvp("lastPageExport", lastPageExport),
				namedNvp("lastPageImport", lastPageImport),
				nvp("pageExportSchedule", pageExportSchedule),
				nvp("maxJournalEntries", maxJournalEntries),
				nvp("maxTradeHistory", maxTradeHistory),
				nvp("maxAlertHistory", maxAlertHistory, 2000),
				nvp("plLastPrice", plLastPrice),
				nvp("changeUseSettle", changeUseSettle),
				vaMethod==Enums$VAMethod.STANDARD?"":nvp("vaMethod", vaMethod),
				nvp("uiUpdateInterval", uiUpdateInterval, 200),
				nvp("tableEvenRowColor", tableEvenRowColor),
				nvp("tableOddRowColor", tableOddRowColor),
				nvp("useDefaultTableColors", useDefaultTableColors),
				nvp("dockActiveChartColor", dockActiveChartColor),
				nvp("useDefaultDockColors", useDefaultDockColors),
				nvp("dockActiveColor", dockActiveColor),
				nvp("useDefaultActiveColor", useDefaultActiveColor),
				nvp("dockSize", dockSize, new Dimension2D(800, 600)),
				nvp("rithmicMBO", rithmicMBO),
				nvp("rithmicMapDelayed", rithmicMapDelayed, false),
				nvp("cqgMBO", cqgMBO)

		);
		// This second batch is appended after the first list. Its googlePollInterval default
		// argument is 5, while the field starts at 30.
		Util.add(items,
				nvp("googlePollInterval", googlePollInterval, 5),
				nvp("iqOddLotTicks", iqOddLotTicks, false),
				nvp("iqFilterNTRF", iqFilterNTRF, false),
				nvp("ibGoogleExtData", ibGoogleExtData),
				nvp("ibTickDataEnabled", ibTickDataEnabled),
				nvp("FXCMPollInterval", fxcmPollInterval, 500),
				nvp("oathBrowserLogin", oathBrowserLogin),
				nvp("useForwardContracts", useForwardContracts)
		);
		items.add(nvp("general", generalSettings));
		items.add(nvp("histData", histDataSettings));
		// Roll settings are written only when they differ from createDefaultRollSettings(). They
		// are then copied key by key into a JSONObject, so the keys are used as JSON property
		// names.
		if(!Util.compare(rollSettings, createDefaultRollSettings())) {
			JSONObject js = new JSONObject();
			for(String key : (Set<String>) rollSettings.keySet())
				js.put(key, rollSettings.get(key));
			items.add(nvp("rollSettings", js));
		}
		items.add(nvp("dock", dockSettings));
		items.add(namedNvp("backup", nvpGroup(nvp("deleteExisting", backupDeleteExisting, false))));

		List links = Util.list();
		// Chart links whose mapped type is null are skipped, so only assigned links reach the
		// "map" list.
		for(Enums$ChartLink link : (Set<Enums$ChartLink>) linkMap.keySet()) {
			if(linkMap.get(link) != null)
				links.add(nvpGroup(nvp("link", link), nvp("type", linkMap.get(link))));
		}
		// The default link type is passed with INSTRUMENT as its default value.
		items.add(namedNvp("link", nvpGroup(nvp("defaultType", linkType, Enums$LinkType.INSTRUMENT), nvp("useDefault", useDefaultLinkType), nvp("map", links))));
		// The wheel action defaults passed here are TIME_SHIFT, BAR_WIDTH and VERTICAL_SPACE. They
		// mirror the initializers of wheelAction, altWheelAction and shiftWheelAction.
		items.add(namedNvp("mouse", nvpGroup(nvp("enabled",wheelEnabled), nvp("invert",wheelInvert,false), nvp("invertAlt",wheelInvertAlt,false), nvp("invertShift",wheelInvertShift,false),
				nvp("wheelAction",wheelAction,Enums$WheelAction.TIME_SHIFT), nvp("altWheelAction",altWheelAction,Enums$WheelAction.BAR_WIDTH), nvp("shiftWheelAction",shiftWheelAction,Enums$WheelAction.VERTICAL_SPACE))));

		// orderSettings has no initializer and is dereferenced here, so it must be assigned before
		// getNVPs is called.
		items.add(nvp("order", orderSettings.toJson()));
		items.add(namedNvp("tradeHistory", nvpGroup(nvp("displayMode", tradeHistoryDisplay, Enums$TradeHistoryDisplay.ENTRY_EXIT), nvp("size", tradeHistorySize, Enums$Size.SMALL), nvp("quantity", tradeHistoryQuantity), nvp("price",tradeHistoryPrice,false), nvp("pl",tradeHistoryPL), nvp("pips", tradeHistoryPips), nvp("hover",tradeHistoryHover), nvp("lines",tradeHistoryLines), nvp("indicators",tradeHistoryIndicators), nvp("labels",tradeHistoryLabels))));

		// The links list is cleared and refilled for this group. The group is written only when a
		// default directory or at least one per-instrument directory exists. Entries whose
		// instrument or directory is null are left out of the map.
		if(importExportDir != null || !Util.isEmpty(importExportDirs)) {
			links.clear();
			for(MWInstrument instr : (Set<MWInstrument>) importExportDirs.keySet()) {
				if(instr != null && importExportDirs.get(instr) != null)
					links.add(nvpGroup(nvp("instr", instr), nvp("dir", (File) importExportDirs.get(instr))));
			}
			items.add(namedNvp("importExport", nvpGroup(nvp("dir", importExportDir), nvp("map", links))));
		}
		// This is the same pattern as importExport, using the save-image directory and its
		// per-instrument map.
		if(saveImageDir != null || !Util.isEmpty(saveImageDirs)) {
			links.clear();
			for(MWInstrument instr : (Set<MWInstrument>) saveImageDirs.keySet()) {
				if(instr != null && saveImageDirs.get(instr) != null)
					links.add(nvpGroup(nvp("instr", instr), nvp("dir", (File) saveImageDirs.get(instr))));
			}
			items.add(namedNvp("saveImage", nvpGroup(nvp("dir", saveImageDir), nvp("map", links))));
		}
		items.add(mapNvp("saveImageName", saveImageNames));
		// The ticker tape font is null until set. DefaultFonts.getTickerTapeFont() is passed as
		// its default.
		items.add(namedNvp("fonts", nvpGroup(nvp("tickerTapeFont", tickerTapeFont , DefaultFonts.getTickerTapeFont()))));

		items.add(namedNvp("templates", nvpGroup(
				textNvp("default", defaultTemplate),
				nvp("useDefault", useDefaultTemplate, false),
				nvp("useDefaultScanner", useDefaultScannerTemplate, false),
				nvp("overwriteStudies", overwriteStudies),
				nvp("link", linkTemplates),
				nvp("confirmOverwriteStudies", confirmOverwriteStudies),
				nvp("title", templateTitle, Enums$TemplateTitle.NAME_ONLY))));

		items.add(nvp("chart", chartSettings));
		items.add(nvp("guide", guideSettings));
		items.add(namedNvp("watermark", nvpGroup(nvp("enabled",watermarkEnabled,false), nvp("file", watermarkFile), nvp("alpha",watermarkAlpha,0.75f), nvp("location", watermarkLocation, Enums$Location.BOTTOM_LEFT),
				nvp("insets", watermarkInsets), nvp("display", watermarkDisplay, Enums$WatermarkDisplay.ALL))));

		// verticalResize is passed false as its default, matching ratioVerticalResize's
		// initializer.
		List ratioList = Util.list(nvp("toolShowSrcLine", toolShowSrcLine), nvp("toolShowRange", toolShowRange), nvp("verticalResize", ratioVerticalResize, false));
		links.clear();
		// Only ratio components with a non-empty default preset are listed. A component mapped to
		// null or "" produces no entry.
		for(Enums$RatioComponent comp : (Set<Enums$RatioComponent>) RatioPreset.getDefaults().keySet()) {
			String preset = (String) RatioPreset.getDefaults().get(comp);
			if(Util.isEmpty(preset))
				continue;
			links.add(nvpGroup(nvp("type", comp), textNvp("preset",preset)));
		}
		ratioList.add(nvp("defaultPresets", links));
		ratioList.add(nvp("ratioPresets", RatioPreset.getUserDefined()));
		items.add(namedNvp("ratios", nvpGroup(ratioList)));

		items.add(nvp("elliottWave", ewSettings));
		items.add(nvp("harmonic", harmonicSettings));
		items.add(nvp("quote", quoteSettings));

		List toolbars = Util.list();
		// The toolbars are written in a fixed order: TOP, TOP2, BOTTOM, LEFT, RIGHT, BS_SELECTOR.
		// Each group holds a name, an enabled flag, and two study lists passed to the "actions"
		// entry.
		toolbars.add(nvpGroup(namedNvp("name", "TOP"),  nvp("enabled", isShowFibonacci()), nvp("actions", getActiveStudies(), getAllStudies())));
		toolbars.add(nvpGroup(namedNvp("name", "TOP2"), nvp("enabled", isShowOrderBook()), nvp("actions", getFavoriteStudies(), getBuiltInStudies())));
		toolbars.add(nvpGroup(namedNvp("name", "BOTTOM"),   nvp("enabled", isShowGridMinor()),nvp("actions", getHiddenStudies(), getAllStudies())));
		toolbars.add(nvpGroup(namedNvp("name", "LEFT"), nvp("enabled", isShowDataLabels()), nvp("actions", getSavedStudies(), getBuiltInStudies())));
		toolbars.add(nvpGroup(namedNvp("name", "RIGHT"),    nvp("enabled", isRightToolbarEnabled()), nvp("actions", getSharedStudies(), getBuiltInStudies())));
		toolbars.add(nvpGroup(namedNvp("name", "BS_SELECTOR"),  nvp("enabled", isShowTimeframes()), nvp("actions", getPinnedStudies(), getDefaultStudies())));
		items.add(nvp("toolbars", toolbars));

		items.add(nvp("sounds", SoundManager.getSounds()));

		items.add(nvp("recentColors", ColorButton.getRecentColors()));
		items.add(nvp("recentStudies", recentStudies));
		items.add(nvp("recentStrategies", recentStrategies));
		items.add(nvp("recentSounds", recentSounds));

		items.add(nvp("recentEmails", recentEmails));

		items.add(nvp("recentFlags", recentFlags));

		items.add(namedNvp("quickSearch", nvpGroup(
				nvp("all",quickSearchAll),
				nvp("autoComplete",quickSearchAutoComplete),
				nvp("instruments",quickSearchInstruments))));
		// The ticker tape speed is passed MEDIUM as its default. "enabled" and "change" are passed
		// false, matching their initializers.
		items.add(namedNvp("tickerTape", nvpGroup(
				nvp("speed",tickerTapeSpeed,Enums$Speed.MEDIUM),
				nvp("enabled",tickerTapeEnabled,false),
				nvp("changePer",tickerTapeChangePer),
				nvp("change",tickerTapeChange,false),
				nvp("instruments",tickerTapeInstruments))));

		items.add(namedNvp("smtp", nvpGroup(
				nvp("method", emailMethod),
				namedNvp("server", smtpServer),
				nvp("protocol",emailProtocol),
				nvp("port",smtpPort, 25),
				namedNvp("username", smtpUsername),
				namedNvp("password", CredentialCipher.encrypt(smtpPassword)),
				namedNvp("from", smtpFrom),
				namedNvp("to", smtpTo))));

		items.add(nvp("alert", alertSettings));
		items.add(nvp("replay", replaySettings));
		items.add(nvp("strategyPanel", strategyPanelSettings));
		items.add(nvp("dom", domSettings.toJson()));
		items.add(nvp("orderBook", orderBookSettings.toJson()));
		// The trade panel group is present only when the trade panel is enabled.
		// tradePanelSettings has no initializer, so it is read only on that path.
		if (PlatformFlags.isTradePanelEnabled())
			items.add(nvp("tradePanel", tradePanelSettings));
		items.add(nvp("timeSales", timeSalesSettings));
		items.add(nvp("optionChain", optionChainSettings));
		items.add(nvp("alertHist", alertHistSettings));
		// linearBarSizes is written only when it differs from barSizes.
		if(!Util.compare(barSizes, linearBarSizes))
			items.add(nvp("linearBarSizes", linearBarSizes));
		items.add(nvp("barSizeSelector", barSizeSelector));


		// The SDK group passes 4000 as the log entry default, matching sdkLogMaxEntries, and 15
		// for logLevel.
		items.add(namedNvp("sdk", nvpGroup(nvp("logMaxEntries", sdkLogMaxEntries, 4000), nvp("logLevel", logLevel, 15))));
		items.add(namedNvp("warnings", nvpGroup(
				nvp("cqgTrial", cqgTrialWarning)
		)));
		items.add(nvp("defaultWLColumns", defaultWLColumns));
		items.add(namedNvp("compactMode", nvpGroup(
				nvp("tabs", compactTabs, false),
				nvp("pages",compactPages,false),
				nvp("toolbar",compactToolbar,false),
				nvp("menubar",compactMenubar,false),
				nvp("statusBar",compactStatusBar,false)
		)));

		items.add(listNvp("customTools", customTools));
		items.add(listNvp("toolGroups", toolGroups));
		// The copyTradeAccounts key is absent when there are no accounts. Otherwise each account's
		// toMap() result is converted by copyTradeNvp, in list order.
		if(!copyTradeAccounts.isEmpty()) {
			ArrayList saccts = new ArrayList();
			for(CopyTradeAccount acct : (List<CopyTradeAccount>) copyTradeAccounts)
				saccts.add(copyTradeNvp((Map) acct.toMap()));
			items.add(nvp("copyTradeAccounts", saccts));
		}

		return items;
	}
}
