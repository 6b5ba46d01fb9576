/*
 * Draws one text label on a chart whose content depends on its configured label type: quote
 * fields, last-bar close or change, bar countdown, date, account figures, position or P&L, an
 * average range over recent bars, values of the bar under the cursor, or buy/sell buttons that
 * place orders. Cursor, bar, ticker, account, position and P&L events all lead to updateLabelText,
 * which rebuilds the text through getText and reports whether it changed, so callers repaint only
 * then. Quote, bar and P&L repaints go through Scheduler and share the updating flag, so a new
 * request is dropped while one is pending. destroy detaches the listeners and nulls context and
 * settings, and the null checks elsewhere then make later calls return early.
 */
package com.melsanex.platform.ui.draw.component.graph;

import com.melsanex.common.Enums.DayOfWeek;
import com.melsanex.common.Enums.Text.Outline;
import com.melsanex.common.Scheduler;
import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.GlobalSettings;
import com.melsanex.platform.common.ThemeManager;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.Position;
import com.melsanex.platform.databean.Positions;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.service.AccountService;
import com.melsanex.platform.ui.component.ComponentRegistry;
import com.melsanex.platform.ui.draw.BarUpdateListener;
import com.melsanex.platform.ui.draw.CursorListener;
import com.melsanex.platform.ui.draw.DataManager;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.LabelPainter;
import com.melsanex.platform.ui.draw.PaintContext;

import app.drawing.ChartLabelSettings;
import app.trading.OrderDialog;
import chart.ChartContext;
import ch.BarLocator;
import defaults.AppDefaults;
import base.DataBean;
import bars.Bar;
import bars.IntradayBar;
import positions.PlUpdateListener;
import positions.PositionListener;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.beans.value.ChangeListener;

public class TableColumn2 extends GraphComponent implements CursorListener, BarUpdateListener, PropertyChangeListener, PositionListener
{
  /**
   * Holds the text, colors, outline and font, and does the actual layout and drawing; paint and
   * hitTest both delegate to it.
   */
  private LabelPainter label;
  /**
   * Text last computed for cursor-driven label types; getText returns it as is for those types,
   * because their value depends on the pointer position and not on the ticker.
   */
  private String lastText = "";
  private ChartLabelSettings settings;
  /**
   * Busy flag shared by plListener and scheduleRepaint; while it is set, further refresh requests
   * from either source are dropped, and the scheduled task clears it in a finally block so an
   * exception cannot leave it stuck.
   */
  private boolean updating = false;
  /**
   * Start of the last throttling bucket in which a quote update was let through; starting at 0
   * lets the first quote pass.
   */
  private long lastQuoteTime = 0;
  private ChartContext context;

  private ChangeListener<MWInstrument> instrumentListener = (obs, oldV, newV) -> updatePLListener();
  /**
   * When the chart switches tickers, the old ticker stops notifying this label and the new one is
   * bound to the property this label type shows.
   */
  private ChangeListener<Ticker> tickerListener = (obs, oldV, newV) -> {
    var oldT = oldV;
    var newT = newV;
    if (oldT != null) oldT.removePropertyChangeListener(this);
    if (newT != null) bindPropertySource(newT);
  };
  /**
   * Receives P&L changes for the instrument and account it was registered with in
   * updatePLListener, and refreshes the text off the calling thread.
   */
  private PlUpdateListener plListener = (inst, acct, pl) -> {
    if (updating) return;
    updating = true;
    Scheduler.execute(() -> {
      try {
        if (updateLabelText()) repaint(getBounds());
      } finally {
        updating = false;
      }
    });
  };

  /**
   * On an account change the P&L registration is re-keyed first; property binding moves to the new
   * account only for the account-valued label types, because the other types read nothing from the
   * account bean.
   */
  private ChangeListener<Account> accountListener = (obs, oldV, newV) -> {
    var oldA = oldV;
    var newA = newV;

    updatePLListener();
    if (Util.in(settings.getType(), Enums.ChartLabel.ACCOUNT_BALANCE, Enums.ChartLabel.ACCOUNT_UPL, Enums.ChartLabel.ACCOUNT_SESSION_PL)) {
      if (oldA != null) oldA.removePropertyChangeListener(this);
      if (newA != null) bindPropertySource(newA);
    }
  };
  /**
   * SimpleDateFormat is not thread-safe and these instances are static and shared, so getText
   * synchronizes on each one while formatting.
   */
  private static SimpleDateFormat timeFormat = new SimpleDateFormat("H:mm:ss"), minuteFormat = new SimpleDateFormat("mm:ss");

  /**
   * Settings are applied before any listener is added, because bindPropertySource and the
   * listeners read settings.getType(). The listeners added here depend on the label type: the
   * cursor listener only for cursor types, the bar listener only for the two last-close types, and
   * the instrument listener only for PNL and POSITION.
   */
  public TableColumn2(ChartContext context, ChartLabelSettings settings)
  {
    super(context);
    this.context = context;
    this.settings = settings;
    label = new LabelPainter();
    applySettings(settings);

    if (settings.getType().isCursor())
      context.addCursorListener(this);
    if (settings.getType().isPosition())
      Positions.addListener(this);
    context.tickerProperty().addListener(tickerListener);
    context.accountProperty().addListener(accountListener);
    bindPropertySource(context.getTicker());
    if (context.getAccount() != null)
      bindPropertySource(context.getAccount());

    updatePLListener();

    if (Util.in(settings.getType(), Enums.ChartLabel.LAST_BAR_CLOSE, Enums.ChartLabel.LAST_BAR_CLOSE_DIFF))
      context.addBarListener(this);

    if (Util.in(settings.getType(), Enums.ChartLabel.PNL, Enums.ChartLabel.POSITION))
      context.getChart().instrumentProperty().addListener(instrumentListener);
  }

  public boolean isButton()
  {
    return settings.getType().isButton();
  }

  /**
   * Reapplies colors, stroke, insets, outline and font to the label painter and then recomputes
   * the text. Button labels get 8 pixels of horizontal inset instead of 2. A null fill color
   * leaves the label unfilled.
   */
  public void applySettings(ChartLabelSettings settings)
  {
    this.settings = settings;
    label.setFillColor((settings.isFill()) ? settings.getFillColor() : null);
    label.setBorderColor(settings.getBorderColor());
    label.setStroke(settings.getStroke());
    if (settings.getType().isButton())
      label.setInsets(1, 8, 1, 8);
    else
      label.setInsets(1, 2, 1, 2);

    if (settings.isUseDefaultTextColor())
      label.setTextColor(context.getColors().CHART_LABEL_TEXT);
    else
      label.setTextColor(settings.getTextColor());

    // NONE turns off both border and background; the two outline shapes turn both on.
    switch (settings.getOutline()) {
    case NONE:
      label.setDrawBorder(false);
      label.setDrawBackground(false);
      label.setOutline((Outline) null);
      break;
    case RECTANGLE:
      label.setOutline(Outline.RECTANGLE);
      label.setDrawBorder(true);
      label.setDrawBackground(true);
      break;
    case ROUNDED:
      label.setOutline(Outline.ROUNDED);
      label.setDrawBorder(true);
      label.setDrawBackground(true);
      break;
    }
    label.setFont((settings.isUseDefaultFont()) ? AppDefaults.getDefaultFont() : settings.getFont());

    updateLabelText();
    // Only countdown, date and date-time labels are registered with ComponentRegistry here;
    // destroy and release unregister them.
    if (Util.in(settings.getType(), Enums.ChartLabel.BAR_COUNT_DOWN, Enums.ChartLabel.DATE, Enums.ChartLabel.DATE_TIME))
      ComponentRegistry.register(this);
  }
  
  public ChartLabelSettings getSettings()
  {
    return settings;
  }

  /**
   * Picks the account in this order: the context's account when the chart is account-linked, then
   * the account named in the settings, then the context's account property, then the default
   * account for the chart's instrument.
   */
  private Account getAccount()
  {
    var settings = this.settings;

    if (context != null && context.isAccountLinked()) return context.getAccount();
    if (settings != null && !Util.isEmpty(settings.getAccountId())) {
      return AccountService.getAccount(settings.getAccountId());
    }
    if (context == null) return null;
    var a = (Account) context.accountProperty().get();
    return (a == null) ? AccountService.getDefaultAccount(context.getInstrument()) : a;
  }

  private String getAccountId()
  {
    var a = getAccount();
    return (a == null) ? null : a.getAccountID();
  }

  /** Get the current label text */
  public String getText()
  {
    var settings = this.settings;
    if (settings == null) return "";

    var labelType = settings.getType();
    var context = this.context;
    var tick = getTicker();
    if (tick == null || context == null) return settings.getPrefix();
    var bds = context.getBarDataSource();
    if (bds == null) return settings.getPrefix();
    if (labelType.isCursor()) return lastText;

    var barSize = bds.getBarSize();
    var instrument = tick.getInstrument();
    var accountId = "";
    if (labelType == Enums.ChartLabel.PNL) return settings.getPrefix() + ThemeManager.formatNumber(getValue());
    // The account name is shown only when an id exists and more than one account is known. A
    // missing instrument shows "0" and a flat position shows "N/A". Otherwise the text is the
    // formatted quantity, plus "@" and the formatted average price when that price is positive.
    if (labelType == Enums.ChartLabel.POSITION) {
      var id = getAccountId();
      var account = AccountService.getAccount(id);
      accountId = (account == null) ? id : account.toString();
      var accounts = AccountService.getAccounts();
      if (Util.isEmpty(id) || Util.isEmpty(accounts) || accounts.size() == 1) accountId = "";

      var text = this.settings.getPrefix();
      if (!Util.isEmpty(accountId)) {
        text += accountId + " ";
      }
      var inst = getInstrument();
      if (inst == null) return text + "0";
      float qty = Positions.getPosition(inst, account);
      if (qty == 0) return text + "N/A";
      var price = Positions.getAvgPrice(inst, account);
      if (price > 0) {
        return text + ThemeManager.formatNumber(qty) + "@" + inst.formatValue(price);
      }
      return text + ThemeManager.formatNumber(qty);
    }
    var dm = this.context.getDataManager();
    var bd = bds.getBarData();
    var bt = bds.getBarType();
    long time = bds.getCurrentTime();
    switch (settings.getType()) {
      // Appends the close of the last bar and, when there is a previous bar, its percent change
      // from that bar. For example, closes of 101 and 100 give a diff of 1 and a pct of 0.01,
      // which passes the threshold, so the percent is appended; a change within ±0.00001 is left
      // off.
      case LAST_BAR_CLOSE: {
        String text = settings.getPrefix();
        var bar = context.getLastBar();
        if (bar == null) return text;
        var last = bar.getPrevious();
        if (!Util.isEmpty(text)) text += " ";
        text += instrument.formatValue(bar.getClose(bd, bt));
        if (last != null) {
          var diff = bar.getClose(bd, bt) - last.getClose(bd, bt);
          var pct = (float) (diff / last.getClose(bd, bt));
          if (pct > .00001 || pct < -.00001) text += " (" + Util.formatPercent(pct, 2) + ")";
        }
        return text;
      }
      // Same as LAST_BAR_CLOSE, except that the change is shown as an absolute price difference
      // formatted by the instrument, and it is omitted when it lies within ±0.000001.
      case LAST_BAR_CLOSE_DIFF: {
        String text = settings.getPrefix();
        var bar = context.getLastBar();
        if (bar == null) return text;
        var last = bar.getPrevious();
        if (!Util.isEmpty(text)) text += " ";
        text += instrument.formatValue(bar.getClose(bd, bt));
        if (last != null) {
          var diff = bar.getClose(bd, bt) - last.getClose(bd, bt);
          if (diff > .000001 || diff < -.000001) text += " (" + instrument.formatValue(diff) + ")";
        }
        return text;
      }
      // Intraday and non-fixed bar sizes show date and time. Fixed non-intraday bars show only a
      // date, computed from the bar start after an offset: when Monday's first regular session
      // start is negative, that negative value is subtracted; with trading hours otherwise 8 hours
      // are added; without trading hours 10 hours are added.
      case LAST_BAR_TIME: {
        String text = settings.getPrefix();
        var bar = context.getLastBar();
        if (bar == null) return text;
        if (!Util.isEmpty(text)) text += " ";
        if (barSize.isFixedSize() && !barSize.isIntraday()) {
          long start = bar.getStartTime(), t;
          var ti = instrument.getTradingHours();
          if (ti != null) {
            var dh = ti.getRegularHours(DayOfWeek.MON);
            if (dh != null && dh.getStartTime1() < 0) t = start - dh.getStartTime1();
            else t = start + 8 * 3600000L;
          } else t = start + 10 * 3600000L;
          return text + ThemeManager.formatDate(t, bds.getTimeZone());
        }
        return text + ThemeManager.formatDateTime(bar.getStartTime(), bds.getTimeZone());
      }
      case DATE:
        return settings.getPrefix() + ThemeManager.formatDate(time, bds.getTimeZone());
      case DATE_TIME:
        return settings.getPrefix() + Util.formatMMDDYYYYHHMMSS(time, bds.getTimeZone());
      // Count-based bars show the trades left and volume-based bars the volume left, both clamped
      // at 0. Time-based bars show the time to bar end, or to the instrument's end of day for day
      // bars that have trading hours.
      case BAR_COUNT_DOWN:
        Bar b = context.getCurrentBar();
        if (b == null) return settings.getPrefix();
        if (b.isCountBased()) { // Count-based bar
          var bar = (IntradayBar) b;
          int t = bar.getBarSize().getInterval() - bar.getCount();
          if (t < 0) t = 0;
          return settings.getPrefix() + " " + ThemeManager.formatInteger(t);
        }
        if (b.isVolumeBased()) { // Volume-based bar
          int t = barSize.getInterval() - (int) b.getVolume();
          if (t < 0) t = 0;
          return settings.getPrefix() + " " + ThemeManager.formatInteger(t);
        }
        if (b.isComplete()) return settings.getPrefix() + " 00:00";
        long defEndTime = b.getEndTime();
        if (barSize.getIntervalMinutes() == 1440 && instrument.getTradingHours() != null)  // 1440 = day bar
          defEndTime = instrument.getEndOfDay((b.getStartTime() + b.getEndTime()) / 2, !bds.isExtendedData());
        if (time < b.getStartTime()) time = b.getStartTime();
        // Adding 500 before the integer division rounds to the nearest second: 61499 ms left gives
        // (500 + 61499) / 1000 = 61, that is 61000 ms.
        long remaining = ((500 + defEndTime - time) / 1000) * 1000; // Round to the nearest second
        if (time >= defEndTime) return settings.getPrefix() + " 00:00";
        // The remaining time is added to today's midnight so the date formatter prints a duration,
        // for example 61000 ms as "01:01". From one hour up, the H:mm:ss format is used so the
        // hours are not lost.
        long display = Util.getTodayMidnight() + remaining;
        if (remaining >= 3600000L) {
          synchronized (timeFormat) {
            return this.settings.getPrefix() + " " + timeFormat.format(new Date(display));
          }
        }
        synchronized (minuteFormat) {
          return this.settings.getPrefix() + " " + minuteFormat.format(new Date(display));
        }
      case EXT_DATA:
        return settings.getPrefix() + ((bds.isExtendedData()) ? "EXT" : "RTH");
      case ACCOUNT:
        return settings.getPrefix() + Util.toString(AccountService.getAccount(getAccountId()));
      case ACCOUNT_BALANCE:
      case ACCOUNT_SESSION_PL:
      case ACCOUNT_UPL:
        return settings.getPrefix() + Util.formatDouble(getValue(), 2);
      case ATR:
        // The ATR value gets one more decimal place than the instrument's minimum tick has.
        return this.settings.getPrefix() + "(" + settings.getPeriod() + "): " + Util.formatDouble(averageRange(dm, this.settings.getPeriod()), Util.getPlaces(instrument.getMinTick()) + 1);
      default:
        // Any other type shows the ticker property named by the type, formatted by the ticker, or
        // only the prefix when the type names no property.
        var prop = settings.getType().getPropertyName();
        if (!Util.isEmpty(prop)) return settings.getPrefix() + tick.format(prop);
        return settings.getPrefix();
    }
  }

  /**
   * Averages the true range over up to period bars, going back from the newest. Each bar's range
   * is the largest of high−low, previous close−low and high−previous close, each one rounded by
   * the instrument. For example, high 10, low 8 and previous close 11 give 2, 3 and −1, so the
   * range is 3.
   */
  private double averageRange(DataManager dm, int period)
  {
    var bars = dm.getBars();
    if (Util.isEmpty(bars)) return 0;
    double sum = 0;
    int count = 0;
    var inst = dm.getInstrument2();

    // The loop stops at index 1 because each bar needs the bar before it, so the oldest bar is
    // never measured itself.
    for (var i = bars.size() - 1; i > 0; i--) {
      var b = (Bar) bars.get(i);
      // Incomplete bars are skipped before period is decremented, so they do not use up the
      // period. Bars with a non-numeric range do use it up but are not counted in the average.
      if (!b.isComplete()) continue;
      double diff = inst.round((double) (b.getHigh(dm.getBarData(), dm.getBarType()) - b.getLow(dm.getBarData(), dm.getBarType())));
      var b1 = (Bar) bars.get(i - 1);
      double diff2 = inst.round((double) (b1.getClose(dm.getBarData(), dm.getBarType()) - b.getLow(dm.getBarData(), dm.getBarType())));
      if (diff2 > diff) diff = diff2;
      diff2 = inst.round((double) (b.getHigh(dm.getBarData(), dm.getBarType()) - b1.getClose(dm.getBarData(), dm.getBarType())));
      if (diff2 > diff) diff = diff2;
      if (Util.isValidNumber(diff)) {
        sum += diff;
        count++;
      }
      period--;
      if (period <= 0) break;
    }
    if (count == 0) return 0;
    return sum / count;
  }

  @Override
  public void updateCursorText(DrawableArea area, PaintContext ctx, Point2D pt)
  {
    var graph = (Graph) area;
    var settings = this.settings;
    if (graph == null || settings == null) return;
    var hr = graph.locate(pt);
    if (hr == null) return;
    var text = settings.getPrefix();
    if (!Util.isEmpty(text)) text += " ";
    var prevb = getBounds();
    if (prevb == null) return;

    // The cursor price comes from the hit location, not from a bar
    if (settings.getType() == Enums.ChartLabel.CURSOR_PRICE) {
      lastText = text + graph.getInstrument().round(hr.getPrice(graph));
      if (updateLabelText()) repaintAll();
      return;
    }

    var context = this.context;
    if (context == null) return;
    // Takes the bar snapshot from the paint context when it already is one, from a BarLocator by x
    // and y, or else from the graph by x only.
    AlertSnapshot sn = null;
    if (ctx instanceof AlertSnapshot as) {
      sn = as;
    } else if (ctx instanceof BarLocator bl) {
      sn = bl.getSnapshot(pt.getX(), pt.getY());
    } else {
      sn = graph.getSnapshot((int) pt.getX());
    }
    Bar b = (sn == null) ? null : sn.getBar();
    var inst = (sn == null) ? context.getInstrument() : sn.getInstrument();
    var bd = context.getBarDataSource().getBarData();
    var bt = context.getBarDataSource().getBarType();
    // When no bar lies under the cursor, the OHLC and volume types show a formatted zero.
    switch (settings.getType()) {
      case CURSOR_HIGH:
        if (b != null) text += inst.formatValue(b.getHigh(bd, bt));
        else text += inst.formatValue(0f);
        break;
      case CURSOR_LOW:
        if (b != null) text += inst.formatValue(b.getLow(bd, bt));
        else text += inst.formatValue(0f);
        break;
      case CURSOR_OPEN:
        if (b != null) text += inst.formatValue(b.getOpen(bd, bt));
        else text += inst.formatValue(0f);
        break;
      case CURSOR_CLOSE:
        if (b != null) text += inst.formatValue(b.getClose(bd, bt));
        else text += inst.formatValue(0f);
        break;
      case CURSOR_VOLUME:
        if (b != null) text += ThemeManager.formatInteger(b.getVolume());
        else text += ThemeManager.formatInteger(0L);
        break;
      case CURSOR_TIME:
        // CURSOR_TIME replaces text instead of appending to it, so this type shows no prefix.
        if (b != null) text = formatBarTime(b);
        else if (graph.getBarSource() != null && !graph.getBarSource().getBarSize().isIntraday()) text = ThemeManager.formatDate(hr.getTime() + 10 * 3600000L, null);
        else text = ThemeManager.formatDateTime(hr.getTime(), graph.getBarDataSource().getTimeZone());
        break;
    }
    lastText = text;
    if (updateLabelText()) {
      var r = prevb.union(getBounds());
      r.width += 400;
      repaint(r);
    }
  }

  private String formatBarTime(Bar bar)
  {
    if (bar == null) return "";
    var context = this.context;
    if (context == null) return "";
    if (bar.getBarSize().isIntraday()) return ThemeManager.formatDateTime(bar.getStartTime(), context.getBarDataSource().getTimeZone());
    var ti = context.getInstrument().getTradingHours();
    if (ti != null) {
      var dh = ti.getRegularHours(DayOfWeek.MON);
      if (dh != null && dh.getStartTime1() < 0) return ThemeManager.formatDate(bar.getStartTime() - dh.getStartTime1(), ti.getTimeZone());
      return ThemeManager.formatDate(bar.getStartTime() + 8 * 3600000L, ti.getTimeZone());
    }
    return ThemeManager.formatDate(bar.getStartTime() + 10 * 3600000L, context.getBarDataSource().getTimeZone());
  }

  @Override
  public void propertyChange(PropertyChangeEvent e)
  {
    var prop = e.getPropertyName();
    if (Util.in(prop, "bidPrice", "bidSize", "askPrice", "askSize", "lastPrice", "lastSize", "dayVolume")) {
      var ticker = (Ticker) e.getSource();
      long interval = GlobalSettings.getUiUpdateInterval();
      // Quote updates are throttled: the update time is floored to a multiple of the interval from
      // GlobalSettings.getUiUpdateInterval(), and an update is dropped if an earlier one already fell in
      // the same bucket. With an interval of 250, updates at 1100 and 1234 both floor to 1000, so
      // only the first one repaints.
      long t = ticker.getLastUpdate(prop) / interval * interval;
      if (lastQuoteTime > t - interval) return;
      lastQuoteTime = t;
    }
    scheduleRepaint();
  }

  @Override
  public void onBarUpdate(Bar bar)
  {
    scheduleRepaint();
  }

  /**
   * Recomputes the text on the Scheduler and repaints only when the text changed and the chart is
   * showing. Requests are dropped after destroy and while another refresh is pending.
   */
  private void scheduleRepaint()
  {
    if (destroyed || updating) return;
    updating = true;
    Scheduler.execute(() -> {
      try {
        if (!updateLabelText()) return;
        var prevb = getBounds();
        var context = this.context;
        if (context == null) return;
        if (prevb != null && context.isShowing()) repaint(prevb.union(getBounds()));
      } finally {
        updating = false;
      }
    });
  }

  /**
   * Synchronous refresh used for position events: recomputes on the calling thread and repaints
   * the whole component when the text changed.
   */
  public void refresh()
  {
    if (settings == null || label == null || context == null) return;
    if (!this.updateLabelText()) return;
    repaintAll();
  }
  
  @Override
  public synchronized void destroy()
  {
    super.destroy();
    var context = this.context;
    if (context != null) {
      context.removeCursorListener(this);
      context.tickerProperty().removeListener(tickerListener);
      context.accountProperty().removeListener(accountListener);
      if (context.getTicker() != null) context.getTicker().removePropertyChangeListener(this);
      if (context.getAccount() != null) context.getAccount().removePropertyChangeListener(this);
      context.removeBarListener(this);
      var chart = context.getChart();
      if (chart != null && chart.instrumentProperty() != null) chart.instrumentProperty().removeListener(instrumentListener);
    }
    Positions.removePLListener(plListener);
    Positions.removeListener(this);
    ComponentRegistry.unregister(this);
    this.context = null;
    settings = null;
  }

  /**
   * Numeric value behind the label, used by the PNL and account texts and by the up/down coloring.
   * It returns 0 when there is no settings, ticker, context or bar data source.
   */
  private double getValue()
  {
    var settings = this.settings;
    if (settings == null) return 0;
    var tick = getTicker();
    var context = this.context;
    if (tick == null || context == null) return 0;
    var bds = context.getBarDataSource();
    if (bds == null) return 0;
    var bd = bds.getBarData();
    var bt = bds.getBarType();

    switch (settings.getType()) {
      case LAST_BAR_CLOSE_DIFF: {
        var bar = context.getLastBar();
        if (bar == null) return 0;
        var last = bar.getPrevious();
        if (last != null) return bar.getClose(bd, bt) - last.getClose(bd, bt);
        return 0;
      }
      case ACCOUNT_BALANCE: {
        if (context.getAccount() == null) return 0;
        double d = context.getAccount().getBalance();
        // A balance of exactly 0 falls back to the cash balance.
        if (d == 0) d = context.getAccount().getCashBalance();
        return d;
      }
      case ACCOUNT_SESSION_PL:
        if (context.getAccount() == null) return 0;
        return context.getAccount().getSessionPL();
      case ACCOUNT_UPL:
        if (context.getAccount() == null) return 0;
        return context.getAccount().getUnrealizedPL();
      case PNL:
        return Positions.getPL(getInstrument(), context.getAccount());
      default:
        var prop = settings.getType().getPropertyName();
        if (!Util.isEmpty(prop)) {
          var d = tick.getDouble(prop);
          if (d != null) return d;
        }
        return 0;
    }
  }

  /**
   * Returns true only when the text actually changed, so callers can skip repainting. A change in
   * text length, or an empty previous text, makes the label lay out again, resizes the component
   * with one pixel of margin on each side, and asks the context to relayout after the color is
   * set.
   */
  private boolean updateLabelText()
  {
    var context = this.context;
    var tick = getTicker();
    var settings = this.settings;
    var label = this.label;
    if (settings == null || tick == null || context == null || label == null) return false;
    
    String text = getText();
    String prev = label.getText();
    if (Util.compare(label.getText(), text)) {
      return false;
    }
    boolean resize = (Util.isEmpty(prev) || text.length() != prev.length());
    label.setText(text);
    if (resize) {
      label.setMaxWidth(300); // re-shape since length has changed
      label.layout();
      this.setSize(label.getWidth() + 2, label.getHeight() + 2);
    }

    if (settings.getType().isChangeTextColor() && settings.isUseDefaultTextColor()) {
      // Rounding to 6 places makes tiny float noise count as zero: −0.0000004 rounds to 0 and
      // takes the neutral foreground color. Positive values are green or blue depending on the
      // green-up setting, and negative values are red.
      var d = Util.roundDouble(getValue(), 6);
      if (d == 0) {
        label.setTextColor(context.getColors().TEXT_FOREGROUND);
      }
      else if (d > 0) {
        if (GlobalSettings.isGreenUp()) {
          label.setTextColor(context.getColors().GREEN_LINE);
        }
        else {
          label.setTextColor(context.getColors().BLUE_LINE);
        }
      }
      else {
        label.setTextColor(context.getColors().RED_LINE);
      }
    }

    if (resize) context.relayout();
    return true;
  }

  @Override
  public void release()
  {
    ComponentRegistry.unregister(this);
    var context = this.context;
    if (context != null) {
      context.removeCursorListener(this);
      context.tickerProperty().removeListener(tickerListener);
      context.accountProperty().removeListener(accountListener);
      if (context.getTicker() != null) context.getTicker().removePropertyChangeListener(this);
      if (context.getAccount() != null) context.getAccount().removePropertyChangeListener(this);
    }
    Positions.removeListener(this);
  }

  @Override
  public void paint(Graphics2D g)
  {
    label.draw(g);
  }

  @Override
  public void move(double x, double y)
  {
    super.move(x, y);
    label.setLocation(x, y);
  }

  @Override
  public boolean isDraggable()
  {
    return false;
  }

  @Override
  public boolean isEditable()
  {
    return false;
  }

  @Override
  public boolean isClickable()
  {
    return false;
  }

  @Override
  public String toString()
  {
    if (settings == null) return "ChartLabel(destroyed)";
    return settings.getType().toString();
  }

  @Override
  public boolean hitTest(double x, double y)
  {
    if (settings == null || label == null) return false;
    if (settings.getType().isButton()) return label.contains(x, y);
    return false;
  }

  @Override
  public void onMouseClick(Point pt, int button)
  {
    var settings = this.settings;
    if (settings == null) return;
    if (!Util.in(settings.getType(), Enums.ChartLabel.BUY_BUTTON, Enums.ChartLabel.SELL_BUTTON)) return;
    if (context == null) return;
    Scheduler.execute(() -> {
      placeOrder(GlobalSettings.getHotkeys().getMouseClick() == Enums.MouseClick.SINGLE_CLICK);
    });
  }

  /**
   * Uses quantity 1 and a market order unless the instrument has an order preset, in which case
   * the instrument's default quantity and the preset's order type are used. The order is created
   * in OrderDirectory first. It is then submitted directly when the mouse-click hotkey is single
   * click, or otherwise opened in an OrderDialog on the UI thread.
   */
  private void placeOrder(boolean fromButton)
  {
    if (context.getBarDataSource() == null) return;
    var tick = getTicker();
    if (tick == null) return;
    var inst = tick.getInstrument().getAcctInstrument(getAccount());
    var pre = inst.getOrderPreset();
    float qty = 1;
    if (pre != null) qty = inst.getDefaultQuantity();
    var tif = inst.getDefaultTIF();
    var action = settings.getType() == Enums.ChartLabel.BUY_BUTTON ? Enums.OrderAction.BUY : Enums.OrderAction.SELL;
    var accountId = getAccountId();
    var type = Enums.OrderType.MKT;
    if (pre != null) type = pre.getOrderType();
    var order = new MWOrder(accountId, tick, action, type);
    order.setTif(tif);
    order.setQuantity(qty);
    order.setFromDefaults();
    OrderDirectory.createOrder(order);
    if (!fromButton) {
      UIUtil.invokeLater(() -> new OrderDialog(order, context.getChart()).show());
    }
    else {
      AccountService.submitOrder(order, context.getOwner());
    }
  }

  @Override
  public void onPositionOpened(Position pos)
  {
    onPositionEvent(pos);
  }

  @Override
  public void onPositionClosed(Position pos)
  {
    onPositionEvent(pos);
  }

  @Override
  public void onPositionUpdated(Position pos)
  {
    onPositionEvent(pos);
  }

  @Override
  public void onPositionCleared(Position pos)
  {
    onPositionEvent(pos);
  }

  /**
   * Refreshes only for events on the chart's position instrument; the instruments are compared by
   * reference.
   */
  void onPositionEvent(Position pos)
  {
    var tick = getTicker();
    if (tick == null || pos == null) return;
    if (pos.getInstrument() != getInstrument()) return;
    refresh();
  }

  /**
   * Listens only to the single ticker or account property named by the label type, so unrelated
   * property changes never reach propertyChange.
   */
  private void bindPropertySource(DataBean src)
  {
    if (src == null) return;
    var prop = settings.getType().getPropertyName();
    if (!Util.isEmpty(prop)) {
      src.addPropertyChangeListener(prop, this);
      if (prop == "cashBalance") {
        src.addPropertyChangeListener("balance", this);
      }
    }
  }

  private Ticker getTicker()
  {
    return (context == null) ? null : context.getTicker();
  }

  private MWInstrument getInstrument()
  {
    return (context == null) ? null : context.getPositionInstrument();
  }

  /**
   * Only PNL and POSITION labels take P&L events. Removing before adding keeps a single
   * registration, now keyed to the current instrument and account id, so an instrument or account
   * change does not leave the listener on the old pair.
   */
  private void updatePLListener()
  {
    if (settings == null) return;
    if (!Util.in(settings.getType(), Enums.ChartLabel.PNL, Enums.ChartLabel.POSITION)) return;
    Positions.removePLListener(plListener);
    Positions.addPLListener(getInstrument(), getAccountId(), plListener);
  }
  
}
