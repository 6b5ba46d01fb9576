package com.melsanex.platform.common;

import app.drawing.ChartLabelSettings;
import app.drawing.GuideSettings;
import com.melsanex.common.Enums.TabLocation;
import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.common.util.XmlUtil;
import com.melsanex.platform.common.themes.BarTheme;
import com.melsanex.platform.common.themes.ChartTheme;
import com.melsanex.platform.common.themes.CustomBarTheme;
import com.melsanex.platform.common.themes.CustomChartTheme;
import com.melsanex.platform.databean.AlertSettings;
import com.melsanex.platform.databean.ChartSettings;
import com.melsanex.platform.databean.ChartTemplate;
import com.melsanex.platform.databean.Columns;
import com.melsanex.platform.databean.DegreeDescriptor;
import com.melsanex.platform.databean.DockSettings;
import com.melsanex.platform.databean.EWSettings;
import com.melsanex.platform.databean.GeneralSettings;
import com.melsanex.platform.databean.HarmonicSettings;
import com.melsanex.platform.databean.HistDataSettings;
import com.melsanex.platform.databean.IndicatorHome;
import com.melsanex.platform.databean.IndicatorSettings;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.OptionChainSettings;
import com.melsanex.platform.databean.QuoteSettings;
import com.melsanex.platform.databean.RatioPreset;
import com.melsanex.platform.databean.ReplaySettings;
import com.melsanex.platform.databean.Settings;
import com.melsanex.platform.databean.StrategyPanelSettings;
import com.melsanex.platform.databean.StudyInfo;
import com.melsanex.platform.databean.TSSettings;
import com.melsanex.platform.databean.TableColumnInfo;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarData;
import com.melsanex.platform.sdk.common.Enums.BarSizeType;
import com.melsanex.platform.sdk.common.Enums.IntervalType;
import com.melsanex.platform.sdk.common.FontInfo;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.logging.Level;
import org.w3c.dom.Element;

/**
 * Application-wide settings kept in static fields, so every reader in the process shares one copy.
 * The NvpProvider contract is implemented elsewhere in the class.
 */
public class GlobalSettings implements NvpProvider {
	public static final String CONNECTION_KEY = "connection";
	public static final String LEASE_EXPIRES_KEY = "leaseExpires";
	public static final String TRIAL_EXPIRED_KEY = "trialExpired";
	public static final String TRIAL_EXPIRES_KEY = "trialExpires";
	public static final String MID_KEY = "mid";

	private static String connectionName;
	private static String machineId;
	private static String trialExpiry;
	private static String leaseExpiry;
	private static File pageExportDir;
	private static List<File> recentFiles = new ArrayList<>();
	private static boolean mouseEnabled = true;
	private static boolean compactMode = false;
	private static boolean invertAltWheel = false;

	private static DockSettings dockSettings = new DockSettings();
	private static boolean fullScreenEnabled = true;
	private static boolean ratioToolsEnabled = true;
	private static QuoteSettings quoteSettings = new QuoteSettings();
	private static boolean autoSave2 = false;
	static boolean backupPending = false;
	private static boolean confirmExit = true;
	private static boolean askBeforeDelete = false;
	private static boolean ibGoogleExtData = false;
	private static boolean ibTickDataEnabled = true;
	private static boolean linkStackedCharts = true;

	private static boolean changeUseSettle = true;
	private static boolean useCommonMapping = false;

	private static GeneralSettings generalSettings = new GeneralSettings();
	private static HistDataSettings histDataSettings = new HistDataSettings();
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

	private static EWSettings elliottWaveSettings = new EWSettings();
	private static HarmonicSettings harmonicSettings = new HarmonicSettings();
	private static boolean drawingLocked = false;
	private static boolean bottomToolbarEnabled = false;
	private static boolean bsSelectorEnabled = true;
	private static boolean tickerTapeDetached = false;

	private static List<MWInstrument> tickerTapeInstruments = new ArrayList<>();
	private static Enums.Speed speed = Enums.Speed.MEDIUM;
	private static boolean tickerTapeChangePer = true;
	private static boolean tickerTapeChange = false;
	private static boolean tickerTapeEnabled = false;

	private static boolean quickSearchAll = true;
	private static boolean quickSearchAutoComplete = true;
	private static List<MWInstrument> quickSearchInstruments = new ArrayList<>();
	private static Enums.EmailMethod emailMethod = Enums.EmailMethod.NONE;
	private static String smtpServer;
	/**
	 * Default SMTP port. read2 also uses the port to pick emailProtocol when the stored settings
	 * name no protocol.
	 */
	private static int smtpPort = 25;
	private static String smtpUsername;
	private static String smtpPassword;
	private static String smtpFrom;
	private static String smtpTo;
	/**
	 * Stays null until an "smtp" element either names a protocol or has a port that implies one.
	 */
	private static Enums.EmailProtocol emailProtocol = null;
	private static List<String> recentEmails = new ArrayList<>();

	private static ReplaySettings replaySettings = new ReplaySettings();
	private static TSSettings timeSalesSettings = new TSSettings();
	private static Settings optionChainSettings = new OptionChainSettings();
	private static GuideSettings guideSettings = new GuideSettings();

	private static int logMaxEntries = 4000;
	private static int logLevel = 15;
	private static boolean sdkFeatureEnabled = true;
	private static boolean autoLoadLayoutFlag = false;
	private static boolean sdkAdvancedMode = false;
	private static StrategyPanelSettings strategyPanelSettings = new StrategyPanelSettings();

	private static List<StudyInfo> recentStudies = new ArrayList<>();
	private static List<StudyInfo> recentStrategies = new ArrayList<>();
	private static List<BarSize> linearBarSizes = new ArrayList<>();
	private static List<BarSize> barSizeSelector = new ArrayList<>();

	private static Map<Enums.ChartLink, Enums.LinkType> linkMap = new HashMap<>();
	private static Enums.LinkType linkType = Enums.LinkType.INSTRUMENT;
	private static boolean enableLinking = true;

	/**
	 * Stays null until a "default_columns" element with at least one "column" child has been read.
	 */
	private static List<TableColumnInfo> defaultWLColumns;

	/**
	 * Applies a settings XML tree on top of the current static values. Each section runs only when
	 * its element exists. Within a section, a missing or empty attribute usually leaves the
	 * current value alone, so a partial file only changes what it mentions. Sections run in a
	 * fixed order, and several later sections depend on earlier ones. byHand lets the current
	 * theme be applied even after the UI has started. The method ends by calling scheduleRefresh.
	 */
	public static void read2(Element root, boolean byHand) {
		// One buffer is reused for every attribute. Each test assigns it and then checks it, so a
		// value from an earlier section is never read.
		String temp = "";
		Element e;

		// Read Link settings
		e = XmlUtil.getChild("linkTimeGroups", root);
		// Every token in linkTimeGroups links as BAR_SIZE. The map is not cleared here. A "link"
		// element read just below clears it, so when both are present the "link" entries replace
		// these.
		if (e != null) {
			temp = XmlUtil.getText(e);
			if (!Util.isEmpty(temp)) {
				List<String> tokens = Util.tokenize(temp, ',');
				for (String token : tokens)
					linkMap.put(Enums.ChartLink.fromString(token), Enums.LinkType.BAR_SIZE);
			}
		}
		e = XmlUtil.getChild("link", root);
		if (e != null) {
			// All steps share one try. If defaultType is not a valid name, nothing after it runs,
			// and linkMap and enableLinking keep their previous values. If a "map" child is
			// invalid, the map has already been cleared, so only the entries before it survive.
			try {
				linkType = Enums.LinkType.valueOf(e.getAttribute("defaultType"));
				enableLinking = Util.toBoolean(e.getAttribute("useDefault"));
				linkMap.clear();
				for (Element c : (List<Element>) XmlUtil.getChildren("map", e)) {
					linkMap.put(Enums.ChartLink.fromString(c.getAttribute("link")), Enums.LinkType.valueOf(c.getAttribute("type")));
				}
			} catch (Exception ex) {
			}
		}
		e = XmlUtil.getChild("log", root);
		// Falls back to INFO when the element is absent or its level does not parse. The logger
		// level is set on every call, so a file without "log" resets it to INFO.
		Level level = Level.INFO;
		if (e != null) {
			try {
				level = Level.parse(e.getAttribute("level"));
			} catch (Exception ex) {
			}
		}
		Util.log.setLevel(level);

		// Read the bar themes
		e = XmlUtil.getChild("bar_themes", root);
		if (e != null) {
			List<Element> children = XmlUtil.getChildren("bar_theme", e);
			for (Element c : children) {
				// Each stored theme gets a new object before it is registered. Registration has to
				// finish before the "theme" element below is looked up by name.
				CustomBarTheme theme = new CustomBarTheme();
				theme.readXML(c);
				BarTheme.register(theme);
			}
		}
		// Read the ChartThemes
		e = XmlUtil.getChild("chart_themes", root);
		if (e != null) {
			List<Element> children = XmlUtil.getChildren("chart_theme", e);
			for (Element c : children) {
				CustomChartTheme theme = new CustomChartTheme();
				theme.readXML(c);
				ChartTheme.register(theme);
			}
		}
		// Read the current Theme after we register all custom themes
		e = XmlUtil.getChild("theme", root);
		if (e != null) {
			// Both lookups are by name among the built-in and newly registered themes.
			ChartTheme ct = ChartTheme.getTheme(e.getAttribute("chart"));
			BarTheme bt = BarTheme.getTheme(e.getAttribute("bar"));
			// Once the UI is running, a background read registers the themes but leaves the active
			// theme alone. Only a read with byHand set switches it.
			if (byHand || !UIUtil.started) {
				ThemeManager.setTheme(ct, bt);
			}
		}
		// Mouse Settings
		e = XmlUtil.getChild("mouse", root);
		if (e != null) {
			// Same pattern as throughout: an empty attribute leaves the existing value.
			if (!Util.isEmpty(temp = e.getAttribute("enabled")))
				mouseEnabled = Util.toBoolean(temp);
			if (!Util.isEmpty(temp = e.getAttribute("invert")))
				compactMode = Util.toBoolean(temp);
			// alt wheel inversion defaults to the invert setting if missing
			if (!Util.isEmpty(temp = e.getAttribute("invertAlt")))
				invertAltWheel = Util.toBoolean(temp);
			else
				invertAltWheel = compactMode;
			// primary/alt wheel actions
			if (!Util.isEmpty(temp = e.getAttribute("wheelAction"))) {
				// An unknown action name makes valueOf throw IllegalArgumentException. Nothing
				// here catches it, so the rest of read2 is skipped. Other sections that call
				// valueOf without a try behave the same way.
				setPrimaryWheelAction(Enums.WheelAction.valueOf(temp));
			}
			if (!Util.isEmpty(temp = e.getAttribute("altWheelAction"))) {
				setSecondaryWheelAction(Enums.WheelAction.valueOf(temp));
			}
		}

		// Trade History...
		e = XmlUtil.getChild("trade_history", root);
		if (e != null) {
			if (!Util.isEmpty(temp = e.getAttribute("displayMode"))) {
				setTradeHistoryDisplay(Enums.TradeHistoryDisplay.valueOf(temp));
			}
			if (!Util.isEmpty(temp = e.getAttribute("showQuantity"))) {
				setShowLegend2(Util.toBoolean(temp));
			}
			if (!Util.isEmpty(temp = e.getAttribute("showPrice"))) {
				setShowTooltips2(Util.toBoolean(temp));
			}
			if (!Util.isEmpty(temp = e.getAttribute("showPnl"))) {
				setAllowDragOrders(Util.toBoolean(temp));
			}
			if (!Util.isEmpty(temp = e.getAttribute("showPips"))) {
				setShowCrosshairLabels(Util.toBoolean(temp));
			}
			if (!Util.isEmpty(temp = e.getAttribute("showHover"))) {
				setShowPriceAxis(Util.toBoolean(temp));
			}
			if (!Util.isEmpty(temp = e.getAttribute("showLabels"))) {
				setShowTimeAxis(Util.toBoolean(temp));
			}
			if (!Util.isEmpty(temp = e.getAttribute("showLines"))) {
				setShowWatermark(Util.toBoolean(temp));
			}
			if (!Util.isEmpty(temp = e.getAttribute("showIndicators"))) {
				setShowNews(Util.toBoolean(temp));
			}
		}

		// Miscellaneous
		e = XmlUtil.getChild("misc", root);
		if (e != null) {
			if (!Util.isEmpty(temp = e.getAttribute("confirmExit")))
				setShowIndicators(Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("tickInterval")))
				histDataSettings.set("tickInterval", Util.toInt(temp));
			if (!Util.isEmpty(temp = e.getAttribute("volumeInterval")))
				histDataSettings.set("volumeInterval", Util.toInt(temp));
			if (!Util.isEmpty(temp = e.getAttribute("intervalPoints")))
				histDataSettings.set("intervalPoints", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("rangeInterval")))
				histDataSettings.set("rangeInterval", Util.toInt(temp));
			if (!Util.isEmpty(temp = e.getAttribute("renkoInterval")))
				histDataSettings.set("renkoInterval", Util.toInt(temp));
			if (!Util.isEmpty(temp = e.getAttribute("showRenkoTails")))
				histDataSettings.set("showRenkoTails", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("hRenkoInterval")))
				histDataSettings.set("hrenkoInterval", Util.toInt(temp));
			if (!Util.isEmpty(temp = e.getAttribute("hRenkoReverseInterval")))
				histDataSettings.set("hrenkoReverseInterval", Util.toInt(temp));
			if (!Util.isEmpty(temp = e.getAttribute("showHRenkoTails")))
				histDataSettings.set("showHRenkoTails", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("normalizeHRenko")))
				histDataSettings.set("normalizeHRenko", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("rangeAllowGaps")))
				histDataSettings.set("rangeAllowGaps", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("pfInterval")))
				histDataSettings.set("pfInterval", Util.toInt(temp));
			if (!Util.isEmpty(temp = e.getAttribute("pfReverseInterval")))
				histDataSettings.set("pfReverseInterval", Util.toInt(temp));
			if (!Util.isEmpty(temp = e.getAttribute("showPFColors")))
				histDataSettings.set("showPFColors", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("clock24")))
				setAutoSave(Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("autoSave")))
				setLoggedIn(Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("minBars")))
				chartSettings.set("minBars", Util.toInt(temp));
			if (!Util.isEmpty(temp = e.getAttribute("autoSaveInterval")))
				setRetryDelaySeconds(Util.toInt(temp));
			if (!Util.isEmpty(temp = e.getAttribute("tickHistoryLimit")))
				setMaxTicksBuffer(Util.toInt(temp));
			if (!Util.isEmpty(temp = e.getAttribute("googlePollInterval")))
				setBarSpacing(Util.toInt(temp));
			if (!Util.isEmpty(temp = e.getAttribute("FXCMPollInterval")))
				setRefreshIntervalMs(Util.toInt(temp));
			if (!Util.isEmpty(temp = e.getAttribute("oauthBrowserLogin")))
				setShowCursor(Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("useForwardContracts")))
				setShowFills(Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("tabPlacement"))) {
				try {
					dockSettings.set("tabLoc", TabLocation.valueOf(temp));
				} catch (Exception ex) {
				}
			}
			if (!Util.isEmpty(temp = e.getAttribute("pagePlacement"))) {
				try {
					dockSettings.set("pageLoc", TabLocation.valueOf(temp));
				} catch (Exception ex) {
				}
			}
			if (!Util.isEmpty(temp = e.getAttribute("dividerSize")))
				dockSettings.set("dividerSize", Util.toInt(temp));
			if (!Util.isEmpty(temp = e.getAttribute("dockTabIcons")))
				dockSettings.set("tabIcons", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("dockConfirmClosePage")))
				dockSettings.set("confirmClosePage", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("showNewsInBrowser")))
				setShowGridLines(Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("newsEnabled")))
				setShowVolume(Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("linkStackedCharts")))
				linkStackedCharts = Util.toBoolean(temp);
			if (!Util.isEmpty(temp = e.getAttribute("showTabBarSize")))
				dockSettings.set("tabBarSize", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("showTabWLCount")))
				dockSettings.set("tabWLCount", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("importExportDir"))) {
				setDefaultWorkspace(new File(temp));
			}
			// Used only when the path still exists and is a directory, so a removed folder keeps
			// the current value.
			if (!Util.isEmpty(temp = e.getAttribute("lastDir"))) {
				File f = new File(temp);
				if (f.exists() && f.isDirectory())
					setDataDirectory(f);
			}
			if (!Util.isEmpty(temp = e.getAttribute("backupDir")))
				setExportFolder(new File(temp));
			if (!Util.isEmpty(temp = e.getAttribute("soundDir")))
				setImportFolder(new File(temp));
			if (!Util.isEmpty(temp = e.getAttribute("deleteExisting")))
				setCompactMode(Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("overlayVolume"))) {
				chartSettings.set("overlayVolume", Util.toBoolean(temp));
			}
			if (!Util.isEmpty(temp = e.getAttribute("showVolume"))) {
				chartSettings.set("showVolume", Util.toBoolean(temp));
			}
		}

		// Import Export
		e = XmlUtil.getChild("import_export", root);
		if (e != null) {
			if (!Util.isEmpty(temp = e.getAttribute("dir")))
				setDefaultWorkspace(new File(temp));
			List<Element> children = XmlUtil.getChildren("instrument", e);
			for (Element node : children) {
				MWInstrument inst = parseInstrument(node);
				// Instruments that cannot be parsed are skipped, so the remaining entries still
				// load.
				if (inst == null) continue;
				setInstrumentFile(inst, new File(node.getAttribute("dir")));
			}
		}

		// Data Import Export
		e = XmlUtil.getChild("data_import_export", root);
		if (e != null) {
			if (!Util.isEmpty(temp = e.getAttribute("dir")))
				histDataSettings.set("dataExportDir", new File(temp));
			List<Element> children = XmlUtil.getChildren("instrument", e);
			for (Element node : children) {
				MWInstrument inst = parseInstrument(node);
				if (inst == null) continue;
				// Sets the export folder for each instrument, alongside the shared "dataExportDir"
				// set above.
				histDataSettings.setDataExportDir(inst, new File(node.getAttribute("dir")));
			}
			if (!Util.isEmpty(temp = e.getAttribute("barSize")))
				histDataSettings.set("deBarSize", Util.toInt(temp));
			if (!Util.isEmpty(temp = e.getAttribute("barCount")))
				histDataSettings.set("deBarCount", Util.toInt(temp));
			if (!Util.isEmpty(temp = e.getAttribute("barData")))
				histDataSettings.set("deBarData", BarData.valueOf(temp));
			if (!Util.isEmpty(temp = e.getAttribute("format")))
				histDataSettings.set("deFormat", Enums.DataFormat.valueOf(temp));
		}


		// Data Import
		e = XmlUtil.getChild("data_import", root);
		if (e != null) {
			if (!Util.isEmpty(temp = e.getAttribute("dir"))) {
				File f = new File(temp);
				// Ignored unless the folder exists.
				if (f.exists())
					histDataSettings.set("dataImportDir", f);
			}
		}

		// Save Chart
		e = XmlUtil.getChild("save_image", root);
		if (e != null) {
			if (!Util.isEmpty(temp = e.getAttribute("dir")))
				setChartFolder(new File(temp));
			List<Element> children = XmlUtil.getChildren("instrument", e);
			for (Element node : children) {
				MWInstrument inst = parseInstrument(node);
				if (inst == null) continue;
				setInstrumentFolder(inst, new File(node.getAttribute("dir")));
			}
		}

		// Save all pages as Chart
		e = XmlUtil.getChild("save_all_as_image", root);
		if (e != null) {
			if (!Util.isEmpty(temp = e.getAttribute("dir")))
				pageExportDir = new File(temp);
		}

		// Price Indicator
		e = XmlUtil.getChild("price_indicators", root);
		if (e != null) {
			// Replaces the whole price indicator list with the stored entries, in file order.
			List pi = new ArrayList<>();
			List<Element> children = XmlUtil.getChildren("indicator", e);
			for (Element n : children) {
				pi.add(IndicatorHome.readXML(n));
			}
			chartSettings.set("priceIndicators", pi);
		}

		// Chart Label Settings
		e = XmlUtil.getChild("chart_labels", root);
		if (e != null) {
			List<ChartLabelSettings> labels = new ArrayList<>();
			List<Element> children = XmlUtil.getChildren("chart_label", e);
			for (Element n : children) {
				try {
					// Only enabled labels are kept. A disabled or missing label is left out of the
					// list and is not set false.
					if (!Util.isEmpty((temp = n.getAttribute("enabled"))) && Util.toBoolean(temp)) {
						ChartLabelSettings ls = new ChartLabelSettings(n);
						// A label type may appear only once. The first one wins, and later
						// duplicates are logged and dropped.
						boolean dupFound = false;
						for (ChartLabelSettings ls2 : labels) {
							if (ls2.getType() == ls.getType()) {
								Util.log.warning("Config::read() ignoring duplicate chart label: " + ls2.getType());
								dupFound = true;
							}
						}
						if (!dupFound)
							labels.add(ls);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			chartSettings.set("chartLabels", labels);
		}

		// Chart Settings
		e = XmlUtil.getChild("chart", root);
		// Kept because e is reused below. The chart font section further down reads its children
		// from this element.
		Element chart = e;
		if (e != null) {
			// Read general chart settings
			if (!Util.isEmpty(temp = e.getAttribute("grid")))
				chartSettings.set("grid", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("majorTimes")))
				chartSettings.set("majorTimes", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("tradeVisible")))
				chartSettings.set("tradeVisible", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("DOMVisible")))
				chartSettings.set("DOMVisible", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("calendarDays")))
				chartSettings.set("calendarDays", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("useTitle")))
				chartSettings.set("chartSymbol", Util.toBoolean(temp) ? Enums.ChartSymbol.TITLE : Enums.ChartSymbol.SYMBOL);
			if (!Util.isEmpty(temp = e.getAttribute("defaultTool"))) {
				Enums.Tool t = Enums.Tool.find(temp);
				// An unknown tool, or one the account may not use, falls back to the drag tool.
				if (t == null || !t.isAllowed()) t = Enums.Tool.DRAG_TOOL;
				chartSettings.set("defaultTool", t);
			}
			if (!Util.isEmpty(temp = e.getAttribute("revertTool"))) {
				chartSettings.set("revertTool", Util.toBoolean(temp));
			}
			// The three shade attributes run in order and each overwrites the last. An explicit
			// "shade" value beats the two boolean forms, and vertical beats horizontal. An invalid
			// "shade" keeps whatever the booleans set.
			if (!Util.isEmpty(temp = e.getAttribute("shadeHorizontal"))) {
				if (Util.toBoolean(temp))
					chartSettings.set("shade", Enums.ChartShade.HORIZONTAL);
			}
			if (!Util.isEmpty(temp = e.getAttribute("shadeVertical"))) {
				if (Util.toBoolean(temp))
					chartSettings.set("shade", Enums.ChartShade.VERTICAL);
			}
			if (!Util.isEmpty(temp = e.getAttribute("shade"))) {
				try {
					chartSettings.set("shade", Enums.ChartShade.valueOf(temp));
				} catch (Exception ex) {
				}
			}
			// rangeUseBars takes precedence. useMinuteBarsForTickCharts is read only when
			// rangeUseBars is absent or empty.
			if (Util.isEmpty(temp = e.getAttribute("rangeUseBars")))
				temp = e.getAttribute("useMinuteBarsForTickCharts");
			if (!Util.isEmpty(temp))
				histDataSettings.set("useHistorical", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("restartTickBarsDaily")))
				histDataSettings.set("restartDaily", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("snapOpenClose")))
				chartSettings.set("snapOpenClose", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("studyLabels")))
				chartSettings.set("studyLabels", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("studyTitleSimple")))
				chartSettings.set("studyTitleSimple", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("studyLayout"))) {
				try {
					chartSettings.set("studyLayout", Enums.Layout.valueOf(temp));
				} catch (Exception ex) {
				}
			}
			if (!Util.isEmpty(temp = e.getAttribute("groupStudies")))
				chartSettings.set("groupStudies", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("rangeOutline")))
				chartSettings.set("rangeOutline", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("crossHair")))
				chartSettings.set("crossHair", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("doubleCrossHair")))
				chartSettings.set("doubleCrossHair", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("globalCrossHair")))
				chartSettings.set("globalCrossHair", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("solidCrossHair")))
				chartSettings.set("solidCrossHair", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("lockScroll")))
				chartSettings.set("lockScroll", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("studyBarUpdates")))
				chartSettings.set("studyBarUpdates", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("studyDockLongNames")))
				chartSettings.set("studyDockLongNames", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("studyUseAccountPosition")))
				chartSettings.set("studyUseAccountPosition", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("studyLegendValues")))
				chartSettings.set("studyLegendValues", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("showButtons")))
				chartSettings.set("buttons", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("plLadder")))
				chartSettings.set("plLadder", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("showExchange")))
				chartSettings.set("showExchange", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("showSymbol")))
				chartSettings.set("showSymbol", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("showBarSize")))
				chartSettings.set("showBarSize", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("showAnalysisName")))
				chartSettings.set("showAnalysisName", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("autoScale")))
				chartSettings.set("autoScale", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("lockStudies")))
				chartSettings.set("lockStudies", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("autoScalePriceOnly")))
				chartSettings.set("autoScalePriceOnly", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("infoOnSelect")))
				chartSettings.set("infoOnSelect", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("wedgeUseAngle")))
				chartSettings.set("wedgeUseAngle", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("linkMinRestore")))
				chartSettings.set("linkMinRestore", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("confirmExit")))
				chartSettings.set("confirmExit", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("autoBidAskInd")))
				chartSettings.set("autoBidAskInd", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("barLineWidth")))
				chartSettings.set("barLineWidth", Util.toFloat(temp));
			if (!Util.isEmpty(temp = e.getAttribute("barType")))
				chartSettings.set("barType", Enums.BarType.valueOf(temp));
			if (!Util.isEmpty(temp = e.getAttribute("barData")))
				chartSettings.set("barData", BarData.valueOf(temp));
			if (!Util.isEmpty(temp = e.getAttribute("barScheme")))
				chartSettings.set("barScheme", Enums.BarScheme.valueOf(temp));
			if (!Util.isEmpty(temp = e.getAttribute("barSize"))) {
				chartSettings.set("barSize", Util.toInt(temp));
				// A default bar size (null instrument) that resolves to 0 is replaced with 15.
				if (getBarSize((MWInstrument) null) == 0)
					chartSettings.set("barSize", 15);
			}
			if (!Util.isEmpty(temp = e.getAttribute("studyPrefHeight")))
				chartSettings.set("studyPrefHeight", Util.toInt(temp));
			// Set enabled and visibility of indicators
			IndicatorSettings info = chartSettings.getIndicators();
			if (!Util.isEmpty(temp = e.getAttribute("showHighIndicator"))) {
				IndicatorHome.setEnabled(info.getHigh(), Util.toBoolean(temp));
			}
			if (!Util.isEmpty(temp = e.getAttribute("showLowIndicator"))) {
				IndicatorHome.setEnabled(info.getLow(), Util.toBoolean(temp));
			}
			if (!Util.isEmpty(temp = e.getAttribute("showMidpointIndicator"))) {
				IndicatorHome.setEnabled(info.getMidpoint(), Util.toBoolean(temp));
			}
			if (!Util.isEmpty(temp = e.getAttribute("showPriceIndicator"))) {
				IndicatorHome.setEnabled(info.getLast(), Util.toBoolean(temp));
			}
			if (!Util.isEmpty(temp = e.getAttribute("showBidIndicator"))) {
				IndicatorHome.setEnabled(info.getBid(), Util.toBoolean(temp));
			}
			if (!Util.isEmpty(temp = e.getAttribute("showAskIndicator"))) {
				IndicatorHome.setEnabled(info.getAsk(), Util.toBoolean(temp));
			}
			if (!Util.isEmpty(temp = e.getAttribute("showCloseIndicator"))) {
				IndicatorHome.setEnabled(info.getClose(), Util.toBoolean(temp));
			}
			if (!Util.isEmpty(temp = e.getAttribute("showOpenIndicator"))) {
				IndicatorHome.setEnabled(info.getOpen(), Util.toBoolean(temp));
			}
			// Set showLine of indicators
			if (!Util.isEmpty(temp = e.getAttribute("showHighLine"))) {
				IndicatorHome.setShowLine(info.getHigh(), Util.toBoolean(temp));
			}
			if (!Util.isEmpty(temp = e.getAttribute("showLowLine"))) {
				IndicatorHome.setShowLine(info.getLow(), Util.toBoolean(temp));
			}
			if (!Util.isEmpty(temp = e.getAttribute("showAskLine"))) {
				IndicatorHome.setShowLine(info.getAsk(), Util.toBoolean(temp));
			}
			if (!Util.isEmpty(temp = e.getAttribute("showBidLine"))) {
				IndicatorHome.setShowLine(info.getBid(), Util.toBoolean(temp));
			}
			if (!Util.isEmpty(temp = e.getAttribute("showPriceLine"))) {
				IndicatorHome.setShowLine(info.getLast(), Util.toBoolean(temp));
			}
			if (!Util.isEmpty(temp = e.getAttribute("showMidpointLine"))) {
				IndicatorHome.setShowLine(info.getMidpoint(), Util.toBoolean(temp));
			}
			if (!Util.isEmpty(temp = e.getAttribute("showExtendedData")))
				chartSettings.set("extendedData", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("barSizeSelector")))
				chartSettings.set("barSizeSelector", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("birdsEyeView")))
				chartSettings.set("birdsEyeView", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("birdsEyeLines")))
				chartSettings.set("birdsEyeLines", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("hoverPopupEnabled")))
				chartSettings.set("hoverPopupEnabled", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("hoverPopupDelay")))
				chartSettings.set("hoverPopupDelay", Util.toInt(temp));
			if (!Util.isEmpty(temp = e.getAttribute("drawCandleOutline")))
				chartSettings.set("drawCandleOutline", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("priceAxisSpacing")))
				chartSettings.set("priceAxisSpacing", Util.toInt(temp));
			if (!Util.isEmpty(temp = e.getAttribute("timeAxisSpacing")))
				chartSettings.set("timeAxisSpacing", Util.toInt(temp));
			if (!Util.isEmpty(temp = e.getAttribute("axisStyle")))
				chartSettings.set("axisStyle", Enums.AxisStyle.valueOf(temp));
			if (!Util.isEmpty(temp = e.getAttribute("middleLine")))
				chartSettings.set("middleLine", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("info")))
				chartSettings.set("info", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("fillArea")))
				chartSettings.set("fillArea", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("barWidth")))
				chartSettings.set("barWidth", Util.toInt(temp));
			if (!Util.isEmpty(temp = e.getAttribute("displayBars")))
				chartSettings.set("displayBars", Util.toDouble(temp));
			if (!Util.isEmpty(temp = e.getAttribute("topSpace")))
				chartSettings.set("topSpace", Util.toInt(temp));
			if (!Util.isEmpty(temp = e.getAttribute("bottomSpace")))
				chartSettings.set("bottomSpace", Util.toInt(temp));
			if (!Util.isEmpty(temp = e.getAttribute("maxLinearBars")))
				chartSettings.set("maxLinearBars", Util.toInt(temp));
			if (!Util.isEmpty(temp = e.getAttribute("maxNonLinearBars")))
				chartSettings.set("maxNonLinearBars", Util.toInt(temp));
			if (!Util.isEmpty(temp = e.getAttribute("resolveTrendLines")))
				chartSettings.set("resolveTrendLines", Util.toBoolean(temp));
			// Shortcut actions
			Enums.ClickShortcut sc = parseClickShortcut(e.getAttribute("shiftClick"));
			if (sc != null) chartSettings.set("shiftClick", sc);
			sc = parseClickShortcut(e.getAttribute("ctrlClick"));
			if (sc != null) chartSettings.set("ctrlClick", sc);
			sc = parseClickShortcut(e.getAttribute("ctrlAltClick"));
			if (sc != null) chartSettings.set("ctrlAltClick", sc);
			if (!Util.isEmpty(temp = e.getAttribute("timeZone")))
				chartSettings.set("timeZone", TimeZone.getTimeZone(temp));
			Element e2 = XmlUtil.getChild("guide", e);
			if (e2 != null) {
				// These attributes are read without emptiness checks, so each setter is called
				// even when an attribute is missing.
				guideSettings.setLineWidth(Util.toFloat(e2.getAttribute("lineWidth")));
				guideSettings.setUseLineColor(Util.toBoolean(e2.getAttribute("useLineColor")));
				guideSettings.setDash(Util.readDash(e2.getAttribute("dash")));
				guideSettings.setLineColor(Util.readColor(XmlUtil.getChild("lineColor", e2)));
				guideSettings.setLabelColor(Util.readColor(XmlUtil.getChild("labelColor", e2)));
				guideSettings.setTextColor(Util.readColor(XmlUtil.getChild("textColor", e2)));
			}
			e2 = XmlUtil.getChild("templates", e);
			if (e2 != null) {
				// Unlike most attributes, these four are applied even when missing or empty.
				defaultTemplate = e2.getAttribute("default");
				useDefaultTemplate = Util.toBoolean(e2.getAttribute("useDefault"));
				overwriteStudies = Util.toBoolean(e2.getAttribute("overwriteStudies"));
				confirmOverwriteStudies = Util.toBoolean(e2.getAttribute("confirmOverwriteStudies"));
				// showTitle maps true to NAME_ONLY and false to LABELS_ONLY. A valid "title" read
				// next overrides it. An invalid "title" keeps the showTitle result.
				if (!Util.isEmpty(temp = e2.getAttribute("showTitle")))
					templateTitle = Util.toBoolean(temp) ? Enums.TemplateTitle.NAME_ONLY : Enums.TemplateTitle.LABELS_ONLY;
				if (!Util.isEmpty(temp = e2.getAttribute("title"))) {
					try {
						templateTitle = Enums.TemplateTitle.valueOf(temp);
					} catch (Exception ex) {
					}
				}
				if (!Util.isEmpty(temp = e2.getAttribute("link")))
					linkTemplates = Util.toBoolean(temp);
				// Each token is tried as a numeric id when it is all digits, then as a name.
				// Templates that no longer exist are logged and dropped.
				if (!Util.isEmpty(temp = e2.getAttribute("order"))) {
					List<String> tokens = Util.tokenize(temp, ',');
					List<ChartTemplate> templates = new ArrayList<>();
					boolean missingFound = false;
					for (String t : tokens) {
						ChartTemplate template = null;
						if (Util.isAllDigits(t))
							template = ChartTemplate.find(Util.toInt(t));
						if (template == null)
							template = ChartTemplate.find(t);
						if (template == null) {
							Util.log.warning("Config::readConfig() unable to find template: " + t);
							missingFound = true;
						} else
							templates.add(template);
					}
					// Add any templates missing from the stored order
					if (missingFound) {
						for (ChartTemplate t : (List<ChartTemplate>) ChartTemplate.getAll()) {
							if (!templates.contains(t)) {
								Util.log.warning("Config::readConfig() adding missing template: " + t.getName());
								templates.add(t);
							}
						}
					}
					// An order that resolves to nothing leaves the current template list
					// untouched.
					if (!Util.isEmpty(templates))
						ChartTemplate.setAll(templates);
				}
			}
			// Symbol Watermark settings
			Element e3 = XmlUtil.getChild("symbol_watermark", e);
			if (e3 != null) {
				// Enabled, default color, description and opacity are applied even when their
				// attributes are missing.
				chartSettings.set("showWM", Util.toBoolean(e3.getAttribute("enabled")));
				chartSettings.set("wmUseDefColor", Util.toBoolean(e3.getAttribute("useDefaultColor")));
				chartSettings.set("wmShowDesc", Util.toBoolean(e3.getAttribute("showDesc")));
				chartSettings.set("wmOpacity", Util.toInt(e3.getAttribute("opacity")));
				if (!Util.isEmpty(temp = e3.getAttribute("showSymbol")))
					chartSettings.set("wmShowSymbol", Util.toBoolean(temp));
				Font font = UIUtil.readFont(XmlUtil.getChild("symbolFont", e3));
				if (font != null) chartSettings.set("wmSymbolFont", font);
				font = UIUtil.readFont(XmlUtil.getChild("descFont", e3));
				if (font != null) chartSettings.set("wmDescFont", font);
				Color color = Util.readColor(XmlUtil.getChild("color", e3));
				if (color != null) chartSettings.set("wmColor", color);
				if (!Util.isEmpty(temp = e3.getAttribute("location"))) {
					try {
						chartSettings.set("wmLoc", Enums.Location.valueOf(temp));
					} catch (Exception ex) {
					}
				}
			}
		}

		// Runs on every call, even without a "chart" element, so chartSettings is migrated after
		// everything above is applied.
		chartSettings.migrate();

		// Watermark
		if (AccountState.canUseWatermark()) {
			e = XmlUtil.getChild("watermark", root);
			if (e != null) {
				if (!Util.isEmpty(temp = e.getAttribute("enabled")))
					setWatermarkEnabled(Util.toBoolean(temp));
				if (!Util.isEmpty(temp = e.getAttribute("file")))
					setWatermarkFile(new File(temp));
				if (!Util.isEmpty(temp = e.getAttribute("alpha")))
					setWatermarkOpacity(Util.toFloat(temp));
				if (!Util.isEmpty(temp = e.getAttribute("insets"))) {
					// Tokens are read as top, left, bottom, right. Missing trailing tokens stay 0,
					// so "5,10" gives top 5, left 10, bottom 0, right 0.
					Insets insets = new Insets(0, 0, 0, 0);
					List<String> tokens = Util.tokenize(temp, ',');
					if (tokens.size() > 0) insets.top = Util.toInt(tokens.get(0));
					if (tokens.size() > 1) insets.left = Util.toInt(tokens.get(1));
					if (tokens.size() > 2) insets.bottom = Util.toInt(tokens.get(2));
					if (tokens.size() > 3) insets.right = Util.toInt(tokens.get(3));
					setWatermarkInsets(insets);
				}
				if (!Util.isEmpty(temp = e.getAttribute("location")))
					setWatermarkLocation(Enums.Location.valueOf(temp));
				if (!Util.isEmpty(temp = e.getAttribute("display"))) {
					try {
						setWatermarkDisplay(Enums.WatermarkDisplay.valueOf(temp));
					} catch (Exception ex) {
					}
				}
			}
		}

		// Chart fonts
		e = XmlUtil.getChild("verticalAxisFont", chart);
		if (e != null) defaults.AppDefaults.setVerticalAxisFont(UIUtil.readFont(e));
		e = XmlUtil.getChild("indicatorFont", chart);
		if (e != null) defaults.AppDefaults.setIndicatorFont(UIUtil.readFont(e));
		e = XmlUtil.getChild("ratioLabelFont", chart);
		if (e != null) defaults.AppDefaults.setRatioLabelFont(UIUtil.readFont(e));
		e = XmlUtil.getChild("commentFont", chart);
		if (e != null) defaults.AppDefaults.setCommentFont(UIUtil.readFont(e));
		e = XmlUtil.getChild("infoLabelFont", chart);
		if (e != null) defaults.AppDefaults.setInfoLabelFont(UIUtil.readFont(e));
		e = XmlUtil.getChild("timeAxisFont", chart);
		if (e != null) defaults.AppDefaults.setTimeAxisFont(UIUtil.readFont(e));
		e = XmlUtil.getChild("birdsEyeFont", chart);
		if (e != null) defaults.AppDefaults.setBirdsEyeFont(UIUtil.readFont(e));
		e = XmlUtil.getChild("chartTitleFont", chart);
		if (e != null) defaults.AppDefaults.setChartTitleFont(UIUtil.readFont(e));
		e = XmlUtil.getChild("chartLabel2Font", chart);
		if (e != null) defaults.AppDefaults.setChartLabel2Font(UIUtil.readFont(e));
		e = XmlUtil.getChild("studyLabelFont", chart);
		if (e != null) defaults.AppDefaults.setStudyLabelFont(UIUtil.readFont(e));
		e = XmlUtil.getChild("legendFont", chart);
		if (e != null) defaults.AppDefaults.setLegendFont(UIUtil.readFont(e));
		e = XmlUtil.getChild("histLabelFont", chart);
		if (e != null) defaults.AppDefaults.setHistLabelFont(UIUtil.readFont(e));
		e = XmlUtil.getChild("histInfoFont", chart);
		if (e != null) defaults.AppDefaults.setHistInfoFont(UIUtil.readFont(e));
		e = XmlUtil.getChild("histArrowFont", chart);
		if (e != null) defaults.AppDefaults.setHistArrowFont(UIUtil.readFont(e));
		e = XmlUtil.getChild("tickerTapeFont", chart);
		if (e != null) setChartFont(UIUtil.readFont(e));

		// Ratio related settings
		e = XmlUtil.getChild("ratios", root);
		if (e != null) {
			if (!Util.isEmpty(temp = e.getAttribute("toolShowSrcLine")))
				setShowQuotePanel(Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("toolShowRange")))
				setShowSummary(Util.toBoolean(temp));
			// The remaining ratio options and the presets load only when the account allows ratio
			// settings.
			if (AccountState.canUseRatioSettings()) {
				if (!Util.isEmpty(temp = e.getAttribute("verticalResize")))
					setAutoLoadWorkspace(Util.toBoolean(temp));
			}
			if (AccountState.canUseRatioSettings()) {
				List<Element> nodes = XmlUtil.getChildren("ratio_preset", e);
				if (!Util.isEmpty(nodes)) {
					// Each preset is registered as it is read. The registry is not cleared first.
					for (Element node : nodes) {
						RatioPreset preset = new RatioPreset();
						preset.readXML(node);
						RatioPreset.register(preset);
					}
				}
			}
		}

		// Elliot Wave Analysis settings
		e = XmlUtil.getChild("elliott_wave", root);
		if (e != null) {
			// Read without an emptiness check, so it is applied even when showLines is missing.
			elliottWaveSettings.set("lines", XmlUtil.getBoolean("showLines", e));
			if (!Util.isEmpty(temp = e.getAttribute("rangeRight")))
				elliottWaveSettings.set("rangeRight", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("showRatioLines")))
				elliottWaveSettings.set("rangeLines", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("showRatioLabels")))
				elliottWaveSettings.set("ratioLabels", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("waveLabelLocation")))
				elliottWaveSettings.set("waveLabelLocation", Enums.WaveLabelLocation.valueOf(temp));
			if (!Util.isEmpty(temp = e.getAttribute("showRatioRange")))
				elliottWaveSettings.set("ratioRange", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("showRatioColors")))
				elliottWaveSettings.set("ratioColors", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("showFuturePoints")))
				elliottWaveSettings.set("futurePoints", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("showInfoPips")))
				elliottWaveSettings.set("infoPips", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("showInfoBars")))
				elliottWaveSettings.set("infoBars", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("showInfoRatio")))
				elliottWaveSettings.set("infoRatio", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("showTimeLabels")))
				elliottWaveSettings.set("timeLabels", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("showRatioSource")))
				elliottWaveSettings.set("ratioSource", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("minPixelsPerWave")))
				elliottWaveSettings.set("minPixelsPerWave", Util.toInt(temp));
			if (!Util.isEmpty(temp = e.getAttribute("stackLabels")))
				elliottWaveSettings.set("stackLabels", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("maxStackLevel")))
				elliottWaveSettings.set("maxStackLevel", Util.toInt(temp));
			if (!Util.isEmpty(temp = e.getAttribute("analyzeMinBars")))
				elliottWaveSettings.set("analyzeMinBars", Util.toInt(temp));
			if (!Util.isEmpty(temp = e.getAttribute("analyzeMaxBars")))
				elliottWaveSettings.set("analyzeMaxBars", Util.toInt(temp));
			if (!Util.isEmpty(temp = e.getAttribute("analyzeAllData")))
				elliottWaveSettings.set("analyzeAllData", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("analyzeUseDate")))
				elliottWaveSettings.set("analyzeUseDate", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("analyzeDecomposeLevels")))
				elliottWaveSettings.set("analyzeDecomposeLevels", Util.toInt(temp));
			if (!Util.isEmpty(temp = e.getAttribute("analyzeDecomposeAll")))
				elliottWaveSettings.set("analyzeDecomposeAll", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("analyzeConfirmDeleteWaves")))
				elliottWaveSettings.set("analyzeConfirmDeleteWaves", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("altColors")))
				elliottWaveSettings.set("altColors", Util.toBoolean(temp));

			// Ratio line style
			styles.RatioLineStyle ls = (styles.RatioLineStyle) elliottWaveSettings.get("ratioLine");
			if (!Util.isEmpty(temp = e.getAttribute("lineWidth")))
				ls.setWidth(Util.toFloat(temp));
			// hasAttribute rather than an emptiness check, so an empty lineDash is still passed to
			// readDash.
			if (e.hasAttribute("lineDash"))
				ls.setDash(Util.readDash(e.getAttribute("lineDash")));
			Element e2 = XmlUtil.getChild("ratioLineColor", e);
			if (e2 != null) ls.setColor(Util.readColor(e2));
			// Default Degree Descriptors...
			List<Element> list = XmlUtil.getChildren("degree", e);
			// Degree descriptors are replaced only when at least one "degree" child exists. The
			// LinkedHashMap keeps file order. A repeated degree name keeps its first position but
			// takes the later descriptor.
			if (!Util.isEmpty(list)) {
				Map<Enums.WaveDegree, DegreeDescriptor> map = new LinkedHashMap<>();
				for (Element node : list) {
					// An unknown degree name throws from valueOf, which is not caught here.
					DegreeDescriptor descr = new DegreeDescriptor(Enums.WaveDegree.valueOf(node.getAttribute("name")));
					descr.setLineUseFontColor(Util.toBoolean(node.getAttribute("useFontColor")));
					if (!Util.isEmpty(temp = node.getAttribute("lineWidth")))
						descr.setLineWidth(Util.toFloat(temp));
					descr.setLineDash(Util.readDash(node.getAttribute("lineDash")));
					e2 = XmlUtil.getChild("font", node);
					if (e2 != null)
						descr.setFont(UIUtil.readFont(e2));
					e2 = XmlUtil.getChild("fontColor", node);
					if (e2 != null)
						descr.setFontColor(Util.readColor(e2));
					e2 = XmlUtil.getChild("lineColor", node);
					if (e2 != null)
						descr.setLineColor(Util.readColor(e2));
					map.put(descr.getDegree(), descr);
				}
				elliottWaveSettings.setDegrees(map);
			}
		}

		// Harmonic Pattern settings
		e = XmlUtil.getChild("gartley", root);
		if (e != null) {
			harmonicSettings.set("lines", XmlUtil.getBoolean("showLines", e));
			// Both values are set on every call, with no emptiness check.
			harmonicSettings.set("minPixelsPerLine", XmlUtil.getInt("minPixelsPerLine", e));
			if (!Util.isEmpty(temp = e.getAttribute("showRanges")))
				harmonicSettings.set("ranges", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("showRegions")))
				harmonicSettings.set("regions", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("autoXABCD")))
				harmonicSettings.set("autoXABCD", Util.toBoolean(temp));
			Element e2 = XmlUtil.getChild("ratio1Fill", e);
			if (e2 != null) harmonicSettings.set("ratio1Fill", Util.readColor(e2));
			e2 = XmlUtil.getChild("ratio2Fill", e);
			if (e2 != null) harmonicSettings.set("ratio2Fill", Util.readColor(e2));
			e2 = XmlUtil.getChild("ratio3Fill", e);
			if (e2 != null) harmonicSettings.set("ratio3Fill", Util.readColor(e2));
			e2 = XmlUtil.getChild("regionFill", e);
			if (e2 != null) harmonicSettings.set("regionFill", Util.readColor(e2));
			// XABCD
			e2 = XmlUtil.getChild("label", e);
			if (e2 != null) {
				// Updated in place. Width and dash are applied even when their attributes are
				// missing.
				styles.RatioLineStyle ls = (styles.RatioLineStyle) harmonicSettings.get("line");
				ls.setWidth(Util.toFloat(e2.getAttribute("lineWidth")));
				ls.setDash(Util.readDash(e2.getAttribute("lineDash")));
				Element cn2 = XmlUtil.getChild("lineColor", e2);
				if (cn2 != null) ls.setColor(Util.readColor(cn2));
				Element fontNode = XmlUtil.getChild("font", e2);
				Element e3 = XmlUtil.getChild("fontColor", e2);
				// Built when either a font or a font color is present.
				if (fontNode != null || e3 != null)
					harmonicSettings.set("font", new FontInfo(UIUtil.readFont(fontNode), Util.readColor(e3)));
			}
			// Ratio
			e2 = XmlUtil.getChild("ratio", e);
			if (e2 != null) {
				styles.RatioLineStyle ls = (styles.RatioLineStyle) harmonicSettings.get("ratioLine");
				ls.setWidth(Util.toFloat(e2.getAttribute("lineWidth")));
				ls.setDash(Util.readDash(e2.getAttribute("lineDash")));
				Element cn2 = XmlUtil.getChild("lineColor", e2);
				if (cn2 != null) ls.setColor(Util.readColor(cn2));
				Element fontNode = XmlUtil.getChild("font", e2);
				Element e3 = XmlUtil.getChild("fontColor", e2);
				if (fontNode != null || e3 != null)
					harmonicSettings.set("ratioFont", new FontInfo(UIUtil.readFont(fontNode), Util.readColor(e3)));
			}
		}

		// Read tool bars
		e = XmlUtil.getChild("toolbars", root);
		if (e != null) {
			List<Element> nodes = XmlUtil.getChildren("toolbar", e);
			if (!Util.isEmpty(nodes)) {
				for (Element n : nodes) {
					// Parsed before the name check, even for toolbars that are skipped.
					List nvps = parseActionList(XmlUtil.getText(n));
					String toolbar = n.getAttribute("name");
					if (Util.isEmpty(toolbar)) continue;
					// Only TOP, TOP2, BOTTOM, LEFT and RIGHT are recognised, and other names are
					// ignored. An empty action list keeps the current actions for that toolbar.
					if (toolbar.equals("TOP")) {
						if (!Util.isEmpty(nvps))
							setActiveStudies(nvps);
						if (!Util.isEmpty(temp = n.getAttribute("enabled")))
							setShowFibonacci(Util.toBoolean(temp));
					} else if (toolbar.equals("TOP2")) {
						if (!Util.isEmpty(nvps))
							setFavoriteStudies(nvps);
						if (!Util.isEmpty(temp = n.getAttribute("enabled")))
							setShowOrderBook(Util.toBoolean(temp));
					} else if (toolbar.equals("BOTTOM")) {
						if (!Util.isEmpty(nvps))
							setHiddenStudies(nvps);
						if (!Util.isEmpty(temp = n.getAttribute("enabled")))
							setShowGridMinor(Util.toBoolean(temp));
					} else if (toolbar.equals("LEFT")) {
						if (!Util.isEmpty(nvps))
							setSavedStudies(nvps);
						if (!Util.isEmpty(temp = n.getAttribute("enabled")))
							setShowDataLabels(Util.toBoolean(temp));
					} else if (toolbar.equals("RIGHT")) {
						if (!Util.isEmpty(nvps))
							setSharedStudies(nvps);
						if (!Util.isEmpty(temp = n.getAttribute("enabled")))
							setShowTrendLines(Util.toBoolean(temp));
					}
				}
			}
		}

		// Ticker Tape
		e = XmlUtil.getChild("ticker_tape", root);
		if (e != null) {
			if (!Util.isEmpty(temp = e.getAttribute("speed"))) {
				try {
					speed = Enums.Speed.valueOf(temp);
				} catch (Exception ex) {
				}
			}
			if (!Util.isEmpty(temp = e.getAttribute("show")))
				tickerTapeEnabled = Util.toBoolean(temp);
			if (!Util.isEmpty(temp = e.getAttribute("showChangePer")))
				tickerTapeChangePer = Util.toBoolean(temp);
			if (!Util.isEmpty(temp = e.getAttribute("showChange")))
				tickerTapeChange = Util.toBoolean(temp);
			// Built fresh, with duplicate and unparsable instruments dropped. It replaces the
			// current tape only when non-empty, so an empty "instruments" element keeps the
			// previous tape.
			List<MWInstrument> list = new ArrayList<>();
			List<Element> children = XmlUtil.getChildren("instrument", XmlUtil.getChild("instruments", e));
			for (Element node : children) {
				MWInstrument inst = parseInstrument(node);
				if (inst != null && !list.contains(inst))
					list.add(inst);
			}
			if (!Util.isEmpty(list))
				tickerTapeInstruments = list;
		}

		// Read Sounds
		e = XmlUtil.getChild("sounds", root);
		if (e != null) {
			// Applied on every call, with no emptiness check.
			SoundManager.getInstance().setDisableAll(Util.toBoolean(e.getAttribute("disableAll")));
			List<Element> children = XmlUtil.getChildren("sound", e);
			for (Element node : children) {
				// With no "file" attribute, f stays null and the event's setter is called with
				// null. A named file that no longer exists skips the entry, so that event keeps
				// its previous sound.
				File f = null;
				if (!Util.isEmpty(node.getAttribute("file"))) {
					f = new File(node.getAttribute("file"));
					if (!f.exists()) continue;
				}
				String event = node.getAttribute("event");
				// A missing "event" attribute reads as an empty string, so it ends in the
				// unknown-event log rather than throwing.
				if (event.equals("ORDER_CREATED"))
					SoundManager.getInstance().setOrderCreatedSound(f);
				else if (event.equals("ORDER_MODIFIED"))
					SoundManager.getInstance().setOrderModifiedSound(f);
				else if (event.equals("ORDER_REJECTED"))
					SoundManager.getInstance().setOrderRejectedSound(f);
				else if (event.equals("ORDER_CANCELLED"))
					SoundManager.getInstance().setOrderCancelledSound(f);
				else if (event.equals("ORDER_FILLED"))
					SoundManager.getInstance().setOrderFilledSound(f);
				else if (event.equals("ORDER_PARTIALLY_FILLED"))
					SoundManager.getInstance().setOrderPartiallyFilledSound(f);
				else if (event.equals("CONNECTED"))
					SoundManager.getInstance().setConnectedSound(f);
				else if (event.equals("DISCONNECTED"))
					SoundManager.getInstance().setDisconnectedSound(f);
				else if (event.equals("ALERT_ACTIVATED"))
					SoundManager.getInstance().setAlertActivatedSound(f);
				else
					Util.log.severe("Unknown sound event: " + event);
			}
		}

		// Recent Colors
		e = XmlUtil.getChild("recent_colors", root);
		if (e != null) {
			List<Element> children = XmlUtil.getChildren("color", e);
			for (Element node : children)
				colors.ColorButton.addRecentColor(UIUtil.toUIColor(Util.readColor(node)));
		}

		// Bid/Ask Settings
		e = XmlUtil.getChild("bid_ask", root);
		if (e != null) {
			if (!Util.isEmpty(temp = e.getAttribute("greenBoxes")))
				quoteSettings.set("bsGreen", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("showPrice")))
				quoteSettings.set("bsPrice", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("showSpread")))
				quoteSettings.set("bsSpread", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("showRoll")))
				quoteSettings.set("bsRoll", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("size")))
				quoteSettings.set("bsSize", Enums.Size.valueOf(temp));
		}

		// Quick Search Instruments
		e = XmlUtil.getChild("quick_search", root);
		if (e != null) {
			// Applied even when "all" is missing. Instruments are added to the existing list, not
			// replacing it, and ones already present are skipped.
			quickSearchAll = Util.toBoolean(e.getAttribute("all"));
			List<Element> list = XmlUtil.getChildren("instrument", XmlUtil.getChild("instruments", e));
			for (Element node : list) {
				MWInstrument inst = parseInstrument(node);
				if (inst != null && !quickSearchInstruments.contains(inst))
					quickSearchInstruments.add(inst);
			}
		}

		// Recent studies
		e = XmlUtil.getChild("recent_studies", root);
		if (e != null) {
			temp = XmlUtil.getText(e);
			if (!Util.isEmpty(temp)) {
				StringTokenizer st = new StringTokenizer(temp, ",");
				while (st.hasMoreTokens()) {
					temp = st.nextToken();
					try {
						StudyInfo info = studies.StudyFactory.findStudy(temp);
						if (info == null) continue;
						// Removing first keeps each study once and moves it to the end, so the
						// last occurrence in the file sets its position. Strategies and
						// unsupported studies are dropped here, and any existing copy is removed
						// from the list as well.
						recentStudies.remove(info);
						if (!info.isStrategy() && info.isSupported())
							recentStudies.add(info);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}

		// Recent strategies
		e = XmlUtil.getChild("recent_strategies", root);
		if (e != null) {
			temp = XmlUtil.getText(e);
			if (!Util.isEmpty(temp)) {
				StringTokenizer st = new StringTokenizer(temp, ",");
				while (st.hasMoreTokens()) {
					temp = st.nextToken();
					try {
						StudyInfo info = studies.StudyFactory.findStudy(temp);
						if (info == null) continue;
						// Mirrors recent studies, but keeps only supported strategies.
						recentStrategies.remove(info);
						if (info.isStrategy() && info.isSupported())
							recentStrategies.add(info);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}

		// Recent Sounds
		e = XmlUtil.getChild("recent_sounds", root);
		if (e != null) {
			temp = XmlUtil.getText(e);
			if (!Util.isEmpty(temp)) {
				// Cleared only when the element has text. Paths are split on newlines, and files
				// that no longer exist are dropped.
				recentFiles.clear();
				StringTokenizer st = new StringTokenizer(temp, "\n");
				while (st.hasMoreTokens()) {
					File f = new File(st.nextToken());
					if (!f.exists()) continue;
					recentFiles.add(f);
				}
			}
		}

		// Recent Emails
		e = XmlUtil.getChild("recent_emails", root);
		if (e != null) {
			temp = XmlUtil.getText(e);
			if (!Util.isEmpty(temp)) {
				// Cleared only when the element has text. Invalid addresses and repeats are
				// dropped, and the first occurrence keeps its place.
				recentEmails.clear();
				StringTokenizer st = new StringTokenizer(temp, "\n");
				while (st.hasMoreTokens()) {
					temp = st.nextToken();
					if (!Util.isEmpty(temp) && Util.isValidEmail(temp)) {
						if (!recentEmails.contains(temp))
							recentEmails.add(temp);
					}
				}
			}
		}

		// SMTP server settings
		e = XmlUtil.getChild("smtp", root);
		if (e != null) {
			if (!Util.isEmpty(temp = e.getAttribute("server")))
				smtpServer = temp;
			if (!Util.isEmpty(temp = e.getAttribute("port")))
				smtpPort = Util.toInt(temp);
			if (!Util.isEmpty(temp = e.getAttribute("username")))
				smtpUsername = temp;
			if (!Util.isEmpty(temp = e.getAttribute("password")))
				smtpPassword = temp;
			if (!Util.isEmpty(temp = e.getAttribute("from")))
				smtpFrom = temp;
			if (!Util.isEmpty(temp = e.getAttribute("to")))
				smtpTo = temp;
			// An explicit protocol wins, and an invalid one leaves emailProtocol unchanged. With
			// no protocol, the port decides: 587 gives TLS, 465 or 995 gives SSL, and any other
			// port leaves emailProtocol as it was. The port is read just above, so the inference
			// uses the new value.
			if (!Util.isEmpty(temp = e.getAttribute("protocol"))) {
				try {
					emailProtocol = Enums.EmailProtocol.valueOf(temp);
				} catch (Exception ex) {
				}
			} else if (smtpPort == 587)
				emailProtocol = Enums.EmailProtocol.TLS;
			else if (Util.in(Integer.valueOf(smtpPort), Integer.valueOf(465), Integer.valueOf(995)))
				emailProtocol = Enums.EmailProtocol.SSL;
			// Without an "enabled" attribute, SMTP is on whenever a server is known. That server
			// may come from this file or from an earlier read.
			if (!Util.isEmpty(temp = e.getAttribute("enabled")))
				emailMethod = Util.toBoolean(temp) ? Enums.EmailMethod.SMTP : Enums.EmailMethod.NONE;
			else
				emailMethod = Util.isEmpty(smtpServer) ? Enums.EmailMethod.NONE : Enums.EmailMethod.SMTP;
		}

		// Alert Settings
		e = XmlUtil.getChild("alert", root);
		if (e != null) {
			// Starts from a new AlertSettings, so attributes missing here take the new object's
			// values rather than previous ones. The "warnings" section further down writes into
			// this same object and must stay after it.
			alertSettings = new AlertSettings();
			if (!Util.isEmpty(temp = e.getAttribute("historyDays")))
				alertSettings.set("historyDays", Util.toInt(temp));
			if (!Util.isEmpty(temp = e.getAttribute("showHistory")))
				alertSettings.set("showHistory", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("align")))
				alertSettings.set("align", Enums.Align.valueOf(temp));
			if (!Util.isEmpty(temp = e.getAttribute("showButtons")))
				alertSettings.set("showBtns", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("showLabels")))
				alertSettings.set("showLbls", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("showLines")))
				alertSettings.set("showLines", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("showAlert")))
				alertSettings.set("showAlert", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("playSound")))
				alertSettings.set("playSound", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("usePresetSound")))
				alertSettings.set("presetSound", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("soundFile"))) {
				File soundFile = new File(temp);
				if (soundFile.exists())
					alertSettings.set("soundFile", soundFile);
			}
			if (!Util.isEmpty(temp = e.getAttribute("sendEmail")))
				alertSettings.set("sendEmail", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("attachImage")))
				alertSettings.set("attachImage", Util.toBoolean(temp));
		}

		// General Fonts
		e = XmlUtil.getChild("general_fonts", root);
		if (e != null) {
			Element sub = XmlUtil.getChild("tableCellFont", e);
			if (sub != null) {
				Font font = UIUtil.readFont(sub);
				if (!Util.compare(sub, DefaultFonts.getTableCellFont()))
					defaults.AppDefaults.setTableCellFont(font);
			}
			sub = XmlUtil.getChild("tableNewsFont", e);
			if (sub != null) {
				Font font = UIUtil.readFont(sub);
				if (!Util.compare(sub, DefaultFonts.getTableNewsFont()))
					defaults.AppDefaults.setTableNewsFont(font);
			}
			sub = XmlUtil.getChild("groupFont", e);
			if (sub != null) {
				Font font = UIUtil.readFont(sub);
				if (!Util.compare(sub, DefaultFonts.getGroupFont()))
					defaults.AppDefaults.setGroupFont(font);
			}
		}

		// Replay
		e = XmlUtil.getChild("replay", root);
		if (e != null) {
			replaySettings.read(e);
		}

		// Strategy Panel
		e = XmlUtil.getChild("strategy_panel", root);
		if (e != null) {
			strategyPanelSettings.read(e);
		}

		// Time and Sales Settings
		e = XmlUtil.getChild("time_sales", root);
		if (e != null) {
			if (!Util.isEmpty(temp = e.getAttribute("rows")))
				timeSalesSettings.set("rows", Util.toInt(temp));
			if (!Util.isEmpty(temp = e.getAttribute("locked")))
				timeSalesSettings.set("locked", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("grid")))
				timeSalesSettings.set("grid", Util.toBoolean(temp));
			Element sub = XmlUtil.getChild("font", e);
			if (sub != null) {
				Font font = UIUtil.readFont(sub);
				// Stored only when it differs from the default time and sales font.
				if (!Util.compare(font, DefaultFonts.getTimeSalesFont()))
					defaults.AppDefaults.setTimeSalesFont(font);
			}
		}

		// Option Chain Settings
		e = XmlUtil.getChild("option_chain", root);
		if (e != null) {
			if (!Util.isEmpty(temp = e.getAttribute("maxRows")))
				optionChainSettings.set("rows", Util.toInt(temp));
			if (!Util.isEmpty(temp = e.getAttribute("showAllOptions")))
				optionChainSettings.set("allOptions", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("viewType"))) {
				try {
					optionChainSettings.set("viewType", Enums.OptionChainView.valueOf(temp));
				} catch (Exception ex) {
				}
			}
			if (!Util.isEmpty(temp = e.getAttribute("grid")))
				optionChainSettings.set("grid", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("showOrderTicket")))
				optionChainSettings.set("orderTicket", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("showOrderPanel")))
				optionChainSettings.set("orderPanel", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("showQuotePanel")))
				optionChainSettings.set("quotePanel", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("sortDescending")))
				optionChainSettings.set("desc", Util.toBoolean(temp));
			Element sub = XmlUtil.getChild("table_font", e);
			if (sub != null)
				optionChainSettings.set("font", UIUtil.readFont(sub));
			sub = XmlUtil.getChild("call_columns", e);
			if (sub != null) {
				// Columns follow the stored token order. Each token takes the first column with a
				// matching property, and unknown tokens are dropped. An empty element gives an
				// empty list.
				List<TableColumnInfo> columns = new ArrayList<>();
				List<String> tokens = Util.tokenize(XmlUtil.getText(sub), ',');
				for (String token : tokens) {
					for (TableColumnInfo info : Columns.CallPut.ALL_CALL_COLS) {
						if (Util.compare(token, info.getProperty())) {
							columns.add((TableColumnInfo) info.clone());
							break;
						}
					}
				}
				optionChainSettings.set("callColumns", columns);
			}
			sub = XmlUtil.getChild("put_columns", e);
			if (sub != null) {
				List<TableColumnInfo> columns = new ArrayList<>();
				List<String> tokens = Util.tokenize(XmlUtil.getText(sub), ',');
				for (String token : tokens) {
					for (TableColumnInfo info : Columns.CallPut.ALL_PUT_COLS) {
						if (Util.compare(token, info.getProperty())) {
							columns.add((TableColumnInfo) info.clone());
							break;
						}
					}
				}
				optionChainSettings.set("putColumns", columns);
			}
		}

		// Bar Sizes
		e = XmlUtil.getChild("bar_sizes", root);
		if (e != null) {
			// Values in "bar_sizes" are read as minutes.
			List<String> tokens = Util.tokenize(e.getAttribute("values"), ',');
			if (!Util.isEmpty(tokens)) {
				linearBarSizes.clear();
				for (String token : tokens) {
					int i = Util.toInt(token);
					linearBarSizes.add(BarSize.getBarSize(BarSizeType.LINEAR, i));
				}
				Util.sort(linearBarSizes);
			}
		}
		// Values in "linear_bar_sizes" are seconds. When both elements exist, this one replaces
		// the "bar_sizes" result. Multiples of 60 become minute sizes and the rest second sizes:
		// 300 gives 5 minutes, 90 gives 90 seconds. Both lists are sorted after loading.
		e = XmlUtil.getChild("linear_bar_sizes", root);
		if (e != null) {
			List<String> tokens = Util.tokenize(e.getAttribute("values"), ',');
			if (!Util.isEmpty(tokens)) {
				linearBarSizes.clear();
				for (String token : tokens) {
					int i = Util.toInt(token);
					if (i % 60 == 0) // whole minutes
						linearBarSizes.add(BarSize.getBarSize(BarSizeType.LINEAR, i / 60));
					else
						linearBarSizes.add(BarSize.getBarSize(BarSizeType.LINEAR, IntervalType.SECOND, i));
				}
				Util.sort(linearBarSizes);
			}
		}

		// Bar Size Selector
		e = XmlUtil.getChild("bar_size_selector", root);
		if (e != null) {
			// Cleared whenever the element exists, even with no children. Sizes that are not
			// supported are skipped.
			barSizeSelector.clear();
			List<Element> nodes = XmlUtil.getChildren("barSize", e);
			for (Element n : nodes) {
				BarSize size = ThemeManager.readBarSize(n);
				if (!ThemeManager.isSupported(size)) continue;
				barSizeSelector.add(size);
			}
		}

		// SDK Options
		e = XmlUtil.getChild("sdk", root);
		if (e != null) {
			if (!Util.isEmpty(temp = e.getAttribute("logMaxEntries")))
				logMaxEntries = Util.toInt(temp);
			if (!Util.isEmpty(temp = e.getAttribute("logLevel")))
				logLevel = Util.toInt(temp);
			if (!Util.isEmpty(temp = e.getAttribute("autoLoadStudies")))
				chartSettings.set("autoLoadStudies", Util.toBoolean(temp));
		}

		// Read warnings
		e = XmlUtil.getChild("warnings", root);
		// Must run after the "alert" section, which may have replaced alertSettings with a new
		// object.
		if (e != null) {
			if (!Util.isEmpty(temp = e.getAttribute("alertOrder")))
				alertSettings.set("orderWarning", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("alertClearHistory")))
				alertSettings.set("clearHistory", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("alertDeactivate")))
				alertSettings.set("deactivateWarning", Util.toBoolean(temp));
		}

		// Read Default Columns
		e = XmlUtil.getChild("default_columns", root);
		if (e != null) {
			List<Element> nodes = XmlUtil.getChildren("column", e);
			if (!Util.isEmpty(nodes)) {
				// Replaced only when at least one "column" child exists. Unknown ids are dropped,
				// so the result may be an empty list.
				defaultWLColumns = new ArrayList<>();
				for (Element n : nodes) {
					TableColumnInfo info = TableColumnInfo.getTickerColumn(n.getAttribute("id"));
					if (info != null)
						defaultWLColumns.add(info);
				}
			}
		}

		// Compact Mode
		e = XmlUtil.getChild("compact_mode", root);
		if (e != null) {
			setShowGrid(Util.toBoolean(e.getAttribute("showTabs")));
			setShowCrosshair2(Util.toBoolean(e.getAttribute("showPages")));
			setShowTooltips(Util.toBoolean(e.getAttribute("showToolbar")));
			setShowTimeLabels(Util.toBoolean(e.getAttribute("showMenubar")));
			setShowPriceLabels(Util.toBoolean(e.getAttribute("showStatusbar")));
		}

		// After everything...
		scheduleRefresh();
	}
}
