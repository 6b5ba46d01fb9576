/*
 * Keeps the application's preferences in static fields and moves them to and from a saved
 * configuration. loadConfig runs resetToDefaults first and applyDefaults second, so edition and
 * account defaults sit underneath whatever the stored text holds. It then reads the stored text
 * and hands JSON to readJson on a new instance, or hands XML to read2. saveConfig and writeConfig
 * write the text of toJSON, and getNVPs builds the name/value list that describes every setting.
 * fromJSON and read2 both finish with scheduleRefresh, which restarts the auto-save timer from the
 * interval just read. Several toolbar lists share one object, so an in-place edit to one shows in
 * the others.
 */
package com.melsanex.platform.common;

import alerts.AlertSettings2;
import app.drawing.ChartLabelSettings;
import app.drawing.GuideSettings;
import app.orderbook.LadderSettings;
import controls.ColorButton;
import copytrade.CopyTradeAccount;
import crypto.CredentialCipher;
import defaults.AppDefaults;
import hotkeys.HotkeyMap;
import ladder.DomPreferences;
import model.AllowedItem;
import order.OrderSettings;
import settings.GeneralSettings2;
import study.StudyFactory;
import trade.TradePanelSettings;
import com.melsanex.common.Enums.DayOfWeek;
import com.melsanex.common.Enums.TabLocation;
import com.melsanex.common.Scheduler;
import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.common.util.ElementList;
import com.melsanex.common.util.XmlUtil;
import com.melsanex.platform.common.themes.BarTheme;
import com.melsanex.platform.common.themes.ChartTheme;
import com.melsanex.platform.common.themes.CustomBarTheme;
import com.melsanex.platform.common.themes.CustomChartTheme;
import com.melsanex.platform.databean.AlertSettings;
import com.melsanex.platform.databean.ChartSettings;
import com.melsanex.platform.databean.ChartTemplate;
import com.melsanex.platform.databean.Columns;
import com.melsanex.platform.databean.CustomTool;
import com.melsanex.platform.databean.DOMSettings;
import com.melsanex.platform.databean.DegreeDescriptor;
import com.melsanex.platform.databean.DockSettings;
import com.melsanex.platform.databean.EWSettings;
import com.melsanex.platform.databean.GeneralSettings;
import com.melsanex.platform.databean.HarmonicSettings;
import com.melsanex.platform.databean.HistDataSettings;
import com.melsanex.platform.databean.IndicatorHome;
import com.melsanex.platform.databean.IndicatorSettings;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.OptionChainSettings;
import com.melsanex.platform.databean.OrderBookSettings;
import com.melsanex.platform.databean.PageExportSchedule;
import com.melsanex.platform.databean.QuoteSettings;
import com.melsanex.platform.databean.RatioPreset;
import com.melsanex.platform.databean.ReplaySettings;
import com.melsanex.platform.databean.RollSettings;
import com.melsanex.platform.databean.Settings;
import com.melsanex.platform.databean.StrategyPanelSettings;
import com.melsanex.platform.databean.StudyInfo;
import com.melsanex.platform.databean.TSSettings;
import com.melsanex.platform.databean.TableColumnInfo;
import com.melsanex.platform.databean.ToolGroup;
import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarData;
import com.melsanex.platform.sdk.common.Enums.BarSizeType;
import com.melsanex.platform.sdk.common.Enums.IntervalType;
import com.melsanex.platform.sdk.common.FontInfo;
import com.melsanex.platform.service.AccountService;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.concurrent.ScheduledFuture;
import java.util.logging.Level;
import javafx.geometry.Dimension2D;
import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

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

/**
 * Manages all application preferences and settings as well as various global defaults for things like colors, fonts, etc.
 * This class holds every setting in static fields. An instance exists only to expose them as
 * name/value pairs through getNVPs, so all instances read the same state.
 */
public class GlobalSettings implements ConfigSource {
	/**
	 * Last paths used for pack and page import and export, held as plain strings. getNVPs writes
	 * each with namedNvp and fromJSON reads each back with str. The value round-trips as text, and
	 * nothing checks that it still names an existing file.
	 */
	private static String lastPackImport;
	private static String lastPageExport;
	private static String lastPageImport;
	/**
	 * One instance serves the whole run. fromJSON fills it in place, through fromJson for the
	 * current "order" object or through set calls for the older orderDisplay, orderSubmit,
	 * orderNotification and warnings groups. resetToDefaults never reassigns it, so values from an
	 * earlier load stay until a new file overwrites them.
	 */
	private static OrderSettings orderSettings=new OrderSettings();
	/**
	 * Starts null. fromJSON creates it only when the file has a "tradePanel" object and
	 * AccountState.isTradePanelAllowed() holds. getNVPs writes it only when
	 * PlatformFlags.isTradePanelEnabled() is true. Callers must expect null when neither the file
	 * nor the account supplied it.
	 */
	private static TradePanelSettings tradePanelSettings;
	/**
	 * These three keys hold the same strings as MID_KEY, TRIAL_EXPIRES_KEY and LEASE_EXPIRES_KEY
	 * declared further down, so either name looks up the same entry.
	 */
	public static final String MID="mid";
	public static final String TRIAL_EXPIRES="trialExpires";
	public static final String LEASE_EXPIRES="leaseExpires";
	public static boolean loaded=false;
	/**
	 * Limit kept for automatic backups. getNVPs and fromJSON both use 20 when the key is missing,
	 * matching this initializer. resetToDefaults does not reassign it.
	 */
	private static int autoBackupMax=20;
	/**
	 * Written and read with true as the fallback, matching this initializer. resetToDefaults
	 * leaves it alone, so after start-up only a loaded file or the field's code path changes it.
	 */
	private static boolean backupOnShutdown=true;
	/**
	 * Stored in the "warnings" group as the trial warning flag, the only key getNVPs puts in that
	 * group. fromJSON assigns it whenever that group is present and otherwise keeps the current
	 * value.
	 */
	private static boolean cqgTrialWarning=false;
	/** The login notice is shown until the user asks not to see it again. */
	private static boolean showLoginNotice=true;
	public static boolean isShowLoginNotice() { return showLoginNotice; }
	public static void setShowLoginNotice(boolean show) { showLoginNotice = show; }

	/**
	 * Tests the edition flags in a fixed order and returns on the first that holds. The three
	 * PlatformFlags editions therefore win over the three AppDefaults editions if more than one
	 * were ever set. With none set, the generic name at the end is returned.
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

	public static String getCopyrightKey() {
		if(PlatformFlags.isChartsEdition()) return("LBL_COPYRIGHT_ITG");
		if(AppDefaults.isDomEdition()) return("LBL_COPYRIGHT_DOM");
		if(AppDefaults.isBrokerEdition()) return("LBL_COPYRIGHT_EDGEX");
		if(AppDefaults.isTraderEdition()) return("LBL_COPYRIGHT_SIGMA");
		return("LBL_COPYRIGHT");
	}

	/**
	 * Builds the flat list of name/value entries that describes every setting, in the order they
	 * are added. Simple values come first, then nested groups made with nvpGroup and namedNvp,
	 * then whole settings objects. Some groups are added only when they hold data: rollSettings,
	 * importExport, saveImage, tradePanel, linearBarSizes and copyTradeAccounts. fromJSON must
	 * therefore treat each of those keys as optional. The result is a raw List whose items are
	 * whatever nvp, namedNvp, textNvp, mapNvp and listNvp return.
	 */
	@Override
	public List getNVPs() {
		// Entries that do not apply go in as empty strings instead of being left out.
		// useCommonMapping becomes "" when the edition lacks common mapping, and vaMethod becomes
		// "" when it equals STANDARD. The list thus keeps a slot for those settings even when the
		// slot is blank.
		List items = Util.list(
				nvp("filterBadTicks", filterBadTicks),
				nvp("confirmExit", confirmExit),
				nvp("newsInBrowser", newsInBrowser, false),
				nvp("linkStackedCharts", linkStackedCharts),
				nvp("clock24", clock24),
				nvp("quoteBoardMode", quoteBoardColorMode, Enums.QuoteBoardColorMode.LAST_PRICE),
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
				vaMethod==Enums.VAMethod.STANDARD?"":nvp("vaMethod", vaMethod),
				nvp("uiUpdateInterval", uiUpdateInterval, 200),
				nvp("tableEvenRowColor", backgroundColor),
				nvp("tableOddRowColor", backgroundColor2),
				nvp("useDefaultTableColors", animated),
				nvp("dockActiveChartColor", dockActiveChartColor),
				nvp("useDefaultDockColors", useDefaultDockColors),
				nvp("dockActiveColor", dockActiveColor),
				nvp("useDefaultActiveColor", useDefaultActiveColor),
				nvp("dockSize", dockSize, new Dimension2D(800, 600)),
				nvp("rithmicMBO", rithmicMBO),
				nvp("rithmicMapDelayed", rithmicMapDelayed, false),
				nvp("cqgMBO", cqgMBO)

		);
		// Appended separately to the same list; these are per-data-feed polling and tick options.
		// The 5 passed with googlePollInterval is the value resetToDefaults assigns and the value
		// fromJSON falls back on.
		Util.add(items,
				nvp("googlePollInterval", googlePollInterval, 5),
				nvp("iqOddLotTicks", iqOddLotTicks, false),
				nvp("iqFilterNTRF", iqFilterNTRF, false),
				nvp("ibGoogleExtData", ibGoogleExtData),
				nvp("ibTickDataEnabled", ibTickDataEnabled),
				nvp("FXCMPollInterval", fxcmPollInterval, 500),
				nvp("oauthBrowserLogin", oauthBrowserLogin),
				nvp("useForwardContracts", useForwardContracts)
		);
		// The general and historical-data settings go in as whole objects. fromJSON replaces each
		// with a new instance when its key is present.
		items.add(nvp("general", generalSettings));
		items.add(nvp("histData", histDataSettings));
		// The roll settings are written only when they differ from a freshly built default map, so
		// a user who never changed them gets no rollSettings key at all. fromJSON relies on that.
		// Without the key it leaves rollSettingsMap as resetToDefaults built it. With the key it
		// reloads the saved symbols and then adds every default symbol the file lacks.
		if(!Util.compare(rollSettingsMap, createDefaultRollSettings())) {
			JSONObject js = new JSONObject();
			// Each key is an instrument base symbol and each value the RollSettings object stored
			// for it.
			for(String key : (Set<String>) rollSettingsMap.keySet())
				js.put(key, rollSettingsMap.get(key));
			items.add(nvp("rollSettings", js));
		}
		items.add(nvp("dock", dockSettings));
		// The backup group holds just one flag, deleteExisting, with false as its default.
		// fromJSON reads it back from the "backup" object.
		items.add(namedNvp("backup", nvpGroup(nvp("deleteExisting", deleteExistingBackup, false))));

		// This one list object is filled with the chart link entries here. It is later cleared and
		// refilled for the import/export map, the save-image map and the default ratio presets.
		List links = Util.list();
		// Only links whose type is not null are written. Each becomes a small group of the link
		// and its type, which fromJSON turns back into a linkMap entry with ChartLink.fromString
		// and LinkType.valueOf.
		for(Enums.ChartLink link : (Set<Enums.ChartLink>) linkMap.keySet()) {
			if(linkMap.get(link) != null)
				links.add(nvpGroup(nvp("link", link), nvp("type", linkMap.get(link))));
		}
		// The link group combines the default link type, the useDefault flag and the per-link map.
		// fromJSON clears linkMap before reading the map, so the file's list replaces what was
		// there.
		items.add(namedNvp("link", nvpGroup(nvp("defaultType", linkType, Enums.LinkType.INSTRUMENT), nvp("useDefault", enableLinking), nvp("map", links))));
		// The wheel action defaults passed here are TIME_SHIFT, BAR_WIDTH and VERTICAL_SPACE. They
		// mirror the initializers of primaryWheelAction, secondaryWheelAction and tertiaryWheelAction.
		items.add(namedNvp("mouse", nvpGroup(nvp("enabled",mouseEnabled), nvp("invert",invertWheel,false), nvp("invertAlt",invertAltWheel,false), nvp("invertShift",invertShiftWheel,false),
				nvp("wheelAction",primaryWheelAction,Enums.WheelAction.TIME_SHIFT), nvp("altWheelAction",secondaryWheelAction,Enums.WheelAction.BAR_WIDTH), nvp("shiftWheelAction",tertiaryWheelAction,Enums.WheelAction.VERTICAL_SPACE))));

		// The order settings go in as the object toJson returns. When fromJSON finds an "order"
		// key it takes the newer path through orderSettings.fromJson and skips the older per-group
		// keys.
		items.add(nvp("order", orderSettings.toJson()));
		// Trade history options are grouped under one key. The three defaults passed here are
		// ENTRY_EXIT, SMALL and false for price, the same values fromJSON falls back on when a key
		// is missing.
		items.add(namedNvp("tradeHistory", nvpGroup(nvp("displayMode", tradeHistoryDisplay, Enums.TradeHistoryDisplay.ENTRY_EXIT), nvp("size", tradeHistorySize, Enums.Size.SMALL), nvp("quantity", tradeHistoryQuantity), nvp("price",tradeHistoryPrice,false), nvp("pl",tradeHistoryPl), nvp("pips", tradeHistoryPips), nvp("hover",tradeHistoryHover), nvp("lines",tradeHistoryLines), nvp("indicators",tradeHistoryIndicators), nvp("labels",tradeHistoryLabels))));

		// Written only when a default import/export folder is set or at least one instrument has
		// its own folder. Entries whose instrument or folder is null are skipped, so fromJSON
		// never sees them.
		if(importExportDir != null || !Util.isEmpty(importExportDirs)) {
			links.clear();
			for(MWInstrument instr : (Set<MWInstrument>) importExportDirs.keySet()) {
				if(instr != null && importExportDirs.get(instr) != null)
					links.add(nvpGroup(nvp("instr", instr), nvp("dir", (File) importExportDirs.get(instr))));
			}
			items.add(namedNvp("importExport", nvpGroup(nvp("dir", importExportDir), nvp("map", links))));
		}
		// Same rule as the import/export group above, applied to the folders where chart images
		// are saved. The group appears only when there is a default folder or a per-instrument
		// entry, and null keys or values are left out.
		if(saveImageDir != null || !Util.isEmpty(saveImageDirs)) {
			links.clear();
			for(MWInstrument instr : (Set<MWInstrument>) saveImageDirs.keySet()) {
				if(instr != null && saveImageDirs.get(instr) != null)
					links.add(nvpGroup(nvp("instr", instr), nvp("dir", (File) saveImageDirs.get(instr))));
			}
			items.add(namedNvp("saveImage", nvpGroup(nvp("dir", saveImageDir), nvp("map", links))));
		}
		// The save-image name map is written every time, even when empty. fromJSON replaces
		// saveImageNames with a new map only when the file has this key.
		items.add(mapNvp("saveImageName", saveImageNames));
		// Only the ticker tape font is written in the fonts group, with
		// DefaultFonts.getTickerTapeFont() passed as its default. fromJSON reads many other font
		// keys from that group if present, but none of them are produced here.
		items.add(namedNvp("fonts", nvpGroup(nvp("tickerTapeFont", tickerTapeFont , DefaultFonts.getTickerTapeFont()))));

		// The default template name goes through textNvp, while the flags use nvp. fromJSON reads
		// the name back with str("default") and the title with TemplateTitle.valueOf, falling back
		// to NAME_ONLY.
		items.add(namedNvp("templates", nvpGroup(
				textNvp("default", defaultTemplate),
				nvp("useDefault", useDefaultTemplate, false),
				nvp("useDefaultScanner", useDefaultScanner, false),
				nvp("overwriteStudies", overwriteStudies),
				nvp("link", linkTemplates),
				nvp("confirmOverwriteStudies", confirmOverwriteStudies),
				nvp("title", templateTitle, Enums.TemplateTitle.NAME_ONLY))));

		// Chart and guide settings go in whole. fromJSON reads a guide both from inside "chart"
		// and from this top-level key, and reads the top-level one last.
		items.add(nvp("chart", chartSettings));
		items.add(nvp("guide", guideSettings));
		// Watermark group. The defaults passed (false, 0.75f, BOTTOM_LEFT and ALL) are the values
		// fromJSON uses when a key is missing and the values resetToDefaults assigns.
		items.add(namedNvp("watermark", nvpGroup(nvp("enabled",watermarkEnabled,false), nvp("file", watermarkFile), nvp("alpha",watermarkAlpha,0.75f), nvp("location", watermarkLocation, Enums.Location.BOTTOM_LEFT),
				nvp("insets", watermarkInsets), nvp("display", watermarkDisplay, Enums.WatermarkDisplay.ALL))));

		// verticalResize is passed false as its default, matching its initializer.
		List ratioList = Util.list(nvp("toolShowSrcLine", toolShowSrcLine), nvp("toolShowRange", toolShowRange), nvp("verticalResize", verticalResize, false));
		links.clear();
		// Walks the built-in ratio preset map and writes only the components whose preset name is
		// not empty, each as a type/preset pair. fromJSON puts each pair back into
		// RatioPreset.getDefaults().
		for(Enums.RatioComponent comp : (Set<Enums.RatioComponent>) RatioPreset.getDefaults().keySet()) {
			String preset = (String) RatioPreset.getDefaults().get(comp);
			if(Util.isEmpty(preset))
				continue;
			links.add(nvpGroup(nvp("type", comp), textNvp("preset",preset)));
		}
		ratioList.add(nvp("defaultPresets", links));
		// User-defined presets are written whole. On reading, fromJSON registers each one again
		// unless RatioPreset.isReserved reports its name as taken.
		ratioList.add(nvp("ratioPresets", RatioPreset.getUserDefined()));
		items.add(namedNvp("ratios", nvpGroup(ratioList)));

		items.add(nvp("elliottWave", elliottWaveSettings));
		items.add(nvp("harmonic", harmonicSettings));
		items.add(nvp("quote", quoteSettings));

		// Writes one entry per toolbar: its name, whether it is shown, and its action list. The
		// last argument pairs each bar with the same list fromJSON passes to filterAllowedItems as
		// that bar's fallback: allStudies for TOP and BOTTOM, builtInStudies for TOP2, LEFT and
		// RIGHT, and defaultStudies for BS_SELECTOR.
		List toolbars = Util.list();
		toolbars.add(nvpGroup(namedNvp("name", "TOP"),  nvp("enabled", isTopToolbarEnabled()), nvp("actions", getTopToolbarActions(), getAllStudies())));
		toolbars.add(nvpGroup(namedNvp("name", "TOP2"), nvp("enabled", isTop2ToolbarEnabled()), nvp("actions", getTop2ToolbarActions(), getBuiltInStudies())));
		toolbars.add(nvpGroup(namedNvp("name", "BOTTOM"),   nvp("enabled", isBottomToolbarEnabled()),nvp("actions", getBottomToolbarActions(), getAllStudies())));
		toolbars.add(nvpGroup(namedNvp("name", "LEFT"), nvp("enabled", isLeftToolbarEnabled()), nvp("actions", getLeftToolbarActions(), getBuiltInStudies())));
		toolbars.add(nvpGroup(namedNvp("name", "RIGHT"),    nvp("enabled", isRightToolbarEnabled()), nvp("actions", getRightToolbarActions(), getBuiltInStudies())));
		toolbars.add(nvpGroup(namedNvp("name", "BS_SELECTOR"),  nvp("enabled", isBsSelectorEnabled()), nvp("actions", getBsSelectorActions(), getDefaultStudies())));
		items.add(nvp("toolbars", toolbars));

		// Sound assignments come from SoundManager rather than this class. fromJSON hands them
		// back through SoundManager.getInstance().fromJSON.
		items.add(nvp("sounds", SoundManager.getSounds()));

		items.add(nvp("recentColors", ColorButton.getRecentColors()));
		items.add(nvp("recentStudies", recentStudies));
		items.add(nvp("recentStrategies", recentStrategies));
		// recentFiles is written under the recentSounds key. fromJSON reads that key back into
		// recentFiles, keeping only paths that still exist.
		items.add(nvp("recentSounds", recentFiles));

		items.add(nvp("recentEmails", recentEmails));

		items.add(nvp("recentFlags", recentFlags));

		items.add(namedNvp("quickSearch", nvpGroup(
				nvp("all",quickSearchAll),
				nvp("autoComplete",quickSearchAutoComplete),
				nvp("instruments",quickSearchInstruments))));
		items.add(namedNvp("tickerTape", nvpGroup(
				nvp("speed",speed,Enums.Speed.MEDIUM),
				nvp("enabled",tickerTapeEnabled,false),
				nvp("changePer",tickerTapeChangePer),
				nvp("change",tickerTapeChange,false),
				nvp("instruments",tickerTapeInstruments))));

		// String fields in the smtp group go through namedNvp. The port passes 25 as its default,
		// which is also fromJSON's fallback and the value resetToDefaults assigns.
		items.add(namedNvp("smtp", nvpGroup(
				nvp("method", emailMethod),
				namedNvp("server", smtpServer),
				nvp("protocol",emailProtocol),
				nvp("port",smtpPort, 25),
				namedNvp("username", smtpUsername),
				namedNvp("password", smtpPassword),
				namedNvp("from", smtpFrom),
				namedNvp("to", smtpTo))));

		// Each panel's settings object goes in whole under its own key. fromJSON rebuilds each one
		// only when its key is present.
		items.add(nvp("alert", alertSettings));
		items.add(nvp("replay", replaySettings));
		items.add(nvp("strategyPanel", strategyPanelSettings));
		// The DOM and order book settings go in through toJson. fromJSON tells this form from an
		// older one by whether the object has a "version" key.
		items.add(nvp("dom", domSettings.toJson()));
		items.add(nvp("orderBook", orderBookSettings.toJson()));
		if (PlatformFlags.isTradePanelEnabled())
			items.add(nvp("tradePanel", tradePanelSettings));
		items.add(nvp("timeSales", timeSalesSettings));
		items.add(nvp("optionChain", optionChainSettings));
		items.add(nvp("alertHist", alertHistSettings));
		// The custom linear bar sizes are written only when they differ from the built-in barSizes
		// list. An empty custom list means "use barSizes" to getVisibleBarSizesCopy,
		// getAvailableBarSizes and getDefaultBarSizes.
		if(!Util.compare(barSizes, linearBarSizes))
			items.add(nvp("linearBarSizes", linearBarSizes));
		// The selector is always written, even when empty, and fromJSON rebuilds it from this key
		// on every call.
		items.add(nvp("barSizeSelector", barSizeSelector));

		// The SDK group passes 4000 as the log entry default, matching logMaxEntries, and 15
		// for logLevel.
		items.add(namedNvp("sdk", nvpGroup(nvp("logMaxEntries", logMaxEntries, 4000), nvp("logLevel", logLevel, 15))));
		// Only the trial warning flag goes in this group. fromJSON also accepts alertOrder,
		// alertClearHistory and alertDeactivate here, and clientOCO, clientAttach and clientMIT
		// for older files.
		items.add(namedNvp("warnings", nvpGroup(
				nvp("cqgTrial", cqgTrialWarning)
		)));
		items.add(nvp("defaultWLColumns", defaultWLColumns));
		// Each compact-mode part is written with false as its default, matching resetToDefaults
		// and fromJSON's fallbacks.
		items.add(namedNvp("compactMode", nvpGroup(
				nvp("tabs", compactTabs, false),
				nvp("pages",compactPages,false),
				nvp("toolbar",compactToolbar,false),
				nvp("menubar",compactMenubar,false),
				nvp("statusBar",compactStatusBar,false)
		)));

		// Custom tools and tool groups are written as lists even when empty. fromJSON clears both
		// lists before reading them back, so an empty list in the file empties them.
		items.add(listNvp("customTools", customTools));
		items.add(listNvp("toolGroups", toolGroups));
		// Copy-trade accounts are written only when there is at least one. copyTradeNvp turns each
		// account's map into a JSONObject, and fromJSON rebuilds each account with
		// CopyTradeAccount.fromMap.
		if(!copyTradeAccounts.isEmpty()) {
			ArrayList saccts = new ArrayList();
			for(CopyTradeAccount acct : (List<CopyTradeAccount>) copyTradeAccounts)
				saccts.add(copyTradeNvp((Map) acct.toMap()));
			items.add(nvp("copyTradeAccounts", saccts));
		}

		return items;
	}

  public static boolean configLoaded = false;
  static boolean autoSaveScheduled = false;

  /**
   * Applies a parsed JSON configuration to the static fields. Top-level scalars are assigned on
   * every call, so a missing key gets the fallback passed to is or getInt rather than keeping the
   * old value. Nested groups are applied only when present. Older layouts are migrated on the way
   * in: the volume keys, tickCharts, orderDisplay and its sibling groups, buySellBox, gartley and
   * contContracts. Block order matters, because several later blocks replace a settings object
   * that an earlier block wrote into.
   */
  @Override
  public void fromJSON(JSONObject obj) {
    // The one-argument form of is reads a flag with no fallback given here. The two-argument form,
    // as on the next line, names the value used when the key is missing.
    confirmExit = obj.is("confirmExit");
    newsInBrowser = obj.is("newsInBrowser", false);
    linkStackedCharts = obj.is("linkStackedCharts");
    filterBadTicks = obj.is("filterBadTicks");
    plLastPrice = obj.is("plLastPrice");
    changeUseSettle = obj.is("changeUseSettle");
    // A vaMethod that is missing or not a known enum name leaves the current value. quoteBoardMode
    // below differs: it resets to LAST_PRICE when missing, but still keeps the old value on an
    // unknown name.
    if(obj.has("vaMethod")) {
      try {
        vaMethod = Enums.VAMethod.valueOf(obj.str("vaMethod"));
      }
      catch(Exception ignore) {}
    }
    // This write and the other writes into histDataSettings above the histData block
    // (dataImportDir, the tickCharts values and the dataExport values) go into the object that
    // exists now. If the file also has a "histData" object, that block replaces histDataSettings
    // with a new instance and carries over only backFillURL. These values therefore survive only
    // for files without histData.
    histDataSettings.set("backFillEnabled", obj.is("backFillEnabled", true));
    clock24 = obj.is("clock24");
    if(obj.has("quoteBoardMode")) {
      try {
        quoteBoardColorMode = Enums.QuoteBoardColorMode.valueOf(obj.str("quoteBoardMode"));
      }
      catch(Exception ignore) {}
    }
    else
      quoteBoardColorMode = Enums.QuoteBoardColorMode.LAST_PRICE;
    // The interval is in seconds. scheduleRefresh multiplies it by 1000, so the fallback of 300
    // becomes a 300000 ms delay.
    autoSave = obj.is("autoSave", false);
    autoSaveInterval = obj.getInt("autoSaveInterval", 300);
    // Older files kept the volume flags at top level. They are moved into chartSettings only when
    // present, so a file without them leaves the chart settings as they are.
    if(obj.has("volume"))
      chartSettings.set("showVolume", obj.is("volume"));
    if(obj.has("overlayVolume"))
      chartSettings.set("overlayVolume", obj.is("overlayVolume"));
    // Assigned directly, not through setUseCommonMapping, so the per-instrument analysis directory
    // caches that the setter clears are left as they are. On editions without common mapping the
    // field keeps its current value.
    if(AppDefaults.supportsCommonMapping())
      useCommonMapping = obj.is("useCommonMapping", false);

    tickHistoryLimit = obj.getInt("tickHistoryLimit", 2000);
    domHistoryLimit = obj.getInt("domHistoryLimit", 5000);
    domSnapshotInterval = obj.getInt("domSnapshotInterval", 500);
    // getFile turns each stored path back into a File without checking that it exists. getLastDir
    // later falls back to the home directory when lastDir is missing on disk.
    soundDir = obj.getFile("soundDir");
    backupDir = obj.getFile("backupDir");
    lastDir = obj.getFile("lastDir");
    // These four strings are assigned on every call, so a file without them leaves each field
    // holding whatever str returns for a missing key.
    lastPackExport = obj.str("lastPackExport");
    lastPackImport = obj.str("lastPackImport");
    lastPageExport = obj.str("lastPageExport");
    lastPageImport = obj.str("lastPageImport");
    // The existing PageExportSchedule is updated in place rather than replaced, and only when the
    // key is present.
    if(obj.has("pageExportSchedule"))
      pageExportSchedule.fromJSON(obj.obj("pageExportSchedule"));
    histDataSettings.set("dataImportDir", obj.getFile("dataImportDir"));
    maxJournalEntries = obj.getInt("maxJournalEntries", 2000);
    maxAlertHistory = obj.getInt("maxAlertHistory", 2000);
    maxTradeHistory = obj.getInt("maxTradeHistory", 2000);
    // autoBackup has no fallback given, while backupOnShutdown falls back to true. backupInterval
    // falls back to -1, which is also its initializer and the value resetToDefaults assigns.
    autoBackup = obj.is("autoBackup");
    backupOnShutdown = obj.is("backupOnShutdown", true);
    backupInterval = obj.getInt("backupInterval", -1);
    backupDirectory = obj.getFile("backupFolder");
    autoBackupMax = obj.getInt("autoBackupMax", 20);
    // The UI refresh interval falls back to 200, the value resetToDefaults also assigns.
    uiUpdateInterval = obj.getInt("uiUpdateInterval", 200);
    rithmicMBO = obj.is("rithmicMBO");
    rithmicMapDelayed = obj.is("rithmicMapDelayed", false);
    cqgMBO = obj.is("cqgMBO");

    // The useDefaultTableColors key is held in the field named animated. getNVPs writes that same
    // field back under the same key, so the round trip matches.
    backgroundColor = obj.getColor("tableEvenRowColor");
    backgroundColor2 = obj.getColor("tableOddRowColor");
    animated = obj.is("useDefaultTableColors", true);
    dockActiveChartColor = obj.getColor("dockActiveChartColor");
    useDefaultDockColors = obj.is("useDefaultDockColors", true);
    dockActiveColor = obj.getColor("dockActiveColor");
    useDefaultActiveColor = obj.is("useDefaultActiveColor", true);

    // The dock size is read only when present, so a file without it keeps the current size, 800 by
    // 600 after resetToDefaults.
    if (obj.has("dockSize"))
      dockSize = obj.getDimension2D("dockSize");

    // Neither flag has a fallback given here; both start true after resetToDefaults.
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
    // Older files kept tick, range, renko and point-and-figure intervals in a tickCharts object.
    // Each is copied into histDataSettings with a fixed fallback, for example 10 for tickInterval,
    // 100 for volumeInterval and 8 for hrenkoReverseInterval. Some keys are renamed on the way:
    // hRenkoInterval becomes hrenkoInterval, useMinuteBarsForTickCharts becomes useHistorical, and
    // restartTickBarsDaily becomes restartDaily.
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
      // rangeOutline is the one tickCharts value that belongs to the chart settings, and it is
      // moved only when present.
      if(ticks.has("rangeOutline"))
        chartSettings.set("rangeOutline", ticks.is("rangeOutline"));
    }

    // The dock settings object is replaced whole by one built from the file. Without the key, the
    // current object is kept.
    JSONObject dockObj = obj.obj("dock");
    if (dockObj != null)
      dockSettings = new DockSettings(dockObj);

    // Only deleteExisting lives in the backup group; without the group the flag keeps its value.
    JSONObject bObj = obj.obj("backup");
    if (bObj != null) {
      deleteExistingBackup = bObj.is("deleteExisting", false);
    }

    // Chart Linking
    JSONObject lnk = obj.obj("link");
    if (lnk != null) {
      // The default link type falls back to INSTRUMENT when the key is missing, and the useDefault
      // flag is read with no fallback given.
      linkType = lnk.has("defaultType") ? Enums.LinkType.valueOf(lnk.str("defaultType")) : Enums.LinkType.INSTRUMENT;
      enableLinking = lnk.is("useDefault");
      // The map is emptied before reading, so the file's list replaces any links set before. An
      // entry that fails to parse is printed and skipped, while the others are kept.
      linkMap.clear();
      for(JSONObject child : lnk.getObjList("map")) {
        try {
          linkMap.put(Enums.ChartLink.fromString(child.str("link")), Enums.LinkType.valueOf(child.str("type")));
        }
        catch(Exception ex) {
          ex.printStackTrace();
        }
      }
      // linkMinRestore was once stored in the link group; it is moved into chartSettings when
      // present.
      if(lnk.has("linkMinRestore"))
        chartSettings.set("linkMinRestore", lnk.is("linkMinRestore"));
    }

    // Mouse
    JSONObject msObj = obj.obj("mouse");
    // Inside the mouse group, every flag and wheel action is assigned on each read. The three
    // wheel actions fall back to TIME_SHIFT, BAR_WIDTH and VERTICAL_SPACE. Without the group, the
    // current mouse settings stay.
    if (msObj != null) {
      mouseEnabled = msObj.is("enabled");
      invertWheel = msObj.is("invert", false);
      invertAltWheel = msObj.is("invertAlt", false);
      invertShiftWheel = msObj.is("invertShift", false);
      primaryWheelAction = msObj.has("wheelAction") ? Enums.WheelAction.valueOf(msObj.str("wheelAction")) : Enums.WheelAction.TIME_SHIFT;
      secondaryWheelAction = msObj.has("altWheelAction") ? Enums.WheelAction.valueOf(msObj.str("altWheelAction")) : Enums.WheelAction.BAR_WIDTH;
      tertiaryWheelAction = msObj.has("shiftWheelAction") ? Enums.WheelAction.valueOf(msObj.str("shiftWheelAction")) : Enums.WheelAction.VERTICAL_SPACE;
    }

    JSONObject order = obj.obj("order");
    // A present "order" object is the newer form and is applied through orderSettings.fromJson.
    // The else branch maps the older groups onto the same orderSettings one key at a time.
    if (order != null) {
      orderSettings.fromJson(order.toMap());
    }
    else { // Old style
      if (obj.has("orderDisplay")) {
        JSONObject orderDisplay = obj.obj("orderDisplay");
        // Each older display key is applied only when present. The align value is wrapped in a
        // SettingValue, while the boolean keys are passed directly.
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
        // Each click and modifier mapping has its own fallback when missing: DOUBLE_CLICK for
        // submitting, and LIMIT, MARKET, STOP and NONE for no modifier, Shift, Ctrl and
        // Ctrl+Shift.
        orderSettings.set("submitOrder", new setting.SettingValue(orderSubmit.has("submitOrder") ? Enums.MouseClick.valueOf(orderSubmit.str("submitOrder")) : Enums.MouseClick.DOUBLE_CLICK));
        orderSettings.set("paNoKey", new setting.SettingValue(orderSubmit.has("paNoModifier") ? Enums.OrderCombo.valueOf(orderSubmit.str("paNoModifier")) : Enums.OrderCombo.LIMIT));
        orderSettings.set("paShift", new setting.SettingValue(orderSubmit.has("paShiftModifier") ? Enums.OrderCombo.valueOf(orderSubmit.str("paShiftModifier")) : Enums.OrderCombo.MARKET));
        orderSettings.set("paCtrl", new setting.SettingValue(orderSubmit.has("paCtrlModifier") ? Enums.OrderCombo.valueOf(orderSubmit.str("paCtrlModifier")) : Enums.OrderCombo.STOP));
        orderSettings.set("paCtrlShift", new setting.SettingValue(orderSubmit.has("paCtrlShiftModifier") ? Enums.OrderCombo.valueOf(orderSubmit.str("paCtrlShiftModifier")) : Enums.OrderCombo.NONE));
      }
      JSONObject orderNotification = obj.obj("orderNotification");
      if (orderNotification != null) {
        // confirmClosePosition is also set from orderSubmit above. When both groups are present,
        // this later value is the one kept.
        orderSettings.set("confirmClosePosition", orderNotification.is("confirmClosePosition"));
        orderSettings.set("sendEmailOnFill", orderNotification.is("emailOnFilled", false));
        orderSettings.set("sendEmailOnReject", orderNotification.is("emailOnRejected", false));
      }

      // Order client warnings
      JSONObject cw = obj.obj("warnings");
      // In older files the warnings group also held client-side order warnings. The same group is
      // read again near the end of fromJSON for the alert warnings and the trial warning.
      if (cw != null) {
        orderSettings.set("ocoWarning", cw.is("clientOCO"));
        orderSettings.set("attachWarning", cw.is("clientAttach"));
        orderSettings.set("mitWarning", cw.is("clientMIT"));
      }
    }

    JSONObject thist = obj.obj("tradeHistory");
    // All trade history fields are assigned when the group is present. The two enum fields fall
    // back to ENTRY_EXIT and SMALL, price falls back to false, and the remaining flags are read
    // with no fallback given here.
    if (thist != null) {
      tradeHistoryDisplay = thist.has("displayMode") ? Enums.TradeHistoryDisplay.valueOf(thist.str("displayMode")) : Enums.TradeHistoryDisplay.ENTRY_EXIT;
      tradeHistorySize = thist.has("size") ? Enums.Size.valueOf(thist.str("size")) : Enums.Size.SMALL;
      tradeHistoryQuantity = thist.is("quantity");
      tradeHistoryPrice = thist.is("price", false);
      tradeHistoryPl = thist.is("pl");
      tradeHistoryPips = thist.is("pips");
      tradeHistoryHover = thist.is("hover");
      tradeHistoryLines = thist.is("lines");
      tradeHistoryIndicators = thist.is("indicators");
      tradeHistoryLabels = thist.is("labels");
    }

    JSONObject importExport = obj.obj("importExport");
    // The folder map is cleared and rebuilt. An entry whose instrument key no longer resolves is
    // put under a null key, each such entry overwriting the last, and that single null entry is
    // then removed. For example, two entries for unknown instruments leave nothing behind, while
    // entries for known instruments are kept.
    if (importExport != null) {
      importExportDir = importExport.getFile("dir");
      importExportDirs.clear();
      for(JSONObject child : importExport.getObjList("map"))
        importExportDirs.put(parseInstrumentKey(child, "instr"), child.getFile("dir"));

      importExportDirs.remove(null); // just in case
    }

    // Data export settings live in histDataSettings. deBarData becomes null when barData is
    // missing, while deFormat falls back to CSV1, deBarSize to 1 and deBarCount to 500.
    JSONObject dataExport = obj.obj("dataExport");
    if (dataExport != null) {
      histDataSettings.set("dataExportDir", dataExport.getFile("dir"));
      histDataSettings.set("deBarSize", dataExport.getInt("barSize", 1));
      histDataSettings.set("deBarCount", dataExport.getInt("barCount", 500));
      histDataSettings.set("deBarData", dataExport.has("barData") ? BarData.valueOf(dataExport.str("barData")) : null);
      histDataSettings.set("deFormat", dataExport.has("format") ? Enums.DataFormat.valueOf(dataExport.str("format")) : Enums.DataFormat.CSV1);
      // The per-instrument export map is fetched from histDataSettings and edited in place, with
      // the same null-key cleanup as the import/export map above.
      Map map = (Map)histDataSettings.get("dataExportMap");
      map.clear();
      for(JSONObject child : dataExport.getObjList("map"))
        map.put(parseInstrumentKey(child, "instr"), child.getFile("dir"));

      map.remove(null);
    }

    // Image folders follow the import/export pattern: the map is cleared and rebuilt, and a null
    // key left by unknown instruments is removed at the end.
    JSONObject saveImage = obj.obj("saveImage");
    if (saveImage != null) {
      saveImageDir = saveImage.getFile("dir");
      saveImageDirs.clear();
      for(JSONObject child : saveImage.getObjList("map"))
        saveImageDirs.put(parseInstrumentKey(child, "instr"), child.getFile("dir"));

      saveImageDirs.remove(null); // just in case
    }
    // The name templates are copied key by key into a fresh map that then replaces saveImageNames,
    // so keys absent from the file are dropped. Without the key, the current map stays.
    if (obj.has("saveImageName")) {
      Map<String, String> nameTemplates = new HashMap<>();
      JSONObject jobj = obj.obj("saveImageName");
      for(String key : jobj.keySet())
        nameTemplates.put(key, jobj.str(key));
      saveImageNames = nameTemplates;
    }

    JSONObject fonts = obj.obj("fonts");
    // Each font in the group is passed to AppDefaults only when its key is present. tickerTapeFont
    // is the exception: it is assigned whenever the group exists, to whatever getFont returns for
    // it.
    if (fonts != null) {
      if(fonts.has("watchList"))
        AppDefaults.setWatchListFont(fonts.getFont("watchList"));
      if(fonts.has("tableNews"))
        AppDefaults.setTableNewsFont(fonts.getFont("tableNews"));
      if(fonts.has("group"))
        AppDefaults.setGroupFont(fonts.getFont("group"));
      if(fonts.has("verticalAxisFont"))
        AppDefaults.setVerticalAxisFont(fonts.getFont("verticalAxisFont"));
      if(fonts.has("indicatorFont"))
        AppDefaults.setIndicatorFont(fonts.getFont("indicatorFont"));
      if(fonts.has("ratioLabelFont"))
        AppDefaults.setRatioLabelFont(fonts.getFont("ratioLabelFont"));
      if(fonts.has("commentFont"))
        AppDefaults.setCommentFont(fonts.getFont("commentFont"));
      if(fonts.has("infoLabelFont"))
        AppDefaults.setInfoLabelFont(fonts.getFont("infoLabelFont"));
      if(fonts.has("timeAxisFont"))
        AppDefaults.setTimeAxisFont(fonts.getFont("timeAxisFont"));
      if(fonts.has("birdsEyeFont"))
        AppDefaults.setBirdsEyeFont(fonts.getFont("birdsEyeFont"));
      if(fonts.has("chartTitleFont"))
        AppDefaults.setChartTitleFont(fonts.getFont("chartTitleFont"));
      if(fonts.has("chartLabelFont"))
        AppDefaults.setChartLabelFont(fonts.getFont("chartLabelFont"));
      if(fonts.has("studyLabelFont"))
        AppDefaults.setStudyLabelFont(fonts.getFont("studyLabelFont"));
      if(fonts.has("legendFont"))
        AppDefaults.setLegendFont(fonts.getFont("legendFont"));
      if(fonts.has("histLabelFont"))
        AppDefaults.setHistLabelFont(fonts.getFont("histLabelFont"));
      if(fonts.has("histInfoFont"))
        AppDefaults.setHistInfoFont(fonts.getFont("histInfoFont"));
      if(fonts.has("histArrowFont"))
        AppDefaults.setHistArrowFont(fonts.getFont("histArrowFont"));
      tickerTapeFont = fonts.getFont("tickerTapeFont");
    }

    JSONObject templates = obj.obj("templates");
    // The whole template group is assigned when present. useDefault and useDefaultScanner fall
    // back to false, and the title falls back to NAME_ONLY.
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
    // The chart settings are filled in place from the "chart" object. A guide object nested there
    // and a symbolWatermark object are older locations. The watermark values are copied into
    // chartSettings keys such as showWM, wmLoc and wmOpacity, with CENTER and 35 as the fallbacks
    // for location and opacity.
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
    // priceIndicators and chartLabels at top level are older locations. chartSettings.fromJSON is
    // given the key and the whole object so it can read each one.
    if(obj.has("priceIndicators"))
      chartSettings.fromJSON("priceIndicators", obj);
    if(obj.has("chartLabels"))
      chartSettings.fromJSON("chartLabels", obj);
    // migrate runs after every chart-related read above, including the moves from older keys. It
    // runs before the top-level guide and sdk blocks, so autoLoadStudies, set in the sdk block, is
    // written after this call.
    chartSettings.migrate();

    // A top-level guide object is read after the one nested in chart, so when both exist the
    // values here are the ones kept.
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

    // When the group exists, every watermark field is assigned, with false, 0.75, BOTTOM_LEFT and
    // ALL as the fallbacks.
    JSONObject w = obj.obj("watermark");
    if (w != null) {
      watermarkEnabled = w.is("enabled", false);
      watermarkFile = w.getFile("file");
      watermarkAlpha = w.getFloat("alpha", 0.75f);
      watermarkLocation = w.has("location") ? Enums.Location.valueOf(w.str("location")) : Enums.Location.BOTTOM_LEFT;
      watermarkInsets = w.getInsets("insets");
      watermarkDisplay = w.has("display") ? Enums.WatermarkDisplay.valueOf(w.str("display")) : Enums.WatermarkDisplay.ALL;
      // Clearing lastSaveTime and watermarkReadFailed makes the next getWatermarkImage call
      // compare the file's lastModified against 0, so an existing file is read again.
      // watermarkImage itself is not cleared here.
      lastSaveTime = 0L;
      watermarkReadFailed = false;
    }

    JSONObject ratios = obj.obj("ratios");
    // Reads the ratio tool flags, then merges presets. Each default preset entry is put into
    // RatioPreset.getDefaults() by component, and each user preset is registered unless its name
    // is reserved. Nothing is cleared first, so presets already registered stay.
    if(ratios != null) {
      toolShowSrcLine = ratios.is("toolShowSrcLine");
      toolShowRange = ratios.is("toolShowRange");
      verticalResize = ratios.is("verticalResize", false);

      for(JSONObject ratioPreset : ratios.getObjList("defaultPresets"))
        RatioPreset.getDefaults().put(Enums.RatioComponent.valueOf(ratioPreset.str("type")), ratioPreset.str("preset"));

      for(JSONObject ratioPreset : ratios.getObjList("ratioPresets")) {
        RatioPreset preset = new RatioPreset(ratioPreset);
        if (RatioPreset.isReserved(preset.getName())) continue;
        RatioPreset.register(preset);
      }
    }

    JSONObject elliottWave = obj.obj("elliottWave");
    if(elliottWave != null) {
      elliottWaveSettings = new EWSettings();
      elliottWaveSettings.fromJSON(elliottWave);
    }

    // Older files used the key "gartley" for what is now "harmonic", and when both exist gartley
    // is chosen. The settings object is replaced only when the chosen key is present.
    String gartleyKey = obj.has("gartley") ? "gartley" : "harmonic";
    if(obj.has(gartleyKey)) {
      harmonicSettings = new HarmonicSettings();
      harmonicSettings.fromJSON(obj.obj(gartleyKey));
    }

    // The general settings object is replaced only when the key is present.
    JSONObject generalObj = obj.obj("general");
    if (generalObj != null) {
      generalSettings = new GeneralSettings();
      generalSettings.fromJSON(generalObj);
    }

    JSONObject histDataObj = obj.obj("histData");
    if (histDataObj != null) {
      // The back-fill URL is saved before the object is replaced and put back afterwards when not
      // empty, the same step resetToDefaults takes. Every other histDataSettings value set earlier
      // in this method is lost with the old object.
      String url = (String)histDataSettings.get("backFillURL"); // overwritten, so save for later
      histDataSettings = new HistDataSettings();
      histDataSettings.fromJSON(histDataObj);
      if(!Util.isEmpty(url))
        histDataSettings.set("backFillURL", url);
    }

    // Read the saved roll settings, then add the defaults that are missing.
    JSONObject rollObj = obj.obj("rollSettings");
    // With the key present, the map is cleared, refilled from the file, and then topped up from
    // createDefaultRollSettings for any symbol the file lacks. For example, a file holding only ES
    // ends with its saved ES entry plus fresh defaults for CL, GC and the rest.
    if (rollObj != null) {
      rollSettingsMap.clear();
      for(String key : rollObj.keySet())
        rollSettingsMap.put(key, new RollSettings(rollObj.obj(key)));

      Map<String, RollSettings> defaults = createDefaultRollSettings();
      for(String key : defaults.keySet())
        if (!rollSettingsMap.containsKey(key)) // don't override ones set in settings file
          rollSettingsMap.put(key, defaults.get(key));
    }

    // buySellBox is the older location of the buy/sell box options, and its values go into the
    // current quoteSettings. If the file also has a "quote" object, the block below replaces
    // quoteSettings and these values are dropped.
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
      quoteSettings = new QuoteSettings();
      quoteSettings.fromJSON(quoteDlg);
    }

    // Custom tools are cleared and reloaded. A tool whose isAllowed() is false for this account is
    // dropped, and so also disappears from the next save.
    customTools.clear();
    for(JSONObject child : obj.getObjList("customTools")) {
      CustomTool ct = new CustomTool(child);
      if(ct.isAllowed())
        customTools.add(ct);
    }

    // Tool groups are cleared and reloaded with no permission check, unlike custom tools.
    toolGroups.clear();
    for(JSONObject child : obj.getObjList("toolGroups"))
      toolGroups.add(new ToolGroup(child));

    // Each toolbar entry is matched by name, and unknown names are ignored. filterAllowedItems
    // resolves the stored ids and keeps only the allowed ones. When none survive, the bar gets the
    // fallback list itself: the same list object, not a copy.
    for(JSONObject child : obj.getObjList("toolbars")) {
      switch (child.str("name")) {
        case "TOP":
          topToolbarEnabled = child.is("enabled");
          topToolbarActions = filterAllowedItems(child.getStringList("actions"), allStudies);
          break;
        case "TOP2":
          top2ToolbarEnabled = child.is("enabled");
          top2ToolbarActions = filterAllowedItems(child.getStringList("actions"), builtInStudies);
          break;
        case "BOTTOM":
          bottomToolbarEnabled = child.is("enabled");
          bottomToolbarActions = filterAllowedItems(child.getStringList("actions"), allStudies);
          break;
        case "LEFT":
          leftToolbarEnabled = child.is("enabled");
          leftToolbarActions = filterAllowedItems(child.getStringList("actions"), builtInStudies);
          break;
        case "RIGHT":
          rightToolbarEnabled = child.is("enabled");
          rightToolbarActions = filterAllowedItems(child.getStringList("actions"), builtInStudies);
          break;
        case "BS_SELECTOR":
          bsSelectorEnabled = child.is("enabled");
          bsSelectorActions = filterAllowedItems(child.getStringList("actions"), defaultStudies);
          break;
      }
    }

    // Sound assignments are read by SoundManager itself, and only when the key is present.
    if(obj.has("sounds"))
      SoundManager.getInstance().fromJSON(obj.obj("sounds"));

    // Recent colors are set on ColorButton, not kept here. Recent studies and strategies are
    // rebuilt through filterSupportedStudies, which drops ids that no longer resolve or are no
    // longer supported.
    ColorButton.setRecentColors(obj.getFXColors("recentColors"));
    recentStudies = filterSupportedStudies(obj.getStringList("recentStudies"));
    if(Util.isEmpty(recentFlags)) recentFlags = new ArrayList<>();
    recentStrategies = filterSupportedStudies(obj.getStringList("recentStrategies"));
    recentFiles = new ArrayList<>();
    // Recent sound paths are kept only when the file still exists on disk.
    for(String key : obj.getStringList("recentSounds")) {
      File file = new File(key);
      if(file.exists())
        recentFiles.add(file);
    }
    // Both lists are replaced by fresh ArrayLists copied from the file, so the emails and flags
    // load as stored, with no validation at this point.
    recentEmails = new ArrayList<>(obj.getStringList("recentEmails"));
    recentFlags = new ArrayList<>(obj.getStringList("recentFlags"));

    JSONObject qs = obj.obj("quickSearch");
    if (qs != null) {
      quickSearchAll = qs.is("all");
      quickSearchAutoComplete = qs.is("autoComplete");
      // The instrument list is rebuilt from stored keys through findInstrument, and keys that no
      // longer match a loaded instrument are dropped.
      quickSearchInstruments = new ArrayList<>();
      for(String key : qs.getStringList("instruments")) {
        MWInstrument instr = findInstrument(key);
        if (instr != null)
          quickSearchInstruments.add(instr);
      }
    }

    // When the group exists, every ticker tape field is reassigned and the instrument list is
    // replaced. Speed falls back to MEDIUM, and unknown instrument keys are dropped.
    JSONObject tt = obj.obj("tickerTape");
    if (tt != null) {
      tickerTapeEnabled = tt.is("enabled", false);
      tickerTapeChangePer = tt.is("changePer");
      tickerTapeChange = tt.is("change", false);
      speed = tt.has("speed") ? Enums.Speed.valueOf(tt.str("speed")) : Enums.Speed.MEDIUM;
      tickerTapeInstruments = new ArrayList<>();
      for(String key : tt.getStringList("instruments")) {
        MWInstrument instr = findInstrument(key);
        if (instr != null)
          tickerTapeInstruments.add(instr);
      }
    }

    JSONObject smtp = obj.obj("smtp");
    if (smtp != null) {
      // An older boolean "enabled" key takes precedence over "method": true maps to SMTP and false
      // to NONE. A method name that is not a known enum value is ignored, keeping the current
      // method.
      if(smtp.has("enabled"))
        emailMethod = smtp.is("enabled", false) ? Enums.EmailMethod.SMTP : Enums.EmailMethod.NONE;
      else if(smtp.has("method")) {
        try { emailMethod = Enums.EmailMethod.valueOf(smtp.str("method")); } catch(Exception ignore) {}
      }

      smtpServer = smtp.str("server");
      // A missing protocol leaves emailProtocol null, and the port falls back to 25.
      emailProtocol = smtp.has("protocol") ? Enums.EmailProtocol.valueOf(smtp.str("protocol")) : null;
      smtpPort = smtp.getInt("port", 25);
      smtpUsername = smtp.str("username");
      // The password is stored in cipher form, in the file as in memory.
      smtpPassword = smtp.str("password");
      smtpFrom = smtp.str("from");
      smtpTo = smtp.str("to");
    }

    JSONObject alert = obj.obj("alert");
    // The alert settings object is replaced whole when present. The warnings block near the end of
    // this method writes into whatever alertSettings is at that time, so those flags land in the
    // new object.
    if (alert != null) {
      alertSettings = new AlertSettings();
      alertSettings.fromJSON(alert);
    }

    // Replay and strategy panel settings are rebuilt through their JSON constructors only when
    // present. Otherwise the objects from resetToDefaults stay.
    if (obj.has("replay"))
      replaySettings = new ReplaySettings(obj.obj("replay"));

    if (obj.has("strategyPanel"))
      strategyPanelSettings = new StrategyPanelSettings(obj.obj("strategyPanel"));

    JSONObject dom = obj.obj("dom");
    // A DOM object without a "version" key uses the older layout. It is parsed into a temporary
    // DOMSettings, copied into the existing domSettings and announced with notifyUpdated. A
    // versioned object goes straight into domSettings.fromJson. Either way domSettings keeps its
    // identity, so anything that already holds it sees the new values.
    if (dom != null) {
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
      // Same old-layout versus versioned split as the DOM block above, keeping the existing order
      // book settings instance (orderBookSettings).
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
    // The trade panel settings are created only when the object is present and the account allows
    // a trade panel. Otherwise the field keeps its current value, which may be null.
    if (tp != null && AccountState.isTradePanelAllowed()) {
      tradePanelSettings = new TradePanelSettings();
      tradePanelSettings.fromJSON(tp);
    }

    // Time and sales settings are replaced whole when present. A font stored with them is handed
    // to AppDefaults rather than kept in TSSettings.
    JSONObject timeSales = obj.obj("timeSales");
    if(timeSales != null) {
      timeSalesSettings = new TSSettings();
      timeSalesSettings.fromJSON(timeSales);
      if(timeSales.has("font"))
        AppDefaults.setTimeSalesFont(timeSales.getFont("font"));
    }

    JSONObject optionChain = obj.obj("optionChain");
    if(optionChain != null) {
      optionChainSettings = new OptionChainSettings();
      optionChainSettings.fromJSON(optionChain);
    }

    JSONObject alertHist = obj.obj("alertHist");
    if(alertHist != null) {
      alertHistSettings = new GeneralSettings2();
      alertHistSettings.fromJSON(alertHist);
    }

    // Both bar size lists are rebuilt from scratch on every call, each stored key parsed with
    // ConfigSource.parseBarSize, so anything they held before is dropped.
    linearBarSizes = new ArrayList<>();
    for(String key : obj.getStringList("linearBarSizes"))
      linearBarSizes.add(ConfigSource.parseBarSize(key));

    barSizeSelector = new ArrayList<>();
    for(String key : obj.getStringList("barSizeSelector"))
      barSizeSelector.add(ConfigSource.parseBarSize(key));

    // The log limits fall back to 4000 entries and level 15, the same values resetToDefaults
    // assigns.
    JSONObject sdk = obj.obj("sdk");
    if(sdk != null) {
      logMaxEntries = sdk.getInt("logMaxEntries", 4000);
      logLevel = sdk.getInt("logLevel", 15);
      // autoLoadStudies is moved into chartSettings when present; this runs after
      // chartSettings.migrate().
      if(sdk.has("autoLoadStudies"))
        chartSettings.set("autoLoadStudies", sdk.is("autoLoadStudies"));
    }

    JSONObject warnings = obj.obj("warnings");
    // The alert warning flags are set only when present, while the trial warning flag is assigned
    // whenever the group exists.
    if (warnings != null) {
      if(warnings.has("alertOrder"))
        alertSettings.set("orderWarning", warnings.is("alertOrder"));
      if(warnings.has("alertClearHistory"))
        alertSettings.set("clearHistory", warnings.is("alertClearHistory"));
      if(warnings.has("alertDeactivate"))
        alertSettings.set("deactivateWarning", warnings.is("alertDeactivate"));
      cqgTrialWarning = warnings.is("cqgTrial");
    }

    // Watch list columns are rebuilt from ids, and unknown ids are dropped. An empty result makes
    // getTableColumns fall back to AccountService.getDefaultTableColumns().
    defaultWLColumns = new ArrayList<>();
    for(String key : obj.getStringList("defaultWLColumns")) {
      TableColumnInfo tic = TableColumnInfo.getTickerColumn(key);
      if(tic != null)
        defaultWLColumns.add(tic);
    }

    // All five compact flags fall back to false when the group exists but a key does not.
    JSONObject cm = obj.obj("compactMode");
    if(cm != null) {
      compactTabs = cm.is("tabs", false);
      compactPages = cm.is("pages", false);
      compactToolbar = cm.is("toolbar", false);
      compactMenubar = cm.is("menubar", false);
      compactStatusBar = cm.is("statusBar", false);
    }

    // contContracts is read after the histData block, so these two roll values stick even when
    // histDataSettings was just replaced. A bad enum name is printed and only that one value is
    // skipped.
    JSONObject cc = obj.obj("contContracts");
    if(cc != null) {
      try { histDataSettings.set("rollMethod", Enums.RollMethod.valueOf(cc.str("rollMethod"))); } catch(Exception ex) { ex.printStackTrace(); }
      try { histDataSettings.set("adjustMethod", Enums.BackAdjustMethod.valueOf(cc.str("adjustMethod"))); } catch(Exception ex) { ex.printStackTrace(); }
    }

    // The accounts are assigned directly rather than through setCopyTradeAccounts, so the field
    // holds this modifiable ArrayList instead of an unmodifiable view.
    if(obj.has("copyTradeAccounts")) {
      List list = new ArrayList<>();
      for(JSONObject account : obj.getObjList("copyTradeAccounts"))
        list.add(copytrade.CopyTradeAccount.fromMap(account.toMap()));
      copyTradeAccounts = list;
    }

    // The auto-save timer is restarted with the autoSave and autoSaveInterval values just read.
    scheduleRefresh();
  }

  /**
   * Writes config.json in the workspace's config folder, passing the JSON text to
   * Util.compareAndWrite.
   */
  public static void saveConfig() {
    File cfgFile = new File(Workspace.findDir("config"), "config.json");
    Util.compareAndWrite(cfgFile, new GlobalSettings().toJSON());
  }

  /**
   * Writes the same JSON text to a file the caller chooses, through Util.writeFile.
   */
  public static void writeConfig(File file) {
    Util.writeFile(file, new GlobalSettings().toJSON());
  }

  /**
   * The steps run in a set order: reset every field, apply edition and account defaults, then read
   * the stored text, so values from the file override both. The text comes from the workspace's
   * config file when it exists, and otherwise from Workspace.get("config"). Empty text ends the
   * load after addDefaultBarSize. A parse failure ends it after logging the raw text. In both
   * cases AppDefaults.applyFonts is not reached.
   */
  public static void loadConfig() {
    File file = Workspace.findFile("config");
    resetToDefaults();
    applyDefaults();

    String config = "";
    if (file != null && file.exists())
      config = Util.readFile(file);
    else
      config = Workspace.get("config");

    if (Util.isEmpty(config)) {
      // addDefaultBarSize is called only here, so only a start without any stored settings gets
      // the extra order flow size.
      addDefaultBarSize();
      return;
    }

    // JSON text goes to readJson on a new instance. Anything else is treated as the older XML
    // format and read by read2 with byHand false, so the stored theme is applied only if the UI
    // has not started yet.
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
        // On an XML parse failure the raw text is logged at severe level and the load stops. The
        // values from resetToDefaults and applyDefaults remain in force.
        Util.log.severe(config);
        ex.printStackTrace();
        return;
      }
      read2(doc.getDocumentElement(), false);
    }
    AppDefaults.applyFonts();
  }

  /**
   * Reached only from loadConfig when there is no stored configuration. On accounts allowed order
   * flow, it builds an OFA bar size from 8 and 3, with intervalPoints from histDataSettings. It
   * puts that size at the front of the selector unless an equal size is already there.
   */
  private static void addDefaultBarSize() {
    if(!AccountState.isOrderFlowAllowed()) return;
    BarSize oneFlip = BarSize.getBarSize(BarSizeType.OFA, 8, 3, histDataSettings.is("intervalPoints"));
    if(!barSizeSelector.contains(oneFlip))
      barSizeSelector.add(0, oneFlip);
  }

  /**
   * An instrument as getNVPs writes it: its ID, or a symbol with an optional "@exchange". Null
   * when no loaded instrument matches.
   */
  private static MWInstrument findInstrument(String key) {
    // An empty key resolves to null. A key of only digits is taken as a numeric ID. Otherwise the
    // last '@' splits symbol from exchange: "ABC@XYZ" looks up symbol ABC on exchange XYZ, and
    // "A@B@C" looks up symbol A@B on exchange C.
    if (Util.isEmpty(key)) return null;
    if (Util.isAllDigits(key)) return MWInstrument.get(Util.toInt(key));
    int at = key.lastIndexOf('@');
    return at < 0 ? MWInstrument.get(key) : MWInstrument.get(key.substring(0, at), key.substring(at + 1));
  }

  /**
   * Reads the instrument key stored under the given name and resolves it as findInstrument does,
   * returning null for unknown or empty keys.
   */
  private static MWInstrument parseInstrumentKey(JSONObject obj, String key) {
    return findInstrument(obj.str(key));
  }

  /** A copy-trade account's map as getNVPs writes it. */
  private static JSONObject copyTradeNvp(Map map) {
    JSONObject obj = new JSONObject();
    // Every key is turned into text with String.valueOf, so a null key becomes "null". Values are
    // put in as they are.
    for (Object key : map.keySet()) obj.put(String.valueOf(key), map.get(key));
    return obj;
  }

  /** Applies the platform and edition specific default settings. */
  public static void applyDefaults()
  {
    // Replay shows the bid/ask indicators, live, demo and trial accounts show the last price instead.
    if (AccountService.isReplay())
    {
      IndicatorSettings is = getChartSettings().getIndicators();
      is.set("last", IndicatorHome.setEnabled(is.getLast(), false));
      is.set("bid", IndicatorHome.setEnabled(is.getBid(), true));
      is.set("ask", IndicatorHome.setEnabled(is.getAsk(), true));
    }
    else if (AccountService.isLive() || AccountService.isDemo() || AccountService.isTrial())
    {
      IndicatorSettings is = getChartSettings().getIndicators();
      is.set("last", IndicatorHome.setEnabled(is.getLast(), true));
      is.set("bid", IndicatorHome.setEnabled(is.getBid(), false));
      is.set("ask", IndicatorHome.setEnabled(is.getAsk(), false));
    }

    // Without a saved configuration, demo and trial accounts start with extended data turned off
    if (AccountService.isDemo() || AccountService.isTrial())
    {
      // This runs from loadConfig before the file is read, so a demo or trial account starts with
      // extendedData off the first time. Once a config exists this step is skipped and the saved
      // value applies.
      File configFile = Workspace.findFile("config");
      if (configFile == null || !configFile.exists())
      {
        getChartSettings().set("extendedData", false);
      }
    }

    // The OHLC layout sets the bar type, passes a fixed set of indicators to is.set, and sets the
    // crosshair, auto-scale, a bar width of 70 and a single default chart label. A saved
    // configuration read afterward can still override each of these.
    if (PlatformFlags.isOhlcLayout())
    {
      chartSettings.set("barType", Enums.BarType.OHLC);
      IndicatorSettings is = chartSettings.getIndicators();
      is.set(
          IndicatorHome.of("bid", false, true),
          IndicatorHome.of("ask", false, true),
          IndicatorHome.of("last", true, true),
          IndicatorHome.of("midpoint", false),
          IndicatorHome.of("high", true),
          IndicatorHome.of("low", true),
          IndicatorHome.of("open", true),
          IndicatorHome.of("close", false),
          IndicatorHome.of("prevHigh", false),
          IndicatorHome.of("prevLow", false),
          IndicatorHome.of("settle", false)
      );
      chartSettings.set("chartSymbol", Enums.ChartSymbol.TITLE);
      chartSettings.set("majorTimes", false);
      chartSettings.set("crossHair", true);
      chartSettings.set("autoScale", false);
      chartSettings.set("doubleCrossHair", false);
      chartSettings.set("barWidth", 70);
      chartSettings.set("defaultChartLabels", Util.list(new ChartLabelSettings(Enums.ChartLabel.BAR_COUNT_DOWN)));
    }

    // The branded layout sets themes and a watermark whose file path is built from the install
    // directory. setWatermarkFile clears the cached image when the path differs.
    if (PlatformFlags.isBrandedLayout())
    {
      quoteSettings.set("bsGreen", false);
      ChartTheme.setTheme(ChartTheme.getTheme("twilight"));
      BarTheme.setTheme(BarTheme.getTheme("light_blue"));
      setWatermarkEnabled(true);
      setWatermarkOpacity(0.75f);
      setWatermarkFile(new File(Workspace.getInstallDir().getAbsolutePath()+"/images/logos/itg_futures.png"));
      setWatermarkLocation(Enums.Location.TOP_LEFT);
      setWatermarkDisplay(Enums.WatermarkDisplay.ALL);
      setWatermarkInsets(new Insets(40, 10, 0, 0));
    }

    // Everything in this block shares one try. If any readTemplate or registration throws, the
    // error is only printed and the remaining steps are skipped, including the template options,
    // the chart flags and the toolbar change.
    if (PlatformFlags.isTsuLayout())
    {
      try
      {
        quoteSettings.set("bsGreen", true);
        chartSettings.set("barSize", 1440);
        chartSettings.set("ctrlClick", Enums.ClickShortcut.HORIZONTAL_LINE);
        IndicatorSettings is = chartSettings.getIndicators();
        is.set(
            IndicatorHome.setEnabled(is.getBid(), false),
            IndicatorHome.setEnabled(is.getAsk(), false),
            IndicatorHome.setEnabled(is.getHigh(), false),
            IndicatorHome.setEnabled(is.getLow(), false)
        );

        // Each template is created, filled from a file under the install directory's templates
        // folder, and registered.
        ChartTemplate template = new ChartTemplate("Default");
        template.setData(readTemplate("tsu/tpl1.xml"));
        ChartTemplate.register(template);

        template = new ChartTemplate("Short Term Moving Averages");
        template.setData(readTemplate("tsu/tpl2.xml"));
        ChartTemplate.register(template);

        template = new ChartTemplate("Long Term Moving Averages");
        template.setData(readTemplate("tsu/tpl3.xml"));
        ChartTemplate.register(template);

        template = new ChartTemplate("Oscillators");
        template.setData(readTemplate("tsu/tpl4.xml"));
        ChartTemplate.register(template);

        template = new ChartTemplate("Bollingers");
        template.setData(readTemplate("tsu/tpl5.xml"));
        ChartTemplate.register(template);

        template = new ChartTemplate("ADX Parabolic");
        template.setData(readTemplate("tsu/tpl6.xml"));
        ChartTemplate.register(template);

        // The template options are set only after all six templates have registered, so they are
        // skipped if any template fails to load.
        setDefaultTemplate("Default");
        setUseDefaultTemplate(true);
        setTemplateTitle(Enums.TemplateTitle.NAME_AND_LABELS);

        setOverwriteStudies(true);
        setConfirmOverwriteStudies(false);
        setLinkTemplates(true);

        chartSettings.set("showVolume", false);
        chartSettings.set("overlayVolume", false);
        chartSettings.set("shade", Enums.ChartShade.VERTICAL);

        // Watermark settings
        chartSettings.set("showWM", true);
        chartSettings.set("wmShowDesc", true);
        chartSettings.set("wmShowSymbol", false);
        chartSettings.set("wmLoc", Enums.Location.BOTTOM_MIDDLE);

        // After resetToDefaults, defaultStudies is the same list object as topToolbarActions and
        // bottomToolbarActions. Removing the quick-search action here therefore removes it from
        // those bars too.
        defaultStudies.remove(Enums.Action.TB_QUICK_SEARCH);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }

    // Registers four fixed chart templates whose data is an inline JSON string passed to setData
    // as is. As in the block above, a failure is printed and the templates after it are not
    // registered.
    if (PlatformFlags.isDdLayout())
    {
      try
      {
        ChartTemplate tpl = new ChartTemplate("DD Tpl 1");
        tpl.setData("[{\"type\":\"PRICE\",\"id\":\"price\"},{\"type\":\"STUDY\",\"id\":\"com.melsanex;CCI:14\",\"figures\":[{\"type\":\"study\",\"id\":\"_STUDY_\",\"ns\":\"com.melsanex\",\"sid\":\"CCI\",\"overlayPosition\":\"FULL\",\"tplName\":\"DD Tpl 1\",\"settings\":{\"values\":[{\"name\":\"period\",\"type\":\"int\",\"value\":14}],\"paths\":[{\"name\":\"line\",\"width\":2,\"c1\":\"0,255,0\"}],\"indicators\":[{\"name\":\"ind\",\"dash\":\"3,3\"}],\"bars\":[{\"name\":\"bar\",\"enabled\":false,\"color\":\"135,206,235\"}],\"shades\":[{\"name\":\"topFill\",\"type\":\"ABOVE\",\"enabled\":false,\"value\":0,\"key1\":\"topGuide\",\"key2\":\"line\",\"color\":\"200,230,255,120\"},{\"name\":\"bottomFill\",\"type\":\"BELOW\",\"enabled\":false,\"value\":0,\"key1\":\"bottomGuide\",\"key2\":\"line\",\"color\":\"255,200,210,120\"}],\"guides\":[{\"name\":\"topGuide\",\"value\":100,\"ind\":false,\"lc\":\"255,255,255\",\"label\":\"255,255,255\",\"text\":\"0,0,0\"},{\"name\":\"bottomGuide\",\"value\":-100,\"ind\":false,\"lc\":\"255,255,255\",\"label\":\"255,255,255\",\"text\":\"0,0,0\"},{\"name\":\"centerGuide\",\"value\":0,\"ind\":false,\"line\":true,\"dash\":\"3,3\",\"lc\":\"255,255,255\",\"label\":\"255,255,255\",\"text\":\"0,0,0\"}]}},{\"type\":\"study\",\"id\":1,\"ns\":\"com.melsanex\",\"sid\":\"EMA\",\"overlayPosition\":\"FULL\",\"tplName\":\"DD Tpl 1\",\"settings\":{\"inputs\":[{\"name\":\"input\",\"dataInput\":{\"key\":\"CCI:_STUDY_\"}}],\"values\":[{\"name\":\"period\",\"type\":\"int\",\"value\":9},{\"name\":\"shift\",\"type\":\"int\",\"value\":0},{\"name\":\"fillForward\",\"type\":\"boolean\"},{\"name\":\"enableBarColor\",\"type\":\"boolean\",\"value\":false}],\"colors\":[{\"name\":\"upColor\",\"color\":\"120,255,120\"},{\"name\":\"neutralColor\",\"color\":\"255,255,245\"},{\"name\":\"downColor\",\"color\":\"255,90,90\"}],\"paths\":[{\"name\":\"line\",\"dash\":\"3,3\",\"c1\":\"62,62,255\"}],\"markers\":[{\"name\":\"upMarker\",\"type\":\"TRIANGLE\",\"enabled\":false,\"fill\":\"80,255,80\",\"outline\":\"255,255,245\"},{\"name\":\"downMarker\",\"type\":\"TRIANGLE\",\"enabled\":false,\"fill\":\"255,70,70\",\"outline\":\"255,255,245\"}],\"indicators\":[{\"name\":\"ind\",\"enabled\":false,\"dash\":\"3,3\"}]}}]},{\"type\":\"STUDY\",\"id\":\"com.melsanex;TRIX:12:8\",\"figures\":[{\"type\":\"study\",\"id\":\"_STUDY_\",\"ns\":\"com.melsanex\",\"sid\":\"TRIX\",\"overlayPosition\":\"FULL\",\"tplName\":\"DD Tpl 1\",\"settings\":{\"inputs\":[{\"name\":\"input\",\"barInput\":\"CLOSE\"}],\"values\":[{\"name\":\"period\",\"type\":\"int\",\"value\":12},{\"name\":\"period2\",\"type\":\"int\",\"value\":8}],\"paths\":[{\"name\":\"line\",\"width\":2,\"c1\":\"0,255,0\"},{\"name\":\"signalLine\",\"dash\":\"3,3\",\"c1\":\"255,70,70\",\"c2\":\"255,90,90\",\"c3\":\"255,70,70\",\"c4\":\"255,90,90\"}],\"markers\":[{\"name\":\"upMarker\",\"type\":\"TRIANGLE\",\"size\":\"VERY_SMALL\",\"enabled\":false,\"fill\":\"80,255,80\",\"outline\":\"255,255,245\"},{\"name\":\"downMarker\",\"type\":\"TRIANGLE\",\"size\":\"VERY_SMALL\",\"enabled\":false,\"fill\":\"255,70,70\",\"outline\":\"255,255,245\"}],\"indicators\":[{\"name\":\"ind\",\"dash\":\"3,3\"},{\"name\":\"signalInd\",\"enabled\":false,\"dash\":\"3,3\"}]}}]},{\"type\":\"STUDY\",\"id\":\"com.melsanex;DSS_BRESSERT:10:5:10\",\"figures\":[{\"type\":\"study\",\"id\":\"_STUDY_\",\"ns\":\"com.melsanex\",\"sid\":\"DSS_BRESSERT\",\"overlayPosition\":\"FULL\",\"tplName\":\"DD Tpl 1\",\"settings\":{\"values\":[{\"name\":\"period\",\"type\":\"int\",\"value\":10},{\"name\":\"period2\",\"type\":\"int\",\"value\":5},{\"name\":\"period3\",\"type\":\"int\",\"value\":10}],\"paths\":[{\"name\":\"line\",\"width\":2,\"c1\":\"62,62,255\"},{\"name\":\"line2\",\"c1\":\"255,70,70\"}],\"indicators\":[{\"name\":\"ind\",\"dash\":\"3,3\",\"bg\":\"255,255,245\"},{\"name\":\"ind2\",\"dash\":\"3,3\",\"bg\":\"255,70,70\"}],\"shades\":[{\"name\":\"topFill\",\"type\":\"ABOVE\",\"value\":0,\"key1\":\"topGuide\",\"key2\":\"line\",\"color\":\"200,230,255,120\"},{\"name\":\"bottomFill\",\"type\":\"BELOW\",\"value\":0,\"key1\":\"bottomGuide\",\"key2\":\"line\",\"color\":\"255,200,210,120\"}],\"guides\":[{\"name\":\"topGuide\",\"value\":80,\"line\":true,\"lc\":\"255,70,70\"},{\"name\":\"middleGuide\",\"value\":50,\"enabled\":false,\"line\":true,\"dash\":\"3,3\"},{\"name\":\"bottomGuide\",\"value\":20,\"line\":true,\"lc\":\"80,255,80\"}]}}]}]");
        ChartTemplate.register(tpl);

        tpl = new ChartTemplate("DD Tpl 2");
        tpl.setData("[{\"type\":\"PRICE\",\"id\":\"price\",\"figures\":[{\"type\":\"study\",\"id\":4,\"ns\":\"com.melsanex\",\"sid\":\"ID_MA_RIBBON\",\"overlayPosition\":\"FULL\",\"tplName\":\"DD Tpl 2\",\"settings\":{\"inputs\":[{\"name\":\"input\",\"barInput\":\"CLOSE\"}],\"methods\":[{\"name\":\"method\",\"value\":\"SMA\"}],\"values\":[{\"name\":\"period\",\"type\":\"int\",\"value\":20},{\"name\":\"step\",\"type\":\"int\",\"value\":5},{\"name\":\"count\",\"type\":\"int\",\"value\":12}],\"paths\":[{\"name\":\"line\",\"c1\":\"70,160,255\"},{\"name\":\"line2\",\"c1\":\"255,0,0\"}],\"indicators\":[{\"name\":\"ind\",\"dash\":\"3,3\",\"bg\":\"70,160,255\"}]}}]},{\"type\":\"STUDY\",\"id\":\"com.melsanex;MACD:CLOSE:EMA:12:26:9\",\"figures\":[{\"type\":\"study\",\"id\":\"_STUDY_\",\"ns\":\"com.melsanex\",\"sid\":\"MACD\",\"overlayPosition\":\"FULL\",\"tplName\":\"DD Tpl 2\",\"settings\":{\"inputs\":[{\"name\":\"input\",\"barInput\":\"CLOSE\"}],\"methods\":[{\"name\":\"method\",\"value\":\"EMA\"},{\"name\":\"signalMethod\",\"value\":\"SMA\"}],\"values\":[{\"name\":\"period\",\"type\":\"int\",\"value\":12},{\"name\":\"period2\",\"type\":\"int\",\"value\":26},{\"name\":\"signalPeriod\",\"type\":\"int\",\"value\":9}],\"paths\":[{\"name\":\"macdLine\",\"width\":1.5,\"c1\":\"0,255,0\"},{\"name\":\"signalLine\",\"dash\":\"3,3\",\"c1\":\"255,70,70\"},{\"name\":\"bar\",\"bars\":true,\"c1\":\"135,206,235\"}],\"markers\":[{\"name\":\"upMarker\",\"type\":\"TRIANGLE\",\"size\":\"VERY_SMALL\",\"enabled\":false,\"fill\":\"80,255,80\",\"outline\":\"255,255,245\"},{\"name\":\"downMarker\",\"type\":\"TRIANGLE\",\"size\":\"VERY_SMALL\",\"enabled\":false,\"fill\":\"255,70,70\",\"outline\":\"255,255,245\"}],\"indicators\":[{\"name\":\"macdInd\",\"dash\":\"3,3\"},{\"name\":\"signalInd\",\"enabled\":false,\"dash\":\"3,3\",\"bg\":\"255,70,70\"},{\"name\":\"histInd\",\"enabled\":false,\"dash\":\"3,3\",\"bg\":\"135,206,235\"}],\"shades\":[{\"name\":\"topFill\",\"type\":\"ABOVE\",\"enabled\":false,\"value\":0,\"key1\":\"macdLine\",\"key2\":\"signalLine\",\"color\":\"200,230,255,120\"},{\"name\":\"bottomFill\",\"type\":\"BELOW\",\"enabled\":false,\"value\":0,\"key1\":\"macdLine\",\"key2\":\"signalLine\",\"color\":\"255,200,210,120\"}]}}]},{\"type\":\"STUDY\",\"id\":\"com.melsanex;SMI:2:14:9:9\",\"figures\":[{\"type\":\"study\",\"id\":\"_STUDY_\",\"ns\":\"com.melsanex\",\"sid\":\"SMI\",\"overlayPosition\":\"FULL\",\"tplName\":\"DD Tpl 2\",\"settings\":{\"methods\":[{\"name\":\"method\",\"value\":\"EMA\"}],\"values\":[{\"name\":\"hlPeriod\",\"type\":\"int\",\"value\":2},{\"name\":\"maPeriod\",\"type\":\"int\",\"value\":14},{\"name\":\"smoothPeriod\",\"type\":\"int\",\"value\":9},{\"name\":\"signalPeriod\",\"type\":\"int\",\"value\":9}],\"paths\":[{\"name\":\"line\",\"width\":1.5,\"c1\":\"62,62,255\"},{\"name\":\"signalLine\",\"c1\":\"255,70,70\"}],\"markers\":[{\"name\":\"upMarker\",\"type\":\"TRIANGLE\",\"size\":\"VERY_SMALL\",\"enabled\":false,\"fill\":\"80,255,80\",\"outline\":\"255,255,245\"},{\"name\":\"downMarker\",\"type\":\"TRIANGLE\",\"size\":\"VERY_SMALL\",\"enabled\":false,\"fill\":\"255,70,70\",\"outline\":\"255,255,245\"}],\"indicators\":[{\"name\":\"ind\",\"dash\":\"3,3\"},{\"name\":\"signalInd\",\"enabled\":false,\"dash\":\"3,3\",\"bg\":\"255,70,70\"}],\"guides\":[{\"name\":\"topGuide\",\"value\":40,\"enabled\":false,\"line\":true,\"lc\":\"255,255,255\",\"label\":\"255,255,255\",\"text\":\"0,0,0\"},{\"name\":\"middleGuide\",\"value\":0,\"enabled\":false,\"line\":true,\"dash\":\"3,3\",\"lc\":\"255,255,255\",\"label\":\"255,255,255\",\"text\":\"0,0,0\"},{\"name\":\"bottomGuide\",\"value\":-40,\"enabled\":false,\"line\":true,\"lc\":\"255,255,255\",\"label\":\"255,255,255\",\"text\":\"0,0,0\"}]}}]}]");
        ChartTemplate.register(tpl);

        tpl = new ChartTemplate("DD Tpl 3");
        tpl.setData("[{\"type\":\"STUDY\",\"id\":\"com.melsanex;RMO\",\"figures\":[{\"type\":\"study\",\"id\":\"_STUDY_\",\"ns\":\"com.melsanex\",\"sid\":\"RMO\",\"overlayPosition\":\"FULL\",\"tplName\":\"DD Tpl 3\",\"settings\":{\"values\":[{\"name\":\"paintBars\",\"type\":\"boolean\",\"value\":true}],\"colors\":[{\"name\":\"upColor\",\"color\":\"80,255,80\"},{\"name\":\"downColor\",\"color\":\"255,70,70\"},{\"name\":\"neutralColor\",\"color\":\"70,160,255\"}],\"paths\":[{\"name\":\"line\",\"enabled\":false,\"c1\":\"80,255,80\"},{\"name\":\"line2\",\"enabled\":false,\"c1\":\"255,70,70\"}],\"markers\":[{\"name\":\"upMarker\",\"fill\":\"80,255,80\",\"outline\":\"255,255,245\"},{\"name\":\"downMarker\",\"fill\":\"255,70,70\",\"outline\":\"255,255,245\"}],\"indicators\":[{\"name\":\"ind\",\"dash\":\"3,3\"}]}}],\"top\":true},{\"type\":\"STUDY\",\"id\":\"com.melsanex;STO_FULL:9:3:3\",\"figures\":[{\"type\":\"study\",\"id\":\"_STUDY_\",\"ns\":\"com.melsanex\",\"sid\":\"STO_FULL\",\"overlayPosition\":\"FULL\",\"tplName\":\"DD Tpl 3\",\"settings\":{\"methods\":[{\"name\":\"method\",\"value\":\"EMA\"}],\"values\":[{\"name\":\"period\",\"type\":\"int\",\"value\":9},{\"name\":\"period2\",\"type\":\"int\",\"value\":3},{\"name\":\"period3\",\"type\":\"int\",\"value\":3}],\"paths\":[{\"name\":\"kLine\",\"width\":2,\"c1\":\"62,62,255\"},{\"name\":\"dLine\",\"dash\":\"3,3\",\"c1\":\"255,70,70\"}],\"markers\":[{\"name\":\"upMarker\",\"type\":\"TRIANGLE\",\"size\":\"VERY_SMALL\",\"enabled\":false,\"fill\":\"80,255,80\",\"outline\":\"255,255,245\"},{\"name\":\"downMarker\",\"type\":\"TRIANGLE\",\"size\":\"VERY_SMALL\",\"enabled\":false,\"fill\":\"255,70,70\",\"outline\":\"255,255,245\"}],\"indicators\":[{\"name\":\"kInd\",\"dash\":\"3,3\"},{\"name\":\"dInd\",\"enabled\":false,\"dash\":\"3,3\",\"bg\":\"255,70,70\"}],\"guides\":[{\"name\":\"topGuide\",\"value\":80,\"line\":true},{\"name\":\"middleGuide\",\"value\":50,\"enabled\":false,\"line\":true,\"dash\":\"3,3\",\"lc\":\"255,255,255\",\"label\":\"255,255,255\",\"text\":\"0,0,0\"},{\"name\":\"bottomGuide\",\"value\":20,\"line\":true}]}}],\"top\":true},{\"type\":\"PRICE\",\"id\":\"price\"}]");
        ChartTemplate.register(tpl);

        tpl = new ChartTemplate("DD Tpl 4");
        tpl.setData("[{\"type\":\"PRICE\",\"id\":\"price\",\"figures\":[{\"type\":\"study\",\"id\":17,\"ns\":\"com.melsanex\",\"sid\":\"EMA\",\"overlayPosition\":\"FULL\",\"tplName\":\"DD Tpl 4\",\"settings\":{\"inputs\":[{\"name\":\"input\",\"barInput\":\"CLOSE\"}],\"values\":[{\"name\":\"period\",\"type\":\"int\",\"value\":21},{\"name\":\"shift\",\"type\":\"int\",\"value\":0},{\"name\":\"fillForward\",\"type\":\"boolean\"},{\"name\":\"enableBarColor\",\"type\":\"boolean\",\"value\":false}],\"colors\":[{\"name\":\"upColor\",\"color\":\"120,255,120\"},{\"name\":\"neutralColor\",\"color\":\"255,255,245\"},{\"name\":\"downColor\",\"color\":\"255,90,90\"}],\"paths\":[{\"name\":\"line\",\"c1\":\"255,0,0\"}],\"markers\":[{\"name\":\"upMarker\",\"type\":\"TRIANGLE\",\"enabled\":false,\"fill\":\"80,255,80\",\"outline\":\"255,255,245\"},{\"name\":\"downMarker\",\"type\":\"TRIANGLE\",\"enabled\":false,\"fill\":\"255,70,70\",\"outline\":\"255,255,245\"}],\"indicators\":[{\"name\":\"ind\",\"dash\":\"3,3\"}]}},{\"type\":\"study\",\"id\":18,\"ns\":\"com.melsanex\",\"sid\":\"EMA\",\"overlayPosition\":\"FULL\",\"tplName\":\"DD Tpl 4\",\"settings\":{\"inputs\":[{\"name\":\"input\",\"barInput\":\"CLOSE\"}],\"values\":[{\"name\":\"period\",\"type\":\"int\",\"value\":55},{\"name\":\"shift\",\"type\":\"int\",\"value\":0},{\"name\":\"fillForward\",\"type\":\"boolean\"},{\"name\":\"enableBarColor\",\"type\":\"boolean\",\"value\":false}],\"colors\":[{\"name\":\"upColor\",\"color\":\"120,255,120\"},{\"name\":\"neutralColor\",\"color\":\"255,255,245\"},{\"name\":\"downColor\",\"color\":\"255,90,90\"}],\"paths\":[{\"name\":\"line\",\"c1\":\"0,255,0\"}],\"markers\":[{\"name\":\"upMarker\",\"type\":\"TRIANGLE\",\"enabled\":false,\"fill\":\"80,255,80\",\"outline\":\"255,255,245\"},{\"name\":\"downMarker\",\"type\":\"TRIANGLE\",\"enabled\":false,\"fill\":\"255,70,70\",\"outline\":\"255,255,245\"}],\"indicators\":[{\"name\":\"ind\",\"dash\":\"3,3\"}]}},{\"type\":\"study\",\"id\":19,\"ns\":\"com.melsanex\",\"sid\":\"EMA\",\"overlayPosition\":\"FULL\",\"tplName\":\"DD Tpl 4\",\"settings\":{\"inputs\":[{\"name\":\"input\",\"barInput\":\"CLOSE\"}],\"values\":[{\"name\":\"period\",\"type\":\"int\",\"value\":89},{\"name\":\"shift\",\"type\":\"int\",\"value\":0},{\"name\":\"fillForward\",\"type\":\"boolean\"},{\"name\":\"enableBarColor\",\"type\":\"boolean\",\"value\":false}],\"colors\":[{\"name\":\"upColor\",\"color\":\"120,255,120\"},{\"name\":\"neutralColor\",\"color\":\"255,255,245\"},{\"name\":\"downColor\",\"color\":\"255,90,90\"}],\"paths\":[{\"name\":\"line\",\"c1\":\"238,130,238\"}],\"markers\":[{\"name\":\"upMarker\",\"type\":\"TRIANGLE\",\"enabled\":false,\"fill\":\"80,255,80\",\"outline\":\"255,255,245\"},{\"name\":\"downMarker\",\"type\":\"TRIANGLE\",\"enabled\":false,\"fill\":\"255,70,70\",\"outline\":\"255,255,245\"}],\"indicators\":[{\"name\":\"ind\",\"dash\":\"3,3\",\"bg\":\"238,130,238\",\"text\":\"255,255,255\"}]}}]},{\"type\":\"STUDY\",\"id\":\"com.melsanex;WILL_R:11\",\"figures\":[{\"type\":\"study\",\"id\":\"_STUDY_\",\"ns\":\"com.melsanex\",\"sid\":\"WILL_R\",\"overlayPosition\":\"FULL\",\"tplName\":\"DD Tpl 4\",\"settings\":{\"values\":[{\"name\":\"period\",\"type\":\"int\",\"value\":11}],\"paths\":[{\"name\":\"line\",\"c1\":\"62,62,255\"}],\"indicators\":[{\"name\":\"ind\",\"dash\":\"3,3\"}],\"shades\":[{\"name\":\"topFill\",\"type\":\"ABOVE\",\"value\":0,\"key1\":\"topGuide\",\"key2\":\"line\",\"color\":\"200,230,255,120\"},{\"name\":\"bottomFill\",\"type\":\"BELOW\",\"value\":0,\"key1\":\"bottomGuide\",\"key2\":\"line\",\"color\":\"255,200,210,120\"}],\"guides\":[{\"name\":\"topGuide\",\"value\":-20,\"line\":true,\"lc\":\"0,255,0\",\"label\":\"0,255,0\",\"text\":\"255,255,255\"},{\"name\":\"middleGuide\",\"value\":-50,\"enabled\":false,\"line\":true,\"dash\":\"3,3\",\"lc\":\"255,255,255\",\"label\":\"255,255,255\",\"text\":\"0,0,0\"},{\"name\":\"bottomGuide\",\"value\":-80,\"line\":true,\"lc\":\"255,0,0\",\"label\":\"255,0,0\",\"text\":\"255,255,255\"}]}}]}]");
        ChartTemplate.register(tpl);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  public static final String CONNECTION = "connection";
  public static final String TRIAL_EXPIRED = "trialExpired";
  static private String lastUser;

  /**
   * Per-instrument folder maps keyed by MWInstrument. resetToDefaults clears them in place, and
   * getInstrumentFile and getInstrumentFolder fall back to the default folder when an instrument
   * has no entry.
   */
  static private Map importExportDirs = new HashMap();
  static private Map saveImageDirs = new HashMap();
  /**
   * Recent sound files, newest first, capped at 20 by addRecentFile and written under the
   * recentSounds key.
   */
  static private List recentFiles = new ArrayList();

  /**
   * History caps. fromJSON falls back to 2000 for each, and resetToDefaults restores 2000.
   */
  static private int maxJournalEntries = 2000;
  static private int maxTradeHistory = 2000;
  static private int maxAlertHistory = 2000;
  /**
   * Actions for the plain, Alt and Shift mouse wheel, going by the keys getNVPs writes them under:
   * wheelAction, altWheelAction and shiftWheelAction.
   */
  static private Enums.WheelAction primaryWheelAction = Enums.WheelAction.TIME_SHIFT;
  static private Enums.WheelAction secondaryWheelAction = Enums.WheelAction.BAR_WIDTH;
  static private Enums.WheelAction tertiaryWheelAction = Enums.WheelAction.VERTICAL_SPACE;

  /**
   * Mouse options, restored by resetToDefaults and reassigned when fromJSON reads a mouse group.
   */
  static private boolean mouseEnabled = true;
  static private boolean invertWheel = false;
  static private boolean invertAltWheel = false;
  static private boolean invertShiftWheel = false;

  /**
   * LAST_PRICE is also what fromJSON sets when quoteBoardMode is missing. isDeltaColorMode is true
   * only for DELTA.
   */
  static private Enums.QuoteBoardColorMode quoteBoardColorMode = Enums.QuoteBoardColorMode.LAST_PRICE;

  /**
   * Replaced whole by fromJSON when the file has a dock object, and by resetToDefaults. read2
   * writes individual dock keys into the current object.
   */
  static private DockSettings dockSettings = new DockSettings();

  static private String defaultCurrency = "USD";

  /**
   * Null until resetToDefaults creates a new HotkeyMap, so getHotkeys returns null before the
   * first load.
   */
  static private HotkeyMap hotkeys;

  /**
   * Trade history display options. fromJSON and resetToDefaults use these same starting values.
   */
  static private Enums.TradeHistoryDisplay tradeHistoryDisplay = Enums.TradeHistoryDisplay.ENTRY_EXIT;
  static private Enums.Size tradeHistorySize = Enums.Size.SMALL;
  static private boolean tradeHistoryQuantity = true;
  static private boolean tradeHistoryPl = true;
  static private boolean tradeHistoryLabels = true;
  /**
   * Replaced whole by resetToDefaults, and by fromJSON when a "quote" object is present. read2 and
   * the older buySellBox block write single keys into the current object.
   */
  static private QuoteSettings quoteSettings = new QuoteSettings();

  static private boolean clock24 = true;
  static private boolean autoSave = false;
  /**
   * Seconds between auto-save refreshes, used by scheduleRefresh only when autoSave is true.
   */
  static private int autoSaveInterval = 300;

  /**
   * The pending auto-save task from scheduleRefresh, or null. resetToDefaults and scheduleRefresh
   * both cancel it with interruption before replacing it.
   */
  static ScheduledFuture refreshTask = null;
  static long lastRefreshTime = 0;
  static boolean backupPending = false;

  static private boolean confirmExit = true;
  /**
   * Starts at 30, but resetToDefaults, which loadConfig runs first, assigns 5, and fromJSON falls
   * back to 5. Its setter raises anything below 2 to 2.
   */
  static private int googlePollInterval = 30;
  static private boolean iqOddLotTicks = false;
  static private boolean iqFilterNTRF = false;
  static private int fxcmPollInterval = 500;

  static private boolean ibGoogleExtData = false;
  static private boolean ibTickDataEnabled = true;
  static private boolean useForwardContracts = true;
  static private int tickHistoryLimit = 2000;
  static private int domHistoryLimit = 5000;
  static private int domSnapshotInterval = 500;
  /**
   * maxRecentFiles caps recentStudies in addRecentStudy, and maxRecentStudies caps
   * recentStrategies in addRecentStrategy. Both are 15.
   */
  static private int maxRecentFiles = 15;
  static private int maxRecentStudies = 15;
  static private boolean oauthBrowserLogin = true;
  static private boolean linkStackedCharts = true;
  static private boolean filterBadTicks = false;
  static private boolean plLastPrice = true;
  static private boolean changeUseSettle = true;
  static private int uiUpdateInterval = 200;
  /**
   * STANDARD is the value getNVPs leaves out, writing an empty entry in its place.
   */
  static private Enums.VAMethod vaMethod = Enums.VAMethod.STANDARD;
  static private GeneralSettings generalSettings = new GeneralSettings();
  /**
   * Replaced by resetToDefaults, and by fromJSON when histData is present. In both places
   * backFillURL is carried across to the new object.
   */
  static private HistDataSettings histDataSettings = new HistDataSettings();

  static private AlertSettings alertSettings = new AlertSettings();

  /**
   * Template options. applyDefaults may change them for some layouts before the file is read.
   */
  static private boolean overwriteStudies = true;
  static private boolean linkTemplates = true;
  static private boolean confirmOverwriteStudies = true;
  /**
   * Name of the default template, null until set. isDefaultTemplateLoaded treats null or empty as
   * no default.
   */
  static private String defaultTemplate;
  static private boolean useDefaultTemplate = false;
  static private Enums.TemplateTitle templateTitle = Enums.TemplateTitle.NAME_ONLY;
  static private boolean useDefaultScanner = false;

  /**
   * Ratio tool options. read2 takes verticalResize only when the account may use ratio settings.
   */
  static private boolean verticalResize = false;

  static private boolean toolShowSrcLine = true;
  static private boolean toolShowRange = true;

  /**
   * Both are replaced by resetToDefaults, and by fromJSON when their groups are present. read2
   * writes into the current objects.
   */
  static private EWSettings elliottWaveSettings = new EWSettings();
  static private HarmonicSettings harmonicSettings = new HarmonicSettings();

  /**
   * Action lists for the five toolbars, null until resetToDefaults points them at the shared
   * default lists. The setters store the given list by reference.
   */
  private static List topToolbarActions;
  private static List top2ToolbarActions;
  static private List bottomToolbarActions;
  private static List leftToolbarActions;
  private static List rightToolbarActions;

  static private boolean tickerTapeCustomFont = false;
  /**
   * Null means the default font. getChartFont then returns DefaultFonts.getDefaultFont(), and
   * setChartFont stores null when given a font equal to that default.
   */
  static private Font tickerTapeFont = null;
  static private List tickerTapeInstruments = new ArrayList();
  /**
   * Cache of LiveTicker objects for the ticker tape. getInstrumentTickers builds it lazily, and
   * setInstruments and resetToDefaults clear it.
   */
  static private List instrumentTickers;
  static private Enums.Speed speed = Enums.Speed.MEDIUM;
  static private boolean tickerTapeChangePer = true;
  static private boolean tickerTapeChange = false;
  static private boolean tickerTapeEnabled = false;
  static private boolean newsInBrowser = false;
  static private boolean newsPopups = true;
  /**
   * Watermark options. isWatermarkEnabled also requires AppDefaults to report the watermark as
   * available.
   */
  static private boolean watermarkEnabled = false;
  static private float watermarkAlpha = 0.75f;
  static private File watermarkFile;
  static private boolean watermarkStretch = false;
  static private Enums.Location watermarkLocation = Enums.Location.BOTTOM_LEFT;
  static private Enums.WatermarkDisplay watermarkDisplay = Enums.WatermarkDisplay.ALL;
  /**
   * The cached watermark image and the file's lastModified time when it was read.
   * getWatermarkImage returns the cache until the file's time moves past lastSaveTime.
   */
  static private Image watermarkImage = null;
  static private long lastSaveTime = 0;
  /**
   * A fresh Insets object replaces this one on reset, and read2 builds a new one from its comma
   * list.
   */
  static private Insets watermarkInsets = new Insets(0, 0, 0, 0);
  /**
   * Quick search options. The instrument list is cleared in place on reset but replaced by
   * fromJSON.
   */
  static private boolean quickSearchAll = true;
  static private boolean quickSearchAutoComplete = true;
  static private List quickSearchInstruments = new ArrayList();

  /**
   * Email options, with NONE as the starting method. read2 infers the method from the server when
   * there is no enabled attribute.
   */
  static private Enums.EmailMethod emailMethod = Enums.EmailMethod.NONE;
  static private String smtpServer;
  static private int smtpPort = 25;
  static private String smtpUsername;
  /**
   * Holds the password in encrypted form, set through setEmailPassword or copied as stored from
   * the configuration. getEmailPassword decrypts it on each call.
   */
  static private String smtpPassword;
  static private String smtpFrom;
  static private String smtpTo;
  static private Enums.EmailProtocol emailProtocol = null;
  /**
   * Recent addresses, newest first, capped at 20 by addRecentEmail.
   */
  static private List recentEmails = new ArrayList();

  /**
   * Puts the fields this method names back to their starting values. Collections that other code
   * may hold, such as the folder maps and recent lists, are cleared in place, while most settings
   * objects are replaced with new instances. It also cancels the pending auto-save task, rebuilds
   * the toolbar lists from the account's current features, rebuilds the roll settings map and
   * creates a new HotkeyMap. Fields it does not name, such as chartSettings, orderSettings and
   * tradePanelSettings, keep their current state.
   */
  public static void resetToDefaults() {
    // Null makes getTableColumns fall back to the account's default columns.
    defaultWLColumns = null;

    maxJournalEntries = 2000;
    maxTradeHistory = 2000;
    maxAlertHistory = 2000;
    uiUpdateInterval = 200;
    primaryWheelAction = Enums.WheelAction.TIME_SHIFT;
    secondaryWheelAction = Enums.WheelAction.BAR_WIDTH;
    tertiaryWheelAction = Enums.WheelAction.VERTICAL_SPACE;
    mouseEnabled = true;
    invertWheel = false;
    invertAltWheel = false;
    invertShiftWheel = false;
    dockSettings = new DockSettings();
    alertSettings = new AlertSettings();
    tradeHistoryDisplay = Enums.TradeHistoryDisplay.ENTRY_EXIT;
    tradeHistorySize = Enums.Size.SMALL;
    tradeHistoryQuantity = true;
    tradeHistoryPrice = false;
    tradeHistoryPips = true;
    tradeHistoryPl = true;
    tradeHistoryHover = true;
    tradeHistoryLabels = true;
    tradeHistoryLines = true;
    tradeHistoryIndicators = true;
    quoteSettings = new QuoteSettings();
    clock24 = true;
    quoteBoardColorMode = Enums.QuoteBoardColorMode.LAST_PRICE;
    autoSave = false;
    autoSaveInterval = 300;

    // cancel(true) may interrupt a refresh already running. The time and pending flags are cleared
    // so the next schedule starts fresh.
    if (refreshTask != null)
      refreshTask.cancel(true);
    refreshTask = null;
    lastRefreshTime = 0;
    backupPending = false;

    confirmExit = true;
    googlePollInterval = 5;
    iqOddLotTicks = false;
    iqFilterNTRF = false;
    fxcmPollInterval = 500;

    ibGoogleExtData = false;
    ibTickDataEnabled = true;
    useForwardContracts = true;
    tickHistoryLimit = 2000;
    domHistoryLimit = 5000;
    domSnapshotInterval = 500;
    maxRecentFiles = 15;
    maxRecentStudies = 15;
    oauthBrowserLogin = true;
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
    histDataSettings = new HistDataSettings();
    if (!Util.isEmpty(backFillUrl))
      histDataSettings.set("backFillURL", backFillUrl);
    generalSettings = new GeneralSettings();
    // After a reset only the top bar and the BS_SELECTOR bar are shown.
    leftToolbarEnabled = false;
    rightToolbarEnabled = false;
    topToolbarEnabled = true;
    top2ToolbarEnabled = false;
    bottomToolbarEnabled = false;
    bsSelectorEnabled = true;
    defaultCurrency = "USD";

    // These collections are cleared rather than replaced, so references handed out earlier see
    // them empty.
    importExportDirs.clear();
    saveImageDirs.clear();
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
    // New DOM and order book settings objects replace the old ones. Code still holding the
    // previous objects does not see values set on the new ones.
    domSettings = new DomPreferences();
    orderBookSettings = new LadderSettings();

    timeSalesSettings = new TSSettings();
    // A fresh AlertSettings2 replaces the one getAlertSettings2 hands out.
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
    compactTabs = false;
    compactPages = false;
    compactToolbar = false;
    compactStatusBar = false;
    compactMenubar = false;
    strategyPanelSettings = new StrategyPanelSettings();
    recentStudies.clear();
    recentStrategies.clear();
    recentFlags.clear();
    // An empty custom bar size list means the built-in barSizes list is used wherever
    // linearBarSizes is checked.
    linearBarSizes.clear();
    // Links start empty, with INSTRUMENT as the default type and linking on.
    linkMap.clear();
    linkType = Enums.LinkType.INSTRUMENT;
    enableLinking = true;

    // barTypes is the list getFavoriteBarSizes copies.
    barTypes = Util.list(Enums.BarType.CANDLESTICK, Enums.BarType.OHLC, Enums.BarType.LINE);
    // The built-in bar size list holds thirty entries: twenty single-number sizes from 1 to 720,
    // followed by ten LINEAR day, week and month sizes.
    barSizes = Util.list(BarSize.getBarSize(1),BarSize.getBarSize(2),BarSize.getBarSize(3),BarSize.getBarSize(4),
        BarSize.getBarSize(5),BarSize.getBarSize(10),BarSize.getBarSize(15),BarSize.getBarSize(20),BarSize.getBarSize(30),
        BarSize.getBarSize(45),BarSize.getBarSize(60),BarSize.getBarSize(90),BarSize.getBarSize(120), BarSize.getBarSize(180),
        BarSize.getBarSize(240), BarSize.getBarSize(300), BarSize.getBarSize(360), BarSize.getBarSize(480),
        BarSize.getBarSize(600), BarSize.getBarSize(720), BarSize.getBarSize(LINEAR, DAY, 1), BarSize.getBarSize(LINEAR, DAY, 2),
        BarSize.getBarSize(LINEAR, DAY, 3), BarSize.getBarSize(LINEAR, WEEK, 1), BarSize.getBarSize(LINEAR, WEEK, 2),
        BarSize.getBarSize(LINEAR, MONTH, 1), BarSize.getBarSize(LINEAR, MONTH, 2), BarSize.getBarSize(LINEAR, MONTH, 3),
        BarSize.getBarSize(LINEAR, MONTH, 4), BarSize.getBarSize(LINEAR, MONTH, 12));
    // The default selector holds fifteen entries: ten single-number sizes from 1 to 360 and five
    // LINEAR day, week and month sizes. read2, fromJSON and setVisibleBarSizes may later replace
    // it.
    barSizeSelector = Util.list(BarSize.getBarSize(1),BarSize.getBarSize(5),BarSize.getBarSize(10),BarSize.getBarSize(15),
        BarSize.getBarSize(20),BarSize.getBarSize(30),BarSize.getBarSize(45),BarSize.getBarSize(60),BarSize.getBarSize(120),
        BarSize.getBarSize(360), BarSize.getBarSize(LINEAR, DAY, 1), BarSize.getBarSize(LINEAR, WEEK, 1),
        BarSize.getBarSize(LINEAR, WEEK, 2), BarSize.getBarSize(LINEAR, MONTH, 1), BarSize.getBarSize(LINEAR, MONTH, 3));

    // The default top toolbar actions, with TB_SEPARATOR entries between groups. The trading,
    // replay, DOM, time and sales and order flow actions are added only when the account has those
    // features, so the list depends on the account state at the moment this runs.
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

    // The orders and history actions need trading enabled, and the positions action also needs
    // AccountService.supportsPositions().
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
    // PREFERENCES always ends the list.
    defaultStudies.add(PREFERENCES);

    // Actions for the BS_SELECTOR bar; allStudies is pointed at this same list below.
    bsSelectorActions = new ArrayList();
    bsSelectorActions.add(OFA_MODE);
    bsSelectorActions.add(TB_CHOOSE_OFA_TOOL);
    bsSelectorActions.add(TB_CHOOSE_OFA_ACTIVE_TOOL);
    bsSelectorActions.add(SEMI_LOG);
    bsSelectorActions.add(APPLY_TEMPLATE);
    bsSelectorActions.add(SHOW_BIRDS_EYE_VIEW);
    bsSelectorActions.add(TIME_SPAN);
    bsSelectorActions.add(GOTO_DATE);

    // Drawing tools and chart actions for the side bars. The Elliott wave, harmonic, Fibonacci,
    // regression and marker tools are added only when the account allows each.
    builtInStudies = new ArrayList();
    builtInStudies.add(DRAG_TOOL);
    builtInStudies.add(ZOOM_TOOL);
    builtInStudies.add(SELECT_TOOL);
    builtInStudies.add(TEXT_TOOL);
    builtInStudies.add(TB_SEPARATOR);
    builtInStudies.add(RULER_TOOL);
    builtInStudies.add(LINE_TOOL);
    builtInStudies.add(CHANNEL_TOOL);
    builtInStudies.add(FORK_TOOL);
    builtInStudies.add(TB_SEPARATOR);
    if (AccountState.isElliottWaveEnabled())
      builtInStudies.add(TB_CHOOSE_EW_TOOL);
    if (AccountState.isHarmonicEnabled())
      builtInStudies.add(TB_CHOOSE_HARMONIC_TOOL);

    if (AccountState.isFibonacciEnabled())
      builtInStudies.add(TB_CHOOSE_FIB_TOOL);
    if (AccountState.isRegressionEnabled())
      builtInStudies.add(TB_CHOOSE_REGRESSION_TOOL);
    if (AccountState.isMarkerEnabled()) {
      builtInStudies.add(TB_CHOOSE_MARKER_TOOL);
      builtInStudies.add(TB_CHOOSE_COMMENTARY_TOOL);
    }
    // TB_SPACER sits between the drawing tools and the ordering and display actions.
    builtInStudies.add(TB_SPACER);
    builtInStudies.add(MOVE_BACK);
    builtInStudies.add(MOVE_FRONT);
    builtInStudies.add(TB_SEPARATOR);
    builtInStudies.add(SHOW_VOLUME);
    builtInStudies.add(ADD_STUDY);
    builtInStudies.add(SHOW_GRID);
    builtInStudies.add(SHOW_CURSOR_DATA);
    builtInStudies.add(TB_SEPARATOR);
    builtInStudies.add(ALERT_HISTORY_WINDOW);
    builtInStudies.add(SHOW_OBJECT_VIEWER);

    // rightToolbarActions, leftToolbarActions and top2ToolbarActions all end up pointing at the
    // same list object as builtInStudies, and topToolbarActions and bottomToolbarActions share the
    // defaultStudies object. Adding to or removing from any one of them in place changes the
    // others as well.
    rightToolbarActions = builtInStudies;
    leftToolbarActions = builtInStudies;
    topToolbarActions = defaultStudies;
    // allStudies is the same list object as bsSelectorActions. resetBsSelectorActions therefore
    // hands back this very list, and the TOP and BOTTOM fallbacks in fromJSON are this list too.
    allStudies = bsSelectorActions;
    top2ToolbarActions = builtInStudies;
    bottomToolbarActions = defaultStudies;
    customTools.clear();
    toolGroups.clear();

    // Backup defaults: automatic backups on, an interval of -1 and no folder. With no folder,
    // getBackupDirectory uses its home-directory default.
    autoBackup = true;
    antiAlias = true;
    backupInterval = -1;
    backupDirectory = null;
    recentCount = 20;
    
    backgroundColor = null;
    backgroundColor2 = null;
    animated = true;
    useDefaultDockColors = true;
    dockActiveChartColor = null;
    useDefaultActiveColor = true;
    dockActiveColor = null;
    dockSize = new Dimension2D(800, 600);
    // Branded installs start with a fixed accent color for both dock highlights and turn off the
    // default dock and active colors.
    if (AppDefaults.isBranded()) {
      dockActiveChartColor = dockActiveColor = UIUtil.rgb(253,106,2);
      useDefaultActiveColor = false;
      useDefaultDockColors = false;
    }
    
    // RatioPreset keeps its defaults outside this class. They are rebuilt here, so a later ratios
    // group starts from the built-in presets.
    RatioPreset.initDefaults();

    // initCollections sets rollSettingsMap to the map createDefaultRollSettings returns, in place
    // of the synchronized map from the field's initializer.
    initCollections();

    // A new HotkeyMap is made on every reset, so an earlier reference is no longer the map
    // getHotkeys returns.
    hotkeys = new HotkeyMap();
  }

  private static void initCollections() {
    rollSettingsMap = createDefaultRollSettings();
  }

  /**
   * bsSelectorActions, builtInStudies and defaultStudies are built only inside resetToDefaults
   * and are null before it first runs.
   */
  private static List bsSelectorActions;

  /**
   * Default action list for the top and bottom bars; topToolbarActions and bottomToolbarActions
   * point at it after resetToDefaults.
   */
  private static List defaultStudies;
  /**
   * Custom drawing tools and their groups. resetToDefaults and fromJSON clear them in place, while
   * the setters replace them by reference.
   */
  static private List customTools = new ArrayList();
  static private List toolGroups = new ArrayList();

  /**
   * Replaced by resetToDefaults and by fromJSON. read2 updates the current object in place through
   * read.
   */
  private static ReplaySettings replaySettings = new ReplaySettings();

  private static DomPreferences domSettings = new DomPreferences();
  private static LadderSettings orderBookSettings = new LadderSettings();

  /**
   * The AlertSettings2 instance getAlertSettings2 returns; that getter creates one on first use if
   * this is still null.
   */
  private static AlertSettings2 activeTemplate;

  private static boolean initialized = false;

  /**
   * Builds a new map on each call, keyed by base symbol. Each group of symbols shares one
   * RollSettings template, but put stores a clone per symbol, so changing one symbol's entry does
   * not touch the others. getNVPs compares the live map against a fresh copy to decide whether to
   * write it, and fromJSON uses one to fill in symbols the file lacks.
   */
  public static Map createDefaultRollSettings() {
    Map map = new HashMap<>();
    put(map, RollSettings.of(Enums.RollMethod.BEFORE_SOM, 3, true), "ZC", "ZS", "ZM", "LE", "GF", "HE"); // Grains + Livestock
    put(map, RollSettings.of(Enums.RollMethod.BEFORE_SOM, 6, true), "ZL");
    put(map, RollSettings.of(Enums.RollMethod.BEFORE_SOM, 9, true), "ZW", "ZO");
    put(map, RollSettings.of(Enums.RollMethod.DOW_BEFORE_SOM, Enums.RollWeekOfMonth.THIRD, DayOfWeek.FRI, 0, true), "ZR");
    put(map, RollSettings.of(Enums.RollMethod.BEFORE_DOM, 26, 7, true), "CL", "QM");
    put(map, RollSettings.of(Enums.RollMethod.BEFORE_SOM, 5, true), "NG");
    put(map, RollSettings.of(Enums.RollMethod.BEFORE_SOM, 9, true), "RB");
    put(map, RollSettings.of(Enums.RollMethod.BEFORE_DOW, Enums.RollWeekOfMonth.THIRD, DayOfWeek.FRI, 4, false), "ES", "NQ", "YM", "RTY", "MES", "MNQ", "MYM", "M2K");
    put(map, RollSettings.of(Enums.RollMethod.BEFORE_DOW, Enums.RollWeekOfMonth.THIRD, DayOfWeek.WED, 3, true), "6E", "6J", "6B", "6A", "6S", "6N", "6M", "6C"); // FX
    put(map, RollSettings.of(Enums.RollMethod.BEFORE_DOW, Enums.RollWeekOfMonth.THIRD, DayOfWeek.FRI, 1, true), "FDAX", "FDXM", "FDXS", "FESX", "FSXE", "FESB");
    put(map, RollSettings.of(Enums.RollMethod.BEFORE_DOM, 10, 3, true), "FGBL", "FGBL", "FGBM", "FGBS", "FGBX");
    put(map, RollSettings.of(Enums.RollMethod.BEFORE_SOM, 3, true), "ZT");
    put(map, RollSettings.of(Enums.RollMethod.BEFORE_SOM, 1, true), "ZF", "ZN", "ZB", "TN", "UB");
    put(map, RollSettings.of(Enums.RollMethod.BEFORE_BD_SOM, 0, true), "GE");
    put(map, RollSettings.of(Enums.RollMethod.BEFORE_SOM, 2, true), "GC");
    put(map, RollSettings.of(Enums.RollMethod.BEFORE_SOM, 3, true), "HG", "SI", "PL", "PA");
    put(map, RollSettings.of(Enums.RollMethod.BEFORE_BD_SOM, 8, true), "CT");    // Softs
    put(map, RollSettings.of(Enums.RollMethod.BEFORE_BD_SOM, 12, true), "CC");   // Softs
    put(map, RollSettings.of(Enums.RollMethod.BEFORE_BD_SOM, 14, true), "KC");   // Softs
    put(map, RollSettings.of(Enums.RollMethod.BEFORE_SOM, 3, true), "OJ");       // Softs
    put(map, RollSettings.of(Enums.RollMethod.BEFORE_SOM, 10, true), "SB");      // Softs
    return map;
  }

  // Each symbol gets its own copy of the settings
  private static void put(Map map, RollSettings rs, String ... symbols) {
    // A symbol repeated in the list, or already in the map, is overwritten with a new clone.
    for (String symbol : symbols) map.put(symbol, rs.clone());
  }

	private static String connectionName;
	private static String machineId;
	private static String trialExpiry;
	private static String leaseExpiry;
	private static boolean drawingLocked = false;
	private static boolean tickerTapeDetached = false;
	private static boolean sdkFeatureEnabled = true;
	private static boolean autoLoadLayoutFlag = false;
	private static boolean sdkAdvancedMode = false;

	/**
	 * Reads the older XML configuration into the same static fields. Unlike fromJSON, most
	 * attributes are applied only when present and non-empty, so anything missing keeps its
	 * current value, which after loadConfig is the reset-plus-defaults value. byHand decides
	 * whether the stored theme is applied when the UI has already started. Elements are read in a
	 * fixed order because some depend on earlier ones; for example, themes are registered before
	 * the current theme is looked up.
	 */
	public static void read2(Element root, boolean byHand) {
		String temp = "";
		Element e;

		// Read Link settings
		e = XmlUtil.getChild("linkTimeGroups", root);
		// An older linkTimeGroups list marks each named link as linked by bar size. A link element
		// read next clears the map once its defaultType parses, so it overrides this list when
		// both exist.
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
			// One catch covers the whole link element and swallows every failure. A bad
			// defaultType throws before anything changes, while a bad map entry leaves linkMap
			// cleared and only partly filled.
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
		// The log level falls back to INFO when the element or attribute is missing or Level.parse
		// rejects it, and it is applied to Util.log on every call. Level.parse accepts a level
		// name such as FINE or its integer value.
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
		// Custom bar and chart themes are registered before the theme element is read, so its
		// names can resolve to them.
		if (e != null) {
			List<Element> children = XmlUtil.getChildren("bar_theme", e);
			for (Element c : children) {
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
			ChartTheme ct = ChartTheme.getTheme(e.getAttribute("chart"));
			BarTheme bt = BarTheme.getTheme(e.getAttribute("bar"));
			// The stored theme is applied only when byHand is true or the UI has not started.
			// loadConfig passes false, so a reload after start-up keeps the theme on screen.
			if (byHand || !UIUtil.started) {
				ThemeManager.setTheme(ct, bt);
			}
		}
		// Mouse Settings
		e = XmlUtil.getChild("mouse", root);
		if (e != null) {
			// Each test reads the attribute once into temp. An empty or missing attribute is
			// skipped and the current value kept.
			if (!Util.isEmpty(temp = e.getAttribute("enabled")))
				mouseEnabled = Util.toBoolean(temp);
			if (!Util.isEmpty(temp = e.getAttribute("invert")))
				invertWheel = Util.toBoolean(temp);
			// alt wheel inversion defaults to the invert setting if missing
			if (!Util.isEmpty(temp = e.getAttribute("invertAlt")))
				invertAltWheel = Util.toBoolean(temp);
			else
				invertAltWheel = invertWheel;
			// primary/alt wheel actions
			if (!Util.isEmpty(temp = e.getAttribute("wheelAction"))) {
				setPrimaryWheelAction(Enums.WheelAction.valueOf(temp));
			}
			if (!Util.isEmpty(temp = e.getAttribute("altWheelAction"))) {
				setSecondaryWheelAction(Enums.WheelAction.valueOf(temp));
			}
		}

		// Trade History...
		e = XmlUtil.getChild("trade_history", root);
		if (e != null) {
			// Each trade history flag goes through its setter, and only when its attribute is
			// present.
			if (!Util.isEmpty(temp = e.getAttribute("displayMode"))) {
				setTradeHistoryDisplay(Enums.TradeHistoryDisplay.valueOf(temp));
			}
			if (!Util.isEmpty(temp = e.getAttribute("showQuantity"))) {
				setTradeHistoryQuantity(Util.toBoolean(temp));
			}
			if (!Util.isEmpty(temp = e.getAttribute("showPrice"))) {
				setTradeHistoryPrice(Util.toBoolean(temp));
			}
			if (!Util.isEmpty(temp = e.getAttribute("showPnl"))) {
				setTradeHistoryPl(Util.toBoolean(temp));
			}
			if (!Util.isEmpty(temp = e.getAttribute("showPips"))) {
				setTradeHistoryPips(Util.toBoolean(temp));
			}
			if (!Util.isEmpty(temp = e.getAttribute("showHover"))) {
				setTradeHistoryHover(Util.toBoolean(temp));
			}
			if (!Util.isEmpty(temp = e.getAttribute("showLabels"))) {
				setTradeHistoryLabels(Util.toBoolean(temp));
			}
			if (!Util.isEmpty(temp = e.getAttribute("showLines"))) {
				setTradeHistoryLines(Util.toBoolean(temp));
			}
			if (!Util.isEmpty(temp = e.getAttribute("showIndicators"))) {
				setTradeHistoryIndicators(Util.toBoolean(temp));
			}
		}

		// Miscellaneous
		e = XmlUtil.getChild("misc", root);
		if (e != null) {
			if (!Util.isEmpty(temp = e.getAttribute("confirmExit")))
				setConfirmExit(Util.toBoolean(temp));
			// Tick-based chart intervals from the misc element go into histDataSettings.
			// hRenkoInterval and hRenkoReverseInterval are stored as hrenkoInterval and
			// hrenkoReverseInterval; the rest keep their own names.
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
				setClock24(Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("autoSave")))
				setAutoSave(Util.toBoolean(temp));
			// minBars goes into chartSettings, and tickHistoryLimit goes through
			// setMaxTicksBuffer, which writes the tickHistoryLimit field.
			if (!Util.isEmpty(temp = e.getAttribute("minBars")))
				chartSettings.set("minBars", Util.toInt(temp));
			if (!Util.isEmpty(temp = e.getAttribute("autoSaveInterval")))
				setAutoSaveInterval(Util.toInt(temp));
			if (!Util.isEmpty(temp = e.getAttribute("tickHistoryLimit")))
				setMaxTicksBuffer(Util.toInt(temp));
			if (!Util.isEmpty(temp = e.getAttribute("googlePollInterval")))
				setGooglePollInterval(Util.toInt(temp));
			if (!Util.isEmpty(temp = e.getAttribute("FXCMPollInterval")))
				setFxcmPollInterval(Util.toInt(temp));
			if (!Util.isEmpty(temp = e.getAttribute("oauthBrowserLogin")))
				setOauthBrowserLogin(Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("useForwardContracts")))
				setUseForwardContracts(Util.toBoolean(temp));
			// Tab and page placements are applied only when they name a TabLocation value; an
			// unknown name is ignored.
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
				setNewsInBrowser(Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("newsEnabled")))
				setShowVolume(Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("linkStackedCharts")))
				linkStackedCharts = Util.toBoolean(temp);
			if (!Util.isEmpty(temp = e.getAttribute("showTabBarSize")))
				dockSettings.set("tabBarSize", Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("showTabWLCount")))
				dockSettings.set("tabWLCount", Util.toBoolean(temp));
			// The import/export folder is taken as given with no existence check, unlike lastDir
			// below it.
			if (!Util.isEmpty(temp = e.getAttribute("importExportDir"))) {
				setImportExportDir(new File(temp));
			}
			// lastDir is kept only when the path exists and is a directory.
			if (!Util.isEmpty(temp = e.getAttribute("lastDir"))) {
				File f = new File(temp);
				if (f.exists() && f.isDirectory())
					setLastDir(f);
			}
			if (!Util.isEmpty(temp = e.getAttribute("backupDir")))
				setBackupDir(new File(temp));
			if (!Util.isEmpty(temp = e.getAttribute("soundDir")))
				setSoundDir(new File(temp));
			if (!Util.isEmpty(temp = e.getAttribute("deleteExisting")))
				setDeleteExistingBackup(Util.toBoolean(temp));
			// The two volume flags go into chartSettings.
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
				setImportExportDir(new File(temp));
			List<Element> children = XmlUtil.getChildren("instrument", e);
			for (Element node : children) {
				// parseInstrument looks an instrument up by symbol and exchange when a symbol is
				// given, and by numeric id otherwise. Entries that match nothing are skipped.
				MWInstrument inst = parseInstrument(node);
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
				// Per-instrument data export folders are set through
				// histDataSettings.setDataExportDir.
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
				// The data import folder is taken only when it exists.
				if (f.exists())
					histDataSettings.set("dataImportDir", f);
			}
		}

		// Save Chart
		e = XmlUtil.getChild("save_image", root);
		// Image folders are read the same way as the import/export ones.
		if (e != null) {
			if (!Util.isEmpty(temp = e.getAttribute("dir")))
				setSaveImageDir(new File(temp));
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
			// The folder for saving all pages as images becomes pageExportDir; getNVPs has no
			// entry for it.
			if (!Util.isEmpty(temp = e.getAttribute("dir")))
				pageExportDir = new File(temp);
		}

		// Price Indicator
		e = XmlUtil.getChild("price_indicators", root);
		if (e != null) {
			// The price indicator list is rebuilt from the indicator children and replaces the
			// chart setting whole.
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
					// Only labels with enabled set to true are kept. A label whose type already
					// appears in the list is logged and skipped, so the first one wins; for
					// example, two BAR_COUNT_DOWN entries leave only the first. A label that fails
					// to read is printed and skipped.
					if (!Util.isEmpty((temp = n.getAttribute("enabled"))) && Util.toBoolean(temp)) {
						ChartLabelSettings ls = new ChartLabelSettings(n);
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
		// The chart element is kept in chart so its font children can be read after e has been
		// reused for other elements.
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
				// An unknown or disallowed default tool becomes DRAG_TOOL rather than being
				// skipped.
				if (t == null || !t.isAllowed()) t = Enums.Tool.DRAG_TOOL;
				chartSettings.set("defaultTool", t);
			}
			if (!Util.isEmpty(temp = e.getAttribute("revertTool"))) {
				chartSettings.set("revertTool", Util.toBoolean(temp));
			}
			// The three shade attributes are read in turn and a later one wins. shadeHorizontal
			// true gives HORIZONTAL, then shadeVertical true gives VERTICAL, and a valid shade
			// name overrides both. A false flag leaves the shade alone.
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
			// rangeUseBars is preferred. When it is empty, the older useMinuteBarsForTickCharts
			// attribute feeds the same useHistorical setting.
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
			// Bar appearance values go straight into chartSettings, converted with toFloat or
			// valueOf as each needs.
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
				// getBarSize with a null instrument skips the daily-data check and returns the
				// stored value, so a stored 0 is replaced by 15.
				if (getBarSize((MWInstrument) null) == 0)
					chartSettings.set("barSize", 15);
			}
			if (!Util.isEmpty(temp = e.getAttribute("studyPrefHeight")))
				chartSettings.set("studyPrefHeight", Util.toInt(temp));
			// Set enabled and visibility of indicators
			IndicatorSettings info = chartSettings.getIndicators();
			// The indicators are changed in place on the objects chartSettings already holds:
			// enabled flags first, then whether each one draws its line.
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
			// parseClickShortcut returns null for an empty, unknown or unsupported value, and in
			// that case the shortcut keeps its current setting.
			if (sc != null) chartSettings.set("shiftClick", sc);
			sc = parseClickShortcut(e.getAttribute("ctrlClick"));
			if (sc != null) chartSettings.set("ctrlClick", sc);
			sc = parseClickShortcut(e.getAttribute("ctrlAltClick"));
			if (sc != null) chartSettings.set("ctrlAltClick", sc);
			// TimeZone.getTimeZone returns GMT for an ID it does not recognise, so an unknown zone
			// name becomes GMT.
			if (!Util.isEmpty(temp = e.getAttribute("timeZone")))
				chartSettings.set("timeZone", TimeZone.getTimeZone(temp));
			Element e2 = XmlUtil.getChild("guide", e);
			if (e2 != null) {
				// Every guide attribute is applied unconditionally, so each setter receives
				// whatever parsing a missing value yields.
				guideSettings.setLineWidth(Util.toFloat(e2.getAttribute("lineWidth")));
				guideSettings.setUseLineColor(Util.toBoolean(e2.getAttribute("useLineColor")));
				guideSettings.setDash(Util.readDash(e2.getAttribute("dash")));
				guideSettings.setLineColor(Util.readColor(XmlUtil.getChild("lineColor", e2)));
				guideSettings.setLabelColor(Util.readColor(XmlUtil.getChild("labelColor", e2)));
				guideSettings.setTextColor(Util.readColor(XmlUtil.getChild("textColor", e2)));
			}
			// Inside the chart element, the template options are assigned whenever the templates
			// child exists, except title and link, which need a value.
			e2 = XmlUtil.getChild("templates", e);
			if (e2 != null) {
				defaultTemplate = e2.getAttribute("default");
				useDefaultTemplate = Util.toBoolean(e2.getAttribute("useDefault"));
				overwriteStudies = Util.toBoolean(e2.getAttribute("overwriteStudies"));
				confirmOverwriteStudies = Util.toBoolean(e2.getAttribute("confirmOverwriteStudies"));
				// The older showTitle flag maps true to NAME_ONLY and false to LABELS_ONLY; a
				// valid title attribute read next overrides it.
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
				// The stored order lists templates by numeric id or by name, tried in that order.
				// If any entry no longer exists, every registered template not named in the list
				// is added at the end; for example, "3,Foo" with Foo gone gives template 3
				// followed by the rest. The result replaces the registry order only when not
				// empty.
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
					if (!Util.isEmpty(templates))
						ChartTemplate.setAll(templates);
				}
			}
			// Symbol Watermark settings
			Element e3 = XmlUtil.getChild("symbol_watermark", e);
			if (e3 != null) {
				// The symbol watermark's enabled, default-color and description flags and its
				// opacity are set every time the element is present. The fonts, color and location
				// are set only when they parse.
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

		// migrate runs after all chart reads, matching fromJSON.
		chartSettings.migrate();

		// Watermark
		if (AccountState.canUseWatermark()) {
			// Watermark settings are read only when the account may use a watermark; otherwise the
			// element is ignored.
			e = XmlUtil.getChild("watermark", root);
			if (e != null) {
				if (!Util.isEmpty(temp = e.getAttribute("enabled")))
					setWatermarkEnabled(Util.toBoolean(temp));
				if (!Util.isEmpty(temp = e.getAttribute("file")))
					setWatermarkFile(new File(temp));
				if (!Util.isEmpty(temp = e.getAttribute("alpha")))
					setWatermarkOpacity(Util.toFloat(temp));
				if (!Util.isEmpty(temp = e.getAttribute("insets"))) {
					// Insets are a comma list in top, left, bottom, right order, and missing parts
					// stay 0. For example, "10,20" gives top 10, left 20, bottom 0 and right 0.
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
		// The chart font children come from the chart element kept above, and each one present is
		// passed to AppDefaults. The ticker tape font goes through setChartFont, which stores null
		// when it equals the default font.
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
				setToolShowSrcLine(Util.toBoolean(temp));
			if (!Util.isEmpty(temp = e.getAttribute("toolShowRange")))
				setToolShowRange(Util.toBoolean(temp));
			// verticalResize and the ratio presets are taken only when the account may use ratio
			// settings, while the two tool flags before them are always read. Presets are
			// registered without clearing those already there.
			if (AccountState.canUseRatioSettings()) {
				if (!Util.isEmpty(temp = e.getAttribute("verticalResize")))
					setVerticalResize(Util.toBoolean(temp));
			}
			if (AccountState.canUseRatioSettings()) {
				List<Element> nodes = XmlUtil.getChildren("ratio_preset", e);
				if (!Util.isEmpty(nodes)) {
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
			// The lines flag is always set from XmlUtil.getBoolean, while the other options are
			// set only when present. The ratio line style is fetched from the settings and edited
			// in place.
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
			if (e.hasAttribute("lineDash"))
				ls.setDash(Util.readDash(e.getAttribute("lineDash")));
			Element e2 = XmlUtil.getChild("ratioLineColor", e);
			if (e2 != null) ls.setColor(Util.readColor(e2));
			// Default Degree Descriptors...
			List<Element> list = XmlUtil.getChildren("degree", e);
			// Degree descriptors are collected in a LinkedHashMap, which keeps their document
			// order, and then replace the settings' degrees together. lineWidth is set only when
			// given.
			if (!Util.isEmpty(list)) {
				Map<Enums.WaveDegree, DegreeDescriptor> map = new LinkedHashMap<>();
				for (Element node : list) {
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
			// lines and minPixelsPerLine are always set from the XmlUtil helpers, the rest only
			// when present. The XABCD and ratio line styles are edited in place, and a font entry
			// is made when either a font or a font color child exists.
			harmonicSettings.set("lines", XmlUtil.getBoolean("showLines", e));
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
				styles.RatioLineStyle ls = (styles.RatioLineStyle) harmonicSettings.get("line");
				ls.setWidth(Util.toFloat(e2.getAttribute("lineWidth")));
				ls.setDash(Util.readDash(e2.getAttribute("lineDash")));
				Element cn2 = XmlUtil.getChild("lineColor", e2);
				if (cn2 != null) ls.setColor(Util.readColor(cn2));
				Element fontNode = XmlUtil.getChild("font", e2);
				Element e3 = XmlUtil.getChild("fontColor", e2);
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
				// Each toolbar's actions are replaced only when the parsed list is non-empty,
				// since parseActionList returns null for blank text. BS_SELECTOR entries are not
				// read here, and unnamed entries are skipped.
				for (Element n : nodes) {
					List nvps = parseActionList(XmlUtil.getText(n));
					String toolbar = n.getAttribute("name");
					if (Util.isEmpty(toolbar)) continue;
					if (toolbar.equals("TOP")) {
						if (!Util.isEmpty(nvps))
							setTopToolbarActions(nvps);
						if (!Util.isEmpty(temp = n.getAttribute("enabled")))
							setTopToolbarEnabled(Util.toBoolean(temp));
					} else if (toolbar.equals("TOP2")) {
						if (!Util.isEmpty(nvps))
							setTop2ToolbarActions(nvps);
						if (!Util.isEmpty(temp = n.getAttribute("enabled")))
							setTop2ToolbarEnabled(Util.toBoolean(temp));
					} else if (toolbar.equals("BOTTOM")) {
						if (!Util.isEmpty(nvps))
							setBottomToolbarActions(nvps);
						if (!Util.isEmpty(temp = n.getAttribute("enabled")))
							setBottomToolbarEnabled(Util.toBoolean(temp));
					} else if (toolbar.equals("LEFT")) {
						if (!Util.isEmpty(nvps))
							setLeftToolbarActions(nvps);
						if (!Util.isEmpty(temp = n.getAttribute("enabled")))
							setLeftToolbarEnabled(Util.toBoolean(temp));
					} else if (toolbar.equals("RIGHT")) {
						if (!Util.isEmpty(nvps))
							setRightToolbarActions(nvps);
						if (!Util.isEmpty(temp = n.getAttribute("enabled")))
							setRightToolbarEnabled(Util.toBoolean(temp));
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
			// Instruments are resolved and de-duplicated. The list replaces tickerTapeInstruments
			// only when at least one instrument resolved.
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
			SoundManager.getInstance().setDisableAll(Util.toBoolean(e.getAttribute("disableAll")));
			List<Element> children = XmlUtil.getChildren("sound", e);
			for (Element node : children) {
				// A sound whose file attribute names a file that no longer exists is skipped and
				// keeps its current sound. One with no file attribute is set to null. Unknown
				// event names are logged.
				File f = null;
				if (!Util.isEmpty(node.getAttribute("file"))) {
					f = new File(node.getAttribute("file"));
					if (!f.exists()) continue;
				}
				String event = node.getAttribute("event");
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
			// Recent colors are converted with UIUtil.toUIColor and added through ColorButton, on
			// top of any colors already there.
			for (Element node : children)
				controls.ColorButton.addRecentColor(UIUtil.toUIColor(Util.readColor(node)));
		}

		// Bid/Ask Settings
		e = XmlUtil.getChild("bid_ask", root);
		// Buy/sell box options go into the current quoteSettings, each only when present.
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
			// The all flag is set every time the element exists. Instruments are added to the
			// current list, skipping unknown and repeated ones.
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
						// Each found study is first removed, then appended if it is a supported
						// non-strategy, so a repeated id ends up at its last position: "A,B,A"
						// gives B then A. Entries already in the list before reading are kept.
						StudyInfo info = study.StudyFactory.findStudy(temp);
						if (info == null) continue;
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
						StudyInfo info = study.StudyFactory.findStudy(temp);
						if (info == null) continue;
						// Works like the recent studies block but keeps only supported strategies.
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
				// Recent sound paths are newline-separated. The list is cleared only when there is
				// text, and paths that no longer exist are dropped.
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
				recentEmails.clear();
				StringTokenizer st = new StringTokenizer(temp, "\n");
				while (st.hasMoreTokens()) {
					temp = st.nextToken();
					// Only valid addresses not yet listed are kept. This check is case-sensitive,
					// while addRecentEmail compares ignoring case.
					if (!Util.isEmpty(temp) && Util.isValidEmail(temp)) {
						if (!recentEmails.contains(temp))
							recentEmails.add(temp);
					}
				}
			}
		}

		// SMTP server settings
		e = XmlUtil.getChild("smtp", root);
		// Server, port, user, password, from and to are taken only when non-empty, and the
		// password is stored as given.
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
			// Without a protocol attribute, the protocol is inferred from the port: 587 gives TLS,
			// 465 or 995 gives SSL, and any other port leaves it unchanged. An unknown protocol
			// name is ignored.
			if (!Util.isEmpty(temp = e.getAttribute("protocol"))) {
				try {
					emailProtocol = Enums.EmailProtocol.valueOf(temp);
				} catch (Exception ex) {
				}
			} else if (smtpPort == 587)
				emailProtocol = Enums.EmailProtocol.TLS;
			else if (Util.in(Integer.valueOf(smtpPort), Integer.valueOf(465), Integer.valueOf(995)))
				emailProtocol = Enums.EmailProtocol.SSL;
			// Without an enabled attribute, email is on exactly when a server name is set.
			if (!Util.isEmpty(temp = e.getAttribute("enabled")))
				emailMethod = Util.toBoolean(temp) ? Enums.EmailMethod.SMTP : Enums.EmailMethod.NONE;
			else
				emailMethod = Util.isEmpty(smtpServer) ? Enums.EmailMethod.NONE : Enums.EmailMethod.SMTP;
		}

		// Alert Settings
		e = XmlUtil.getChild("alert", root);
		if (e != null) {
			// A new AlertSettings replaces the old one before the attributes are applied, so every
			// alert option not in the element goes back to the AlertSettings default.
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
				// Each general font is passed to AppDefaults only when it differs from the
				// matching DefaultFonts value.
				if (!Util.compare(font, DefaultFonts.getTableCellFont()))
					defaults.AppDefaults.setTableCellFont(font);
			}
			sub = XmlUtil.getChild("tableNewsFont", e);
			if (sub != null) {
				Font font = UIUtil.readFont(sub);
				if (!Util.compare(font, DefaultFonts.getTableNewsFont()))
					defaults.AppDefaults.setTableNewsFont(font);
			}
			sub = XmlUtil.getChild("groupFont", e);
			if (sub != null) {
				Font font = UIUtil.readFont(sub);
				if (!Util.compare(font, DefaultFonts.getGroupFont()))
					defaults.AppDefaults.setGroupFont(font);
			}
		}

		// Replay
		e = XmlUtil.getChild("replay", root);
		if (e != null) {
			// The replay and strategy panel elements are read into the existing objects.
			replaySettings.read(e);
		}

		// Strategy Panel
		e = XmlUtil.getChild("strategy_panel", root);
		if (e != null) {
			strategyPanelSettings.read(e);
		}

		// Time and Sales Settings
		e = XmlUtil.getChild("time_sales", root);
		// Time and sales options are written into the current object. Its font is passed on only
		// when it differs from the default.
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
				if (!Util.compare(font, DefaultFonts.getTimeSalesFont()))
					defaults.AppDefaults.setTimeSalesFont(font);
			}
		}

		// Option Chain Settings
		e = XmlUtil.getChild("option_chain", root);
		// Option chain options go into the current object, and an unknown view type is ignored.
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
				List<TableColumnInfo> columns = new ArrayList<>();
				List<String> tokens = Util.tokenize(XmlUtil.getText(sub), ',');
				for (String token : tokens) {
					// Columns are matched by property name against the full call list and cloned,
					// in the order the text lists them; unknown names are dropped. The put columns
					// below work the same way.
					for (TableColumnInfo info : Columns.CallPut.ALL_CALL_COLS) {
						if (Util.compare(token, info.getProperty())) {
							columns.add(info.clone());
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
							columns.add(info.clone());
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
			// The older bar_sizes values are whole numbers turned into LINEAR sizes and then
			// sorted. The list is touched only when there are values.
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
		e = XmlUtil.getChild("linear_bar_sizes", root);
		if (e != null) {
			List<String> tokens = Util.tokenize(e.getAttribute("values"), ',');
			if (!Util.isEmpty(tokens)) {
				linearBarSizes.clear();
				for (String token : tokens) {
					int i = Util.toInt(token);
					// linear_bar_sizes values count seconds. A multiple of 60 becomes a LINEAR
					// size of that many minutes, otherwise a SECOND size, so 300 gives LINEAR 5
					// and 90 gives SECOND 90. Because this is read after bar_sizes, it wins when
					// both have values.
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
			// The selector is cleared as soon as the element exists, even if none of its children
			// turn out to be supported.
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
		// The SDK log limits and autoLoadStudies are taken only when present.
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
		if (e != null) {
			// The alert warning flags go into the current alertSettings, which is the object
			// created earlier in this method when an alert element was present.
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
				// Default columns are replaced only when there is at least one column child, and
				// unknown ids are dropped.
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
			// All five compact flags are set from their attributes whenever the element exists,
			// even when an attribute is missing.
			setCompactTabs(Util.toBoolean(e.getAttribute("showTabs")));
			setCompactPages(Util.toBoolean(e.getAttribute("showPages")));
			setCompactToolbar(Util.toBoolean(e.getAttribute("showToolbar")));
			setCompactMenubar(Util.toBoolean(e.getAttribute("showMenubar")));
			setCompactStatusBar(Util.toBoolean(e.getAttribute("showStatusbar")));
		}

		// After everything...
		scheduleRefresh();
	}

  /**
   * Starts true. Neither the load paths nor resetToDefaults change it; only setAutoUpdate does.
   */
  private static boolean autoUpdate = true;

  /**
   * Same strings as CONNECTION, MID, TRIAL_EXPIRES, TRIAL_EXPIRED and LEASE_EXPIRES above.
   */
  public static final String CONNECTION_KEY = "connection";
  public static final String MID_KEY = "mid";
  public static final String TRIAL_EXPIRES_KEY = "trialExpires";
  public static final String TRIAL_EXPIRED_KEY = "trialExpired";
  public static final String LEASE_EXPIRES_KEY = "leaseExpires";

  private static File saveImageDir;
  /**
   * Named templates for saved image file names. getSetting and setSetting read and write them, and
   * they are stored under saveImageName.
   */
  private static Map saveImageNames = new HashMap();
  private static File backupDir;

  /**
   * Sound folder, stored through getFile in fromJSON and through setSoundDir in read2.
   */
  private static File soundDir;
  /**
   * Trade history flags not declared with the others above; resetToDefaults restores each to its
   * initializer.
   */
  private static boolean tradeHistoryPrice = false;
  private static boolean tradeHistoryPips = true;
  private static boolean tradeHistoryHover = true;
  private static boolean tradeHistoryLines = true;
  private static boolean tradeHistoryIndicators = true;
  static boolean refreshPending = false;
  private static int readTimeoutMs = 5000;
  private static int pollDelayMs = 500;
  private static int maxRecentSymbols = 15;
  private static boolean useCommonMapping = false;
  /**
   * Starts as a synchronized map. resetToDefaults, through initCollections, and setRollSettingsMap
   * both replace it with another map.
   */
  private static Map rollSettingsMap = Collections.synchronizedMap(new HashMap());

  /**
   * The single chart settings object. Nothing in this class replaces it, so every reader and
   * writer here works on the same instance.
   */
  private static ChartSettings chartSettings = new ChartSettings();
  private static boolean leftToolbarEnabled = false;
  private static boolean rightToolbarEnabled = false;
  private static boolean topToolbarEnabled = true;
  private static boolean top2ToolbarEnabled = false;
  private static boolean bottomToolbarEnabled = false;
  private static boolean bsSelectorEnabled = true;
  /**
   * builtInStudies is the side-bar default list, and allStudies points at bsSelectorActions. Both
   * are null until resetToDefaults.
   */
  private static List builtInStudies;
  private static List allStudies;
  private static boolean showTickerTape = false;

  private static TSSettings timeSalesSettings = new TSSettings();
  private static Settings optionChainSettings = new OptionChainSettings();
  private static GuideSettings guideSettings = new GuideSettings();
  private static StrategyPanelSettings strategyPanelSettings = new StrategyPanelSettings();

  /**
   * Recent studies and search terms, newest first. addRecentStudy caps studies at maxRecentFiles,
   * and addRecentSearch caps terms at 14.
   */
  private static List recentStudies = new ArrayList();
  private static List recentFlags = new ArrayList();
  /**
   * INSTRUMENT is also the value fromJSON uses for a missing defaultType.
   */
  private static Enums.LinkType linkType = Enums.LinkType.INSTRUMENT;
  private static Settings alertHistSettings = new GeneralSettings2();

  /**
   * Reads a file under the install directory's templates folder, joining the relative name with
   * "/".
   */
  private static String readTemplate(String filename)
  {
    return Util.readFile(new File(new File(Workspace.getInstallDir(), "templates").getPath()+"/"+filename));
  }

  /**
   * A non-empty symbol attribute wins and is looked up together with the exchange attribute.
   * Otherwise the id attribute is parsed as an int.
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
   * Returns null for an empty or unknown name and for a shortcut this installation does not
   * support, so callers keep their current value on null.
   */
  private static Enums.ClickShortcut parseClickShortcut(String str)
  {
    if (Util.isEmpty(str)) return null;
    try {
      Enums.ClickShortcut cs = Enums.ClickShortcut.valueOf(str);
      return (cs == null || !cs.isSupported()) ? null : cs;
    } catch(Exception e) {}
    return null;
  }

  /**
   * Cancels any pending task, then schedules one RefreshTask after autoSaveInterval seconds; for
   * example, 300 gives 300000 ms. It schedules only when auto-save is on and the delay is
   * positive.
   */
  public static void scheduleRefresh()
  {
    if (refreshTask != null)
    {
      refreshTask.cancel(true);
      refreshTask = null;
    }
    long delay = getAutoSaveInterval()*1000L;
    if (delay > 0 && isAutoSave())
      refreshTask = Scheduler.schedule(new RefreshTask(), delay);
  }

  /**
   * Returns a new list of StudyInfo for the ids that resolve and are supported. Failures are
   * printed and skipped, and an empty or null input gives an empty list.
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
   * Returns null for blank text, which read2 treats as no change. Each comma-separated token is
   * looked up first as an Action, then as a Tool, and tokens matching neither are logged and
   * dropped.
   */
  private static List parseActionList(String text)
  {
    text = text.trim();
    if (Util.isEmpty(text)) return null;
    List actionList = new ArrayList();
    for(Iterator i2 = Util.tokenize(text, ',').iterator(); i2.hasNext(); )
    {
      String s = (String) i2.next();
      Object o = Enums.Action.find(s);
      if (o == null) o = Enums.Tool.find(s);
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
   * Resolves ids through ThemeManager.findItem and keeps the allowed ones. An empty input or an
   * empty result returns defList itself, not a copy, so the toolbar then shares the default list.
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
   * fromJSON falls back to 2000 for each of these caps.
   */
  public static int getMaxJournalEntries() { return maxJournalEntries; }
  public static void setMaxJournalEntries(int value) { maxJournalEntries = value; }
  public static int getMaxTradeHistory() { return maxTradeHistory; }
  public static void setMaxTradeHistory(int value) { maxTradeHistory = value; }
  public static int getMaxAlertHistory() { return maxAlertHistory; }
  public static void setMaxAlertHistory(int value) { maxAlertHistory = value; }
  /**
   * The setters replace the lists by reference.
   */
  public static List getCustomTools() { return customTools; }
  public static void setCustomTools(List customTools) { GlobalSettings.customTools = customTools; }
  public static List getToolGroups() { return toolGroups; }
  public static void setToolGroups(List toolGroups) { GlobalSettings.toolGroups = toolGroups; }
  public static DockSettings getDockSettings() { return dockSettings; }

  /** The settings as an object, for callers that hold them as one (all state is static). */
  public static GlobalSettings getInstance() { return new GlobalSettings(); }

  /** True when the tab of a watch list shows how many instruments it holds. */
  public boolean isTabWLCount() { return dockSettings.is("tabWLCount"); }
  public static Enums.WheelAction getPrimaryWheelAction() { return primaryWheelAction; }
  public static void setPrimaryWheelAction(Enums.WheelAction primaryWheelAction) { GlobalSettings.primaryWheelAction = primaryWheelAction; }
  public static boolean isMouseEnabled() { return mouseEnabled; }
  public static void setMouseEnabled(boolean value) { mouseEnabled = value; }
  public static boolean isInvertWheel() { return invertWheel; }
  public static void setInvertWheel(boolean invertWheel) { GlobalSettings.invertWheel = invertWheel; }
  public static boolean isInvertAltWheel() { return invertAltWheel; }
  public static void setInvertAltWheel(boolean value) { invertAltWheel = value; }
  public static boolean isInvertShiftWheel() { return invertShiftWheel; }
  public static void setInvertShiftWheel(boolean value) { invertShiftWheel = value; }
  public static Enums.WheelAction getSecondaryWheelAction() { return secondaryWheelAction; }
  public static void setSecondaryWheelAction(Enums.WheelAction secondaryWheelAction) { GlobalSettings.secondaryWheelAction = secondaryWheelAction; }
  public static Enums.WheelAction getTertiaryWheelAction() { return tertiaryWheelAction; }
  public static void setTertiaryWheelAction(Enums.WheelAction tertiaryWheelAction) { GlobalSettings.tertiaryWheelAction = tertiaryWheelAction; }
  /**
   * Null until the first resetToDefaults.
   */
  public static HotkeyMap getHotkeys() { return hotkeys; }
  public static AlertSettings getAlertSettings() { return alertSettings; }
  public static Enums.TradeHistoryDisplay getTradeHistoryDisplay() { return tradeHistoryDisplay; }
  public static void setTradeHistoryDisplay(Enums.TradeHistoryDisplay tradeHistoryDisplay) { GlobalSettings.tradeHistoryDisplay = tradeHistoryDisplay; }
  public static Enums.Size getTradeHistorySize() { return tradeHistorySize; }
  public static void setTradeHistorySize(Enums.Size tradeHistorySize) { GlobalSettings.tradeHistorySize = tradeHistorySize; }
  public static boolean isConfirmExit() { return confirmExit; }
  public static void setConfirmExit(boolean confirmExit) { GlobalSettings.confirmExit = confirmExit; }

  public static boolean isClock24() { return clock24; }
  public static void setClock24(boolean clock24) { GlobalSettings.clock24 = clock24; }
  /**
   * Changing either auto-save value does not reschedule the timer by itself; scheduleRefresh must
   * run for the change to take effect.
   */
  public static boolean isAutoSave() { return autoSave; }
  public static void setAutoSave(boolean autoSave) { GlobalSettings.autoSave = autoSave; }
  public static int getAutoSaveInterval() { return autoSaveInterval; }
  public static void setAutoSaveInterval(int autoSaveInterval) { GlobalSettings.autoSaveInterval = autoSaveInterval; }

  public static boolean isUseCommonMapping() { return useCommonMapping; }

  /**
   * Returns early when the value is unchanged. Otherwise it clears every instrument's cached
   * analysis directory map so each map is rebuilt under the new mapping.
   */
  public static void setUseCommonMapping(boolean value)
  {
      if (value == useCommonMapping) return;
      useCommonMapping = value;
      // clear each instrument's cached analysis directories
      for(Iterator i2 = MWInstrument.getAll().iterator(); i2.hasNext(); )
        ((MWInstrument) i2.next()).clearAnalysisDirMap();
  }

  public static int getGooglePollInterval() { return googlePollInterval; }
  /**
   * Values below 2 are raised to 2; for example, 1 is stored as 2.
   */
  public static void setGooglePollInterval(int googlePollInterval) { if (googlePollInterval < 2) googlePollInterval = 2; GlobalSettings.googlePollInterval = googlePollInterval; }
  public static boolean isIqOddLotTicks() { return iqOddLotTicks; }
  public static void setIqOddLotTicks(boolean iqOddLotTicks) { GlobalSettings.iqOddLotTicks = iqOddLotTicks; }
  public static boolean isIqFilterNTRF() { return iqFilterNTRF; }
  public static void setIqFilterNTRF(boolean iqFilterNTRF) { GlobalSettings.iqFilterNTRF = iqFilterNTRF; }
  public static boolean isIbGoogleExtData() { return ibGoogleExtData; }
  public static void setIbGoogleExtData(boolean ibGoogleExtData) { GlobalSettings.ibGoogleExtData = ibGoogleExtData; }
  public static boolean isIbTickDataEnabled() { return ibTickDataEnabled; }
  public static void setIbTickDataEnabled(boolean ibTickDataEnabled) { GlobalSettings.ibTickDataEnabled = ibTickDataEnabled; }
  public static int getFxcmPollInterval() { return fxcmPollInterval; }
  public static void setFxcmPollInterval(int fxcmPollInterval) { GlobalSettings.fxcmPollInterval = fxcmPollInterval; }
  public static boolean isOauthBrowserLogin() { return oauthBrowserLogin; }
  public static void setOauthBrowserLogin(boolean oauthBrowserLogin) { GlobalSettings.oauthBrowserLogin = oauthBrowserLogin; }
  public static boolean isUseForwardContracts() { return useForwardContracts; }
  public static void setUseForwardContracts(boolean useForwardContracts) { GlobalSettings.useForwardContracts = useForwardContracts; }
  public static boolean isTradeHistoryPips() { return tradeHistoryPips; }
  public static void setTradeHistoryPips(boolean tradeHistoryPips) { GlobalSettings.tradeHistoryPips = tradeHistoryPips; }
  public static boolean isTradeHistoryPl() { return tradeHistoryPl; }
  public static void setTradeHistoryPl(boolean tradeHistoryPl) { GlobalSettings.tradeHistoryPl = tradeHistoryPl; }
  public static boolean isTradeHistoryQuantity() { return tradeHistoryQuantity; }
  public static void setTradeHistoryQuantity(boolean tradeHistoryQuantity) { GlobalSettings.tradeHistoryQuantity = tradeHistoryQuantity; }
  public static boolean isTradeHistoryPrice() { return tradeHistoryPrice; }
  public static void setTradeHistoryPrice(boolean tradeHistoryPrice) { GlobalSettings.tradeHistoryPrice = tradeHistoryPrice; }

  public static boolean isTradeHistoryHover() { return tradeHistoryHover; }
  public static void setTradeHistoryHover(boolean tradeHistoryHover) { GlobalSettings.tradeHistoryHover = tradeHistoryHover; }
  public static boolean isTradeHistoryLabels() { return tradeHistoryLabels; }
  public static void setTradeHistoryLabels(boolean tradeHistoryLabels) { GlobalSettings.tradeHistoryLabels = tradeHistoryLabels; }
  public static boolean isTradeHistoryLines() { return tradeHistoryLines; }
  public static void setTradeHistoryLines(boolean tradeHistoryLines) { GlobalSettings.tradeHistoryLines = tradeHistoryLines; }
  public static boolean isTradeHistoryIndicators() { return tradeHistoryIndicators; }
  public static void setTradeHistoryIndicators(boolean tradeHistoryIndicators) { GlobalSettings.tradeHistoryIndicators = tradeHistoryIndicators; }

  public static QuoteSettings getQuoteSettings() { return quoteSettings; }
  /**
   * Reads the flag from the current quoteSettings, which fromJSON may have replaced.
   */
  public static boolean isBuySellGreen() { return quoteSettings.isBSGreen(); }

  public static TimeZone getChartTimeZone() { return chartSettings.getTimeZone(); }
  /**
   * True when the chart time zone equals the JVM's default time zone.
   */
  public static boolean isUsingDefaultTimeZone() { return Util.compare(chartSettings.getTimeZone(), TimeZone.getDefault()); }
  public static boolean isShowCrossHair() { return chartSettings.is("crossHair"); }
  public static boolean isAutoScale() { return chartSettings.is("autoScale"); }
  public static Enums.BarType getBarType() { return (Enums.BarType) chartSettings.get("barType"); }
  /**
   * These two return false when chartSettings is null.
   */
  public static boolean isStudyBarUpdates() { return (chartSettings == null) ? false : chartSettings.is("studyBarUpdates"); }
  public static boolean isStudyUseAccountPosition() { return (chartSettings == null) ? false : chartSettings.is("studyUseAccountPosition"); }
  /**
   * A value missing from chartSettings reads as 0 through the default passed to get.
   */
  public static int getMaxLinearBars() { return ((Integer) chartSettings.get("maxLinearBars", Integer.valueOf(0))).intValue(); }
  public static int getMaxNonLinearBars() { return ((Integer) chartSettings.get("maxNonLinearBars", Integer.valueOf(0))).intValue(); }
  public static Enums.Tool getDefaultTool() { return (Enums.Tool) chartSettings.get("defaultTool"); }
  public static boolean isDoubleClickProperties() { return chartSettings.is("doubleClickProperties"); }

  /**
   * Instruments without intraday data always get 1440. Otherwise the result is the chart's stored
   * bar size, or 0 when none is stored.
   */
  public static int getBarSize(MWInstrument ins)
  {
    if (ins != null && !ins.hasIntradayData()) return 1440;
    return ((Integer) chartSettings.get("barSize", Integer.valueOf(0))).intValue();
  }

  public static int getStudyMinHeight() { return ((Integer) chartSettings.get("studyMinHeight", Integer.valueOf(0))).intValue(); }
  public static int getStudyPrefHeight() { return ((Integer) chartSettings.get("studyPrefHeight", Integer.valueOf(0))).intValue(); }
  public static int getHoverPopupDelay() { return ((Integer) chartSettings.get("hoverPopupDelay", Integer.valueOf(0))).intValue(); }
  public static BarData getBarData() { return (BarData) chartSettings.get("barData"); }
  public static int getBottomSpace() { return ((Integer) chartSettings.get("bottomSpace", Integer.valueOf(0))).intValue(); }
  public static int getTopSpace() { return ((Integer) chartSettings.get("topSpace", Integer.valueOf(0))).intValue(); }
  public static int getBarWidth() { return chartSettings.getBarWidth(); }

  public static Enums.TemplateTitle getTemplateTitle() { return templateTitle; }
  public static void setTemplateTitle(Enums.TemplateTitle templateTitleSetting) { GlobalSettings.templateTitle = templateTitleSetting; }

  public static boolean isOverwriteStudies() { return overwriteStudies; }
  public static void setOverwriteStudies(boolean overwriteStudies) { GlobalSettings.overwriteStudies = overwriteStudies; }
  public static boolean isLinkTemplates() { return linkTemplates; }
  public static void setLinkTemplates(boolean linkTemplates) { GlobalSettings.linkTemplates = linkTemplates; }
  public static boolean isConfirmOverwriteStudies() { return confirmOverwriteStudies; }
  public static void setConfirmOverwriteStudies(boolean confirmOverwriteStudies) { GlobalSettings.confirmOverwriteStudies = confirmOverwriteStudies; }

  public static String getDefaultTemplate() { return defaultTemplate; }
  public static void setDefaultTemplate(String defaultTemplate) { GlobalSettings.defaultTemplate = defaultTemplate; }

  public static boolean isUseDefaultTemplate() { return useDefaultTemplate; }
  public static void setUseDefaultTemplate(boolean useDefaultTemplate) { GlobalSettings.useDefaultTemplate = useDefaultTemplate; }

  public static boolean isUseDefaultScanner() { return useDefaultScanner; }
  public static void setUseDefaultScanner(boolean useDefaultScanner) { GlobalSettings.useDefaultScanner = useDefaultScanner; }

  /**
   * True only when the default-template flag is on, a name is set and the account is active.
   */
  public static boolean isDefaultTemplateLoaded()
  {
    if (!useDefaultTemplate || Util.isEmpty(getDefaultTemplate())) return false;
    if (!AccountState.isActive()) return false;
    return true;
  }

  public static boolean isToolShowSrcLine() { return toolShowSrcLine; }
  public static void setToolShowSrcLine(boolean toolShowSrcLine) { GlobalSettings.toolShowSrcLine = toolShowSrcLine; }
  public static boolean isToolShowRange() { return toolShowRange; }
  public static void setToolShowRange(boolean toolShowRange) { GlobalSettings.toolShowRange = toolShowRange; }
  public static boolean isVerticalResize() { return verticalResize; }
  public static void setVerticalResize(boolean verticalResize) { GlobalSettings.verticalResize = verticalResize; }

  public static HarmonicSettings getHarmonicSettings() { return harmonicSettings; }

  public static EWSettings getEwSettings() { return elliottWaveSettings; }

  public static HistDataSettings getHistDataSettings() { return histDataSettings; }

  public static GeneralSettings getGeneralSettings() { return generalSettings; }

  /**
   * The per-symbol map is used only when an instrument is given and contract defaults are on, and
   * it is looked up by the instrument's common base. A null instrument, or one whose base is not
   * in the map, gets histDataSettings' general roll settings.
   */
  public static RollSettings getRollSettings(MWInstrument ins)
  {
    HistDataSettings s = getHistDataSettings();
    if (ins == null || !s.isContractDefaults()) return s.getRollSettings();
    RollSettings rs = (RollSettings) rollSettingsMap.get(ins.getCommonBase());
    if (rs != null) return rs;
    return s.getRollSettings();
  }

  /**
   * setRollSettingsMap replaces the map by reference, and getNVPs, fromJSON and getRollSettings
   * all use whichever map is set.
   */
  public static Map getRollSettingsMap() { return rollSettingsMap; }
  public static void setRollSettingsMap(Map rollSettingsMap) { GlobalSettings.rollSettingsMap = rollSettingsMap; }

  public static boolean isTopToolbarEnabled() { return topToolbarEnabled; }
  public static void setTopToolbarEnabled(boolean topToolbarEnabled) { GlobalSettings.topToolbarEnabled = topToolbarEnabled; }

  /**
   * The getters return the live lists, which may be shared with other bars after resetToDefaults.
   */
  public static List getTopToolbarActions() { return topToolbarActions; }
  public static void setTopToolbarActions(List list) { topToolbarActions = list; }
  /**
   * Points the top bar back at the shared default list by reference, so later in-place edits
   * affect both.
   */
  public static void resetTopToolbarActions() { topToolbarActions = defaultStudies; }

  public static List getBsSelectorActions() { return bsSelectorActions; }
  public static void setBsSelectorActions(List list) { bsSelectorActions = list; }
  /**
   * Shares the allStudies list by reference, the same way resetTopToolbarActions shares the default
   * list.
   */
  public static void resetBsSelectorActions() { bsSelectorActions = allStudies; }

  public static void setBsSelectorEnabled(boolean bsSelectorEnabled) { GlobalSettings.bsSelectorEnabled = bsSelectorEnabled; }
  public static boolean isBsSelectorEnabled() { return bsSelectorEnabled; }

  public static boolean isTop2ToolbarEnabled() { return top2ToolbarEnabled; }
  public static void setTop2ToolbarEnabled(boolean top2ToolbarEnabled) { GlobalSettings.top2ToolbarEnabled = top2ToolbarEnabled; }

  public static List getTop2ToolbarActions() { return top2ToolbarActions; }
  public static void setTop2ToolbarActions(List list) { top2ToolbarActions = list; }

  public static boolean isBottomToolbarEnabled() { return bottomToolbarEnabled; }
  public static void setBottomToolbarEnabled(boolean bottomToolbarEnabled) { GlobalSettings.bottomToolbarEnabled = bottomToolbarEnabled; }
  public static List getBottomToolbarActions() { return bottomToolbarActions; }
  public static void setBottomToolbarActions(List list) { bottomToolbarActions = list; }

  public static boolean isLeftToolbarEnabled() { return leftToolbarEnabled; }
  public static void setLeftToolbarEnabled(boolean leftToolbarEnabled) { GlobalSettings.leftToolbarEnabled = leftToolbarEnabled; }

  public static List getLeftToolbarActions() { return leftToolbarActions; }
  public static void setLeftToolbarActions(List list) { leftToolbarActions = list; }

  public static boolean isRightToolbarEnabled() { return rightToolbarEnabled; }
  public static void setRightToolbarEnabled(boolean rightToolbarEnabled) { GlobalSettings.rightToolbarEnabled = rightToolbarEnabled; }

  public static List getRightToolbarActions() { return rightToolbarActions; }
  public static void setRightToolbarActions(List list) { rightToolbarActions = list; }

  /**
   * These three return the default lists themselves, which some toolbars share.
   */
  public static List getAllStudies() { return allStudies; }
  public static List getDefaultStudies() { return defaultStudies; }
  public static List getBuiltInStudies() { return builtInStudies; }

  /**
   * Moves the entry to the front, then trims the list to the 14 newest. Adding a term the list
   * already holds only reorders it.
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
   * The study is first removed, then put at the front only if it is a supported non-strategy, so
   * passing an unsupported one removes it. The list is then trimmed to maxRecentFiles entries.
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

  /**
   * Returns the live list. The add method replaces it with a new list when trimming, so a list
   * obtained earlier may no longer be the current one.
   */
  public static List getRecentStudies() { return recentStudies; }

   private static String defaultFeed;
   /**
    * Folder for saving all pages as images, set from read2 or setPageExportDir.
    */
   private static File pageExportDir;
   /**
    * Default import/export folder; getInstrumentFile falls back to it.
    */
   private static File importExportDir;
   private static boolean flagL = false;
   private static boolean flagM = false;
   private static boolean flagN = true;
   private static boolean flagO = false;
   /**
    * Written in the backup group, and also set by read2 from the misc deleteExisting attribute.
    */
   private static boolean deleteExistingBackup = false;
   /**
    * Read and written only through isShowVolume and setShowVolume; the chart's own showVolume
    * lives in chartSettings.
    */
   private static boolean showVolume = true;
   /**
    * Set after a failed watermark read so getWatermarkImage stops retrying, and cleared when the
    * file changes.
    */
   private static boolean watermarkReadFailed = false;
   private static boolean autoScroll = true;
   private static boolean compactTabs = false;
   private static boolean compactPages = false;
   private static boolean compactToolbar = false;
   private static boolean compactStatusBar = false;
   private static List recentStrategies = new ArrayList();
   /**
    * linearBarSizes is the user's custom list, barSizes the built-in list, barSizeSelector the
    * sizes offered for picking, and barTypes the list getFavoriteBarSizes copies.
    */
   private static List linearBarSizes = new ArrayList();
   private static List barSizes = new ArrayList();
   private static List barSizeSelector = new ArrayList();
   private static List barTypes = new ArrayList();
   /**
    * Map from ChartLink to LinkType. getNVPs writes only entries with non-null values.
    */
   private static Map linkMap = new HashMap();
   private static int recentCount = 20;
   /**
    * Page export schedule, filled in place by fromJSON.
    */
   private static PageExportSchedule pageExportSchedule = new PageExportSchedule();
   /**
    * Stored table colors. getBackgroundColor and getPanelBackgroundColor ignore them when theme
    * colors are in use.
    */
   private static Color backgroundColor;
   private static Color backgroundColor2;
   private static Color dockActiveChartColor;
   private static Color dockActiveColor;
   /**
    * Initial dock size, also restored by resetToDefaults.
    */
   private static Dimension2D dockSize = new Dimension2D(800.0, 600.0);

   /**
    * Mirrors addRecentStudy for strategies: the entry is removed, put back at the front only if it
    * is a supported strategy, and the list is trimmed to maxRecentStudies entries.
    */
   public static void addRecentStrategy(StudyInfo info) {
      if (info != null) {
         recentStrategies.remove(info);
         if (info.isStrategy() && info.isSupported()) {
            recentStrategies.add(0, info);
         }

         if (recentStrategies.size() > maxRecentStudies) {
            List tmp = new ArrayList();

            for(int x = 0; x < maxRecentStudies; ++x) {
               tmp.add((StudyInfo)recentStrategies.get(x));
            }

            recentStrategies = tmp;
         }
      }

   }

   public static List getRecentStrategies() {
      return recentStrategies;
   }

   /**
    * Returns the live list; addRecentFile may swap it for a sub-list when trimming.
    */
   public static List getRecentFiles() {
      return recentFiles;
   }

   /**
    * Only existing files are added. Older entries with the same canonical path are removed first,
    * iterating over a copy so removal does not disturb the loop, and an entry whose path cannot be
    * resolved is skipped. The newest file goes first, and the list is cut to 20 with Util.subList.
    */
   public static void addRecentFile(File fileName) {
      if (fileName.exists()) {
         for(File f : new ArrayList<File>(recentFiles)) {
            try {
               if (Util.compare(f.getCanonicalPath(), fileName.getCanonicalPath())) {
                  recentFiles.remove(f);
               }
            } catch (Exception ignored) {
            }
         }

         recentFiles.add(0, fileName);
         if (recentFiles.size() > 20) {
            recentFiles = Util.subList(recentFiles, 0, 20);
         }

      }
   }

   public static List getRecentEmails() {
      return recentEmails;
   }

   /**
    * The address is trimmed and must be valid. An existing entry differing only in case is removed
    * before the new one goes first, and the list is cut to 20.
    */
   public static void addRecentEmail(String email) {
      email = Util.trim(email);
      if (Util.isValidEmail(email)) {
         for(String e : new ArrayList<String>(recentEmails)) {
            try {
               if (Util.compareIgnoreCase(e, email)) {
                  recentEmails.remove(e);
               }
            } catch (Exception ignored) {
            }
         }

         recentEmails.add(0, email);
         if (recentEmails.size() > 20) {
            recentEmails = Util.subList(recentEmails, 0, 20);
         }

      }
   }

   public static String getCurrency() {
      return defaultCurrency;
   }

   public static void setCurrency(String currency) {
      defaultCurrency = currency;
   }

   public static void setAutoUpdate(boolean autoUpdate_) {
      autoUpdate = autoUpdate_;
   }

   public static boolean isAutoUpdate() {
      return autoUpdate;
   }

   public static File getImportExportDir() {
      return importExportDir;
   }

   public static void setImportExportDir(File dir) {
      importExportDir = dir;
   }

   public static File getInstrumentFile(MWInstrument instrument) {
      File f = (File)importExportDirs.get(instrument);
      // Without a per-instrument entry, the fallback is the default import/export directory,
      // which may itself be null.
      return f == null ? importExportDir : f;
   }

   public static void setInstrumentFile(MWInstrument instrument, File file) {
      importExportDirs.put(instrument, file);
   }

   public static File getSaveImageDir() {
      return saveImageDir;
   }

   public static void setSaveImageDir(File dir) {
      saveImageDir = dir;
   }

   public static File getPageExportDir() {
      return pageExportDir;
   }

   public static void setPageExportDir(File dir) {
      pageExportDir = dir;
   }

   public static File getSoundDir() {
      return soundDir;
   }

   public static void setSoundDir(File dir) {
      soundDir = dir;
   }

   public static File getInstrumentFolder(MWInstrument instrument) {
      File f = (File)saveImageDirs.get(instrument);
      // Without a per-instrument entry, the fallback is the default save-image directory, which
      // may itself be null.
      return f == null ? saveImageDir : f;
   }

   public static void setInstrumentFolder(MWInstrument instrument, File file) {
      saveImageDirs.put(instrument, file);
   }

   /**
    * Keys and values are the save-image name templates. setSetting writes into the same map that
    * fromJSON may replace.
    */
   public static String getSetting(String key) {
      return (String)saveImageNames.get(key);
   }

   public static void setSetting(String key, String value) {
      saveImageNames.put(key, value);
   }

   public static File getBackupDir() {
      return backupDir;
   }

   public static void setBackupDir(File folder) {
      backupDir = folder;
   }

   public static boolean isDeleteExistingBackup() {
      return deleteExistingBackup;
   }

   public static void setDeleteExistingBackup(boolean b) {
      deleteExistingBackup = b;
   }

   /**
    * Labels equal to the default labels are stored as null.
    */
   public static void setChartLabels(List labels) {
      if (Util.compare(labels, (List)chartSettings.get("defaultChartLabels"))) {
         labels = null;
      }

      chartSettings.set("chartLabels", labels);
   }

   public static List getChartLabels() {
      // Uses the stored labels when chartSettings has the key, otherwise the default labels.
      return chartSettings.has("chartLabels") ? (List)chartSettings.get("chartLabels") : (List)chartSettings.get("defaultChartLabels");
   }

   /**
    * Returns the default font when none is stored.
    */
   public static Font getChartFont() {
      return tickerTapeFont == null ? DefaultFonts.getDefaultFont() : tickerTapeFont;
   }

   /**
    * Stores null when the font equals the default, so getChartFont keeps following the default.
    */
   public static void setChartFont(Font font) {
      tickerTapeFont = Util.compare(font, DefaultFonts.getDefaultFont()) ? null : font;
   }

   /**
    * With no ticker tape instruments set, it builds a new list from the account's symbols on every
    * call, skipping unknown and repeated ones. Otherwise it returns the stored list itself.
    */
   public static List getInstruments() {
      List instruments;
      if (Util.isEmpty(tickerTapeInstruments)) {
         instruments = new ArrayList();

         for(String sym : (List<String>)AccountService.getInstrumentSymbols()) {
            MWInstrument inst = MWInstrument.get(sym);
            if (inst != null && !instruments.contains(inst)) {
               instruments.add(inst);
            }
         }

         return instruments;
      } else {
         instruments = tickerTapeInstruments == null ? new ArrayList() : tickerTapeInstruments;
         return instruments;
      }
   }

   /**
    * Stores the list only when it differs from what getInstruments returns now, then drops the
    * ticker cache. Passing the account-derived list while none is stored therefore changes
    * nothing.
    */
   public static void setInstruments(List instruments) {
      if (!Util.compare(instruments, getInstruments())) {
         tickerTapeInstruments = instruments;
         instrumentTickers = null;
      }
   }

   /**
    * Builds the LiveTicker list once and keeps it until setInstruments or resetToDefaults drops
    * the cache.
    */
   public static List getInstrumentTickers() {
      if (instrumentTickers != null) {
         return instrumentTickers;
      } else {
         List tickers = new ArrayList();
         List instruments = getInstruments();
         if (!Util.isEmpty(instruments)) {
            for(MWInstrument inst : (List<MWInstrument>)instruments) {
               tickers.add(LiveTicker.get(inst));
            }
         }

         instrumentTickers = tickers;
         return instrumentTickers;
      }
   }

   public static Enums.Speed getSpeed() {
      return speed;
   }

   public static void setSpeed(Enums.Speed speed_) {
      speed = speed_;
   }

   public static boolean isTickerTapeChangePer() {
      return tickerTapeChangePer;
   }

   public static void setTickerTapeChangePer(boolean b) {
      tickerTapeChangePer = b;
   }

   public static boolean isTickerTapeChange() {
      return tickerTapeChange;
   }

   public static void setTickerTapeChange(boolean b) {
      tickerTapeChange = b;
   }

   public static boolean isTickerTapeEnabled() {
      return tickerTapeEnabled;
   }

   public static void setTickerTapeEnabled(boolean b) {
      tickerTapeEnabled = b;
   }

   public static boolean isNewsInBrowser() {
      return newsInBrowser;
   }

   public static void setNewsInBrowser(boolean b) {
      newsInBrowser = b;
   }

   public static boolean isShowVolume() {
      return showVolume;
   }

   public static void setShowVolume(boolean b) {
      showVolume = b;
   }

   public static boolean isShowOrderMarkers() {
      return watermarkEnabled;
   }

   public static void setShowOrderMarkers(boolean b) {
      watermarkEnabled = b;
   }

   public static File getWatermarkFile() {
      return watermarkFile;
   }

   /**
    * A different file clears the cached image, its time and the read-failure flag, so the next
    * getWatermarkImage reads the new file.
    */
   public static void setWatermarkFile(File file) {
      if (!Util.compare(watermarkFile, file)) {
         watermarkFile = file;
         watermarkImage = null;
         lastSaveTime = 0L;
         watermarkReadFailed = false;
      }
   }

   // Reloads the image whenever the file changed on disk; stops trying after a read failure.
   public static Image getWatermarkImage() {
      if (watermarkFile != null && watermarkFile.exists() && !watermarkReadFailed) {
         if (watermarkFile.lastModified() <= lastSaveTime) {
            return watermarkImage;
         } else {
            // The read runs under the class lock, while the cached-image return above does not
            // take it. After a failed read, watermarkReadFailed stays set until setWatermarkFile
            // or fromJSON clears it.
            synchronized(GlobalSettings.class) {
               try {
                  watermarkImage = ImageIO.read(watermarkFile);
                  lastSaveTime = watermarkFile.lastModified();
               } catch (IOException e) {
                  Util.log.severe("getWatermarkImage() Unable to read image: " + watermarkFile.getAbsolutePath());
                  e.printStackTrace();
                  watermarkReadFailed = true;
               }

               return watermarkImage;
            }
         }
      } else {
         return null;
      }
   }

   public static float getWatermarkOpacity() {
      return watermarkAlpha;
   }

   public static void setWatermarkOpacity(float opacity) {
      watermarkAlpha = opacity;
   }

   public static Enums.Location getWatermarkLocation() {
      return watermarkLocation;
   }

   public static void setWatermarkLocation(Enums.Location location) {
      watermarkLocation = location;
   }

   public static Enums.WatermarkDisplay getWatermarkDisplay() {
      return watermarkDisplay;
   }

   public static void setWatermarkDisplay(Enums.WatermarkDisplay watermarkDisplay_) {
      watermarkDisplay = watermarkDisplay_;
   }

   public static Insets getWatermarkInsets() {
      return watermarkInsets;
   }

   public static void setWatermarkInsets(Insets watermarkInsets_) {
      watermarkInsets = watermarkInsets_;
   }

   public static boolean isQuickSearchAll() {
      return quickSearchAll;
   }

   public static void setQuickSearchAll(boolean b) {
      quickSearchAll = b;
   }

   public static boolean isQuickSearchAutoComplete() {
      return quickSearchAutoComplete;
   }

   public static void setQuickSearchAutoComplete(boolean b) {
      quickSearchAutoComplete = b;
   }

   /**
    * Returns the live list. read2 adds to it, while fromJSON and the setter replace it.
    */
   public static List getQuickSearchInstruments() {
      return quickSearchInstruments;
   }

   public static void setQuickSearchInstruments(List list) {
      quickSearchInstruments = list;
   }

   public static Enums.EmailMethod getEmailMethod() {
      return emailMethod;
   }

   public static void setEmailMethod(Enums.EmailMethod method) {
      emailMethod = method;
   }

   /**
    * getEmailHost and setEmailHost read and write smtpServer.
    */
   public static String getEmailHost() {
      return smtpServer;
   }

   public static void setEmailHost(String host) {
      smtpServer = host;
   }

   /**
    * Null means no protocol was stored or inferred.
    */
   public static Enums.EmailProtocol getEmailProtocol() {
      return emailProtocol;
   }

   public static void setEmailProtocol(Enums.EmailProtocol protocol) {
      emailProtocol = protocol;
   }

   public static int getSmtpPort() {
      return smtpPort;
   }

   public static void setSmtpPort(int port) {
      smtpPort = port;
   }

   public static String getSmtpUser() {
      return smtpUsername;
   }

   public static void setSmtpUser(String user) {
      smtpUsername = user;
   }

   /**
    * Decrypts the stored cipher text on each call.
    */
   public static String getEmailPassword() {
      return CredentialCipher.decrypt(smtpPassword);
   }

   // The password is kept encrypted; an empty value clears it.
   public static void setEmailPassword(String pass) {
      pass = Util.trim(pass);
      if (Util.isEmpty(pass)) {
         smtpPassword = null;
      } else {
         try {
            // If encryption throws, the error is printed and the previous stored value stays.
            smtpPassword = CredentialCipher.encrypt(pass);
         } catch (Throwable e) {
            e.printStackTrace();
         }
      }

   }

   public static String getSmtpFrom() {
      return smtpFrom;
   }

   public static void setSmtpFrom(String from) {
      smtpFrom = from;
   }

   public static String getSmtpTo() {
      return smtpTo;
   }

   public static void setSmtpTo(String to) {
      smtpTo = to;
   }

   /**
    * getMaxTicksBuffer and setMaxTicksBuffer work on tickHistoryLimit.
    */
   public static int getMaxTicksBuffer() {
      return tickHistoryLimit;
   }

   public static void setMaxTicksBuffer(int nTicks) {
      tickHistoryLimit = nTicks;
   }

   public static int getDomHistoryLimit() {
      return domHistoryLimit;
   }

   public static void setDomHistoryLimit(int value) {
      domHistoryLimit = value;
   }

   public static int getDomSnapshotInterval() {
      return domSnapshotInterval;
   }

   public static void setDomSnapshotInterval(int value) {
      domSnapshotInterval = value;
   }

   public static ReplaySettings getReplaySettings() {
      return replaySettings;
   }

   /**
    * An instance method that replaces the static replay settings shared by all instances.
    */
   public void setReplaySettings(ReplaySettings settings) {
      replaySettings = settings;
   }

   public static StrategyPanelSettings getStrategyPanelSettings() {
      return strategyPanelSettings;
   }

   public void setStrategyPanelSettings(StrategyPanelSettings settings) {
      strategyPanelSettings = settings;
   }

   public static boolean isFilterBadTicks() {
      return filterBadTicks;
   }

   public static void setFilterBadTicks(boolean value) {
      filterBadTicks = value;
   }

   public static boolean isPlLastPrice() {
      return plLastPrice;
   }

   public static void setPlLastPrice(boolean value) {
      plLastPrice = value;
   }

   public static boolean isChangeUseSettle() {
      return changeUseSettle;
   }

   /**
    * When the flag actually changes, every loaded LiveTicker recomputes its change value under the
    * new rule.
    */
   public static void setChangeUseSettle(boolean value) {
      boolean reset = changeUseSettle;
      changeUseSettle = value;
      if (reset != value) {
         for(LiveTicker t : (List<LiveTicker>)LiveTicker.getAllLoaded()) {
            t.updateChange();
         }
      }

   }

   public static Enums.VAMethod getVAMethod() {
      return vaMethod;
   }

   public static void setVAMethod(Enums.VAMethod method) {
      vaMethod = method;
   }

   public static boolean isLinkStackedCharts() {
      return linkStackedCharts;
   }

   public static void setLinkStackedCharts(boolean b) {
      linkStackedCharts = b;
   }

   /**
    * The setters replace the object, so code holding the old one keeps using it.
    */
   public static LadderSettings getOrderBookSettings() {
      return orderBookSettings;
   }

   public static void setOrderBookSettings(LadderSettings settings) {
      orderBookSettings = settings;
   }

   public static DomPreferences getDomSettings() {
      return domSettings;
   }

   public static void setDomSettings(DomPreferences settings) {
      domSettings = settings;
   }

   /**
    * Creates the settings on the first call if none exist.
    */
   public static AlertSettings2 getAlertSettings2() {
      if (activeTemplate == null) {
         activeTemplate = new AlertSettings2();
      }

      return activeTemplate;
   }

   public static void setAlertSettings2(AlertSettings2 settings) {
      activeTemplate = settings;
   }

   public static TSSettings getTimeSalesSettings() {
      return timeSalesSettings;
   }

   public static void setTimeSalesSettings(TSSettings settings) {
      timeSalesSettings = settings;
   }

   /**
    * Returns the one chart settings object.
    */
   public static ChartSettings getChartSettings() {
      return chartSettings;
   }

   public static Settings getOptionSettings() {
      return optionChainSettings;
   }

   public static void setOptionSettings(Settings settings) {
      optionChainSettings = settings;
   }

   public static Settings getAlertHistSettings() {
      return alertHistSettings;
   }

   public static void setAlertHistSettings(Settings settings) {
      alertHistSettings = settings;
   }

   // Keeps only the bar sizes the account's features allow; without intraday data only
   // linear sizes of a day or more remain.
   private static List filterBarSizes(List sizes, MWInstrument instrument) {
      List result = new ArrayList();
      if (Util.isEmpty(sizes)) {
         return result;
      } else {
         // A null instrument counts as having intraday data.
         boolean hasIntradayData = instrument == null || instrument.hasIntradayData();

         for(BarSize size : (List<BarSize>)sizes) {
            boolean needsIntraday;
            // The nested tests pick the feature flag that governs each bar kind. They check, in
            // turn: point and figure and reversal, the renko kinds, the order flow kinds, range,
            // second and millisecond, and constant volume. Last come linear sizes, which always
            // pass, and other volume-based sizes.
            if (!size.isPointAndFigure() && !size.isReversal()) {
               if (!size.isRenko() && !size.isHybridRenko() && size.getType() != BarSizeType.NT_RENKO) {
                  if (!size.isOFAProbe() && !size.isOFALinear()) {
                     if (size.isRange()) {
                        needsIntraday = hasIntradayData && AccountState.isRangeBarsEnabled();
                     } else if (Util.in(size.getIntervalType(), IntervalType.SECOND, IntervalType.MILLISECOND)) {
                        needsIntraday = hasIntradayData && AccountState.isSecondBarsEnabled();
                     } else if (size.isConstantVolume()) {
                        needsIntraday = hasIntradayData && AccountState.isVolumeBarsEnabled() && AccountService.supportsConstantVolume(instrument);
                     } else {
                        needsIntraday = size.isLinear() ? true : hasIntradayData && AccountState.isVolumeBarsEnabled() && AccountService.supportsVolumeBars(instrument);
                     }
                  } else {
                     needsIntraday = hasIntradayData && AccountState.isOfaEnabled();
                  }
               } else {
                  needsIntraday = hasIntradayData && AccountState.isRenkoEnabled();
               }
            } else {
               needsIntraday = hasIntradayData && AccountState.isPointAndFigureEnabled();
            }

            // A size is dropped when its gate is false, or when the instrument lacks intraday data
            // and the size is linear and under 1440 minutes. For a daily-only instrument, a linear
            // size of 60 minutes is dropped and one of 1440 is kept.
            if (!needsIntraday || !hasIntradayData && size.isLinear() && size.getIntervalMinutes() < 1440) {
               continue;
            }

            result.add(size);
         }

         return result;
      }
   }

   /**
    * Returns a new filtered list of the selector's sizes for this instrument, leaving the selector
    * unchanged.
    */
   public static List getBarSizesFor(MWInstrument instrument) {
      return filterBarSizes(barSizeSelector, instrument);
   }

   /**
    * Filters as if for an instrument with intraday data. It replaces the selector and tells
    * listeners with BAR_SELECTOR only when the result differs.
    */
   public static void setVisibleBarSizes(List barSizes_) {
      List filtered = filterBarSizes(barSizes_, (MWInstrument)null);
      if (!Util.compare(filtered, barSizeSelector)) {
         barSizeSelector = filtered;
         notifyConfigChanged(Enums.ConfigOption.BAR_SELECTOR);
      }

   }

   /**
    * Returns a copy, so callers can change it freely: the custom linear sizes when set, otherwise
    * the built-in list.
    */
   public static List getVisibleBarSizesCopy() {
      return Util.isEmpty(linearBarSizes) ? new ArrayList(barSizes) : new ArrayList(linearBarSizes);
   }

   /**
    * A copy of the built-in list, so callers cannot change the stored one.
    */
   public static List getBarSizes() {
      return new ArrayList(barSizes);
   }

   /**
    * Returns a copy of barTypes.
    */
   public static List getFavoriteBarSizes() {
      return new ArrayList(barTypes);
   }

  /**
   * Builds the offer list in a fixed order. First comes one placeholder per enabled variable kind,
   * mostly built with -1, then the linear sizes. Point and figure and reversal need no intraday
   * data. Without intraday data, the linear part is six fixed sizes: 1440 times 1, 2, 3, 7, 14 and
   * 30.
   */
  public static List getAvailableBarSizes(MWInstrument instr) {
    List resp = new ArrayList();

    boolean hasIntradayData = (instr == null || instr.hasIntradayData());

    if (AccountState.isOrderFlowEnabled() && hasIntradayData)
      resp.add(BarSize.getBarSize(BarSizeType.OFA, -1));
    if (AccountState.isRenkoBarsEnabled() && hasIntradayData)
      resp.add(BarSize.getBarSize(BarSizeType.RENKO, -1));
    if (AccountState.isRenkoBarsEnabled() && hasIntradayData)
      resp.add(BarSize.getBarSize(BarSizeType.HYBRID_RENKO, -1, -1));
    if (AccountState.isRenkoBarsEnabled() && hasIntradayData)
      resp.add(BarSize.getBarSize(BarSizeType.NT_RENKO, -1));
    if (AccountState.isRangeBarsEnabled() && hasIntradayData)
      resp.add(BarSize.getBarSize(BarSizeType.RANGE, -1));
    if (AccountState.isPointAndFigureEnabled()) {
      resp.add(BarSize.getBarSize(BarSizeType.POINT_AND_FIGURE, -1, -1));
      resp.add(BarSize.getBarSize(BarSizeType.REVERSAL, -1, -1));
    }
    if (AccountState.isTickBarsEnabled() && hasIntradayData) {
      if (AccountService.supportsConstantVolume(instr)) resp.add(BarSize.getBarSize(BarSizeType.CONSTANT_VOLUME, -1));
      if (AccountService.supportsBidAsk(instr)) resp.add(BarSize.getBarSize(BarSizeType.BID_ASK, 1));
      if (AccountService.supportsTickBars(instr)) resp.add(BarSize.getBarSize(BarSizeType.TICK, -1));
    }

    if (hasIntradayData) {
      if (!Util.isEmpty(linearBarSizes))
        resp.addAll(linearBarSizes);
      else
        resp.addAll(barSizes);
    }
    else {
      // Default for non-intraday data
      resp.add(BarSize.getBarSize(BarSizeType.LINEAR, 1440));
      resp.add(BarSize.getBarSize(BarSizeType.LINEAR, 2880));
      resp.add(BarSize.getBarSize(BarSizeType.LINEAR, 4320));
      resp.add(BarSize.getBarSize(BarSizeType.LINEAR, 10080));
      resp.add(BarSize.getBarSize(BarSizeType.LINEAR, 20160));
      resp.add(BarSize.getBarSize(BarSizeType.LINEAR, 43200));
    }
    return resp;
  }

  /**
   * Works like getAvailableBarSizes but leaves out the variable kinds, apart from the bid/ask size
   * when the instrument supports it.
   */
  public static List getDefaultBarSizes(MWInstrument instr) {
    List resp = new ArrayList();

    boolean hasIntradayData = (instr == null || instr.hasIntradayData());
    if (AccountService.supportsBidAsk(instr)) resp.add(BarSize.getBarSize(BarSizeType.BID_ASK, 1));
    if (hasIntradayData) {
      if (!Util.isEmpty(linearBarSizes))
        resp.addAll(linearBarSizes);
      else
        resp.addAll(barSizes);
    }
    else {
      // Default for non-intraday data
      resp.add(BarSize.getBarSize(BarSizeType.LINEAR, 1440));
      resp.add(BarSize.getBarSize(BarSizeType.LINEAR, 2880));
      resp.add(BarSize.getBarSize(BarSizeType.LINEAR, 4320));
      resp.add(BarSize.getBarSize(BarSizeType.LINEAR, 10080));
      resp.add(BarSize.getBarSize(BarSizeType.LINEAR, 20160));
      resp.add(BarSize.getBarSize(BarSizeType.LINEAR, 43200));
    }

    return resp;
  }

  /**
   * LINEAR is always first. RANGE here is gated together with the renko kinds by
   * isRenkoBarsEnabled, and point and figure and reversal need no intraday data.
   */
  public static BarSizeType[] getBarSizeTypes(MWInstrument instr) {
    boolean hasIntradayData = (instr == null || instr.hasIntradayData());

    List res = new ArrayList();
    res.add(BarSizeType.LINEAR);
    if (AccountState.isOrderFlowEnabled() && hasIntradayData) {
      res.add(BarSizeType.OFA);
      res.add(BarSizeType.OFA_LINEAR);
    }
    if (AccountState.isTickBarsEnabled() && hasIntradayData) {
      if (AccountService.supportsBidAsk(instr))
        res.add(BarSizeType.BID_ASK);
      if (AccountService.supportsTickBars(instr))
        res.add(BarSizeType.TICK);
      if (AccountService.supportsConstantVolume(instr))
        res.add(BarSizeType.CONSTANT_VOLUME);
    }
    if (AccountState.isRenkoBarsEnabled() && hasIntradayData) {
      res.add(BarSizeType.RANGE);
      res.add(BarSizeType.RENKO);
      res.add(BarSizeType.HYBRID_RENKO);
      res.add(BarSizeType.NT_RENKO);
    }
    if (AccountState.isPointAndFigureEnabled()) {
      res.add(BarSizeType.POINT_AND_FIGURE);
      res.add(BarSizeType.REVERSAL);
    }
    return (BarSizeType[]) res.toArray(new BarSizeType[0]);
  }

  /**
   * Copies the given sizes into the existing list object instead of replacing it.
   */
  public static void setCustomBarSizes(List sizes) {
    linearBarSizes.clear();
    linearBarSizes.addAll(sizes);
  }

  /**
   * Empties the custom list in place, so the built-in list is used again.
   */
  public static void clearCustomBarSizes() {
    linearBarSizes.clear();
  }

  public static GuideSettings getGuideSettings() {
    return guideSettings;
  }

  public static int getLogMaxEntries() {
    return logMaxEntries;
  }

  public static void setLogMaxEntries(int value) {
    logMaxEntries = value;
  }

  public static int getLogLevel() {
    return logLevel;
  }

  public static void setLogLevel(int value) {
    logLevel = value;
  }

  public static boolean isAutoScroll() {
    return autoScroll;
  }

  public static void setAutoScroll(boolean autoScroll2) {
    autoScroll = autoScroll2;
  }

  private static List defaultWLColumns = null;

  /**
   * An empty or null column list means the account defaults.
   */
  public static List getTableColumns() {
    if (Util.isEmpty(defaultWLColumns)) return AccountService.getDefaultTableColumns();
    else return defaultWLColumns;
  }

  /**
   * Each column is cloned, so callers can change widths or order without touching the stored list.
   * An empty result is returned as is.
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
   * A copy is stored, so later changes to the caller's list do not leak in. Null clears it and
   * restores the account defaults.
   */
  public static void setTableColumns(List list) {
    if (list == null) defaultWLColumns = null;
    else defaultWLColumns = new ArrayList(list);
  }

  public static int getUiUpdateInterval() {
    return uiUpdateInterval;
  }

  public static void setUiUpdateInterval(int value) {
    uiUpdateInterval = value;
  }

  private static File lastDir = null;

  /**
   * Falls back to the home directory when no folder is stored or the stored one no longer exists.
   */
  public static File getLastDir() {
    if (lastDir == null || !lastDir.exists()) return Util.getHomeDirectory();
    return lastDir;
  }

  public static void setLastDir(final File dir) {
    lastDir = dir;
  }

  public static boolean isCompactTabs() {
    return compactTabs;
  }

  public static void setCompactTabs(boolean value) {
    compactTabs = value;
  }

  public static boolean isCompactPages() {
    return compactPages;
  }

  public static void setCompactPages(boolean value) {
    compactPages = value;
  }

  public static boolean isCompactToolbar() {
    return compactToolbar;
  }

  public static void setCompactToolbar(boolean value) {
    compactToolbar = value;
  }

  public static boolean isCompactStatusBar() {
    return compactStatusBar;
  }

  public static void setCompactStatusBar(boolean value) {
    compactStatusBar = value;
  }

  private static boolean compactMenubar = false;

  public static boolean isCompactMenubar() {
    return compactMenubar;
  }

  public static void setCompactMenubar(boolean value) {
    compactMenubar = value;
  }

  /**
   * Returns the live map, so callers' changes go straight into what getNVPs writes.
   */
  public static Map getLinkMap() {
    return linkMap;
  }

  public static Enums.LinkType getLinkType() {
    return linkType;
  }

  public static void setLinkType(Enums.LinkType linkType2) {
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
   * Listeners are kept in the ElementList and told of changes by notifyConfigChanged.
   */
  public static void addSettingsListener(TradingPanel l) {
    listenerManager.add(l);
  }

  public static void removeSettingsListener(TradingPanel l) {
    listenerManager.remove(l);
  }

  /**
   * For SYSTEM_FONTS the font update runs first, so listeners see the new fonts. A listener that
   * throws is printed, and the others are still told.
   */
  public static void notifyConfigChanged(Enums.ConfigOption opt) {
    if (opt == Enums.ConfigOption.SYSTEM_FONTS)
      AppDefaults.updateSystemFonts();
    for (TradingPanel l : (List<TradingPanel>) listenerManager.getElements()) {
      try {
        l.updated(opt);
      }
      catch (Exception ex) { ex.printStackTrace(); }
    }
  }

  /**
   * Reset to true by resetToDefaults; fromJSON reads it with no fallback given.
   */
  private static boolean autoBackup = true;

  public static boolean isAutoBackup() {
    return autoBackup;
  }

  public static void setAutoBackup(boolean value) {
    autoBackup = value;
  }

  private static boolean antiAlias = true;

  public static boolean isAntiAlias() {
    return antiAlias;
  }

  public static void setAntiAlias(boolean antiAlias2) {
    antiAlias = antiAlias2;
  }

  /**
   * -1 is the starting value, fromJSON's fallback and the reset value.
   */
  private static int backupInterval = -1;

  public static int getBackupInterval() {
    return backupInterval;
  }

  public static void setBackupInterval(int value) {
    backupInterval = value;
  }

  private static File backupDirectory = null;

  /**
   * With no folder set, it returns a folder in the home directory named after the application plus
   * " Backup", creating it with mkdir when missing. This check repeats on each call.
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

  public static int getRecentCount() {
    return recentCount;
  }

  public static void setRecentCount(int recentCount2) {
    recentCount = recentCount2;
  }

  private static String lastPackExport = null;

  public static String getLastPackExport() {
    return lastPackExport;
  }

  public static void setLastPackExport(String value) {
    lastPackExport = value;
  }

  /**
   * Account id, reset to null by resetToDefaults and not written by getNVPs.
   */
  private static String accountId = null;

  public static String getAccountId() {
    return accountId;
  }

  public static void setAccountId(String value) {
    accountId = value;
  }

  private static String authToken = null;

  public static String getAuthToken() {
    return authToken;
  }

  public static void setAuthToken(String value) {
    authToken = value;
  }

  private static String currencyCode = null;

  public static String getCurrencyCode() {
    return currencyCode;
  }

  public static void setCurrencyCode(String value) {
    currencyCode = value;
  }

  /**
   * Returns the live schedule object that fromJSON fills.
   */
  public static PageExportSchedule getPageExportSchedule() {
    return pageExportSchedule;
  }

  /**
   * With theme colors on, the stored color is ignored and a fixed gray is returned: 245 for the
   * light theme and 40 for dark, on all three channels.
   */
  public static Color getBackgroundColor() {
    if (!AppDefaults.useThemeColors()) return backgroundColor;
    return AppDefaults.getWindowTheme() == Enums.WindowTheme.LIGHT ? UIUtil.getColor(245, 245, 245) : UIUtil.getColor(40, 40, 40);
  }

  public static void setBackgroundColor(Color backgroundColor2) {
    backgroundColor = backgroundColor2;
  }

  /**
   * Same rule as getBackgroundColor, with 235 for light and 30 for dark.
   */
  public static Color getPanelBackgroundColor() {
    if (!AppDefaults.useThemeColors()) return backgroundColor2;
    return AppDefaults.getWindowTheme() == Enums.WindowTheme.LIGHT ? UIUtil.getColor(235, 235, 235) : UIUtil.getColor(30, 30, 30);
  }

  public static void setPanelBackgroundColor(Color backgroundColor2) {
    GlobalSettings.backgroundColor2 = backgroundColor2;
  }

  /**
   * A fixed accent per window theme, not stored.
   */
  public static Color getAccentColor() {
    return AppDefaults.getWindowTheme() == Enums.WindowTheme.LIGHT ? UIUtil.createColor(0, 122, 204) : UIUtil.createColor(40, 85, 125);
  }

  public static Color getDockActiveChartColor() {
    return dockActiveChartColor;
  }

  public static void setDockActiveChartColor(Color dockActiveChartColor) {
    GlobalSettings.dockActiveChartColor = dockActiveChartColor;
  }

  private static boolean useDefaultDockColors = true;

  public static boolean isUseDefaultDockColors() {
    return useDefaultDockColors;
  }

  public static void setUseDefaultDockColors(boolean value) {
    useDefaultDockColors = value;
  }

  public static Color getDockActiveColor() {
    return dockActiveColor;
  }

  public static void setDockActiveColor(Color dockActiveColor) {
    GlobalSettings.dockActiveColor = dockActiveColor;
  }

  private static boolean useDefaultActiveColor = true;

  public static boolean isUseDefaultActiveColor() {
    return useDefaultActiveColor;
  }

  public static void setUseDefaultActiveColor(boolean value) {
    useDefaultActiveColor = value;
  }

  public static Dimension2D getDockSize() {
    return dockSize;
  }

  public static void setDockSize(Dimension2D size) {
    dockSize = size;
  }

  public static boolean isAnimated() {
    return animated;
  }

  public static void setAnimated(boolean animated) {
    GlobalSettings.animated = animated;
  }

  public static boolean isRithmicMBO() {
    return rithmicMBO;
  }

  public static void setRithmicMBO(boolean value) {
    rithmicMBO = value;
  }

  public static boolean isRithmicMapDelayed() {
    return rithmicMapDelayed;
  }

  public static void setRithmicMapDelayed(boolean value) {
    rithmicMapDelayed = value;
  }

  /**
   * Also needs AppDefaults.isWatermarkAvailable(), so a stored true can still read as false.
   */
  public static boolean isWatermarkEnabled() {
    return watermarkEnabled && AppDefaults.isWatermarkAvailable();
  }

  public static void setWatermarkEnabled(boolean watermark) {
    watermarkEnabled = watermark;
  }

  private static boolean debugMode = false;

  public static boolean isDebugMode() {
    return debugMode;
  }

  public static void setDebugMode(boolean debugMode2) {
    debugMode = debugMode2;
  }

  public static Enums.QuoteBoardColorMode getQuoteBoardColorMode() {
    return quoteBoardColorMode;
  }

  public static void setQuoteBoardColorMode(Enums.QuoteBoardColorMode colorMode) {
    quoteBoardColorMode = colorMode;
  }

  public static boolean isDeltaColorMode() {
    return quoteBoardColorMode == Enums.QuoteBoardColorMode.DELTA;
  }

  /**
   * Starts as an empty immutable list. setCopyTradeAccounts stores an unmodifiable view of the
   * given list, or the empty list for null.
   */
  private static List copyTradeAccounts = Collections.emptyList();

  /**
   * The returned list cannot be changed when it came from setCopyTradeAccounts; after fromJSON it
   * is a plain ArrayList.
   */
  public static List getCopyTradeAccounts() {
    return copyTradeAccounts;
  }

  public static void setCopyTradeAccounts(List copyTradeAccounts2) {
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
  private static Enums.WheelAction ctrlWheelAction = Enums.WheelAction.VERTICAL_SPACE;
  private static boolean minimizeToTray = false;
  private static boolean startMinimized = false;
  private static boolean alwaysOnTop = false;
  private static boolean showWelcome = true;
  private static String baseCurrency = "USD";
  private static HotkeyMap hotkeyMap;
  private static Enums.Size toolbarSize = Enums.Size.SMALL;
  private static boolean showTradeMarkers = true;
  private static boolean showTradeLabels = false;
  private static boolean showPositions = true;
  private static boolean showFills = true;
  private static boolean showAlerts = true;
  private static boolean showCursor = true;
  private static boolean saveOnExit = false;
  static ScheduledFuture autoSaveTask = null;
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
  private static boolean showVolumeProfile = false;
  private static Enums.VAMethod valueAreaMethod = Enums.VAMethod.STANDARD;
  private static Map chartSettingsMap = Collections.synchronizedMap(new HashMap<>());
  private static boolean playSounds = true;
  private static boolean showPopups = true;
  private static boolean flashWindow = true;
  private static String soundFile;
  private static boolean repeatSound = false;
  private static boolean showTemplateName = false;
  private static boolean showStudyNames = false;
  private static boolean showStudyValues = true;
  private static boolean showStudyTitles = true;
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
  private static List recentDrawTools;
  private static List recentInstruments;
  private static List recentTemplates = new ArrayList<>();
  private static List recentPages = new ArrayList<>();
  private static boolean useCustomFont = false;
  private static Font customFont = null;
  private static List fontList = new ArrayList<>();
  private static List fontFamilies;
  private static Enums.Speed animationSpeed = Enums.Speed.MEDIUM;
  private static boolean showAnimations = true;
  private static boolean showFps = false;
  private static boolean showMemory = false;
  private static boolean showClock = false;
  private static boolean showStatus = true;
  private static boolean showDebugInfo = false;
  private static float watermarkOpacity = 0.75F;
  private static long watermarkModified = 0L;
  private static boolean showLogo = true;
  private static boolean scaleWatermark = true;
  private static List emailRecipients = new ArrayList<>();
  private static String smtpHost;
  private static String smtpUser;
  private static String emailFrom;
  private static String emailTo;
  private static List emailHistory = new ArrayList<>();
  private static LadderSettings ladderSettings = new LadderSettings();
  private static DomPreferences domPreferences = new DomPreferences();
  private static AlertSettings2 alertSettings2;
  private static TSSettings tsSettings = new TSSettings();
  /**
   * SDK log defaults of 4000 entries and level 15. getNVPs, fromJSON and resetToDefaults all use
   * these same values.
   */
  private static int logMaxEntries = 4000;
  private static int logLevel = 15;
  private static List strategyList = new ArrayList<>();
  private static List strategyTemplates = new ArrayList<>();
  private static List tickBarSizes = new ArrayList<>();
  private static List volumeBarSizes = new ArrayList<>();
  private static List rangeBarSizes = new ArrayList<>();
  private static Settings generalSettings2 = new GeneralSettings2();
  /**
   * Holds the useDefaultTableColors option and is read and written under that key; isAnimated and
   * setAnimated expose it.
   */
  private static boolean animated = true;
  /**
   * These three feed flags are written and read at top level by getNVPs and fromJSON. Only the
   * middle one has a fallback, false, given in both.
   */
  private static boolean rithmicMBO = true;
  private static boolean rithmicMapDelayed = false;
  private static boolean cqgMBO = true;

  // ---- defaults charts read ----

  /** True when gains are shown green (else blue). */
  public static boolean isGreenUp() { return !Boolean.FALSE.equals(chartSettings.get("greenUp")); }

  /** The defaults of the bars' wave options (future points, wave lines): the Elliott wave settings. */
  public static EWSettings getBarSettingsDefaults() { return getEwSettings(); }

  /** The defaults of wave drawings: the Elliott wave settings. */
  public static EWSettings getWaveSettingsDefaults() { return getEwSettings(); }

  /** The defaults of bars built from history (renko, point and figure): the history data settings. */
  public static HistDataSettings getRenkoSettingsDefaults() { return getHistDataSettings(); }
}
