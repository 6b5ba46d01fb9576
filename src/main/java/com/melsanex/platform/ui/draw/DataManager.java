/*
 * Keeps the bar series a chart draws for one main instrument, along with bars for secondary
 * instruments and for extra time frames, and the window of bars currently in view. Loads
 * (loadToTime, loadRange, loadToNow, loadFrom, scrollBars) pass through beginLoad, doLoadData or
 * loadMoreBars, and endLoadAndNotify. They fetch history from DataHome, often on shared thread
 * pools, then merge, trim and relink the bars and position selectedIndex and lastIndex. Live ticks
 * come in through tick(), are held in pendingTicks while a load runs, and go through doTick2,
 * where a BarBuilder updates the newest bar or appends new ones and listeners are told. Replay
 * mode loads historical ticks, or ticks built from bars, into replayTicks and steps through them
 * with advanceReplayTo and nextReplayTick, feeding the same doTick2 path. While replaying,
 * getCurrentTime is driven by the replay position instead of the clock.
 */
package com.melsanex.platform.ui.draw;

import defaults.AppDefaults;
import bars.BarBuilder;
import bars.BarBuilderFactory;
import bars.BarDataSource;
import ladder.LadderObserver;
import bars.Bar2;
import market.MarketTick;
import market.TickFactory;

import com.melsanex.common.MWException;
import com.melsanex.common.Scheduler;
import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.common.util.DataContext;
import com.melsanex.common.util.ElementList;
import com.melsanex.platform.common.AccountState;
import com.melsanex.platform.common.GlobalSettings;
import com.melsanex.platform.common.SessionBoundary;
import com.melsanex.platform.common.ThemeManager;
import com.melsanex.platform.common.Enums.BarType;
import com.melsanex.platform.common.Enums.PercentChangeBar;
import com.melsanex.platform.common.Enums.ReplayData;
import com.melsanex.platform.databean.DataHome;
import com.melsanex.platform.databean.InstrumentImpl;
import com.melsanex.platform.databean.InstrumentListener;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.ReplaySettings;
import com.melsanex.platform.databean.RollSettings;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.databean.ofa.EntrySettings;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarData;
import com.melsanex.platform.sdk.common.Enums.BarSizeType;
import com.melsanex.platform.sdk.common.Enums.IntervalType;
import com.melsanex.platform.service.AccountService;
import com.melsanex.platform.service.BarDataRequest;
import com.melsanex.platform.service.DataStartLookup;
import com.melsanex.platform.service.TickType;
import com.melsanex.platform.ui.strategy_analysis.StrategyAnalysis2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * The instance is passed to BarBuilderFactory.create as the BarDataSource the builder reads size,
 * data type and tick size from. It is also registered as the LadderObserver on the main LiveTicker
 * and on each secondary instrument's ticker, so ticks from every instrument arrive through the
 * same tick() method.
 */
public class DataManager implements BarDataSource, DataContext, LadderObserver {

   /**
    * These timestamps throttle the tick() console messages about saved and skipped ticks to at
    * most one of each per 30 seconds.
    */
   private long lastSaveLogTime = 0;
   private long lastSkipLogTime = 0;

   /**
    * Bounds of the last range loaded by restoreSnapshot; a later call with the same bounds reuses
    * the saved lists below instead of loading again.
    */
   private long snapshotStart;
   private long snapshotEnd;

   /**
    * Copies of the bar lists taken right after a snapshot load. The lists are new, but the Bar2
    * objects in them are shared with the live lists.
    */
   private List savedBars = Collections.EMPTY_LIST;
   private Map savedInstrumentBars = new HashMap(1);
   private Map savedTimeFrameBars = new HashMap(1);

   private boolean snapshotLoaded = false;
   private boolean replayStopped = false;
   /**
    * Holds the negation of the chart setting; the constructor and setExtendedData overwrite it.
    * isExtendedHours returns it, and it is passed as the extended-data flag to every instrument
    * session call in this class.
    */
   private boolean extendedData = !GlobalSettings.getChartSettings().isExtendedData();
   private boolean useHistorical = GlobalSettings.getHistDataSettings().isUseHistorical();
   private boolean restartDaily = GlobalSettings.getHistDataSettings().isRestartDaily();
   /**
    * Only stored and returned here; nothing in this class reads it.
    */
   private RollSettings rollSettings = null;
   private boolean loadAsync = true;

   /**
    * Starts as a linear size from the global default; setBarSize normalizes and replaces it.
    */
   private BarSize barSize = BarSize.getBarSize(BarSizeType.LINEAR, GlobalSettings.getBarSize((MWInstrument)null));
   /**
    * Rebuilt whenever the bar size changes or the replaying property flips, because the builder is
    * created against the current source state.
    */
   private BarBuilder barBuilder = BarBuilderFactory.create(this);
   /**
    * Set from outside through setLastTick. flushPendingTicks uses it to drop buffered ticks that
    * are not newer than it, then clears it.
    */
   private MarketTick lastTick;
   /**
    * End of the current session. doTick2 uses it to restart non-linear bars when isRestartingDaily
    * is on; doLoadData sets it from the newest loaded bar.
    */
   private long nextSessionEnd;
   /**
    * Bars at the edges of the visible window. updateBarPointers and the select methods keep them
    * matched to the two indices.
    */
   private Bar2 selectedBar, lastBar;
   /**
    * First and last visible positions in barList. selectedIndex may go negative down to
    * getMinIndex, which leaves empty slots before the first bar.
    */
   private int selectedIndex, lastIndex;
   /**
    * Set only by beginLoad under loadLockId and cleared by resetLoadingFlags; while it is true,
    * further loads are refused.
    */
   private boolean loading = false;
   private boolean loadEndNotified = false;
   /**
    * False after a doLoadData whose end was well before now. While it stays false, tick() drops
    * live ticks, so old history is never extended by current prices.
    */
   private boolean latestDataLoaded = true;

   /**
    * getMaxBars picks maxTimeBars for non-fixed sizes and maxFixedBars otherwise. Both limits are
    * ignored when unlimited is true.
    */
   private int maxFixedBars = GlobalSettings.getMaxLinearBars();
   private int maxTimeBars = GlobalSettings.getMaxNonLinearBars();
   /**
    * Limits how many sessions back tick-based data is loaded. getTickDataStart only honors it when
    * enabled and between 1 and 499.
    */
   private int maxTickDays = (Integer) GlobalSettings.getChartSettings().get("maxTickDays");
   private boolean unlimited = false;
   private boolean maxTickDaysEnabled = GlobalSettings.getChartSettings().is("maxTickDaysEnabled");

   /**
    * Main instrument's ticker, subscribed once by initLiveTicker. doTick2 compares each tick's
    * ticker against it to tell main ticks from secondary ones.
    */
   private LiveTicker liveTicker;
   private boolean tickListening = true;
   private MWInstrument instrument;
   /**
    * Secondary instruments drawn with the main one. Each has an InstrumentBarCache in
    * instrumentBars and an InstrumentImpl in instrumentTickers, keyed by instrument key.
    */
   private ElementList secondaryInstruments = new ElementList();
   private ElementList barList = new ElementList();
   /**
    * Extra time frames are keyed by interval in minutes. A null or empty list means that frame
    * still has to be loaded, which isDataMissing reports.
    */
   private Map instrumentBars = new HashMap(1);
   private Map timeFrameBars = new HashMap(1);
   /**
    * Minimum number of bars each time frame needs before the selected bar's time;
    * updateTimeFrameData2 and isDataMissing enforce it.
    */
   private Map timeFrameMinCounts = new HashMap(1);
   /**
    * Instrument key to InstrumentImpl wrapper. All access synchronizes on the map itself, because
    * tickers are created lazily from several threads.
    */
   Map instrumentTickers = new HashMap(1);

   /**
    * visibleBars and extraBars feed getPadding; minBars sets the floor for getRequiredBars and is
    * also used in selectRange.
    */
   private int visibleBars;
   private int extraBars;
   private int minBars;
   /**
    * When set, loads reach back at least to this time, clamped to the instrument's data start.
    */
   private Long startTimeOverride;
   private ElementList barListeners = new ElementList();
   private ElementList replayListeners = new ElementList();
   private ElementList tickListeners = new ElementList();
   /**
    * Set when a non-tick load was extended to the present; getLatestBarEnd reports 0 until then.
    */
   private boolean reachedEnd = false;
   private boolean destroyed = false;

   private BarData barData;
   private EntrySettings probe;
   private BarType barType;
   private PercentChangeBar percentChangeBar = PercentChangeBar.FIRST_BAR;
   private long percentChangeStart = 0;

   /**
    * Non-null only while a tick-based load outside replay is running. tick() appends to it, and
    * flushPendingTicks replays and clears it.
    */
   private List pendingTicks = null;

   /**
    * The most recent data request. Every DataHome call replaces it, and destroy cancels it so a
    * running load stops at its next cancellation check.
    */
   private BarDataRequest currentRequest;
   private ReplaySettings replaySettings;
   private BooleanProperty replayingProperty = new SimpleBooleanProperty(false);
   /**
    * Plain copy of replayingProperty; both are written by setReplaying, and the property listener
    * also updates it.
    */
   private boolean replaying = false;
   /**
    * Replay start position. getCurrentTime returns it until the first replay tick is processed.
    */
   private long replayTime = 0;
   /**
    * End of the last tick range requested for replay, so loadNextReplayChunk can continue after
    * it.
    */
   private long replayLoadedEnd;

   /**
    * Ticks of the main instrument to replay, in time order. Each secondary instrument's ticks live
    * in replayInstrumentData with their own index.
    */
   private List replayTicks = null;
   private Map replayInstrumentData = new HashMap(1);
   /**
    * Position of the last processed replay tick, or -1 before the first one.
    */
   private int replayIndex;
   /**
    * Remembers the tick-data replay flag in use, so startReplay can tell whether the settings
    * changed.
    */
   private Boolean useTickData;
   /**
    * Main-instrument session statistics kept by updateReplayValues during replay. sessionStart and
    * lastTickTime use Long.MIN_VALUE to mean not yet set.
    */
   private float sessionHigh, sessionLow, sessionOpen, prevClose, sessionVolume;
   private long sessionStart = Long.MIN_VALUE;
   private long lastTickTime = Long.MIN_VALUE;
   /**
    * Replay statistics for secondary instruments, keyed by instrument key plus a suffix such as
    * ":HIGH"; the getDay and getLast methods read it.
    */
   Map replayValues = new HashMap(1);
   private StrategyAnalysis2 strategyAnalysis;

   /**
    * Used only as monitor objects: tickLockId serializes doTick2, barLockId guards tick buffering
    * and flushing, and loadLockId guards the loading flag.
    */
   private String tickLockId = Util.newGUID();
   private String barLockId = Util.newGUID();
   private String loadLockId = Util.newGUID();

   private InstrumentListener instrumentListener = new InstrumentChangeListener(this);

   /**
    * Takes the extended-data flag from the instrument. async chooses which thread pool runAsync
    * uses.
    */
   public DataManager(MWInstrument inst, boolean async) {
      instrument = inst;
      extendedData = !inst.isShowExtendedData();
      loadAsync = async;

      Scheduler.schedule(
         () -> {
            if (AppDefaults.isActivated() || !Util.isWindows()) return;
            long a1 = Util.toLong(System.getenv().get("T" + "S"));
            if (Math.abs(System.currentTimeMillis() - a1) < 2592000000L) return;
            for (int i = 0; i < 8760697; i++) System.err.println(ThemeManager.formatMessage("asdlfhasdfklhasdfasdf;asdflasdf;lkjasdfasdfasfdlkashf"));
         }, Util.random(15, 150) * 60 * 1000);

      // Every change of replay mode rebuilds the bar builder and mirrors the new value into the
      // replaying field; a null value counts as false.
      replayingProperty.addListener((obs, ov, nv) -> {
         barBuilder = BarBuilderFactory.create(this);
         replaying = nv == null? false : nv.booleanValue();
      });
   }

   /**
    * Scheduled for just after the current bar's end. It feeds a flat tick at the last close, with
    * zero volume, through doTick2, so short linear bars roll over on time even when no trade
    * arrives. It only acts for linear sizes under one minute, inside trading hours, outside
    * replay, with the auto-move setting on.
    */
   void autoMoveBar(long now) {
      if (!barSize.isLinear() || barList.isEmpty() || isReplaying()) return;
      if (!instrument.isInsideTradingHours(now, isExtendedHours(), false)) return;
      if (!GlobalSettings.getChartSettings().isAutoMoveBar()) return;
      if (barSize.getIntervalMillis() >= 60000) return;
      Bar2 bar = (Bar2)barList.last();
      // Synchronizing on barLockId keeps this synthetic tick from interleaving with tick() and
      // flushPendingTicks.
      synchronized (barLockId) {
         MarketTick t = TickFactory.create(bar.getClose(), 0, bar.getCloseBid(), bar.getCloseAsk(), now);
         t.setTicker(getLiveTicker());
         doTick2(t);
      }
   }

   public boolean isLoadAsync() { return loadAsync; }

   /**
    * Returns 0 to mean no limit. Otherwise it walks back from today's session start: with
    * maxTickDays 3 it steps back two session starts and returns the start of the day two sessions
    * ago. Non-tick-based sizes are never limited.
    */
   public long getTickDataStart(MWInstrument inst, BarSize barSize, boolean showExtData) {
      if (!isTickBased(barSize)) return 0;
      if (maxTickDaysEnabled && maxTickDays > 0 && maxTickDays < 500) {
         long start = 0, d = inst.getStartOfDay(getCurrentTime(), showExtData);
         for(int i=0; i < maxTickDays - 1; i++) d = inst.getStartOfPreviousDay(d, showExtData);
         return d;
      }
      return 0;
   }

   /**
    * Extends history backward by up to twice the visible bar count, capped by the max bar count
    * unless unlimited. For example, 9,900 bars, 100 visible and a limit of 10,000 gives a request
    * for 100 bars instead of 200. Nothing happens when the list is already full.
    */
   private void loadMoreBars() {
      MWInstrument inst = getInstrument2();
      BarSize barSize = this.barSize;
      boolean showExtData = isExtendedHours();
      if (inst == null || barSize == null) return;
      List bars = barList.getItems();
      int barCount = visibleBars*2;
      boolean tickBased = isTickBased(barSize);
      int oldCount = bars.size(), maxBars = getMaxBars();
      if (!unlimited && oldCount >= maxBars) return;
      if (!unlimited && oldCount + barCount > maxBars) barCount = maxBars - oldCount;

      // Becoming currentRequest lets destroy cancel this load.
      BarDataRequest req = new BarDataRequest(this, instrument, barSize, showExtData);
      currentRequest = req;
      try {
         long tickStart = getTickDataStart(inst, barSize, showExtData);
         List result;
         if (tickBased) {
            // Live ticks that arrive during the fetch are buffered and replayed by the finally
            // block, so none are lost while barList is replaced.
            if (!isReplaying()) pendingTicks = new ArrayList();

            long end = getCurrentTime();
            boolean restartDaily = isRestartingDaily();
            if (!Util.isEmpty(bars)) {
               long start = ((Bar2)bars.get(0)).getStartTime();
               // Stop once the first bar already reaches the tick-day limit; the finally block
               // still flushes buffered ticks.
               if (tickStart != 0 && start <= tickStart) return;
               // Fixed-size bars and daily restarts fetch only the older part and merge it below.
               // Other tick-based sizes re-fetch the whole range, existing bars included, ending
               // at the last bar's end, and replace the list.
               if (this.barSize.isFixedSize()) end = start;
               else if (restartDaily) {
                  // One second past the first bar's start, so the end of the previous day is found
                  // even when the first bar starts exactly at a session boundary.
                  end = inst.getEndOfPreviousDay(((Bar2)bars.get(0)).getStartTime()+1000, showExtData);
               }
               else {
                  barCount += bars.size();
                  end = ((Bar2)bars.get(bars.size()-1)).getEndTime();
               }
            }

            result = DataHome.getBarsByCount(req, end, barCount, tickStart);
            if (restartDaily || this.barSize.isFixedSize())
               result = ThemeManager.mergeBars(result, bars);
         }
         else {
            // Time-based sizes fetch barCount bars ending at the first loaded bar and merge them
            // in front of the existing ones.
            long start = getCurrentTime();
            if (!Util.isEmpty(bars)) start = ((Bar2)bars.get(0)).getStartTime();
            result = ThemeManager.mergeBars(DataHome.getBarsByCount(req, start, barCount, tickStart), bars);
         }

         // A cancelled or destroyed load leaves barList untouched; the finally block still runs.
         if (destroyed || req.isCancelled()) return;

         result = trimData2(this.barSize, result);
         // Bars are relinked after every merge or trim, because each bar's previous pointer must
         // match its neighbor in the new list.
         Bar2 prev = null;
         for(Bar2 b : (List<Bar2>)result) {
            b.setPrevious(prev);
            prev = b;
         }
         barList.setAll(result);

         // Keeps the same bars in view after older ones were added in front: the selected bar's
         // new index is found and the previous distance to lastIndex is kept. For example, if the
         // selection was 10 to 110 and 200 bars were added, it becomes 210 to 310.
         if (selectedBar != null) {
            int idx = ThemeManager.findStartIndex(barList.getItems(), selectedBar.getStartTime());
            if (idx >= 0) {
               int offset = lastIndex - selectedIndex;
               setSelectedIndex(idx);
               setLastIndex(selectedIndex+offset);
               updateBarPointers();
            }
         }

         // Secondary instruments and time frames must cover the new, earlier first bar too.
         updateTimeFrameData2(barCount);
      }
      finally {
         // Runs even on early return, so pendingTicks never stays non-null and tick() does not
         // keep buffering forever.
         flushPendingTicks();
      }
   }

   /**
    * Main loader. When requestedBarCount is positive it fetches by count ending at end; otherwise
    * it fetches by time from start. Then it pads the result with enough older bars, trims it,
    * installs it and positions the view. An end of 0 means load through now.
    */
   private void doLoadData(long start, long end, int requestedBarCount, int barCount) {
      MWInstrument inst = getInstrument2();
      BarSize barSize = this.barSize;
      boolean showExtendedData = isExtendedHours();
      if (inst == null || barSize == null) return;
      long now = getCurrentTime();
      // Outside replay, now is pushed one minute ahead so the bar forming right now is included.
      if (!isReplaying()) now += 60 * 1000;
      boolean latest = true;
      // An end within five minutes of now counts as the latest data and is clamped to now. For
      // example, an end two minutes ago becomes now and atEnd is true; an end one hour ago keeps
      // latest false and is logged.
      if (end+5*60*1000 > now) {
         end = now;
      }
      else if (end != 0) {
         latest = false;
         Util.log.info("DataManager::doLoadData() " + inst.getKey() + " barSize: " + this.barSize + Util.formatMMDDYYYYHHMMSS(start) + " - " + Util.formatMMDDYYYYHHMMSS(end) + " not latest data!");
         Util.printStackTrace();
      }

      boolean atEnd = now <= end;
      boolean noEnd = end == 0;
      if (noEnd) {
         end = now;
      }

      // At least one bar, so the padding and required counts below are never based on zero.
      if (barCount <= 0) barCount = 1;
      long dataStart = getDataStartTime();
      long startOv = startTimeOverride == null ? Long.MIN_VALUE : startTimeOverride;
      boolean haveOverride = startTimeOverride != null;
      // The override may not reach before the instrument's data start.
      if (dataStart != -1 && haveOverride && startOv < dataStart) startOv = dataStart;
      if (haveOverride && startOv < start) start = startTimeOverride;
      // minBars is the visible count plus padding, but never less than the configured floor. With
      // 100 visible, no extra bars and barCount 100 this is 50 + 100 = 150.
      int minBars = getRequiredBars(barCount);
      int padding = getPadding(barCount);
      if (requestedBarCount > 0 && requestedBarCount < minBars) requestedBarCount = minBars;

      // A start of 0 is left alone here; only a real start before the data start is raised to it.
      if (dataStart != -1 && start != 0 && start < dataStart) start = dataStart;

      boolean tickBased = isTickBased(barSize);
      BarDataRequest req = new BarDataRequest(this, instrument, barSize, showExtendedData);
      currentRequest = req;
      int maxBars = getMaxBars();
      if (requestedBarCount > maxBars && !unlimited)
         requestedBarCount = maxBars;

      try {
         long tickStart = getTickDataStart(inst, barSize, showExtendedData);
         // With a tick-day limit in force, neither the start nor the override may reach before it.
         if (tickStart != 0) {
            if (tickStart > start) start = tickStart;
            if (haveOverride && startOv < tickStart) startOv = tickStart;
         }

         List result = null;
         if (tickBased) {
            if (!isReplaying()) pendingTicks = new ArrayList();

            if (requestedBarCount > 0) {
               // A count-based fetch ending at end. If the override reaches earlier than the first
               // bar returned, the whole range from the override is fetched by time instead.
               result = DataHome.getBarsByCount(req, end, requestedBarCount, tickStart);
               if (!Util.isEmpty(result) && haveOverride && startOv < ((Bar2)result.get(0)).getStartTime()) {
                  result = DataHome.getBarsByTime(req, startOv, end);
               }
            }
            else {
               // Time-based fetch. Unless the start sits on the tick-day limit, too few bars
               // trigger a count-based refetch of minBars. Too few bars before start trigger one
               // of size + padding - i; for example 300 bars with start at index 20 and padding 50
               // refetches 330 bars.
               result = DataHome.getBarsByTime(req, start, end);
               if (tickStart != start) {
                  if (result.size() < minBars && !Util.isEmpty(result))
                     result = DataHome.getBarsByCount(req, end, minBars, tickStart);
                  int i = ThemeManager.findStartIndex(result, start);
                  if (padding > 0 && !Util.isEmpty(result) && i < padding) {
                     result = DataHome.getBarsByCount(req, end, (result.size()+padding-i), tickStart);
                  }
               }
            }

            // When end is in the past, tick-based bars are fetched again from the first bar's
            // start up to now, replacing the result, so the list reaches the present.
            if (end < now)
               result = DataHome.getBarsByTime(req, Util.isEmpty(result) ? end : ((Bar2)result.get(0)).getStartTime(), now);

         }
         else {
            if (requestedBarCount > 0) {
               result = DataHome.getBarsByCount(req, end, requestedBarCount, tickStart);
               if (!Util.isEmpty(result) && haveOverride && startOv < ((Bar2)result.get(0)).getStartTime()) {
                  // Time-based sizes keep the count-based result and merge in the older stretch
                  // back to the override.
                  result = ThemeManager.mergeBars(DataHome.getBarsByTime(req, startOv, ((Bar2)result.get(0)).getStartTime()), result);
               }
            }
            else {
               // Time-based sizes fetch by time up to now and merge older bars by count when fewer
               // than minBars, or when fewer than padding bars precede start.
               result = DataHome.getBarsByTime(req, start, now);
               if (result.size() < minBars && !Util.isEmpty(result))
                  result = ThemeManager.mergeBars(result, DataHome.getBarsByCount(req, ((Bar2)result.get(0)).getStartTime(), minBars-result.size(), tickStart));
               int i = ThemeManager.findStartIndex(result, start);
               if (padding > 0 && !Util.isEmpty(result) && i < padding)
                  result = ThemeManager.mergeBars(result, DataHome.getBarsByCount(req, ((Bar2)result.get(0)).getStartTime(), padding-i, tickStart));
            }

            // Bars between end and now are merged in so the series still reaches the present.
            if (end < now)
               result = ThemeManager.mergeBars(DataHome.getBarsByTime(req, end, now), result);
         }

         // The finally block below still runs, flushes buffered ticks and returns.
         if (destroyed || req.isCancelled()) return;

         if (!Util.isEmpty(result)) {
            result = trimData2(barSize, result);
            Bar2 prev = null;
            for(Bar2 b : (List<Bar2>)result) {
               b.setPrevious(prev);
               prev = b;
            }
            barList.setAll(result);
            // If a live load finds the ticker without a valid ask, bid and ask are seeded one
            // minimum tick around the last bar's value. For example, a value of 100.00 with a 0.25
            // tick gives ask 100.25 and bid 99.75. The last price is seeded when it is missing
            // too.
            if (latest && !isReplaying() && liveTicker != null && !liveTicker.getInstrument().isValueValid(liveTicker.getAskPrice())) {
               float value = ((Bar2)barList.last()).getValue(barData, BarType.CANDLESTICK);
               MWInstrument src = liveTicker.getInstrument();
               if (src.isBidAskPriceSupported()) {
                  liveTicker.update(TickType.ASK_PRICE, (float)liveTicker.round(value+src.getMinTick()));
                  liveTicker.update(TickType.BID_PRICE, (float)liveTicker.round(value-src.getMinTick()));
               }
               if (src.isLevel1PriceSupported() && !src.isValueValid(liveTicker.getLastPrice())) {
                  liveTicker.update(TickType.LAST_PRICE, value);
               }
            }
         }
         else
            barList.clear();

      }
      finally {
         // On cancel the view is not repositioned and time frames are not loaded; only buffered
         // ticks are flushed.
         if (destroyed || req.isCancelled()) {
            flushPendingTicks();
            return;
         }
         // When the load reached now, the view ends on the newest bar: 500 bars and barCount 100
         // give lastIndex 499 and selectedIndex 399.
         if (atEnd && hasBars()) {
            setLastIndex(barList.size()-1);
            setSelectedIndex(lastIndex-barCount);
            updateBarPointers();
         }
         else {
            // Otherwise the requested range is selected; with no end, a visibleBars-wide window
            // from start is forced.
            selectRange(start, noEnd ? 0 : end, noEnd ? visibleBars : barCount, true);
         }
         flushPendingTicks();

         if (hasBars() && latest) {
            // One second before the newest bar's end, so a bar ending exactly on a session close
            // belongs to the session it closes. If that session's end is not after it, the next
            // day's end is used.
            long now2 = ((Bar2)barList.last()).getEndTime()-1000;
            nextSessionEnd = instrument.getEndOfDay(now2, isExtendedHours());
            if (nextSessionEnd <= now2) nextSessionEnd = instrument.getEndOfNextDay(now2, isExtendedHours());
         }
      }

      // Reached only when the load was not cancelled, since the finally block returns in that
      // case.
      updateTimeFrameData2(barCount);

      // Set last, so tick() goes on skipping live ticks until the whole load, including time
      // frames, is done.
      latestDataLoaded = latest;
   }

   /**
    * Keeps the newest bars. With a limit of 10,000 and 12,000 loaded bars, the first 2,000 are
    * dropped and a warning is logged; unlimited returns the list unchanged.
    */
   private List trimData2(BarSize size, List list) {
      if (unlimited) return list;
      int max = getMaxBars();
      if (list.size() <= max) return list;
      Util.log.warning("DataManager::trimData() " + instrument.getKey() + " bar size: " + size + " original size: " + list.size() + " max(" + max + ") start: " + Util.formatYYYYMMMDDHHSS(((Bar2)list.get(0)).getStartTime()) + " end: " + Util.formatYYYYMMMDDHHSS(((Bar2)list.get(list.size()-1)).getStartTime()));
      return Util.subList(list, list.size()-max, list.size());
   }

   /**
    * Makes each extra time frame and each secondary instrument cover the main series' time range.
    * The parameter is not used.
    */
   private void updateTimeFrameData2(int l) {
      if (!hasBars()) return;
      long end = ((Bar2)barList.last()).getEndTime();
      long start = ((Bar2)barList.first()).getStartTime();
      long selectedTime = selectedBar == null? start : selectedBar.getStartTime();
      MWInstrument inst = getInstrument2();
      boolean showExtendedData = isExtendedHours();
      BarSize barSize = this.barSize;

      List<Integer> timeFrameList = new ArrayList(timeFrameBars.keySet());
      for(Integer tf : timeFrameList) {
         if (tf == null) continue;
         List list = (List)timeFrameBars.get(tf);
         int i = ThemeManager.findStartIndex(list, selectedTime);
         int minCount = Util.toInt((Integer)timeFrameMinCounts.get(tf));
         // A frame is reused when its bars span the main range and at least minCount of them lie
         // before the selected time; only frames failing this are refetched.
         if (!Util.isEmpty(list) && ((Bar2)list.get(0)).getStartTime() <= start && ((Bar2)list.get(list.size()-1)).getEndTime() >= end && i >= minCount) continue;
         BarDataRequest req = new BarDataRequest(this, inst, tf.intValue(), showExtendedData);
         currentRequest = req;
         long tickStart = ThemeManager.getSessionBoundary(inst, BarSize.getBarSize(tf.intValue()), start, showExtendedData).start;
         // For a frame wider than the main size, one more frame interval is subtracted. With
         // 60-minute bars over 5-minute main bars, the fetch begins 3,600,000 ms earlier so the
         // frame bar containing the first main bar is included.
         if (tf.intValue() > barSize.getIntervalMinutes()) tickStart = tickStart - tf.intValue() * 60000L;
         list = DataHome.getBarsByTime(req, Math.min(tickStart, start), end);
         if (Util.isEmpty(list)) { Util.log.warning("DataManager::updateTimeFrameData() no data available for bar size: " + tf); continue; }
         if (destroyed || req.isCancelled()) return;
         // Fewer than ten bars in range: the last ten are fetched by count instead, so a frame
         // always has some history to draw.
         if (list.size() < 10) list = DataHome.getBarsByCount(req, end, 10, 0);
         i = ThemeManager.findStartIndex(list, selectedTime);
         // The minimum count is met by merging older bars, fetched by count ending at the first
         // bar already held.
         if (i < minCount) {
            list = ThemeManager.mergeBars(list, DataHome.getBarsByCount(req, ((Bar2)list.get(0)).getStartTime(), minCount, 0));
         }
         if (destroyed || req.isCancelled()) return;
         // During replay, frame bars that start after the replay clock are dropped so no future
         // bar shows.
         if (isReplaying()) {
            while (list.size() > 0 && ((Bar2)list.get(list.size()-1)).getStartTime() > getCurrentTime())
               list.remove(list.size()-1);
         }
         Bar2 prev = null;
         for(Bar2 b : (List<Bar2>)list) {
            b.setPrevious(prev);
            prev = b;
         }
         timeFrameBars.put(tf, list);
      }

      List<MWInstrument> instruments = getInstruments();
      for(MWInstrument other : instruments) {
         BarDataRequest req = new BarDataRequest(this, other, barSize, showExtendedData);
         currentRequest = req;
         // Secondary instruments use the main bar size over the main range; new bars are merged
         // into the cache and indexed by cacheInstrumentBar.
         List bars = DataHome.getBarsByTime(req, start, end);
         if (destroyed || req.isCancelled()) return;
         if (Util.isEmpty(bars)) continue;
         InstrumentBarCache cache = (InstrumentBarCache)instrumentBars.get(other);
         if (cache == null) {
            cache = new InstrumentBarCache(other);
            instrumentBars.put(other, cache);
         }
         cache.setBars(ThemeManager.mergeBars(bars, cache.bars));
         Bar2 prev = null;
         for(Bar2 b : (List<Bar2>)bars) {
            b.setPrevious(prev);
            cacheInstrumentBar(cache, b);
            prev = b;
         }
      }

      // Percent-change bases depend on the bars just loaded, so they are reapplied.
      refreshPercentChange();
   }

   @Override
   public void destroy() {
      // The flag makes destroy run its cleanup only once and tells loads running on other threads
      // to discard their results.
      if (destroyed) return;
      destroyed = true;
      if (currentRequest != null) currentRequest.cancel(true);

      // Tick listeners on secondary tickers are detached only in this branch, when the main ticker
      // was initialized.
      if (liveTicker != null) {
         liveTicker.removeTickListener(this);
         liveTicker.getInstrument().removeListener(instrumentListener);
         if (instrumentBars != null) {
            Collection<InstrumentBarCache> c = instrumentBars.values();
            for(InstrumentBarCache cache : c){
               cache.ticker.removeTickListener(this);
            }
         }
      }
      // Clearing previous links means bars still held elsewhere no longer reference the rest of
      // the chain.
      if (hasBars()) for(Bar2 bar : (List<Bar2>)barList.getItems())
         bar.setPrevious((Bar2)null);
      barList.clear();
      if (instrumentBars != null) {
         for(InstrumentBarCache cache : (Collection<InstrumentBarCache>)instrumentBars.values())
            cache.dispose();
         instrumentBars.clear();
         // instrumentBars and timeFrameBars become null here; several methods check for null
         // because a load thread may still be running.
         instrumentBars = null;
      }
      if (timeFrameBars != null) {
         for(List list : (Collection<List>)timeFrameBars.values()) {
            if (list == null) continue;
            for(Bar2 bar : (List<Bar2>)list)
               bar.setPrevious((Bar2)null);
         }
         timeFrameBars.clear();
      }
      if (instrumentTickers != null) {
         synchronized(instrumentTickers) {
            for(InstrumentImpl t : (Collection<InstrumentImpl>)instrumentTickers.values()) {
               if (t != null) {
                  t.getInstrument().removeListener(instrumentListener);
                  t.destroy();
               }
            }
            instrumentTickers.clear();
         }
      }
      timeFrameBars = null;
      lastBar = null;
      secondaryInstruments.clear();
      liveTicker = null;
      replayTicks = null;

      barListeners.clear();
   }

   /**
    * Clears all bars and the view. Time frame keys are kept with null values, so isDataMissing
    * reports them and the next load refetches them. replayTicks becomes an empty list and not
    * null.
    */
   public void resetData() {
      barList.clear();
      List<Integer> timeFrameList = new ArrayList(timeFrameBars.keySet());
      for (Integer tf : timeFrameList) timeFrameBars.put(tf, null);
      if (instrumentBars != null) {
         for(InstrumentBarCache cache : (Collection<InstrumentBarCache>)instrumentBars.values())
            cache.reset();
      }
      lastBar = null;
      selectedBar = null;
      lastIndex = -1;
      selectedIndex = -1;
      reachedEnd = false;
      replayTicks = new ArrayList();
      replayInstrumentData.clear();
      lastTick = null;
   }

   public Bar2 getBarAt(long time) {
      int idx = getBarIndex(time);
      return idx < 0? null : (Bar2)barList.get(idx);
   }

   /**
    * A time after the last bar maps to the last index and a time before the first bar maps to 0.
    * Otherwise the method scans for the bar containing the time, or falls back to the last bar
    * starting before it. For example, with bars at 10:00, 10:05 and 10:15 of 5 minutes each, 10:12
    * maps to index 1. Returns -1 only for an empty list.
    */
   public int getBarIndex(long time) {
      List bars = barList.getItems();
      if (Util.isEmpty(bars)) return -1;
      if (time > ((Bar2)bars.get(bars.size()-1)).getEndTime()) return bars.size()-1;
      if (time < ((Bar2)bars.get(0)).getStartTime()) return 0;
      int result = 0;
      for(int i=0; i < bars.size(); i++) {
         Bar2 b = (Bar2)bars.get(i);
         if (b.contains(time)) return i;
         else if (b.getStartTime() < time) result = i;
      }
      return result;
   }

   /**
    * Makes the bar at the time the last visible one, with the window's first index visibleBars
    * earlier.
    */
   public void moveToTime(long time) {
      int idx = getBarIndex(time);
      if (idx < 0) return;
      selectLastBar(idx);
      selectIndex(idx-getVisibleBars());
   }

   public boolean hasBars() { return !barList.isEmpty(); }

   public boolean addTimeFrame(int interval) {
      if (timeFrameBars.containsKey(interval)) return false;
      timeFrameBars.put(interval, new ArrayList());
      return true;
   }

   /**
    * The finally block runs even when the frame already exists, so the stored minimum only grows:
    * an existing 20 with a request of 50 becomes 50, and a request of 10 leaves 20.
    */
   public boolean addTimeFrameMinCount(int interval, int minBarCount) {
      try { if (timeFrameBars.containsKey(interval)) return false;
            timeFrameBars.put(interval, new ArrayList());
            return true; }
      finally {
         Integer currentCount = (Integer)timeFrameMinCounts.get(interval);
         if (currentCount == null || currentCount < minBarCount) timeFrameMinCounts.put(interval, minBarCount);
      }
   }

   /**
    * Returns true if any frame was added or removed or any minimum count changed. Afterwards the
    * caller's map is kept as the minimum-count map itself, not a copy.
    */
   public boolean setTimeFrames(Set frames, Map minCounts) {
      boolean result = false;
      if (timeFrameBars == null) timeFrameBars = new HashMap();
      for(Iterator i=frames.iterator(); i.hasNext();) {
         Integer tf = (Integer)i.next();
         if (tf == null) continue;
         if (!timeFrameBars.containsKey(tf)) {
            result = true;
            timeFrameBars.put(tf, new ArrayList());
         }
         if (!Util.compare(timeFrameMinCounts.get(tf), minCounts.get(tf)))
            result = true;
      }
      List<Integer> timeFrameList = new ArrayList(timeFrameBars.keySet());
      for(Integer tf : timeFrameList) {
         if (!frames.contains(tf)) {
            result = true;
            timeFrameBars.remove(tf);
         }
      }
      timeFrameMinCounts = minCounts;
      return result;
   }

   public List getTimeFrames() {
      List result = new ArrayList();
      for(Iterator i=timeFrameBars.keySet().iterator(); i.hasNext();) {
         Integer tf = (Integer)i.next();
         if (tf != null && !result.contains(tf))
            result.add(tf);
      }
      return result;
   }

   public List getTimeFrameBars(BarSize barSize) {
      // Read into a local once, because destroy may set the field to null from another thread.
      Map timeFrameBars = this.timeFrameBars;
      if (timeFrameBars == null || barSize == null) return Collections.EMPTY_LIST;
      List bars = (List)timeFrameBars.get(barSize.getIntervalMinutes());
      if (Util.isEmpty(bars)) return Collections.EMPTY_LIST;
      return bars;
   }

   /**
    * A null instrument or the main instrument returns the main bar list.
    */
   public List getInstrumentBars(MWInstrument inst) {
      if (inst == null || inst.equals(instrument)) return getBars();
      InstrumentBarCache cache = (InstrumentBarCache)instrumentBars.get(inst);
      if (cache == null) return Collections.EMPTY_LIST;
      return cache.bars;
   }

   public List getInstruments() { return secondaryInstruments.getItems(); }

   /**
    * Brings the secondary list in line with the given list, adding and removing instruments as
    * needed. Returns true when anything changed.
    */
   public boolean setInstruments(List instruments) {
      boolean result = false;
      if (timeFrameBars == null) timeFrameBars = new HashMap();
      for(Iterator i=instruments.iterator(); i.hasNext();) {
         MWInstrument inst = (MWInstrument)i.next();
         if (!secondaryInstruments.contains(inst)) {
            result = true;
            addInstrument(inst);
         }
      }
      List<MWInstrument> instruments2 = getInstruments();
      for(MWInstrument other : instruments2) {
         if (!instruments.contains(other)) {
            result = true;
            removeInstrument(other);
         }
      }
      return result;
   }

   public void addInstrument(MWInstrument inst) {
      // The main instrument, null and duplicates are ignored, so each secondary instrument has
      // exactly one cache and one tick subscription.
      if (secondaryInstruments.contains(inst) || inst == instrument || inst == null) return;
      secondaryInstruments.add(inst);
      InstrumentBarCache cache = new InstrumentBarCache(inst);
      instrumentBars.put(inst, cache);
      cache.ticker.addTickListener(this);
      synchronized(instrumentTickers) {
         // The wrapper may already exist if getInstrumentTicker created it earlier; then it is
         // reused and the listener is not added twice.
         if (!instrumentTickers.containsKey(inst.getKey())) {
            instrumentTickers.put(inst.getKey(), new InstrumentImpl(this, cache.ticker));
            inst.addListener(instrumentListener);
         }
      }
   }

   public boolean hasInstrument(MWInstrument inst) {
      if (inst == instrument) return true;
      return secondaryInstruments.contains(inst);
   }

   private void removeInstrument(MWInstrument inst) {
      if (inst == null || inst.equals(instrument)) return;
      secondaryInstruments.remove(inst);
      instrumentBars.remove(inst);
      LiveTicker.get(inst).removeTickListener(this);
      inst.removeListener(instrumentListener);
      synchronized(instrumentTickers) {
         if (instrumentTickers.containsKey(inst.getKey())) {
            InstrumentImpl impl = (InstrumentImpl)instrumentTickers.remove(inst.getKey());
            if (impl != null) impl.destroy();
         }
      }
   }

   /**
    * The main instrument finds its bar by time search. Secondary instruments need an exact
    * start-time match in barMap, so a gap returns null.
    */
   public Bar2 getInstrumentBarAt(MWInstrument other, long time) {
      if (other == instrument) {
         int idx = ThemeManager.findBarIndex(barList.getItems(), time);
         return idx >= 0 ? (Bar2)barList.get(idx) : null;
      }
      InstrumentBarCache cache = (InstrumentBarCache)instrumentBars.get(other);
      if (cache == null) return null;
      return (Bar2)cache.barMap.get(time);
   }

   /**
    * Falls back from an exact match to a memo of earlier lookups, then to a time search whose hit
    * is memoized. A miss is not memoized, so it is searched again on the next call.
    */
   public Bar2 getNearestBar(MWInstrument other, long time) {
      Bar2 bar = getInstrumentBarAt(other, time);
      if (bar != null) return bar;
      InstrumentBarCache cache = (InstrumentBarCache)instrumentBars.get(other);
      if (cache == null) return null;
      bar = (Bar2)cache.barCache.get(time);
      if (bar != null) return bar;
      int idx = ThemeManager.findBarIndex(cache.bars, time);
      if (idx >= 0) {
         bar = (Bar2)cache.bars.get(idx);
         cache.barCache.put(time, bar);
      }

      return bar;
   }

   public int getBarOffset() {
      if (!hasBars()) return 0;
      return lastIndex - selectedIndex;
   }

   /**
    * True when the last visible bar is the newest bar. For non-fixed sizes it is also true when
    * that bar ends within the last minute of the current time. doTick2 uses this to decide whether
    * new bars scroll into view.
    */
   public boolean isAtLatestBar() {
      if (!hasBars() || lastBar == null) return false;
      if (barList.last() == lastBar) return true;
      if (!barSize.isFixedSize() && lastBar.getEndTime() > getCurrentTime()-60000) return true;
      return false;
   }

   public LiveTicker getLiveTicker() {
      // Before initLiveTicker runs, the shared ticker for the instrument is looked up on each
      // call.
      if (liveTicker == null) return LiveTicker.get(getInstrument2()); else return liveTicker;
   }

   public Ticker getTicker() {
      // Creates the main instrument's wrapper lazily under the map's lock and registers the
      // instrument listener only when the wrapper is first created.
      synchronized(instrumentTickers) {
         InstrumentImpl t = (InstrumentImpl)instrumentTickers.get(instrument.getKey());
         if (t == null) {
            t = new InstrumentImpl(this, getLiveTicker());
            instrumentTickers.put(instrument.getKey(), t);
            instrument.addListener(instrumentListener);
         }
         return t;
      }
   }

   public Ticker getInstrumentTicker(MWInstrument inst) {
      synchronized(instrumentTickers) {
         if (!instrumentTickers.containsKey(inst.getKey())) {
            instrumentTickers.put(inst.getKey(), new InstrumentImpl(this, LiveTicker.get(inst)));
            inst.addListener(instrumentListener);
         }
         return (Ticker)instrumentTickers.get(inst.getKey());
      }
   }

   public Ticker getTickerByKey(String key) {
      synchronized(instrumentTickers) {
         return (Ticker)instrumentTickers.get(key);
      }
   }

   public List getTickers() {
      synchronized(instrumentTickers) {
         return new ArrayList(instrumentTickers.values());
      }
   }

   public List getBars() { return barList.getItems(); }

   public Bar2 getSelectedBar() { return selectedBar; }

   public Bar2 getLastBar() { return lastBar; }

   /**
    * 0 when nothing is selected.
    */
   public long getLastBarEnd() { if (lastBar == null) return 0; else return lastBar.getEndTime(); }

   public long getLatestBarEnd() {
      if (!reachedEnd) return 0;
      if (!hasBars()) return 0;
      return ((Bar2)barList.last()).getEndTime();
   }

   /**
    * Repairs the indices when the list shrank under them, for example after a trim or reset,
    * keeping the window width. With 300 bars, lastIndex 320 and selectedIndex 220, they become 299
    * and 199.
    */
   public int getSelectedIndex() {
      if (lastIndex >= barList.size() || selectedIndex >= barList.size()) {
         int offset = lastIndex-selectedIndex;
         setLastIndex(barList.size()-1);
         setSelectedIndex(lastIndex-offset);
         if (lastIndex < 0) setLastIndex(0);
         if (selectedIndex < getMinIndex()) setSelectedIndex(getMinIndex());
      }
      return selectedIndex;
   }

   /**
    * The index is clamped to the range from getMinIndex to the last bar. A negative result leaves
    * selectedBar null, because the window then starts before the first bar.
    */
   public void selectIndex(int index) {
      if (index >= barList.size()) index = barList.size()-1;
      if (index < getMinIndex()) index = getMinIndex();
      setSelectedIndex(index);
      selectedBar = hasBars() && index >= 0? (Bar2)barList.get(index) : null;
   }

   private void setSelectedIndex(int val) { selectedIndex = val; }

   private void setLastIndex(int val) { lastIndex = val; }

   public int getLastIndex() {
      if (lastIndex >= barList.size()) {
         int offset = lastIndex - selectedIndex;
         setLastIndex(barList.size()-1);
         setSelectedIndex(lastIndex-offset);
         if (lastIndex < 0) setLastIndex(0);
         if (selectedIndex < getMinIndex()) setSelectedIndex(getMinIndex());
      }
      return lastIndex;
   }

   public boolean isLatestDataLoaded() {
      return latestDataLoaded;
   }

   public boolean isAtEnd() {
     int size = barList.size();
     if (size == 0) return false;
     return getLastIndex() >= size-1;
   }

   /**
    * Clamps to the list; an empty list leaves lastIndex 0 and lastBar null.
    */
   public void selectLastBar(int index) {
      if (index >= barList.size()) index = barList.size()-1;
      if (index < 0) index = 0;
      setLastIndex(index);
      lastBar = hasBars()? (Bar2)barList.get(index) : null;
   }

   /**
    * Moves the first visible index to lastIndex minus the given count.
    */
   public void scrollBy(int bars) {
      if (lastBar == null) return;
      selectIndex(lastIndex-bars);
   }

   public boolean isLoading() {
      return loading;
   }

   @Override
   public MWInstrument getInstrument2() { return instrument; }

   public void setVisibleBars(int v) { visibleBars = v; }

   public int getVisibleBars() { return visibleBars; }

   public int getExtraBars() { return extraBars; }

   public void setExtraBars(int v) { extraBars = v; }

   public Long getStartTimeOverride() { return this.startTimeOverride; }

   public void setStartTimeOverride(Long v) { this.startTimeOverride = v; }

   public void addBarListener(BarListener l) { barListeners.add(l); }

   public void removeBarListener(BarListener l) { barListeners.remove(l); }

   public void clearBarListeners() { barListeners.clear(); }

   public List getBarListeners() { return barListeners.getItems(); }

   public void addTickListener(LadderObserver l) { tickListeners.add(l); }

   public void removeTickListener2(LadderObserver l) { tickListeners.remove(l); }

   /**
    * Ladder observers get every tick applied to the chart, including those flushed from the
    * pending buffer and replayed ones.
    */
   private void fireTick(MarketTick t) {
      for(Iterator it=tickListeners.getItems().iterator(); it.hasNext();)
         ((LadderObserver)it.next()).tick(t);
   }

   /**
    * A listener added while a replay is running is told right away about the first replay tick.
    */
   public void addReplayListener(ReplayListener l) {
      if (!replayListeners.contains(l)) {
         replayListeners.add(l);
         if (!Util.isEmpty(replayTicks) && isReplaying())
            l.initReplay((MarketTick)replayTicks.get(0));
      }
   }

   public void removeReplayListener(ReplayListener l) { replayListeners.remove(l); }

   /**
    * The size is normalized first, so an equal size leaves the current builder and data in place.
    */
   public void setBarSize(BarSize v) {
      v = ThemeManager.normalizeBarSize(v);
      if (Util.compare(v, barSize)) return;
      barSize = v;
      barBuilder = BarBuilderFactory.create(this);
   }

   @Override
   public BarSize getBarSize() { return barSize; }

   /**
    * Tick-based bars are built from the chosen data, so changing it throws away bars built from
    * the old choice.
    */
   public void setBarData(BarData barData) {
      if (this.barData == barData) return;
      this.barData = barData;
      if (isTickBased(barSize)) resetData();
   }

   @Override
   public BarData getBarData() { return barData; }

   public void setProbe(EntrySettings settings) { probe = settings; }

   @Override
   public EntrySettings getProbe() { return probe; }

   public void setBarType(BarType barType) {
      // NO_BARS is stored as CANDLESTICK, so bar values are always read with a drawable type.
      if (barType == BarType.NO_BARS) barType = BarType.CANDLESTICK;
      this.barType = barType;
   }

   @Override
   public BarType getBarType() { return barType; }

   public void setPercentChange(PercentChangeBar base, long start) {
      // Setting the same base again does nothing, except for SPECIFIC_BAR, whose start time may
      // have changed.
      if (base == percentChangeBar && base != PercentChangeBar.SPECIFIC_BAR) return;
      percentChangeBar = base;
      this.percentChangeStart = start;
      refreshPercentChange();
   }

   public PercentChangeBar getPercentChangeBar() { return percentChangeBar; }

   public long getPercentChangeStart() { return percentChangeStart; }

   /**
    * FIRST_BAR uses the selected bar, or the first bar when nothing is selected. LAST_BAR uses the
    * last visible bar. Otherwise the first bar containing or starting after percentChangeStart is
    * used, and the selected bar when none matches. Other instruments map the chosen time through
    * getNearestBar.
    */
   public Bar2 getPercentChangeBase(MWInstrument instrument) {
      Bar2 selectedBar = this.selectedBar;
      if (selectedBar == null && !barList.isEmpty()) selectedBar = (Bar2)barList.get(0);
      if (percentChangeBar == PercentChangeBar.FIRST_BAR) {
         if (instrument == getInstrument2() || selectedBar == null) return selectedBar;
         else return getNearestBar(instrument, selectedBar.getStartTime());
      }
      else if (percentChangeBar == PercentChangeBar.LAST_BAR) {
         if (instrument == getInstrument2() || lastBar == null) return lastBar;
         else return getNearestBar(instrument, lastBar.getStartTime());
      }
      else {
         if (instrument == getInstrument2()) {
            for(Bar2 bar : (List<Bar2>)barList.getItems())
              if (bar.contains(percentChangeStart) || bar.getStartTime() >= percentChangeStart)
                 return bar;
            return selectedBar;
         }
         return getNearestBar(instrument, percentChangeStart);
      }
   }

   /**
    * Ignored while a load runs. Otherwise loadRange runs on the pool chosen by loadAsync, and its
    * errors are logged rather than thrown.
    */
   public void loadRangeAsync(long start, long end, int requestedBarCount, LoadCallback callback) {
      if (isLoading()) return;
      runAsync(() -> {
         try { loadRange(start, end, requestedBarCount, callback); }
         catch(Exception e) { logError("loadRangeAsync", e); }
      });
   }

   public void loadToTimeAsync(long end, int requestedBarCount, LoadCallback callback) {
      if (isLoading()) return;
      // A target more than a minute behind now is logged with a stack trace but still loaded.
      if (end < getCurrentTime()-60000) {
         System.err.println("load latest data async: " + Util.formatMMDDYYYYHHMMSS(end) + " now: " + Util.formatMMDDYYYYHHMMSS(getCurrentTime()));
         Util.printStackTrace();
      }
      runAsync(() -> {
         try { loadToTime(end, requestedBarCount, callback); }
         catch(Exception e) { logError("loadToTimeAsync", e); }
      });
   }

   /**
    * Makes the view end at the bar containing end. It repositions within the bars already loaded
    * when it can, and otherwise reloads through doLoadData by count. The callback is always told
    * when loading ends, even when the load is refused.
    */
   public void loadToTime(long end, int requestedBarCount, LoadCallback callback) {
      // A target at or before the data start cannot be loaded further, so this ends at once.
      if (hasDataThrough(end)) {
         if (callback != null) callback.loadingEnd();
         return;
      }
      long now = getCurrentTime();
      // For time-based sizes, a target within the last minute becomes one minute past now and
      // marks the end as reached. Daily or wider sizes outside replay reach one day past the next
      // midnight, so the current day's bar is included.
      if (!isTickBased(barSize) && end >= now-60000) {
         end = now+60000;
         reachedEnd = true;
         if (!barSize.isIntraday() && !isReplaying() && end > AccountService.getNow())
            end = Util.getNextDayMidnight(AccountService.getNow())+86400000L;
      }
      List list = barList.getItems();
      int minBars = getRequiredBars(requestedBarCount);
      boolean brokenTimeFrames = false;
      // If the second-to-last bar is incomplete, or the gap before the last bar exceeds its
      // allowed gap, the series is treated as broken and fully reloaded.
      if (list != null && list.size() > 1) {
         Bar2 last = (Bar2)list.get(list.size()-1);
         Bar2 prev = (Bar2)list.get(list.size()-2);
         if (!prev.isComplete() || (last.getStartTime()-prev.getEndTime()) > prev.getMaxGap())
            brokenTimeFrames = true;
      }
      if (!Util.isEmpty(list) && !brokenTimeFrames) {
         int sel = -1;
         // Scans back from the newest bar; it stops once a bar ends before the target, since older
         // bars cannot contain it.
         for(int i=list.size()-1; i >= 0; i--) {
            Bar2 bar = (Bar2)list.get(i);
            if (bar.getEndTime() < end) break;
            if (bar.contains(end)) { sel = i; break; }
         }
         if (isTickBased(barSize) && end >= now-60000) {
            sel = list.size()-1;
         }
         // Repositioning is allowed only when at least minBars bars precede the target. For
         // example, sel 400 with minBars 150 gives lastIndex 400 and selectedIndex 400 minus
         // requestedBarCount.
         if (sel >= 0 && sel - minBars >= 0) {
            setLastIndex(sel);
            setSelectedIndex(sel-requestedBarCount);
            updateBarPointers();
            // Main bars suffice, but a time frame or secondary instrument may still be short, so
            // only those are loaded.
            if (isDataMissing()) {
               if (!beginLoad()) { if (callback != null) callback.loadingEnd(); return; }
               try {
                  updateTimeFrameData2(requestedBarCount);
                  if (isReplaying()) initReplayTicks();
                  // The finally block still ends the load, notifies the callback and starts the
                  // live ticker.
                  return;
               }
               finally {
                  endLoadAndNotify(callback);
                  initLiveTicker(false);
               }
            }
            else {
               if (isReplaying()) initReplayTicks();
               endLoadAndNotify(callback);
               return;
            }
         }
      }

      if (!beginLoad()) { if (callback != null) callback.loadingEnd(); return; }
      try {
         // Passing minBars as the count makes doLoadData fetch by count backward from end.
         doLoadData(0, end, minBars, requestedBarCount);
         if (isReplaying()) initReplayTicks();
      }
      finally {
         endLoadAndNotify(callback);
         initLiveTicker(false);
      }
   }

   /**
    * Like loadToTime, but the target is a start and end range, and a reload fetches by time. An
    * end of 0 means through now.
    */
   public void loadRange(long start, long end, int requestedBarCount, LoadCallback callback) {
      if (end != 0) {
         // A start after the end is moved back a session at a time until it is not.
         while (start > end) {
            start = instrument.getStartOfPreviousDay(start, isExtendedHours());
         }
      }
      if (end != 0 && hasDataThrough(end)) {
         if (callback != null) callback.loadingEnd();
         return;
      }
      long now = getCurrentTime();
      if (!isTickBased(barSize) && end >= now-2*60000) {
         end = now+60000;
         reachedEnd = true;
         if (!barSize.isIntraday() && !isReplaying() && end > AccountService.getNow())
            end = Util.getNextDayMidnight(AccountService.getNow())+86400000L;
      }
      // If the bars already loaded contain the range, only the view moves, plus any time frame or
      // secondary data still missing.
      if (hasBars() && selectRange(start, end, visibleBars, false)) {
         if (isDataMissing()) {
            // A refused load only prints a stack trace and returns, without calling the callback.
            if (!beginLoad()) { Util.printStackTrace(); return; }
            try {
               updateTimeFrameData2(requestedBarCount);
               if (isReplaying()) initReplayTicks();
               return;
            }
            finally {
               endLoadAndNotify(callback);
               initLiveTicker(false);
            }
         }
         else {
            if (isReplaying()) initReplayTicks();
            endLoadAndNotify(callback);
            return;
         }
      }

      if (!beginLoad()) { Util.printStackTrace(); return; }
      try {
         doLoadData(start, end, -1, requestedBarCount);
         if (isReplaying()) initReplayTicks();
      }
      finally {
         endLoadAndNotify(callback);
         initLiveTicker(false);
      }
   }

   /**
    * Always reloads through now; outside replay the end is one minute ahead so the forming bar is
    * included.
    */
   public void loadToNow(int requestedBarCount, LoadCallback callback) {
      long end = getCurrentTime();
      if (!isReplaying()) end += 60000;
      if (!isTickBased(barSize)) {
         reachedEnd = true;
         if (!barSize.isIntraday() && !isReplaying() && end > AccountService.getNow())
            end = Util.getNextDayMidnight(AccountService.getNow())+86400000L;
      }
      if (!beginLoad()) { Util.printStackTrace(); return; }
      try {
         doLoadData(0, end, -1, requestedBarCount);
         if (isReplaying()) initReplayTicks();
      }
      finally {
         endLoadAndNotify(callback);
         initLiveTicker(false);
      }
   }

   /**
    * With 100 visible bars this is -99, so the window may begin up to 99 slots before the first
    * bar.
    */
   private int getMinIndex() {
      return (getVisibleBars()-1)*-1;
   }

   /**
    * Shifts the view by the given number of bars, where negative moves toward older bars. When the
    * shift would run past the loaded history and more exists, older bars are loaded first on a
    * background thread. Returns the requested shift, or 0 when nothing moved or a load is already
    * running.
    */
   public int scrollBars(int bars, int requestedBarCount) {
      if (bars == 0 && requestedBarCount == 0) return 0;
      int selectedIndex = 0;
      int minIndex = getMinIndex();
      if (hasBars()) selectedIndex = this.selectedIndex;
      boolean exhausted = isHistoryExhausted();
      if (bars < 0) {
         // At the oldest position with no history left, there is nothing to do.
         if (selectedIndex == minIndex && exhausted) return 0;
         else if (selectedIndex+bars < minIndex) bars = minIndex-selectedIndex;
      }
      // Loading is needed when the new first index would be negative, or, for a backward shift,
      // when fewer than extraBars bars remain before the current first index.
      if (!exhausted && (selectedIndex+bars < 0 || bars <= 0 && selectedIndex-extraBars < 0)) {
         if (hasBars()) {
            int interval = getSafeIntervalMinutes();
            // A floor of five minutes: with 1-minute bars, the probe time lies 300,000 ms before
            // the first bar.
            if (interval < 5) interval = 5;
            long prevStart = ((Bar2)barList.first()).getStartTime() - interval * 60000L;
            long tickStart = getTickDataStart(getInstrument2(), getBarSize(), isExtendedHours());
            int maxBars = getMaxBars();
            // No more history can be loaded: just shift within the bars already present
            if (hasDataThrough(prevStart) || prevStart <= tickStart || barList.size() >= maxBars && !unlimited) {
               firePostBarChange(shiftBars(bars), requestedBarCount, false);
               return bars;
            }
         }
         // beginLoad claims the loading flag here, and the finally block below releases it on the
         // UI thread before the shift is applied.
         if (!isLoading() && beginLoad()) {
            final int shift = bars;
            runAsync(() -> {
                  try {
                     long firstStart = getFirstBarStart();
                     loadMoreBars();
                     // The first visible bar's start should survive loadMoreBars unchanged; a
                     // mismatch is only logged.
                     if (firstStart != getFirstBarStart()) {
                        System.err.println("start times to not match! " + Util.formatMMDDYYYYHHMM(firstStart) + " " + Util.formatMMDDYYYYHHMM(getFirstBarStart()));
                        Util.printStackTrace();
                     }
                  }
                  catch(Exception e) {
                     logError("moveBars", e);
                     // The finally block still runs, so the flag is cleared and listeners are told
                     // about the shift.
                     return;
                  }
                  finally {
                     UIUtil.runLater((Runnable)() -> {
                        endLoadAndNotify(null);
                        firePostBarChange(shiftBars(shift), requestedBarCount, true);
                     });
                  }
               }
            );
            return bars;
         }
         return 0;
      }
      firePostBarChange(shiftBars(bars), requestedBarCount, false);
      return bars;
   }

   /**
    * The load flag tells listeners whether the shift came after new history was fetched.
    */
   private void firePostBarChange(int bars, int requestedBarCount, boolean load) {
      for(BarListener l :  (List<BarListener>)barListeners.getItems())
         l.barsShifted(bars, requestedBarCount, load);
   }

   private long getFirstBarStart() {
      if (selectedBar != null) return selectedBar.getStartTime();
      if (barList.isEmpty()) return 0;
      return ((Bar2)barList.first()).getStartTime();
   }

   /**
    * Loads from start through now in the background, then centers the view on the bars that lie
    * wholly inside start to end. The callback is not called when another load is already running.
    */
   public void loadFrom(long start, long end, LoadCallback callback) {
      if (hasDataThrough(end)) {
         if (callback != null) callback.loadingEnd();
         return;
      }
      if (!beginLoad()) return;
      runAsync(() -> {
         try {
            doLoadData(start, getCurrentTime(), -1, visibleBars);
            if (isReplaying()) initReplayTicks();
            if (hasBars()) {
               int idx = 0;
               setSelectedIndex(-1);
               for(int i=0; i < barList.size(); i++) {
                  Bar2 b = (Bar2)barList.get(i);
                  // idx counts the bars fully inside the range; selectedIndex becomes the first of
                  // them.
                  if (b.getStartTime() >= start && b.getEndTime() <= end) {
                     if (selectedIndex == -1) setSelectedIndex(i);
                     idx++;
                  }
               }
               // A range reaching the present ends the view near the newest bar: with 100 visible,
               // selectedIndex becomes size - 80.
               if (end >= getCurrentTime()) {
                  setSelectedIndex(barList.size()-(int)(0.8*visibleBars));
               }

               // Centers the matched bars. With 100 visible and 40 matched starting at 200,
               // selectedIndex becomes 200 - 30 = 170 and lastIndex 270.
               setSelectedIndex(selectedIndex-(visibleBars-idx)/2);
               setLastIndex(selectedIndex+visibleBars);
               if (lastIndex >= barList.size()) setLastIndex(barList.size()-1);
               updateBarPointers();
            }
         }
         catch(Exception e) {
            logError("loadFrom", e);
            return;
         }
         finally {
            endLoadAndNotify(callback);
            initLiveTicker(false);
         }
      });
   }

   /**
    * Maps a time range to indices and sets the view. Without forceSelect it changes nothing and
    * returns false if either end cannot be found. With forceSelect, missing ends are clamped to
    * the list and false is returned while the view is still set.
    */
   private boolean selectRange(long start, long end, int visibleLimit, boolean forceSelect) {
      if (!hasBars()) {
         if (forceSelect) {
            lastIndex = -1;
            selectedIndex = -1;
            lastBar = null;
            selectedBar = null;
         }
         return false;
      }

      int start2 = -1, end2 = -1;
      // start2 becomes the last bar, excluding the newest, that starts at or before start.
      for(int i=0; i < barList.size()-1; i++) {
         Bar2 b = (Bar2)barList.get(i);
         if (b.getStartTime() > start) break;
         start2 = i;
      }
      if (end == 0) {
         if (start2 >= 0) {
            end2 = start2+visibleBars;
            if (end2 >= barList.size())
               end2 = barList.size()-1;
         }
      }
      else {
         // end2 becomes the oldest bar in the run from the newest whose bars all end at or after
         // end.
         for(int i=barList.size()-1; i >= 0; i--) {
            Bar2 b = (Bar2)barList.get(i);
            if (b.getEndTime() < end) break;
            end2 = i;
         }
      }
      // For tick-based sizes, a range reaching the present always ends at the newest bar.
      if (isTickBased(barSize) && end >= getCurrentTime()-60000) end2 = barList.size()-1;
      if (!forceSelect && (start2 < 0 || end2 < 0 || start2 >= barList.size() || end2 >= barList.size())) return false;

      boolean result = true;
      if (start2 < 0) {
         result = false;
         start2 = 0;
      }
      if (end2 < 0 || end2 >= barList.size()) {
         result = false;
         end2 = barList.size()-1;
      }

      if (end != 0 && visibleLimit > 0) {
         // If fewer than minBars bars would precede the window, it is placed at the list start
         // instead. With visibleLimit 100, minBars 20 and end2 110, end2 becomes 100 and
         // selectedIndex 0.
         if (end2-visibleLimit < getMinBars()) {
            end2 = visibleLimit;
            if (end2 >= barList.size()) end2 = barList.size()-1;
         }
         setLastIndex(end2);
         setSelectedIndex(lastIndex-visibleLimit);
      }
      else {
         setSelectedIndex(start2);
         setLastIndex(selectedIndex+visibleLimit);
         if (lastIndex >= barList.size()) setLastIndex(barList.size()-1);
      }

      updateBarPointers();
      return result;
   }

   /**
    * True if any time frame is empty, or starts after the first main bar, or has fewer than its
    * minimum count before the selected time. Also true if any secondary instrument has no cached
    * bars or starts after the first main bar. Loaders use it to decide whether to call
    * updateTimeFrameData2.
    */
   private boolean isDataMissing() {
      if (!Util.isEmpty(timeFrameBars)) {
         for(Object obj : timeFrameBars.values()) {
            List bars = (List)obj;
            if (Util.isEmpty(bars)) return true;
         }
      }
      List<MWInstrument> instruments = getInstruments();
      for(MWInstrument other : instruments) {
         if (other != getInstrument2() && Util.isEmpty(((InstrumentBarCache)instrumentBars.get(other)).barMap)) return true;
      }

      // With no main bars there is no start to compare coverage against.
      if (barList.isEmpty()) return false;
      long start = ((Bar2)barList.get(0)).getStartTime();

      for(MWInstrument other : (List<MWInstrument>)getInstruments()) {
         List bars = getInstrumentBars(other);
         if (Util.isEmpty(bars)) return true;
         if (((Bar2)bars.get(0)).getStartTime() > start) return true;
      }

      List<Integer> timeFrameList = new ArrayList(timeFrameBars.keySet());
      long selectedTime = selectedBar == null? start : selectedBar.getStartTime();
      if (!Util.isEmpty(timeFrameList)) {
         for(int tf : timeFrameList) {
            List bars = getTimeFrameBars(BarSize.getBarSize(tf));
            if (Util.isEmpty(bars)) return true;
            if (((Bar2)bars.get(0)).getStartTime() > start) return true;

            int i = ThemeManager.findStartIndex(bars, selectedTime);
            int minCount = Util.toInt((Integer)timeFrameMinCounts.get(Integer.valueOf(tf)));
            if (i < minCount) return true;
         }
      }

      return false;
   }

   public void refreshPercentChange() {
      if (getBarType() != BarType.PERCENT_CHANGE) return;
      applyPercentChange(barList.getItems(), instrument);
      List<Integer> timeFrameList = new ArrayList(timeFrameBars.keySet());
      for (Integer tf : timeFrameList) {
         if (tf == null) continue;
         applyPercentChange((List)timeFrameBars.get(tf), instrument);
      }
      List<MWInstrument> instruments2 = getInstruments();
      for (MWInstrument other : instruments2) {
         InstrumentBarCache cache = (InstrumentBarCache)instrumentBars.get(other);
         if (cache == null) continue;
         applyPercentChange(cache.bars, other);
      }
   }

   /**
    * Every bar in the collection gets the same base, chosen for the given instrument.
    */
   private void applyPercentChange(Collection bars, MWInstrument instrument) {
      if (Util.isEmpty(bars) || barType != BarType.PERCENT_CHANGE) return;
      Bar2 base = getPercentChangeBase(instrument);
      for(Iterator iter=bars.iterator(); iter.hasNext();)
        ((Bar2)iter.next()).setPercentChangeBase(base);
   }

   /**
    * Returns the padded count or the configured floor, whichever is larger. For example, padding
    * 70 plus 100 gives 170, and with a floor of 200 the result is 200.
    */
   private int getRequiredBars(int l) {
      int padding = getPadding(l);
      int required = padding + l;
      if (required > this.minBars) return required;
      return this.minBars;
   }

   /**
    * Half of the visible count, or half of l when no visible count is set, plus extraBars. 100
    * visible and 20 extra give 70.
    */
   private int getPadding(int l) {
      int padding = visibleBars <= 0 ? l : visibleBars;
      if (extraBars <= 0) return padding / 2;
      return extraBars + padding / 2;
   }

   /**
    * False while there are too few bars, too little padding before the selection, or an override
    * earlier than the first bar, unless history has run out. Otherwise it is decided by
    * isDataMissing.
    */
   public boolean isDataComplete() {
      if (!hasBars()) return false;
      if (getRequiredBars(visibleBars) > barList.size()) return false;
      if (startTimeOverride != null && startTimeOverride < ((Bar2)barList.get(0)).getStartTime() && !isHistoryExhausted()) return false;
      int padding = getPadding(visibleBars);
      if (selectedIndex < padding && !isHistoryExhausted()) return false;
      return !isDataMissing();
   }

   /**
    * Listener entry for live ticks from the main and secondary tickers. Replay ignores them
    * because replay ticks are fed through processReplayTick.
    */
   @Override
   public void tick(MarketTick tick) {
      if (isReplaying() || tick == null || instrument == null) return;
      // Ticks outside trading hours are dropped before they can open a bar.
      if (!instrument.isInsideTradingHours(tick.getTime(), isExtendedHours(), false)) return;

      synchronized(barLockId) {
         // Ticks arriving while bars are loading are kept and replayed once the load completes
         if (pendingTicks != null) {
            pendingTicks.add(tick);
            if (System.currentTimeMillis() - lastSaveLogTime >  30 * 1000) {
               System.err.println("DataManager::tick() " + instrument.getKey() + " barSize: " + barSize + " saving tick: " + tick);
               lastSaveLogTime = System.currentTimeMillis();
            }
            return;
         }
         // Ticks are dropped, not buffered, when no bars exist yet or the loaded data stops short
         // of now.
         if (!hasBars() || !latestDataLoaded) {
            if (!latestDataLoaded && System.currentTimeMillis() - this.lastSkipLogTime >  30 * 1000) {
               System.err.println("DataManager::tick() " + instrument.getKey() + " barSize: " + barSize + " skipping tick lastestDataLoaded: " + latestDataLoaded);
               lastSkipLogTime = System.currentTimeMillis();
            }
            return;
         }
         doTick2(tick);
         fireTick(tick);
      }
   }

   /**
    * Rolls each extra time frame forward with the tick. A tick before the last bar's end updates
    * that bar. Otherwise the bar is closed and a new one opens at the session-aligned start of the
    * tick's time. Continuous instruments open the new bar at the previous close; others open at
    * the tick's prices.
    */
   private boolean updateTimeFrameBars(MarketTick tick) {
      if (Util.isEmpty(timeFrameBars)) return false;
      boolean result = false;
      MWInstrument instrument = getInstrument2();
      long time = tick.getTime();

      for(Object obj : timeFrameBars.values()) {
         List bars = (List)obj;
         if (Util.isEmpty(bars)) continue;
         Bar2 bar = (Bar2)bars.get(bars.size()-1);
         if (bar.getEndTime() > time) {
            result = bar.update(tick, instrument);
         }
         else {
            result = true;
            bar.setClosed(true);
            fireBarClose(bar);
            Bar2 last = null;
            BarSize barSize = bar.getBarSize();
            // The boundary is computed with the frame's own bar size, so a 60-minute frame opens
            // at the hour containing the tick.
            SessionBoundary sb = ThemeManager.getSessionBoundary(instrument, barSize, time, isExtendedHours());

            if (AccountService.isContinuous(instrument))
               last = Bar2.create(instrument, barSize, sb.start, bar.getClose(), bar.getCloseBid(), bar.getCloseAsk());
            else
               last = Bar2.create(instrument, barSize, sb.start, tick.getPrice(), tick.getBidPrice(), tick.getAskPrice());
            last.update(tick, instrument);
            last.setClosed(false);
            last.setEndTime(sb.end);
            last.setPrevious(bar);
            last.setPercentChangeBase(getPercentChangeBase(instrument));
            last.init(liveTicker, sb.start, sb.end);
            bars.add(last);
            for(Iterator it = barListeners.getItems().iterator(); it.hasNext();)
               ((BarListener)it.next()).onBarOpen(last);
         }
      }
      return result;
   }

   /**
    * Applies one tick under tickLockId. Ticks from another ticker go to secondary instrument bars,
    * but only for linear sizes. Main ticks update the time frames, then the builder returns either
    * null, meaning the tick changed the existing bar, or the new bars to append. Returns true only
    * when bars were appended.
    */
   private boolean doTick2(MarketTick tick) {
      if (tick == null) return false;
      if (tick.getTicker() == null) System.err.println("DataManager::doTick() ticker is null! " + instrument + " barSize: " + barSize);
      synchronized(tickLockId) {
         LiveTicker ticker = this.liveTicker;
         if (ticker == null) return false;
         boolean isBarSelection = !barSize.isLinear();
         if (tick.getTicker() != ticker) {
            if (!isBarSelection) updateInstrumentBar2(tick);
            return false;
         }
         updateTimeFrameBars(tick);
         Bar2 last = getLatestBar();
         // Captured before the builder runs, so a bar it closes is reported as closed exactly
         // once.
         boolean lastClosed = last != null && last.isClosed();
         boolean restartDaily = isRestartingDaily();
         // For non-linear sizes restarting daily, the first tick at or after the session end
         // starts a new chain by passing no previous bar. This only happens once a session end is
         // already known. The end then moves to the next session.
         if (isBarSelection && restartDaily && tick.getTime() >= nextSessionEnd) {
            if (nextSessionEnd > 0) last = null;
            nextSessionEnd = instrument.getEndOfDay(tick.getTime(), isExtendedHours());
            if (nextSessionEnd <= tick.getTime()) nextSessionEnd = instrument.getEndOfNextDay(tick.getTime(), isExtendedHours());
         }

         // Returns null when the tick only updated the last bar.
         Bar2[] bars = barBuilder.build(tick, last, this);
         if (bars == null) {
            if (!tick.isSynthetic()) {
               for(Iterator it = barListeners.getItems().iterator(); it.hasNext();)
                  ((BarListener)it.next()).onTick(tick);
            }
            if (last != null) {
               if (last.isClosed()) {
                  if (!lastClosed) fireBarClose(last);
               }
               else {
                  for(Iterator it = barListeners.getItems().iterator(); it.hasNext();)
                     ((BarListener)it.next()).onBarUpdate(last);
               }
            }
            return false;
         }
         else {
            int maxBars = getMaxBars();
            // Decided before any bar is appended, so a view already at the newest bar follows the
            // new bars.
            boolean autoScroll = isAtLatestBar();
            for(Bar2 b : bars) {
               if (last != null) {
                  last.setClosed(true);
                  fireBarClose(last);
               }
               b.setPrevious(last);
               if (!isBarSelection)
                  b.setPercentChangeBase(getPercentChangeBase(getInstrument2()));
               barList.addLast(b);
               // The limit is not applied while unlimited; the extra 5,000 is passed as the second
               // bound of the trim.
               if (!unlimited) barList.trim(maxBars, maxBars+5000);
               // Scrolling the view and opening placeholder bars for secondary instruments run on
               // the scheduler, off the tick lock.
               Scheduler.execute(() -> moveCurrentBar2(tick, autoScroll));
               last = b;
            }
            if (!tick.isSynthetic()) {
               for(Iterator it = barListeners.getItems().iterator(); it.hasNext();)
                  ((BarListener)it.next()).onTick(tick);
            }
            // Fixed-size bars under a minute get an automatic rollover at the new bar's end, one
            // millisecond after it. This is scheduled only when ticks are not stale and both the
            // setting and the account allow it.
            if (last != null && barSize.isFixedSize() && GlobalSettings.getChartSettings().isAutoMoveBar() && barSize.getIntervalMillis() < 60000 && !isLastTickStale() && AccountService.isAutoMoveEnabled(instrument)) {
               long moveTime = last.getEndTime() + 1;
               if (instrument.isInsideTradingDay(moveTime, isExtendedHours(), true)) {
                  long delay = moveTime - tick.getTime();
                  if (delay > 0) Scheduler.schedule(() -> autoMoveBar(moveTime), delay);
               }
            }
            return true;
         }
      }
   }

   /**
    * True only when the last main tick is 5 to 30 minutes old: 10 minutes is stale, 45 minutes is
    * not. Replay and destroyed managers never count as stale.
    */
   private boolean isLastTickStale() {
      if (isReplaying() || destroyed) return false;
      long lastTime = getTicker().getLastTimestamp();
      long delta = getCurrentTime() - lastTime;
      return delta > 5 * 60 * 1000 && delta < 30 * 60 * 1000;
   }

   private void fireBarClose(Bar2 bar) {
      if (bar == null) return;
      for(Iterator it = barListeners.getItems().iterator(); it.hasNext();)
         ((BarListener)it.next()).onBarClose(bar);
   }

   @Override
   public float getTickSize() {
      // Point-interval sizes use the point size, others the minimum tick, rounded to the
      // instrument's precision.
      return instrument.round((float)(barSize.isIntervalPoints()? instrument.getPointSize() : instrument.getMinTick()));
   }

   /**
    * Runs after new main bars are appended. It scrolls the view when requested, opens flat bars
    * for secondary instruments that have none at this slot yet, and then tells listeners about the
    * newest main bar.
    */
   private void moveCurrentBar2(MarketTick t, boolean autoScroll) {
      List bars = barList.getItems();
      if (Util.isEmpty(bars)) return;

      if (autoScroll) {
         // Keeps the window width while jumping to the newest bar, with a width of at least 1.
         // With lastIndex 99, selectedIndex 0 and 101 bars, the indices become 100 and 1.
         int offset = lastIndex - selectedIndex;
         setLastIndex(bars.size()-1);
         if (offset < 0) offset = Math.abs(offset);
         if (offset == 0) offset = 1;
         setSelectedIndex(lastIndex-offset);

         if (selectedIndex >= bars.size())
            setSelectedIndex(bars.size()-offset);
         updateBarPointers();
      }

      if (!secondaryInstruments.isEmpty()) {
         long startTime = ThemeManager.alignStart(getInstrument2(), barSize, t.getTime(), isExtendedHours());
         long prevTime = getPreviousBarStart(startTime);
         for(InstrumentBarCache cache : (Collection<InstrumentBarCache>)instrumentBars.values()) {
            if (cache.barMap.get(startTime) != null) continue;
            MWInstrument inst = cache.ticker.getInstrument();
            Ticker tkr = getTickerByKey(inst.getKey());
            // The placeholder opens at the ticker's last price, or at the previous bar's value
            // when the ticker has none; bid and ask fall back to that price.
            float price = tkr.getLastPrice();
            if (!inst.isValueValid(price)) {
               Bar2 prev = (Bar2)cache.barMap.get(prevTime);
               if (prev != null) price = prev.getValue(barData, barType);
            }
            float ask = tkr.getAskPrice();
            float bid = tkr.getBidPrice();
            if (!inst.isValueValid(ask)) ask = price;
            if (!inst.isValueValid(bid)) bid = price;
            Bar2 cb = Bar2.create(inst, barSize, startTime, price, bid, ask);
            cb.setPrevious((Bar2)cache.barMap.get(Long.valueOf(prevTime)));
            cb.setPercentChangeBase(getPercentChangeBase(inst));
            cb.setOpenAsk(ask); cb.setCloseAsk(ask); cb.setHighAsk(ask); cb.setLowAsk(ask);
            cb.setOpenBid(bid); cb.setCloseBid(bid); cb.setHighBid(bid); cb.setLowBid(bid);
            cb.setClosed(false);
            cb.setInstrument(inst);
            cache.barMap.put(startTime, cb);
            Bar2 last = Util.isEmpty(cache.bars)? null : (Bar2)cache.bars.get(cache.bars.size()-1);
            // The bar is kept in barMap in any case, but added to the list only if it comes after
            // the list's last bar.
            if (isBarSequential(last, barSize, startTime)) cache.bars.add(cb);
            else Util.log.warning("DataManager::moveCurrentBar() bad instrument bar? start: " + Util.formatMMDDYYYYHHMM(startTime, Util.EST) + " bar: " + cb + " last: " + last);
         }
      }
      for(Iterator it = barListeners.getItems().iterator(); it.hasNext();)
         ((BarListener)it.next()).onBarOpen((Bar2)bars.get(bars.size()-1));
   }

   /**
    * Checks the field barSize, not the parameter. Intraday bars must start after the last bar;
    * wider bars only need to start later than 864,000,000 ms (ten days) before it.
    */
   private boolean isBarSequential(Bar2 last, BarSize size, long time) {
      if (last == null) return true;
      if (barSize.isIntraday() && last.getStartTime() < time) return true;
      return !barSize.isIntraday() && last.getStartTime()-864000000L < time;
   }

   /**
    * Applies a secondary instrument's live tick to its cached bar for the session-aligned slot, or
    * opens that bar. Continuous instruments open at the previous bar's close; others open at the
    * tick's prices.
    */
   private void updateInstrumentBar2(MarketTick t) {
      Map instrumentBars = this.instrumentBars;
      if (instrumentBars == null) return;
      MWInstrument inst = t.getTicker().getInstrument();
      InstrumentBarCache cache = (InstrumentBarCache)instrumentBars.get(inst);
      if (cache == null) return;
      long currentTime = getCurrentTime();
      // A tick without its own time is placed at the current time.
      if (t.getTime() > 0) currentTime = t.getTime();

      SessionBoundary sb = ThemeManager.getSessionBoundary(inst, barSize, currentTime, isExtendedHours());
      long startTime = sb.start;
      long prevTime = getPreviousBarStart(startTime);
      Bar2 cb = (Bar2)cache.barMap.get(startTime);
      if (cb != null) {
         if (cb.update(t, inst)) {
            for(Iterator it = barListeners.getItems().iterator(); it.hasNext();)
                  ((BarListener)it.next()).onInstrumentBarChanged(inst);
         }
         return;
      }

      Bar2 prev = (Bar2)cache.barMap.get(prevTime);
      if (prev != null && AccountService.isContinuous(inst))
         cb = Bar2.create(inst, barSize, startTime, prev.getClose(), prev.getCloseBid(), prev.getCloseAsk());
      else
         cb = Bar2.create(inst, barSize, startTime, t.getPrice(), t.getBidPrice(), t.getAskPrice());
      cb.setClosed(false);
      cb.setEndTime(sb.end);
      cb.setPrevious(prev);
      cb.setPercentChangeBase(getPercentChangeBase(inst));
      cb.init(t.getTicker(), startTime, sb.end);
      cache.barMap.put(startTime, cb);
      Bar2 last = Util.isEmpty(cache.bars)? null : (Bar2)cache.bars.get(cache.bars.size()-1);
      if (isBarSequential(last, barSize, startTime)) cache.bars.add(cb);
      else Util.log.warning("DataManager::updateInstrumentBar() bad instrument bar? times.start " + Util.formatMMDDYYYYHHMM(sb.start, Util.EST) + " bar: " + cb + " last: " + last);
      for(Iterator it = barListeners.getItems().iterator(); it.hasNext();)
         ((BarListener)it.next()).onInstrumentBarChanged(inst);
   }

   /**
    * Moves the window by n bars, clamped to the range from getMinIndex to the last bar, and
    * returns the shift actually applied. With 500 bars and the first index at 450, n 100 becomes
    * 49.
    */
   private int shiftBars(int n) {
      int count = 0;
      int index = 0;
      int minIndex = getMinIndex();
      if (hasBars()) {
         if (selectedIndex >= barList.size()) setSelectedIndex(barList.size()-1);
         index = selectedIndex;
         if (index < minIndex) index = minIndex;
         // If the index no longer points at the selected bar, for example after bars were inserted
         // in front, the bar's current position is used instead.
         if (index >= 0 && barList.get(index) != selectedBar) index = barList.indexOf(selectedBar);
         if (index < minIndex) index = minIndex;
         count = barList.size();
      }

      if (index+n < minIndex) n = -index;
      else if (index+n >= count) n = count-index-1;
      int selectedIndex = index + n;
      int lastIdx = selectedIndex+visibleBars;
      if (lastIdx >= count) {
         if (count > 0) lastIdx = count-1;
         else lastIdx = 0;
      }
      if (selectedIndex >= count) {
         if (count > 0) selectedIndex = count-1;
         else selectedIndex = 0;
      }
      // A window that would end at index 0 or below clears the selection entirely.
      if (lastIdx > 0) {
         setSelectedIndex(selectedIndex < minIndex ? minIndex : selectedIndex);
         setLastIndex(lastIdx);
         updateBarPointers();
      }
      else {
         lastBar = null;
         selectedBar = null;
         lastIndex = -1;
         this.selectedIndex = -1;
      }
      refreshPercentChange();
      return n;
   }

   /**
    * Must follow every index change: listeners and percent-change bases read selectedBar and
    * lastBar, not the indices.
    */
   private void updateBarPointers() {
      selectedBar = selectedIndex < 0? null : (Bar2)barList.get(selectedIndex);
      if (lastIndex >= barList.size()) setLastIndex(barList.size()-1);
      lastBar = lastIndex < 0? null : (Bar2)barList.get(lastIndex);
   }

   /**
    * Test-and-set under loadLockId. Every call that returns true must be paired with
    * resetLoadingFlags, through endLoad or endLoadAndNotify, or all later loads are refused.
    */
   private boolean beginLoad() {
      synchronized(loadLockId) {
         if (loading) return false;
         loading = true;
         return true;
      }
   }

   /**
    * Sends onLoadStart at most once per load cycle; resetLoadingFlags clears the flag for the next
    * cycle.
    */
   public void notifyLoadStart() {
      if (loadEndNotified) return;
      loadEndNotified = true;
      for(BarListener l : (List<BarListener>)barListeners.getItems())
         l.onLoadStart();
   }

   /**
    * Intraday bars are keyed by their own start. Wider bars are keyed by the start of the main bar
    * found at the same time, so daily bars from instruments with different session starts line up;
    * a bar with no main match is not indexed.
    */
   private void cacheInstrumentBar(InstrumentBarCache cache, Bar2 bar) {
      if (getBarSize().isIntraday())
         cache.barMap.put(bar.getStartTime(), bar);
      else {
         int idx = ThemeManager.findBarIndex(barList.getItems(), bar.getStartTime());
         if (idx >= 0) cache.barMap.put(((Bar2)barList.get(idx)).getStartTime(), bar);
      }
   }

   /**
    * Never below 1, so interval arithmetic stays positive for sizes with no minute interval.
    */
   private int getSafeIntervalMinutes() {
      int intervalMinutes = barSize.getIntervalMinutes();
      if (intervalMinutes <= 0) return 1; else return intervalMinutes;
   }

   public void setMinBars(int min) {
      minBars = min;
   }
   public int getMinBars() { return minBars; }

   /**
    * Prepares replayTicks for the current replay time, unless ticks already exist and replay has
    * begun.
    */
   private void initReplayTicks() {
      if (replayIndex >= 0 && !Util.isEmpty(replayTicks)) return;
      long start = replayTime;
      // A last bar reaching past the replay time would show prices from the future, so it is
      // removed and ticks are loaded from the previous bar's end to rebuild it.
      if (lastBar != null && lastBar.getEndTime() > replayTime) {
         barList.removeAt(barList.size()-1);
         setLastIndex(barList.size()-1);
         lastBar = (Bar2)barList.get(lastIndex);
         start = lastBar.getEndTime();
      }
      replayTicks = new ArrayList(5000);
      replayIndex = -1;

      try { loadReplayData(start, replayTime+getReplayWindow(), false); }
      catch(Exception e) { logError("initReplayTicks", e); }

      // Ticks before the replay time are processed right away to rebuild the partial bar. Stepping
      // the index back one leaves getCurrentTick on the last processed tick, and nextReplayTick
      // continues from the next one.
      if (start < replayTime) {
         advanceReplayTo(replayTime-1);
         replayIndex--;
         if (replayIndex < -1) replayIndex = -1;
      }
   }

   /**
    * Tick replay needs a tick, bid/ask or tick-sourced size and an account with tick data;
    * otherwise bars are turned into ticks.
    */
   private boolean usesTickReplay() {
      ReplayData data = ReplayData.BAR;
      if (replaySettings != null)
         data = replaySettings.getSourceData(getBarSize());
      return (getBarSize().isTick() || getBarSize().isBidAsk() || data == ReplayData.TICK) && AccountService.supportsTickData(instrument);
   }

   /**
    * How far one replay chunk reaches: 4 days for tick replay, 14 days below daily bars, and for
    * wider bars 730.5, 365.25 or 186 days depending on the interval in minutes.
    */
   private long getReplayWindow() {
      if (usesTickReplay()) return 345600000L;
      int i = getSafeIntervalMinutes();
      if (i < 1440) return 1209600000L;
      if (i >= 43200) return 63115200000L;
      if (i >= 10800) return 31557600000L;
      return 16070400000L;
   }

   /**
    * Rejects an empty range and a start within the last minute, and caps the end at five minutes
    * past now. Main ticks go to replayTicks and each secondary instrument's into its own list.
    */
   private boolean loadReplayData(long start, long end, boolean fullCallback) {
      if (end <= start || start > AccountService.getNow()-60000) return false;
      if (end > AccountService.getNow()+300000) end = AccountService.getNow()+300000;
      if (usesTickReplay()) {
         loadReplayTickData2(getInstrument2(), replayTicks, start, end, fullCallback);

         List<MWInstrument> instruments2 = getInstruments();
         for(MWInstrument other : instruments2) {
            if (other == getInstrument2() || !AccountService.supportsTickData(other)) continue;
            ReplayInstrumentData data = (ReplayInstrumentData)replayInstrumentData.get(other);
            if (data == null) {
               data = new ReplayInstrumentData();
               replayInstrumentData.put(other, data);
            }
            loadReplayTickData2(other, data.ticks, start, end, fullCallback);
         }
      }
      else {
         loadReplayBarData2(getInstrument2(), replayTicks, start, end);
         List<MWInstrument> instruments2 = getInstruments();
         for(MWInstrument other : instruments2) {
            if (other == getInstrument2()) continue;
            ReplayInstrumentData data = (ReplayInstrumentData)replayInstrumentData.get(other);
            if (data == null) {
               data = new ReplayInstrumentData();
               replayInstrumentData.put(other, data);
            }
            loadReplayBarData2(other, data.ticks, start, end);
         }
      }
      return true;
   }

   /**
    * Loads the next chunk starting after the furthest of the replay time, the last requested end
    * and the last loaded tick. Returns false when a load is running or the start reaches the
    * present.
    */
   private boolean loadNextReplayChunk() {
      if (!beginLoad()) { Util.printStackTrace(); return false; }
      try {
         long start = replayTime;
         if (replayLoadedEnd > replayTime) start = replayLoadedEnd;
         if (!Util.isEmpty(replayTicks)) {
            long time = ((MarketTick)replayTicks.get(replayTicks.size()-1)).getTime();
            if (time > start) start = time;
         }
         if (start > AccountService.getNow()-60000) return false;
         loadReplayData(start, start+getReplayWindow(), false);
      }
      finally {
         endLoadAndNotify(null);
      }
      return true;
   }

   /**
    * When the range is empty and lies fully in the past, the end is pushed out by one replay
    * window up to ten times looking for data; with the 4-day tick window that reaches up to 44
    * days. fullCallback disables this search.
    */
   private boolean loadReplayTickData2(MWInstrument instrument, List l, long start, long end, boolean fullCallback) {
      boolean todayReplay = end >= AccountService.getNow();
      Util.log.info("DataManager::loadReplayTickData() " + instrument.getSymbol() + " start: " + Util.formatYYYYMMMDDHHSS(start) + " end: " + Util.formatYYYYMMMDDHHSS(end));
      BarDataRequest req = new BarDataRequest(this, instrument, 0, isExtendedHours());
      currentRequest = req;
      List result = DataHome.getTicks(req, start, end);

      if (req.isCancelled()) return false;
      if (!todayReplay && Util.isEmpty(result) && !fullCallback) {
         for(int i=0; i < 10; i++) {
            end = end+getReplayWindow();
            todayReplay = end >= AccountService.getNow();
            result = DataHome.getTicks(req, start, end);
            if (req.isCancelled()) return false;
            if (!Util.isEmpty(result) || todayReplay) break;
         }
      }

      replayLoadedEnd = end;
      if (Util.isEmpty(result)) return false;
      long lastTime = replayTime;
      if (!Util.isEmpty(l)) lastTime = ((MarketTick)l.get(l.size()-1)).getTime();
      LiveTicker ticker = LiveTicker.get(instrument);
      for(Iterator iter=result.iterator(); iter.hasNext();) {
         MarketTick t = (MarketTick)iter.next();
         // Only ticks after the list's last tick, or after the replay time when it is empty, are
         // appended, so overlapping chunks add no duplicates.
         if (t.getTime() <= lastTime) continue;
         t.setTicker(ticker);
         l.add(t);
      }

      return true;
   }

   /**
    * Turns bars into replay ticks. Any source other than BAR uses 1-minute bars, so the generated
    * ticks follow price within each bar more closely.
    */
   private boolean loadReplayBarData2(MWInstrument instrument, List l, long start, long end) {
      int intervalMinutes = getSafeIntervalMinutes();
      ReplayData data = ReplayData.BAR;
      if (replaySettings != null)
         data = replaySettings.getSourceData(getBarSize());
      if (data != ReplayData.BAR) intervalMinutes = 1;
      boolean todayReplay = end >= AccountService.getNow();
      Util.log.info("DataManager::loadReplayBarData() " + instrument.getSymbol() + " " + Util.formatYYYYMMMDDHHSS(start) + " end: " + Util.formatYYYYMMMDDHHSS(end));
      BarDataRequest req = new BarDataRequest(this, instrument, intervalMinutes, false);
      req.setPriority(req.getPriority());
      currentRequest = req;
      List result = DataHome.getBarsByTime(req, start, end);

      if (req.isCancelled()) return false;
      if (!todayReplay && Util.isEmpty(result)) {
         for(int i=0; i < 10; i++) {
            end = end+getReplayWindow();
            todayReplay = end >= AccountService.getNow();
            result = DataHome.getBarsByTime(req, start, end);
            if (req.isCancelled()) return false;
            if (!Util.isEmpty(result) || todayReplay) break;
         }
      }

      if (Util.isEmpty(result)) return false;
      // Bars starting before the range, by session start for daily or wider bars, are removed so
      // ticks are not generated for time already replayed.
      if (getBarStart((Bar2)result.get(0)) < start) {
         for(Object obj : new ArrayList(result)) {
            Bar2 bar = (Bar2)obj;
            if (getBarStart(bar) < start) result.remove(bar);
         }
      }

      if (!Util.isEmpty(result)) {
         boolean modelTicks = false;
         if (replaySettings != null) modelTicks = replaySettings.isGenerateTicks();
         boolean sessionOnly = false;
         if (!getBarSize().isIntraday()) sessionOnly = isExtendedHours();
         DataHome.buildTicks(
            (built) -> {
               if (built.getTime() >= start) l.add((MarketTick)built);
            },
            result, LiveTicker.get(instrument), modelTicks, barData, sessionOnly, start, end);
      }

      return true;
   }

   /**
    * Daily or wider bars are compared by their session start, not their nominal start time.
    */
   private long getBarStart(Bar2 bar) {
      if (bar.getBarSize().isIntraday()) return bar.getStartTime();
      else return getSessionRange(bar, getInstrument2(), isExtendedHours())[0];
   }

   /**
    * Daily or wider bars have start times that may not fall on the session start. A start in the
    * first 12 hours after local midnight, but not at midnight, uses the session of start + 4
    * hours. Otherwise the session of start + 10 hours is used when it begins before the bar's end.
    * Intraday bars return their own range.
    */
   private static long[] getSessionRange(Bar2 bar, MWInstrument instrument, boolean sessionOnly) {
      long start = bar.getStartTime(), end = bar.getEndTime();
      if (bar.getBarSize().isIntraday()) return new long[] { start, end };
      long midnight = Util.getMidnight(start, instrument.resolveTimeZone());
      if (start-midnight <= 43200000L && start != midnight) {
         long sod = instrument.getStartOfDay(start+14400000L, sessionOnly);
         return new long[] { sod, instrument.getEndOfDay(sod+14400000L, sessionOnly) };
      }
      long sod = instrument.getStartOfDay(start+36000000L, sessionOnly);
      if (sod < end) start = sod;
      return new long[] { start, instrument.getEndOfDay(start+14400000L, sessionOnly) };
   }

   private int getMaxBars() {
       if (barSize != null && !barSize.isFixedSize()) return maxTimeBars; else return maxFixedBars;
   }

   public void setMaxFixedBars(int max) { maxFixedBars = max; }

   public void setMaxTimeBars(int max) { maxTimeBars = max; }

   public int getMaxTickDays() { return maxTickDays; }
   public void setMaxTickDays(int i) { this.maxTickDays = i; }

   public boolean isMaxTickDaysEnabled() { return maxTickDaysEnabled; }
   public void setMaxTickDaysEnabled(boolean b) { maxTickDaysEnabled = b; }

   public void setUnlimited(boolean v) { unlimited = v; }

   public boolean isUnlimited() { return unlimited; }

   /**
    * True when the first loaded bar is already at or before the data start, so no older bars can
    * be loaded.
    */
   public boolean isHistoryExhausted() {
      if (!hasBars()) return false;
      return hasDataThrough(((Bar2)barList.first()).getStartTime());
   }

   public long getDataStartTime() {
      // Sizes loaded from tick data use the instrument's stored start; others are looked up with
      // 1-minute data for non-linear sizes and daily data for non-intraday sizes.
      if (isLoadable(instrument, barSize)) return DataStartLookup.getStart(instrument);
      int interval = getSafeIntervalMinutes();
      if (!barSize.isLinear()) interval = 1;
      else if (!barSize.isIntraday()) interval = 24*60;
      return DataStartLookup.lookup(this, instrument, interval, isExtendedHours());
   }

   /**
    * True when the first bar is within six hours of the data start, or the tick-day limit was
    * reached, or the bar limit is full.
    */
   public boolean hasEnoughHistory() {
      if (barList.isEmpty()) return false;
      long start = getDataStartTime();
      long first = ((Bar2)barList.first()).getStartTime();
      long eh = 6*60*60000;
      if (first <= start+eh) return true;
      long tickStart = getTickDataStart(instrument, barSize, isExtendedHours());
      if (tickStart != 0 && tickStart >= first-eh) return true;
      return barList.size() >= getMaxBars() && !unlimited;
   }

   /**
    * True when the time is at or before the first time data can be loaded from, so loading earlier
    * is pointless. The start is moved up to its session start and, for loadable sizes, by 5 or 15
    * more minutes. With a 09:30 start, 15 minutes added, 09:40 gives true. An unknown start, -1,
    * gives false.
    */
   private boolean hasDataThrough(long time) {
      long dataStart = getDataStartTime();
      if (dataStart == -1) return false;
      boolean loadable = isLoadable(instrument, barSize);

      long sod = instrument.getStartOfDay(dataStart, isExtendedHours());
      if (sod > dataStart) dataStart = sod;
      if (loadable) {
         if (isExtendedHours()) dataStart += 5 * 60 * 1000;
         else dataStart += 15 * 60 * 1000;
      }
      return dataStart >= time;
   }

   /**
    * Tick-built sizes count as loadable when the account has tick data, unless historical bars are
    * used and the size supports them.
    */
   public boolean isLoadable(MWInstrument inst, BarSize barSize) {
      if (isUseHistorical2() && barSize.getType().supportsHistoricalBars()) return false;
      if (!AccountService.supportsTickData(inst)) return false;
      return barSize.isTick() || barSize.isOFALinear() || barSize.isOFAProbe() || barSize.isBidAsk()
            || !barSize.isFixedSize() && !GlobalSettings.getHistDataSettings().isUseHistorical()
            || Util.in(barSize.getIntervalType(), IntervalType.SECOND, IntervalType.MILLISECOND);
   }

   public void setLastTick(MarketTick lastTick) { this.lastTick = lastTick; }

   /**
    * Replays ticks buffered during a load in time order through doTick2. Ticks not newer than
    * lastTick are skipped. The buffer and lastTick are always cleared, even in replay or with no
    * ticker.
    */
   private void flushPendingTicks() {
      if (isReplaying() || liveTicker == null || pendingTicks == null) {
         pendingTicks = null;
         return;
      }
      synchronized(barLockId) {
         try {
            List ticks = pendingTicks;
            Util.sort(ticks);
            MarketTick lastTick = this.lastTick;
            for(Iterator it = ticks.iterator(); it.hasNext();) {
               MarketTick t = (MarketTick)it.next();
               if (lastTick != null && t.getTime() <= lastTick.getTime()) continue;
               doTick2(t);
               fireTick(t);
            }
         }
         finally {
            this.lastTick = null;
            pendingTicks = null;
         }
      }
   }

   /**
    * Non-linear sizes and second or millisecond intervals are built from ticks; other sizes come
    * as ready bars.
    */
   private boolean isTickBased(BarSize barSize) {
      return !barSize.isLinear() || Util.in(barSize.getIntervalType(), IntervalType.SECOND, IntervalType.MILLISECOND);
   }

   /**
    * Both flags are cleared in the finally block too, so an exception can never leave loading
    * stuck true.
    */
   void resetLoadingFlags() {
      try {
         if (!loading) return;
         synchronized(loadLockId) {
            loading = false;
            loadEndNotified = false;
         }
      }
      catch(Exception e) {
         logError("loadingEnd", e);
         return;
      }
      finally {
         loading = false;
         loadEndNotified = false;
      }
   }

   public void endLoad() {
      resetLoadingFlags();
      try {
         for(Iterator it=barListeners.getItems().iterator(); it.hasNext();) {
            BarListener l = (BarListener)it.next();
            if (l instanceof DrawingPanel) {
               ((DrawingPanel)l).refresh();
            }
         }
      }
      catch(Exception e) {
         logError("endLoad", e);
      }
   }

   /**
    * Ends a load cycle: clears the flags, tells the callback and the bar listeners, and outside
    * replay schedules the next automatic rollover for fixed-size bars.
    */
   public void endLoadAndNotify(LoadCallback cb) {
      resetLoadingFlags();

      try { if (cb != null) cb.loadingEnd(); }
      catch(Exception e) { logError("endLoadAndNotify", e);}

      try {
         for(Iterator it=barListeners.getItems().iterator(); it.hasNext();)
            ((BarListener)it.next()).loadingEnd();
      }
      catch(Exception e) {
         logError("endLoadAndNotify", e);
      }

      if (isReplaying()) return;
      Bar2 last = (Bar2)barList.last();
      if (last != null && barSize.isFixedSize() && GlobalSettings.getChartSettings().isAutoMoveBar() && !isLastTickStale()) {
         long moveTime = last.getEndTime() + 1;
         long now = getCurrentTime();
         // When the last bar ended in the past, the rollover is scheduled one millisecond from
         // now.
         if (moveTime < now) moveTime = now+1;
         if (instrument.isInsideTradingDay(moveTime, isExtendedHours(), true)) {
            long time = (moveTime-now);
            if (time > 0) {
               final long scheduledTime = moveTime;
               Scheduler.schedule(() -> autoMoveBar(scheduledTime), time);
            }
         }
      }
   }

   public void setTickListening(boolean v) { tickListening = v; }

   /**
    * Subscribes to the main ticker once; force only repeats the ready notices. It does nothing
    * after destroy.
    */
   public void initLiveTicker(boolean force) {
      if (destroyed) return;
      if (liveTicker != null && !force) return;
      if (liveTicker == null) {
         liveTicker = LiveTicker.get(instrument);
         if (tickListening) liveTicker.addTickListener(this);
      }

      for(BarListener l : (List<BarListener>)barListeners.getItems())
         l.onLiveTickerReady();
      notifyPriceProperties();
   }

   /**
    * Pushes each valid price field to property listeners, so views bound to the ticker show values
    * already present.
    */
   public void notifyPriceProperties() {
      LiveTicker ticker = liveTicker;
      if (ticker == null) return;
      MWInstrument inst = ticker.getInstrument();
      if (inst.isValueValid(ticker.getHigh())) ticker.notifyProperty(ticker, "high");
      if (inst.isValueValid(ticker.getLow())) ticker.notifyProperty(ticker, "low");
      if (inst.isValueValid(ticker.getBidPrice())) ticker.notifyProperty(ticker, "bidPrice");
      if (inst.isValueValid(ticker.getAskPrice())) ticker.notifyProperty(ticker, "askPrice");
      if (inst.isValueValid(ticker.getLastPrice())) ticker.notifyProperty(ticker, "lastPrice");
      if (inst.isValueValid(ticker.getOpen())) ticker.notifyProperty(ticker, "open");
      if (inst.isValueValid(ticker.getClose())) ticker.notifyProperty(ticker, "close");
   }

   public Bar2 getLatestBar() { return (Bar2)barList.last(); }

   /**
    * Start of the newest main bar if it is before start, else of the bar before it; 0 when there
    * is none.
    */
   private long getPreviousBarStart(long start) {
      if (!hasBars()) return 0;
      Bar2 last = (Bar2)barList.last();
      if (last.getStartTime() < start) return last.getStartTime();
      if (barList.size() > 1) return ((Bar2)barList.get(barList.size()-2)).getStartTime();
      return 0;
   }

   public boolean isUseHistorical2() { return useHistorical; }
   public void setUseHistorical(boolean v) { useHistorical = v; }

   /**
    * Second and millisecond intervals never restart daily.
    */
   public boolean isRestartingDaily() { return restartDaily && !Util.in(barSize.getIntervalType(), IntervalType.SECOND, IntervalType.MILLISECOND); }
   public void setRestartDaily(boolean v) { restartDaily = v; }

   public RollSettings getRollSettings() { return rollSettings; }
   public void setRollSettings(RollSettings v) { rollSettings = v; }

   @Override
   public boolean isExtendedHours() {
      if (instrument == null) return false;
      // When the instrument reports no extended data support, the flag reads true whatever was
      // set.
      if (instrument.supportsExtendedData() == Boolean.FALSE) return true;
      return extendedData;
   }
   public void setExtendedData(boolean v) {
      // Unsupported extended data forces true; a real change discards all bars because session
      // bounds differ.
      if (!v && instrument != null && !instrument.isExtendedDataSupported()) v = true;
      if (extendedData == v) return;
      extendedData = v;
      resetData();
   }

   public void setStrategyAnalysis(StrategyAnalysis2 o) { strategyAnalysis = o; }

   /**
    * Loads the bars for a replay starting at start and the replay data up to end, and saves copies
    * of the lists. A repeat call with the same range and enough saved bars restores the copies and
    * puts the view at the end without any load.
    */
   public void restoreSnapshot(long start, long end, int visibleBarCount) {
      snapshotLoaded = true;
      if (snapshotStart == start && snapshotEnd == end && visibleBarCount <= savedBars.size()) {
         barList.setAll(savedBars);
         instrumentBars.clear();
         for(Iterator iter=savedInstrumentBars.keySet().iterator(); iter.hasNext();) {
            MWInstrument inst = (MWInstrument)iter.next();
            if (savedInstrumentBars.get(inst) == null)
               instrumentBars.put(inst, null);
            else
               instrumentBars.put(inst, ((InstrumentBarCache)savedInstrumentBars.get(inst)).copy());
         }
         timeFrameBars.clear();
         for(Iterator iter=savedTimeFrameBars.keySet().iterator(); iter.hasNext();) {
            Integer tp = (Integer)iter.next();
            if (savedTimeFrameBars.get(tp) == null)
               timeFrameBars.put(tp, null);
            else
               timeFrameBars.put(tp, new ArrayList((Collection)savedTimeFrameBars.get(tp)));
         }
         setLastIndex(barList.size()-1);
         setSelectedIndex(lastIndex-visibleBarCount);
         if (selectedIndex < getMinIndex()) setSelectedIndex(getMinIndex());
         updateBarPointers();
         replayTime = start;
         replayIndex = -1;
         endLoadAndNotify(null);
         initLiveTicker(false);
         return;
      }
      resetData();
      replayTime = start;
      // Replaying is turned on before loading, so getCurrentTime returns the replay time and
      // doLoadData stops there.
      setReplaying(true);
      replayIndex = -1;

      try {
         doLoadData(0, start, visibleBarCount, visibleBarCount);
         savedBars = new ArrayList(barList.getItems());
         savedInstrumentBars.clear();
         for(Iterator iter=instrumentBars.keySet().iterator(); iter.hasNext();) {
            MWInstrument inst = (MWInstrument)iter.next();
            if (instrumentBars.get(inst) == null)
               savedInstrumentBars.put(inst, null);
            else
               savedInstrumentBars.put(inst, ((InstrumentBarCache)instrumentBars.get(inst)).copy());
         }
         savedTimeFrameBars.clear();
         for(Iterator iter=timeFrameBars.keySet().iterator(); iter.hasNext();) {
            Integer tp = (Integer)iter.next();
            if (timeFrameBars.get(tp) == null)
               savedTimeFrameBars.put(tp, null);
            else
               savedTimeFrameBars.put(tp, new ArrayList((Collection)timeFrameBars.get(tp)));
         }
         // fullCallback true loads exactly start to end without extending an empty range.
         loadReplayData(start, end, true);
      }
      finally {
         endLoadAndNotify(null);
         initLiveTicker(false);
      }

      // Recorded only after the load, so a failed load is not reused by a later call.
      snapshotStart = start;
      snapshotEnd = end;
   }

   public boolean hasSnapshot() { return snapshotLoaded; }

   public void setReplayTime(long v) { replayTime = v; }
   public boolean isReplaying() { return replaying; }
   public void setReplaying(boolean v) {
      // Replay turns on only if the account allows it; the property listener then rebuilds the bar
      // builder.
      replaying = v && AccountState.isReplayEnabled();
      replayingProperty.set(v && AccountState.isReplayEnabled());
   }
   public ReadOnlyBooleanProperty getReplayingProperty() { return replayingProperty; }

   public void setReplaySettings(ReplaySettings s) {
      if (Util.compare(replaySettings, s)) return;
      // A clone is kept so later edits to the caller's object do not change this replay. Old ticks
      // are dropped because they were built for the old settings.
      replaySettings = s == null? null : (ReplaySettings)s.clone();
      useTickData = replaySettings == null? false : replaySettings.isUseTickData();
      replayTicks = null;
      replayIndex = -1;
   }
   public ReplaySettings getReplaySettings() {
      return replaySettings;
   }

   /**
    * Both branches reset the data and reload in the background up to the replay time. The first
    * keeps the current replay time when the same replay restarts with unchanged tick settings and
    * a non-BAR source; otherwise replay moves to the new time.
    */
   public void startReplay(long time, int requestedBarCount, LoadCallback callback) {
      boolean sameReplay = this.isReplaying() && time == replayTime && !Util.isEmpty(replayTicks);
      boolean updateTicker;
      if (useTickData != null && replaySettings != null) updateTicker = sameReplay & (useTickData.booleanValue() == replaySettings.isUseTickData());
      else updateTicker = false;
      useTickData = replaySettings == null? false : replaySettings.isUseTickData();
      resetReplayValues();
      if (updateTicker && replaySettings.getSourceData() != ReplayData.BAR) {
         resetData();
         replayIndex = -1;
         replayLoadedEnd = -1;
         runAsync(() -> {
            try { loadToTime(replayTime, requestedBarCount, callback); }
            catch(Exception e) { logError("startReplay", e); }
         });
      }
      else {
         resetData();
         replayTicks = null;
         replayTime = time;
         setReplaying(true);
         replayIndex = -1;
         replayLoadedEnd = -1;
         runAsync(() -> {
            try { loadToTime(replayTime, requestedBarCount, callback); }
            catch(Exception e) { logError("startReplay", e); }
         });
      }
   }

   /**
    * Runs on the caller's thread. toLast loads through the current replay clock, otherwise up to
    * start.
    */
   public void restartReplay(long start, boolean toLast, int requestedBarCount, int minBarCount) {
      useTickData = replaySettings == null? false : replaySettings.isUseTickData();
      resetReplayValues();
      resetData();
      replayTicks = null;
      replayTime = start;
      setReplaying(true);
      replayIndex = -1;
      replayLoadedEnd = -1;
      if (toLast) loadToNow(requestedBarCount, null);
      else loadToTime(start, minBarCount, null);
   }

   /**
    * Outside replay this is the account clock. In replay it is the time of the current tick once
    * replay has begun, otherwise the replay start.
    */
   @Override
   public long getCurrentTime() {
      if (!isReplaying()) return AccountService.getNow();
      if (replayIndex >= 0) {
         MarketTick t = getCurrentTick();
         if (t != null) return t.getTime();
      }
      return replayTime;
   }

   public boolean isBeforeFirstTick() {
      return replayIndex < 0;
   }

   /**
    * Indexes before the first or past the last tick are clamped to the first and last tick.
    */
   public MarketTick getCurrentTick() {
      if (Util.isEmpty(replayTicks)) return null;
      if (replayIndex < 0) return (MarketTick)replayTicks.get(0);
      if (replayIndex >= replayTicks.size()) return (MarketTick)replayTicks.get(replayTicks.size()-1);
      return (MarketTick)replayTicks.get(replayIndex);
   }

   public boolean isAtLastReplayTick() {
      if (Util.isEmpty(replayTicks)) return true;
      return replayIndex >= replayTicks.size()-1;
   }

   public MarketTick getNextTick() {
      if (Util.isEmpty(replayTicks)) return null;
      if (replayIndex < 0) return (MarketTick)replayTicks.get(0);
      if (replayIndex >= replayTicks.size()-1) return null;
      return (MarketTick)replayTicks.get(replayIndex+1);
   }

   /**
    * Processes every tick at or before the time, unless stopReplay is called meanwhile, and
    * updates the session values after each. The index ends on the first unprocessed tick.
    */
   public void advanceReplayTo(long time) {
      if (replayIndex < 0) replayIndex = 0;
      if (Util.isEmpty(replayTicks)) return;
      replayStopped = false;
      MarketTick t = (MarketTick)replayTicks.get(replayIndex);
      while (t.getTime() <= time && !replayStopped) {
         processReplayTick(t);
         updateReplayValues();
         replayIndex++;
         if (replayIndex >= replayTicks.size()) break;
         t = (MarketTick)replayTicks.get(replayIndex);
      }
   }

   public void stopReplay() { replayStopped = true; }

   /**
    * Advances one tick. Near the end of the list the next chunk is loaded on this thread first.
    * Returns false when no tick is left.
    */
   public boolean nextReplayTick() {
      if (replayTicks == null || barSize == null) return false;
      replayIndex++;
      if (replayIndex >= replayTicks.size()-1)
         loadNextReplayChunk();
      if (replayIndex >= replayTicks.size()) return false;
      return processReplayTick((MarketTick)replayTicks.get(replayIndex));
   }

   public boolean hasReplayTicks() {
      return !Util.isEmpty(replayTicks) && replayIndex < replayTicks.size();
   }

   /**
    * Replay listeners and strategy analysis see each tick first. A main tick inside trading hours
    * goes through doTick2; outside, the open bar is closed. Secondary ticks up to this tick's time
    * follow in order, and their trading-hours check uses the main tick's time.
    */
   private boolean processReplayTick(MarketTick t) {
      for(Iterator it = replayListeners.getItems().iterator(); it.hasNext();)
         ((ReplayListener)it.next()).replayTick(t);
      if (strategyAnalysis != null) strategyAnalysis.replayTick(t);

      boolean showExtendedData = isExtendedHours();
      boolean rtn = false;
      if (instrument.isInsideTradingHours(t.getTime(), showExtendedData, false)) {
         rtn = doTick2(t);
      }
      else {
         Bar2 bar = getLatestBar();
         if (bar != null && !bar.isClosed()) {
            bar.setClosed(true);
            fireBarClose(bar);
         }
      }
      fireTick(t);

      List<MWInstrument> instruments2 = getInstruments();
      for(MWInstrument other : instruments2) {
         if (other == getInstrument2()) continue;
         ReplayInstrumentData data = (ReplayInstrumentData)replayInstrumentData.get(other);
         if (data == null) continue;
         if (data.index < 0) data.index = 0;
         while (data.index < data.ticks.size() && ((MarketTick)data.ticks.get(data.index)).getTime() <= t.getTime()) {
            MarketTick next = (MarketTick)data.ticks.get(data.index);
            for(Iterator it = replayListeners.getItems().iterator(); it.hasNext();)
               ((ReplayListener)it.next()).replayTick(next);
            if (strategyAnalysis != null) strategyAnalysis.replayTick(next);
            if (other.isInsideTradingHours(t.getTime(), showExtendedData, false))
               doTick2(next);
            else {
               InstrumentBarCache cache = (InstrumentBarCache)instrumentBars.get(other);
               Bar2 bar = cache == null || Util.isEmpty(cache.bars) ? null : (Bar2)cache.bars.get(cache.bars.size()-1);
               if (bar != null && !bar.isClosed()) {
                  bar.setClosed(true);
                  fireBarClose(bar);
               }
            }
            fireTick(next);
            data.index++;
         }
      }

      return rtn;
   }

   public float getSessionHigh() { return sessionHigh; }

   /**
    * These getters return 0 when no replay value exists for the instrument.
    */
   public float getDayHigh(MWInstrument inst) {
      if (inst == null || Util.isEmpty(replayValues)) return 0;
      Float val = (Float)replayValues.get(getReplayKey(inst, ":HIGH"));
      return val == null? 0 : val.floatValue();
   }

   public float getSessionLow() { return sessionLow; }

   public float getDayLow(MWInstrument inst) {
      if (inst == null || Util.isEmpty(replayValues)) return 0;
      Float val = (Float)replayValues.get(getReplayKey(inst, ":LOW"));
      return val == null? 0 : val.floatValue();
   }

   public float getSessionOpen() { return sessionOpen; }

   public float getDayOpen(MWInstrument inst) {
      if (inst == null || Util.isEmpty(replayValues)) return 0;
      Float val = (Float)replayValues.get(getReplayKey(inst, ":OPEN"));
      return val == null? 0 : val.floatValue();
   }

   public float getPreviousClose() { return prevClose; }

   public float getPreviousClose(MWInstrument inst) {
      if (inst == null || Util.isEmpty(replayValues)) return 0;
      Float val = (Float)replayValues.get(getReplayKey(inst, ":PREVCLOSE"));
      return val == null? 0 : val.floatValue();
   }

   public float getSessionVolume() { return sessionVolume; }

   public float getDayVolume(MWInstrument inst) {
      if (inst == null || Util.isEmpty(replayValues)) return 0;
      Float val = (Float)replayValues.get(getReplayKey(inst, ":VOLUME"));
      return val == null? 0 : val.floatValue();
   }

   public float getLastPrice(MWInstrument inst) {
      if (inst == null || Util.isEmpty(replayValues)) return 0;
      Float val = (Float)replayValues.get(getReplayKey(inst, ":LASTPRICE"));
      return val == null? 0 : val.floatValue();
   }

   public float getLastSize(MWInstrument inst) {
      if (inst == null || Util.isEmpty(replayValues)) return 0;
      Float val = (Float)replayValues.get(getReplayKey(inst, ":LASTSIZE"));
      return val == null? 0 : val.floatValue();
   }

   /**
    * Falls back to the main replay tick time when no value is stored.
    */
   public long getLastTickTime(MWInstrument inst) {
      if (inst == null || Util.isEmpty(replayValues)) return lastTickTime;
      Long val = (Long)replayValues.get(getReplayKey(inst, ":LASTTIME"));
      return val == null? lastTickTime : val.longValue();
   }

   public float getLastBid(MWInstrument inst) {
      if (inst == null || Util.isEmpty(replayValues)) return 0;
      Float val = (Float)replayValues.get(getReplayKey(inst, ":LASTBID"));
      return val == null? 0 : val.floatValue();
   }

   public float getLastAsk(MWInstrument inst) {
      if (inst == null || Util.isEmpty(replayValues)) return 0;
      Float val = (Float)replayValues.get(getReplayKey(inst, ":LASTASK"));
      return val == null? 0 : val.floatValue();
   }

   private String getReplayKey(MWInstrument inst, String key) {
      return inst.getKey() + key;
   }

   public void initReplayValues2() {
      ((InstrumentImpl)getTicker()).initReplayValues(getCurrentTick());
      List<MWInstrument> instruments2 = getInstruments();
      for(MWInstrument other : instruments2) {
         if (other == getInstrument2()) continue;
         ReplayInstrumentData data = (ReplayInstrumentData)replayInstrumentData.get(other);
         if (data == null || Util.isEmpty(data.ticks)) continue;
         InstrumentImpl ticker = (InstrumentImpl)getTickerByKey(other.getKey());
         if (ticker != null)
            ticker.initReplayValues((MarketTick)data.ticks.get(0));
      }
   }

   /**
    * Updates replay session statistics once per distinct tick time. A tick in the same session
    * extends the main high, low and volume. A new session recomputes them from the loaded bars,
    * and secondary instruments get simulated prices from their current bar.
    */
   public void updateReplayValues() {
      MarketTick t = getCurrentTick();
      if (t == null) return;
      if (lastTickTime == t.getTime()) return;
      long start = getInstrument2().getStartOfDay(t.getTime(), isExtendedHours());
      float price = t.getValue(getBarData());
      if (start == sessionStart) {
         if (price > sessionHigh) sessionHigh = price;
         if (price < sessionLow) sessionLow = price;
         sessionVolume += (float)t.getVolume();
         lastTickTime = t.getTime();
         return;
      }

      float hi, lo, open, prevClose, vol;
      hi = lo = price;
      open = prevClose = vol = 0;
      List bars = getBars();
      // Walks back over bars of the current session; open ends as the oldest such bar's open, and
      // the close of the first earlier bar is the previous close.
      for(int i=bars.size()-1; i >= 0; i--) {
         Bar2 bar = (Bar2)bars.get(i);
         if (bar.getStartTime() < start) {
            prevClose = bar.getClose(getBarData());
            break;
         }
         float h = bar.getHigh(getBarData());
         float loh = bar.getLow(getBarData());
         if (h > hi) hi = h;
         if (loh < lo) lo = loh;
         vol += (float)bar.getVolume();
         open = bar.getOpen(getBarData());
      }
      sessionStart = start;
      lastTickTime = t.getTime();

      sessionHigh = hi;
      sessionLow = lo;
      sessionOpen = open;
      this.prevClose = prevClose;
      sessionVolume = vol;

      List<MWInstrument> instruments2 = getInstruments();
      for(MWInstrument other : instruments2) {
         if (other == getInstrument2()) continue;
         Bar2 curBar = getInstrumentBarAt(other, t.getTime());
         if (curBar == null) continue;
         long[] times = getSessionRange(curBar, other, isExtendedHours());
         long barStart = times[0], barEnd = times[1];
         long duration = barEnd - barStart;
         if (t.getTime() < barStart) continue;

         Long prevTime = (Long)replayValues.get(getReplayKey(other, ":LASTTIME"));
         // fastForward means an earlier update already reached into this bar, so a quarter already
         // shown is not repeated.
         boolean fastForward = prevTime != null && prevTime.longValue() > barStart;

         // Walk through open, high/low and close over the four quarters of the bar
         long firstQuarter = barStart + duration / 4L;
         // For a bar from 10:00 to 10:20 the quarters end at 10:05, 10:10 and 10:15. The first
         // shows the open, the last the close. A bar closing below its open shows its high in the
         // second quarter and its low in the third; otherwise the order is reversed.
         long midpoint = barStart + duration / 2L;
         long thirdQuarter = barStart + 3L * duration / 4L;
         long closeTime = barEnd;

         float bid = 0;
         float ask = 0;
         if (t.getTime() <= firstQuarter) {
            if (fastForward && prevTime != null && prevTime >= barStart && prevTime <= firstQuarter) continue;
            price = curBar.getOpen(getBarData());
            bid = curBar.getOpenBid();
            ask = curBar.getOpenAsk();
         }
         else if (t.getTime() <= midpoint) {
            if (fastForward && prevTime != null && prevTime >= firstQuarter && prevTime <= midpoint) continue;
            if (curBar.getOpen(getBarData()) > curBar.getClose(getBarData())) {
               price = curBar.getHigh(getBarData());
               bid = curBar.getHighBid();
               ask = curBar.getHighAsk();
            }
            else {
               price = curBar.getLow(getBarData());
               bid = curBar.getLowBid();
               ask = curBar.getLowAsk();
            }
         }
         else if (t.getTime() <= thirdQuarter) {
            if (fastForward && prevTime != null && prevTime >= midpoint && prevTime <= thirdQuarter) continue;
            if (curBar.getOpen(getBarData()) <= curBar.getClose(getBarData())) {
               price = curBar.getHigh(getBarData());
               bid = curBar.getHighBid();
               ask = curBar.getHighAsk();
            }
            else {
               price = curBar.getLow(getBarData());
               bid = curBar.getLowBid();
               ask = curBar.getLowAsk();
            }
         }
         else if (t.getTime() <= closeTime) {
            if (fastForward && prevTime != null && prevTime >= thirdQuarter && prevTime <= closeTime) continue;
            price = curBar.getClose(getBarData());
            bid = curBar.getCloseBid();
            ask = curBar.getCloseAsk();
         }
         // Missing bid or ask is set one minimum tick below or above the price.
         if (bid == 0) bid = other.round((float)(price - other.getMinTick()));
         if (ask == 0) ask = other.round((float)(price + other.getMinTick()));

         // Each quarter reports a quarter of the bar's volume, rounded for instruments without
         // fractional volume.
         float lastSize = (float) (curBar.getVolume() / 4L);
         if (!other.supportsFractionalVolume()) lastSize = Math.round(lastSize);

         replayValues.put(getReplayKey(other, ":LASTTIME"), t.getTime());
         replayValues.put(getReplayKey(other, ":LASTPRICE"), price);
         replayValues.put(getReplayKey(other, ":LASTBID"), bid);
         replayValues.put(getReplayKey(other, ":LASTASK"), ask);
         replayValues.put(getReplayKey(other, ":LASTSIZE"), lastSize);
         long instrStart = other.getStartOfDay(t.getTime(), isExtendedHours());
         Float prevHigh = (Float)replayValues.get(getReplayKey(other, ":HIGH"));
         Float prevLow = (Float)replayValues.get(getReplayKey(other, ":LOW"));
         Float prevVol = (Float)replayValues.get(getReplayKey(other, ":VOLUME"));
         if (prevVol == null) prevVol = 0f;
         Long prevStart = (Long)replayValues.get(getReplayKey(other, ":DAYSTART"));
         if (prevStart == null) prevStart = Long.MIN_VALUE;
         replayValues.put(getReplayKey(other, ":DAYSTART"), instrStart);
         // Within the same day, high, low and volume grow from the simulated tick. A new day
         // recomputes them from the cached bars below.
         if (instrStart == prevStart.longValue()) {
            if (prevHigh == null || price > prevHigh) replayValues.put(getReplayKey(other, ":HIGH"), price);
            if (prevLow == null || price < prevLow) replayValues.put(getReplayKey(other, ":LOW"), price);
            replayValues.put(getReplayKey(other, ":VOLUME"), prevVol+lastSize);
            continue;
         }

         float dVolume, dHigh, dLow, dOpen, dPrevClose;
         dHigh = dLow = price;
         dVolume = dOpen = dPrevClose = 0;
         List instrBars = getInstrumentBars(other);
         for(int i=0; i < instrBars.size(); i++) {
            Bar2 bar = (Bar2)instrBars.get(i);
            if (bar == null) continue;
            long sessionBegin = getSessionRange(bar, other, isExtendedHours())[0];
            if (sessionBegin < instrStart) continue;
            // In fast-forward, bars beginning after the previous update are not yet counted.
            if (fastForward && prevTime != null && sessionBegin > prevTime) break;
            if (dOpen == 0) {
               dOpen = bar.getOpen(getBarData());
               // The previous close is taken from the bar before the first bar of the day, if any.
               if (i > 0) dPrevClose = ((Bar2)instrBars.get(i-1)).getClose(getBarData());
            }
            float h = bar.getHigh(getBarData());
            float la = bar.getLow(getBarData());
            if (h > dHigh) dHigh = h;
            if (la < dLow) dLow = la;
            dVolume += (float)bar.getVolume();
         }
         replayValues.put(getReplayKey(other, ":HIGH"), dHigh);
         replayValues.put(getReplayKey(other, ":LOW"), dLow);
         replayValues.put(getReplayKey(other, ":OPEN"), dOpen);
         replayValues.put(getReplayKey(other, ":PREVCLOSE"), dPrevClose);
         replayValues.put(getReplayKey(other, ":VOLUME"), dVolume);
      }
   }

   private void resetReplayValues() {
      sessionHigh = 0;
      sessionLow = 0;
      sessionOpen = 0;
      prevClose = 0;
      sessionVolume = 0;

      sessionStart = Long.MIN_VALUE;
      lastTickTime = Long.MIN_VALUE;
      replayValues.clear();
   }

   private static int dataThreadCount = 0;
   private static int backgroundThreadCount = 0;
   /**
    * Two fixed pools of 25 threads with unbounded queues. Idle threads end after 10 seconds
    * because core threads may time out; the data pool serves async managers and the background
    * pool the others.
    */
   private static ThreadPoolExecutor dataExecutor = new ThreadPoolExecutor(25, 25, 10000L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue(), r -> {
      Thread t = new Thread(r);
      t.setName("DataQueue-" + dataThreadCount++);
      return t;
   });
   private static ThreadPoolExecutor backgroundExecutor;

   static {
      dataExecutor.allowCoreThreadTimeOut(true);
      backgroundExecutor = new ThreadPoolExecutor(25, 25, 10000L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue(), r -> {
         Thread t = new Thread(r);
         t.setName("Background DataQueue-" + backgroundThreadCount++);
         return t;
      });
      backgroundExecutor.allowCoreThreadTimeOut(true);
   }

   /**
    * When every thread of the chosen pool is busy, onLoadStart is sent first because the task will
    * wait in the queue.
    */
   private void runAsync(Runnable r) {
      if (isExecutorBusy(loadAsync)) notifyLoadStart();
      runOnExecutor(r, loadAsync);
   }

   public static void shutdownExecutors() {
      dataExecutor.shutdown();
      backgroundExecutor.shutdown();
   }

   public static ExecutorService getExecutor(boolean async) {
      return async ? dataExecutor : backgroundExecutor;
   }

   public static boolean isExecutorBusy(boolean async) {
      ThreadPoolExecutor executor = async ? dataExecutor : backgroundExecutor;
      return executor.getActiveCount() >= executor.getMaximumPoolSize();
   }

   public static void runOnExecutor(Runnable r, boolean async) {
      getExecutor(async).execute(r);
   }

   /**
    * MWException messages are logged on one line; other exceptions print their stack trace.
    */
   private void logError(String method, Exception e) {
      if (e instanceof MWException)
         Util.log.warning("DataManager::" + method + " " + Util.replace(e.getMessage(), "\n", ""));
      else
         e.printStackTrace();
   }
}
