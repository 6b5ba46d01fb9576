package com.melsanex.platform.common;

import com.melsanex.common.Util;
import com.melsanex.platform.databean.ChartSettings;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.OptionChainSettings;
import com.melsanex.platform.databean.PageExportSchedule;
import com.melsanex.platform.databean.ReplaySettings;
import com.melsanex.platform.databean.Settings;
import com.melsanex.platform.databean.StrategyPanelSettings;
import com.melsanex.platform.databean.StudyInfo;
import com.melsanex.platform.databean.TSSettings;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums$BarSizeType;
import com.melsanex.platform.sdk.common.Enums$IntervalType;
import com.melsanex.platform.service.AccountService;

import alerts.AlertSettings2;
import app.orderbook.LadderSettings;
import crypto.CredentialCipher;
import ladder.DomPreferences;
import settings.GeneralSettings2;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Dimension2D;

import javax.imageio.ImageIO;

// Global application settings: recent-item lists, folder and file locations,
// e-mail and watermark options, and bar-size filtering.
public class GlobalSettings implements ConfigSource {
   public static final String CONNECTION_KEY = "connection";
   public static final String MID_KEY = "mid";
   public static final String TRIAL_EXPIRES_KEY = "trialExpires";
   public static final String TRIAL_EXPIRED_KEY = "trialExpired";
   public static final String LEASE_EXPIRES_KEY = "leaseExpires";
   private static String lastPackExport;
   private static String accountId;
   private static String authToken;
   private static String defaultFeed;
   private static File pageExportDir;
   private static File importExportDir;
   private static Map imageCache = new HashMap();
   private static File saveImageDir;
   private static Map instrumentFolders = new HashMap();
   private static Map saveImageNames = new HashMap();
   private static File backupDir;
   private static File soundDir;
   /**
    * Newest first, at most 20 entries.
    */
   private static List recentFiles = new ArrayList();
   private static boolean autoUpdate = true;
   private static String defaultCurrency = "USD";
   private static boolean autoLoadLayout = true;
   private static boolean showTimeAxis = true;
   private static boolean ratioToolsEnabled = true;
   private static boolean iqOddLotTicks = false;
   private static int connectTimeoutMs = 2000;
   private static int domHistoryLimit = 5000;
   private static int domSnapshotInterval = 500;
   private static int maxRecentStudies = 15;
   private static boolean linkStackedCharts = true;
   private static boolean filterBadTicks = false;
   private static boolean plLastPrice = true;
   private static boolean changeUseSettle = true;
   private static Enums$VAMethod vaMethod = Enums$VAMethod.STANDARD;
   private static Map rollSettingsMap = Collections.synchronizedMap(new HashMap());
   private static ChartSettings chartSettings = new ChartSettings();
   private static boolean toolShowRange = true;
   private static boolean flagL = false;
   private static boolean flagM = false;
   private static boolean flagN = true;
   private static boolean flagO = false;
   private static boolean bottomToolbarEnabled = false;
   private static boolean bsSelectorEnabled = true;
   private static List bottomToolbarActions;
   private static List drawingToolsPanelOrder;
   private static List drawingToolsPanelLayout;
   private static List defaultStudies;
   private static boolean compactMode = false;
   private static Font tickerTapeFont = null;
   private static List tickerTapeInstruments = new ArrayList();
   private static List instrumentTickers;
   private static Enums$Speed speed = Enums$Speed.MEDIUM;
   private static boolean tickerTapeChangePer = true;
   private static boolean tickerTapeChange = false;
   private static boolean tickerTapeEnabled = false;
   private static boolean newsInBrowser = false;
   private static boolean showVolume = true;
   private static boolean watermarkEnabled = false;
   private static float watermarkAlpha = 0.75F;
   private static File watermarkFile;
   /**
    * Once set, no further reads are tried until a different watermark file is set.
    */
   private static boolean watermarkReadFailed = false;
   private static Enums$Location watermarkLocation = Enums$Location.BOTTOM_LEFT;
   private static Enums$WatermarkDisplay watermarkDisplay = Enums$WatermarkDisplay.ALL;
   private static Image watermarkImage = null;
   /**
    * Modification time of the watermark file at its last read; 0 means no read yet.
    */
   private static long lastSaveTime = 0L;
   private static Insets watermarkInsets = new Insets(0, 0, 0, 0);
   private static boolean quickSearchAll = true;
   private static boolean quickSearchAutoComplete = true;
   private static List quickSearchInstruments = new ArrayList();
   private static Enums$EmailMethod emailMethod = Enums$EmailMethod.NONE;
   private static String smtpServer;
   private static int smtpPort = 25;
   private static String smtpUsername;
   private static String smtpPassword;
   private static String smtpFrom;
   private static String smtpTo;
   private static Enums$EmailProtocol emailProtocol = null;
   private static List recentEmails = new ArrayList();
   private static ReplaySettings replaySettings = new ReplaySettings();
   private static DomPreferences domSettings = new DomPreferences();
   private static LadderSettings chartEngine = new LadderSettings();
   private static AlertSettings2 activeTemplate;
   private static TSSettings timeSalesSettings = new TSSettings();
   private static Settings optionChainSettings = new OptionChainSettings();
   private static boolean autoScroll = true;
   private static boolean compactShowStatusbar = false;
   private static boolean compactPages = false;
   private static boolean compactToolbar = false;
   private static boolean compactStatusBar = false;
   private static StrategyPanelSettings strategyPanelSettings = new StrategyPanelSettings();
   private static List recentStudies = new ArrayList();
   private static List recentStrategies = new ArrayList();
   private static List linearBarSizes = new ArrayList();
   private static List barSizes = new ArrayList();
   private static List barSizeSelector = new ArrayList();
   private static List barTypes = new ArrayList();
   private static List recentFlags = new ArrayList();
   private static Map linkMap = new HashMap();
   private static int recentCount = 20;
   private static PageExportSchedule pageExportSchedule = new PageExportSchedule();
   private static Settings alertHistSettings = new GeneralSettings2();
   private static Color backgroundColor;
   private static Color backgroundColor2;
   private static Color textColor;
   private static Color borderColor;
   private static Dimension2D defaultDimension = new Dimension2D(800.0, 600.0);

   public static void addRecentStrategy(StudyInfo info) {
      if (info != null) {
         // Removing first moves an existing entry to the front instead of duplicating it. An entry
         // that is not a supported strategy is only removed, never added.
         recentStrategies.remove(info);
         if (info.isStrategy() && info.isSupported()) {
            recentStrategies.add(0, info);
         }

         // Keeps the newest maxRecentStudies (15) entries. The field is replaced by a new list, so
         // a list obtained earlier from getRecentStrategies goes stale.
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

   public static List getRecentFiles() {
      return recentFiles;
   }

   public static void addRecentFile(File fileName) {
      // A file that does not exist is ignored. fileName must not be null, since exists() is called
      // on it.
      if (fileName.exists()) {
         // Iterates over a copy so entries can be removed from recentFiles inside the loop.
         for(File f : new ArrayList<File>(recentFiles)) {
            try {
               // Canonical paths make different spellings of the same file count as one entry. If
               // a path cannot be resolved, that entry stays in place.
               if (Util.compare(f.getCanonicalPath(), fileName.getCanonicalPath())) {
                  recentFiles.remove(f);
               }
            } catch (Exception ignored) {
            }
         }

         recentFiles.add(0, fileName);
         // Caps the list at 20, newest first, so the 21st file drops the oldest. The field is
         // reassigned, so references taken earlier from getRecentFiles can go stale.
         if (recentFiles.size() > 20) {
            recentFiles = Util.subList(recentFiles, 0, 20);
         }

      }
   }

   public static List getRecentEmails() {
      return recentEmails;
   }

   public static void addRecentEmail(String email) {
      // Input is trimmed, and an address that fails validation is ignored without error.
      email = Util.trim(email);
      if (Util.isValidEmail(email)) {
         for(String e : new ArrayList<String>(recentEmails)) {
            try {
               // Addresses differing only in case count as duplicates. The newest spelling is kept
               // at the front.
               if (Util.compareIgnoreCase(e, email)) {
                  recentEmails.remove(e);
               }
            } catch (Exception ignored) {
            }
         }

         recentEmails.add(0, email);
         // Same cap as recent files: 20 entries, newest first, with the field reassigned.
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

   public static File getDefaultWorkspace() {
      return importExportDir;
   }

   public static void setDefaultWorkspace(File workspace) {
      importExportDir = workspace;
   }

   public static File getInstrumentFile(MWInstrument instrument) {
      File f = (File)imageCache.get(instrument);
      // Without a per-instrument entry, the fallback is the default workspace, which may itself be
      // null.
      return f == null ? importExportDir : f;
   }

   public static void setInstrumentFile(MWInstrument instrument, File file) {
      imageCache.put(instrument, file);
   }

   public static File getChartFolder() {
      return saveImageDir;
   }

   public static void setChartFolder(File chartFolder) {
      saveImageDir = chartFolder;
   }

   public static File getTemplateFolder() {
      return pageExportDir;
   }

   public static void setTemplateFolder(File dir) {
      pageExportDir = dir;
   }

   public static File getImportFolder() {
      return soundDir;
   }

   public static void setImportFolder(File dir) {
      soundDir = dir;
   }

   public static File getInstrumentFolder(MWInstrument instrument) {
      File f = (File)instrumentFolders.get(instrument);
      // Without a per-instrument entry, the fallback is the chart folder, which may itself be
      // null.
      return f == null ? saveImageDir : f;
   }

   public static void setInstrumentFolder(MWInstrument instrument, File file) {
      instrumentFolders.put(instrument, file);
   }

   public static String getSetting(String key) {
      return (String)saveImageNames.get(key);
   }

   public static void setSetting(String key, String value) {
      saveImageNames.put(key, value);
   }

   public static File getExportFolder() {
      return backupDir;
   }

   public static void setExportFolder(File folder) {
      backupDir = folder;
   }

   public static boolean isCompactMode() {
      return compactMode;
   }

   public static void setCompactMode(boolean b) {
      compactMode = b;
   }

   public static void setChartLabels(List labels) {
      // Labels equal to the defaults are stored as null rather than as a copy of the defaults.
      if (Util.compare(labels, (List)chartSettings.get("defaultChartLabels"))) {
         labels = null;
      }

      chartSettings.set("chartLabels", labels);
   }

   public static List getChartLabels() {
      // Without a stored chartLabels entry, the default labels are returned.
      return chartSettings.has("chartLabels") ? (List)chartSettings.get("chartLabels") : (List)chartSettings.get("defaultChartLabels");
   }

   public static Font getChartFont() {
      return tickerTapeFont == null ? DefaultFonts.getDefaultFont() : tickerTapeFont;
   }

   public static void setChartFont(Font font) {
      // The default font is stored as null, so getChartFont keeps following
      // DefaultFonts.getDefaultFont() rather than a saved copy.
      tickerTapeFont = Util.compare(font, DefaultFonts.getDefaultFont()) ? null : font;
   }

   public static List getInstruments() {
      List instruments;
      // With no explicit list, a fresh list is built on every call from the account's symbols.
      // Symbols with no instrument and duplicates are skipped.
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

   public static void setInstruments(List instruments) {
      // The new list is compared against the effective list. Passing back the list derived from
      // the account therefore leaves the explicit list empty, and the result keeps following the
      // account symbols.
      if (!Util.compare(instruments, getInstruments())) {
         tickerTapeInstruments = instruments;
         // Clears the cached tickers so the next getInstrumentTickers rebuilds them from the new
         // list.
         instrumentTickers = null;
      }
   }

   public static List getInstrumentTickers() {
      // This cache is cleared only by setInstruments. When the list comes from the account, later
      // changes to the account symbols are not reflected until that happens.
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

   public static Enums$Speed getSpeed() {
      return speed;
   }

   public static void setSpeed(Enums$Speed speed_) {
      speed = speed_;
   }

   public static boolean isShowRulers() {
      return tickerTapeChangePer;
   }

   public static void setShowRulers(boolean b) {
      tickerTapeChangePer = b;
   }

   public static boolean isShowCrosshair() {
      return tickerTapeChange;
   }

   public static void setShowCrosshair(boolean b) {
      tickerTapeChange = b;
   }

   public static boolean isShowLegend() {
      return tickerTapeEnabled;
   }

   public static void setShowLegend(boolean b) {
      tickerTapeEnabled = b;
   }

   public static boolean isShowGridLines() {
      return newsInBrowser;
   }

   public static void setShowGridLines(boolean b) {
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

   public static void setShowGrid(boolean b) {
      watermarkEnabled = b;
   }

   public static File getWatermarkFile() {
      return watermarkFile;
   }

   public static void setWatermarkFile(File file) {
      // Only a real change of file resets the cached image, the timestamp and the failure flag.
      // Passing the same file again keeps a failed read blocked.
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
         // lastSaveTime holds the modification time of the last read, so an unchanged file returns
         // the cached image without reading the disk. After setWatermarkFile it is 0, which forces
         // a read of any file with a positive modification time.
         if (watermarkFile.lastModified() <= lastSaveTime) {
            return watermarkImage;
         } else {
            synchronized(GlobalSettings.class) {
               try {
                  watermarkImage = ImageIO.read(watermarkFile);
                  // ImageIO.read returns null when no reader handles the format. The timestamp is
                  // still recorded, so that file is not read again until it changes.
                  lastSaveTime = watermarkFile.lastModified();
               } catch (IOException e) {
                  Util.log.severe("getWatermarkImage() Unable to read image: " + watermarkFile.getAbsolutePath());
                  e.printStackTrace();
                  // The failure flag stops every later read of this file, and only
                  // setWatermarkFile with a different file clears it. The image cached before the
                  // failure is still returned.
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

   public static Enums$Location getWatermarkLocation() {
      return watermarkLocation;
   }

   public static void setWatermarkLocation(Enums$Location location) {
      watermarkLocation = location;
   }

   public static Enums$WatermarkDisplay getWatermarkDisplay() {
      return watermarkDisplay;
   }

   public static void setWatermarkDisplay(Enums$WatermarkDisplay watermarkDisplay_) {
      watermarkDisplay = watermarkDisplay_;
   }

   public static Insets getWatermarkInsets() {
      return watermarkInsets;
   }

   public static void setWatermarkInsets(Insets watermarkInsets_) {
      watermarkInsets = watermarkInsets_;
   }

   public static boolean isShowStatusBar() {
      return quickSearchAll;
   }

   public static void setShowStatusBarFlag(boolean b) {
      quickSearchAll = b;
   }

   public static boolean isShowToolbar() {
      return quickSearchAutoComplete;
   }

   public static void setShowToolbar(boolean b) {
      quickSearchAutoComplete = b;
   }

   public static List getEmailQueue() {
      return quickSearchInstruments;
   }

   public static void setEmailQueue(List list) {
      quickSearchInstruments = list;
   }

   public static Enums$EmailMethod getEmailMethod() {
      return emailMethod;
   }

   public static void setEmailMethod(Enums$EmailMethod method) {
      emailMethod = method;
   }

   public static String getEmailHost() {
      return smtpServer;
   }

   public static void setEmailHost(String host) {
      smtpServer = host;
   }

   public static Enums$EmailProtocol getEmailProtocol() {
      return emailProtocol;
   }

   public static void setEmailProtocol(Enums$EmailProtocol protocol) {
      emailProtocol = protocol;
   }

   public static int getLogRetention() {
      return smtpPort;
   }

   public static void setLogRetention(int maxEntries) {
      smtpPort = maxEntries;
   }

   public static String getSmtpUser() {
      return smtpUsername;
   }

   public static void setSmtpUser(String user) {
      smtpUsername = user;
   }

   public static String getEmailPassword() {
      return CredentialCipher.decrypt(smtpPassword);
   }

   // The password is kept encrypted; an empty value clears it.
   public static void setEmailPassword(String pass) {
      pass = Util.trim(pass);
      // Trimming first means a whitespace-only password also clears the stored value.
      if (Util.isEmpty(pass)) {
         smtpPassword = null;
      } else {
         try {
            // If encryption throws, the previously stored value is kept.
            smtpPassword = CredentialCipher.encrypt(pass);
         } catch (Throwable e) {
            e.printStackTrace();
         }
      }

   }

   public static String getSmtpHost() {
      return smtpFrom;
   }

   public static void setSmtpHost(String host) {
      smtpFrom = host;
   }

   public static String getSmtpPort() {
      return smtpTo;
   }

   public static void setSmtpPort(String port) {
      smtpTo = port;
   }

   public static int getMaxTicksBuffer() {
      return connectTimeoutMs;
   }

   public static void setMaxTicksBuffer(int nTicks) {
      connectTimeoutMs = nTicks;
   }

   public static int getReplayDelay() {
      return domHistoryLimit;
   }

   public static void setReplayDelay(int delay) {
      domHistoryLimit = delay;
   }

   public static int getReplayStep() {
      return domSnapshotInterval;
   }

   public static void setReplayStep(int stepMs) {
      domSnapshotInterval = stepMs;
   }

   public static ReplaySettings getReplaySettings() {
      return replaySettings;
   }

   /**
    * An instance method, but it writes the shared static field, so the change applies to every
    * caller.
    */
   public void setReplaySettings(ReplaySettings settings) {
      replaySettings = settings;
   }

   public static StrategyPanelSettings getStrategyPanelSettings() {
      return strategyPanelSettings;
   }

   /**
    * An instance method, but it writes the shared static field, so the change applies to every
    * caller.
    */
   public void setStrategyPanelSettings(StrategyPanelSettings settings) {
      strategyPanelSettings = settings;
   }

   public static boolean isAutoScroll() {
      return filterBadTicks;
   }

   public static void setAutoScroll(boolean autoScroll_) {
      filterBadTicks = autoScroll_;
   }

   public static boolean isLogToFile() {
      return plLastPrice;
   }

   public static void setLogToFile(boolean logToFile) {
      plLastPrice = logToFile;
   }

   public static boolean isLiveUpdates() {
      return changeUseSettle;
   }

   public static void setLiveUpdates(boolean liveUpdates) {
      // The old value is kept so loaded tickers recompute their change only when the setting
      // actually flips.
      boolean reset = changeUseSettle;
      changeUseSettle = liveUpdates;
      if (reset != liveUpdates) {
         for(LiveTicker t : (List<LiveTicker>)LiveTicker.getAllLoaded()) {
            t.updateChange();
         }
      }

   }

   public static Enums$VAMethod getVAMethod() {
      return vaMethod;
   }

   public static void setVAMethod(Enums$VAMethod method) {
      vaMethod = method;
   }

   public static boolean isUseHighPrecision() {
      return linkStackedCharts;
   }

   public static void setUseHighPrecision(boolean b) {
      linkStackedCharts = b;
   }

   public static LadderSettings getTradingSettings() {
      return chartEngine;
   }

   public static void setTradingSettings(LadderSettings settings) {
      chartEngine = settings;
   }

   public static DomPreferences getOrderSettings() {
      return domSettings;
   }

   public static void setOrderSettings(DomPreferences settings) {
      domSettings = settings;
   }

   public static AlertSettings2 getAlertSettings() {
      // Created on first use, so this getter never returns null. After setAlertSettings(null), the
      // next call creates a fresh default.
      if (activeTemplate == null) {
         activeTemplate = new AlertSettings2();
      }

      return activeTemplate;
   }

   public static void setAlertSettings(AlertSettings2 settings) {
      activeTemplate = settings;
   }

   public static TSSettings getTimeSalesSettings() {
      return timeSalesSettings;
   }

   public static void setTimeSalesSettings(TSSettings settings) {
      timeSalesSettings = settings;
   }

   public static ChartSettings getChartSettings() {
      return chartSettings;
   }

   public static Settings getOptionSettings() {
      return optionChainSettings;
   }

   public static void setOptionSettings(Settings settings) {
      optionChainSettings = settings;
   }

   public static Settings getDefaultSettings() {
      return alertHistSettings;
   }

   public static void setDefaultSettings(Settings settings) {
      alertHistSettings = settings;
   }

   // Keeps only the bar sizes the account's features allow; without intraday data only
   // linear sizes of a day or more remain.
   private static List filterBarSizes(List sizes, MWInstrument instrument) {
      List result = new ArrayList();
      // Null or empty input gives an empty list, never null.
      if (Util.isEmpty(sizes)) {
         return result;
      } else {
         // A null instrument counts as having intraday data, so only the account's feature flags
         // decide. setVisibleBarSizes relies on this.
         boolean hasIntradayData = instrument == null || instrument.hasIntradayData();

         for(BarSize size : (List<BarSize>)sizes) {
            boolean needsIntraday;
            if (!size.isPointAndFigure() && !size.isReversal()) {
               if (!size.isRenko() && !size.isHybridRenko() && size.getType() != Enums$BarSizeType.NT_RENKO) {
                  if (!size.isOFAProbe() && !size.isOFALinear()) {
                     if (size.isRange()) {
                        needsIntraday = hasIntradayData && AccountState.isRangeBarsEnabled();
                     } else if (Util.in(size.getIntervalType(), Enums$IntervalType.SECOND, Enums$IntervalType.MILLISECOND)) {
                        needsIntraday = hasIntradayData && AccountState.isSecondBarsEnabled();
                     } else if (size.isConstantVolume()) {
                        needsIntraday = hasIntradayData && AccountState.isVolumeBarsEnabled() && AccountService.supportsConstantVolume(instrument);
                     } else {
                        // Linear sizes always pass here and are then judged by interval length
                        // below. Other sizes need intraday data, volume bars enabled, and
                        // volume-bar support for the instrument.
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

            // Drops a size that failed its feature check, and also any linear size under one day
            // when the instrument lacks intraday data. Example: 60-minute bars are dropped for
            // such an instrument, while 1440-minute (daily) bars stay.
            if (!needsIntraday || !hasIntradayData && size.isLinear() && size.getIntervalMinutes() < 1440) {
               continue;
            }

            result.add(size);
         }

         return result;
      }
   }

   public static List getBarSizesFor(MWInstrument instrument) {
      // Filtered again on each call, returning a new list each time.
      return filterBarSizes(barSizeSelector, instrument);
   }

   public static void setVisibleBarSizes(List barSizes_) {
      // Filtered with no instrument, so only account features apply here. Listeners are notified
      // only when the filtered result differs from the current selector.
      List filtered = filterBarSizes(barSizes_, (MWInstrument)null);
      if (!Util.compare(filtered, barSizeSelector)) {
         barSizeSelector = filtered;
         notifyConfigChanged(Enums$ConfigOption.BAR_SELECTOR);
      }

   }

   public static List getVisibleBarSizesCopy() {
      // Prefers linearBarSizes when non-empty, otherwise barSizes. The result is a copy the caller
      // may change.
      return Util.isEmpty(linearBarSizes) ? new ArrayList(barSizes) : new ArrayList(linearBarSizes);
   }

   public static List getBarSizes() {
      return new ArrayList(barSizes);
   }

   public static List getFavoriteBarSizes() {
      return new ArrayList(barTypes);
   }
}
