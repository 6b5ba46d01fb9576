/*
 * Builds one chart in start and lets the tests check the rules beneath it. The chart is for an
 * ACME stock with Monday to Friday hours, fed from a CSV of five-minute bars written for the last
 * ten calendar days. The DrawingPanel cuts the file into 15-minute bars and lays them on a time
 * axis and a price axis. The tests check round trips between times or values and screen positions.
 * Other tests build bars straight from ticks with BarBuilderFactory, add drawings through
 * ChartToolMenu and hit-test them, and read harmonic ratios and the bounds of a bar range. The
 * tests share one panel and graph, and those that add drawings through ChartToolMenu delete them
 * again.
 */
package com.melsanex.platform.ui.draw;

import static org.junit.jupiter.api.Assertions.*;

import bars.Bar;
import bars.Bar2;
import bars.BarBuilderFactory;
import bars.BarDataSource;
import bars.IntradayBar;
import com.melsanex.common.Enums.DayOfWeek;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.databean.DailyHours;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.TradingHours;
import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarSizeType;
import com.melsanex.platform.service.DataStartLookup;
import com.melsanex.platform.service.DisableAction;
import com.melsanex.platform.ui.draw.component.RatioLevel;
import com.melsanex.platform.ui.draw.component.graph.TimeAxis;

import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import market.MarketTick;
import market.TickFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules under a chart: file data cut into session bars, the time axis across sessions and
 * projected bars, the value axis linear and log, bars built from ticks and the hit tests of the
 * drawing layer. The chart is of a stock traded 9:30-16:00 New York time, from its data file.
 */
class ChartRulesTest
{
  static final TimeZone NY = TimeZone.getTimeZone("America/New_York");
  static MWInstrument stock;
  static DrawingPanel panel;

  @BeforeAll
  static void start() throws Exception
  {
    System.setProperty("workspace.dir", Files.createTempDirectory("ws8").toString());
    Workspace.open();
    Platform.startup(() -> {});
    // Weekdays open 34200000 ms and close 57600000 ms after midnight, which is 9:30 and 16:00.
    // Weekend days get no hours.
    TradingHours hours = new TradingHours(NY);
    for (DayOfWeek d : new DayOfWeek[] { DayOfWeek.MON, DayOfWeek.TUE, DayOfWeek.WED, DayOfWeek.THU, DayOfWeek.FRI })
      hours.setHours(d, new DailyHours(34200000L, 57600000L), null);
    // The hours are registered under "US" so that the instrument can refer to them by that id.
    TradingHours.register("US", hours);
    stock = new MWInstrument("ACME", Enums.InstrumentType.STOCK, "NYSE", "USD");
    stock.setTradingHoursID("US");
    stock.setTimeZone(NY);
    stock.setMinTick(0.01);
    // five-minute bars of the last ten days' sessions, a day's price rising from 100
    StringBuilder csv = new StringBuilder("Date,Time,Open,High,Low,Close,Volume\n");
    // The pattern writes the first two CSV columns, date and time, joined by its comma.
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd,HH:mm");
    f.setTimeZone(NY);
    // Starts ten days before today's New York midnight and steps forward one day at a time with
    // getNextDayMidnight.
    long day = com.melsanex.common.Util.getMidnight(System.currentTimeMillis(), NY) - 10 * 86400000L;
    for (int d = 0; d < 10; d++, day = com.melsanex.common.Util.getNextDayMidnight(day, NY))
      for (long t = day + 34200000L; t < day + 57600000L; t += 300000L)
        if (stock.isInsideTradingHours(t, true))
        {
          // The open rises 0.1 for each five-minute bar since 9:30. For example, the 10:00 bar
          // opens at 100 + 6 × 0.1 = 100.6, with high 100.9, low 100.4 and close 100.7. The volume
          // is always 10.
          float o = 100 + (t - day - 34200000L) / 300000f * 0.1f;
          csv.append(f.format(t)).append(',').append(o).append(',').append(o + 0.3f).append(',').append(o - 0.2f).append(',').append(o + 0.1f).append(",10\n");
        }
    File file = Files.createTempFile("acme", ".csv").toFile();
    Files.writeString(file.toPath(), csv);
    DisableAction src = new DisableAction(file.getPath(), 0);
    src.setInterval(5);
    DataStartLookup.addSourceFile(stock, src);
    // Uses fifteen-minute linear bars, so three file bars make one chart bar.
    panel = fx(() -> new DrawingPanel(stock, BarSize.getBarSize(BarSizeType.LINEAR, 15)));
    panel.getDataManager().setVisibleBars(100);
    panel.getDataManager().loadToNow(60, null);
    fx(() -> {
      // Gives the graph a size before painting, so that valueToY and the hit tests work on real
      // coordinates.
      panel.getGraph().getPane().resize(800, 400);
      panel.refresh();
      return null;
    });
    fx(() -> { panel.getGraph().getPane().paintNow(); return null; });
  }

  static <T> T fx(Callable<T> c) throws Exception
  {
    CompletableFuture<T> f = new CompletableFuture<>();
    Platform.runLater(() -> { try { f.complete(c.call()); } catch (Throwable t) { f.completeExceptionally(t); } });
    return f.get(20, TimeUnit.SECONDS);
  }

  @Test
  void fileBarsAreCutIntoSessionBars()
  {
    List bars = panel.getDataManager().getBars();
    assertFalse(bars.isEmpty());
    for (Object o : bars)
    {
      Bar b = (Bar) o;
      assertTrue(stock.isInsideTradingHours(b.getStartTime(), true));
      // 15-minute bars counted from the 9:30 open: three file bars each
      assertEquals(0, (b.getStartTime() - stock.getStartOfDay(b.getStartTime(), true)) % 900000L);
      // Three file bars of volume 10 each add up to 30.
      assertEquals(30, b.getVolume(), 0.001);
    }
  }

  @Test
  void timeAxisMapsTimesAcrossSessionsAndProjectedBars()
  {
    TimeAxis axis = panel.getTimeAxis();
    List bars = panel.getDataManager().getBars();
    // Pixels per bar, which is the distance on the axis between neighbouring bars.
    int ppb = panel.getBarDataSource().getBarWidth();
    // the last bar of a session and the first of the next one are neighbours on the axis
    for (int i = 1; i < bars.size(); i++)
    {
      long a = ((Bar) bars.get(i - 1)).getStartTime(), b = ((Bar) bars.get(i)).getStartTime();
      // This also holds across the overnight and weekend gaps, where the start times differ by far
      // more than 15 minutes.
      assertEquals(ppb, axis.timeToIndex(b) - axis.timeToIndex(a), 1e-6);
      assertEquals(b, axis.indexToTime(axis.timeToIndex(b)));
    }
    // projected bars after the last one follow the sessions, and times far past them map back
    long last = ((Bar) bars.get(bars.size() - 1)).getStartTime();
    // Each projection of 1, 30, 10004 and 10100 bars past the last bar must land exactly n bar
    // widths to the right and map back to the same time.
    for (int n : new int[] { 1, 30, 10004, 10100 })
    {
      long t = axis.barStartTime(n);
      assertEquals(axis.timeToIndex(last) + n * ppb, axis.timeToIndex(t), 1e-6, "bar " + n);
      assertEquals(t, axis.indexToTime(axis.timeToIndex(t)), "bar " + n);
      // Only the projections below 10000 bars are also checked against trading hours, using one
      // millisecond past their start.
      if (n < 10000) assertTrue(stock.isInsideTradingHours(t + 1, true));
    }
    assertFalse(axis.getTickPositions().isEmpty());
  }

  @Test
  void priceAxisMapsValuesLinearAndLog() throws Exception
  {
    Graph g = panel.getGraph();
    Graph.PriceAxis axis = g.getPriceAxis();
    for (boolean log : new boolean[] { false, true })
    {
      // Switches the scale and repaints, so the axis reflects the new mode before it is read.
      fx(() -> { panel.getBarDataSource().setSemiLog(log); g.getPane().paintNow(); return null; });
      assertEquals(log, axis.isLog());
      double lo = axis.getMinValue(), hi = axis.getMaxValue();
      // Eight values, from lo upward in steps of a seventh of the range, must survive the round
      // trip to y and back within 1e-6.
      for (double v = lo; v <= hi; v += (hi - lo) / 7) assertEquals(v, g.yToValue(g.valueToY(v)), 1e-6);
      // Screen y grows downward, so the higher value has the smaller y.
      assertTrue(g.valueToY(hi) < g.valueToY(lo));
      // log: equal ratios are equal distances; linear: equal differences are
      double a = g.valueToY(lo), b = g.valueToY(log ? lo * 1.01 : lo + 1), c = g.valueToY(log ? lo * 1.0201 : lo + 2);
      assertEquals(a - b, b - c, 1e-6);
    }
    // Switches back to linear, so later tests see a linear axis.
    fx(() -> { panel.getBarDataSource().setSemiLog(false); return null; });
    assertEquals("NaN", g.formatValue(Double.NaN), "a study value not computed yet");
  }

  @Test
  void lastBarCloseDifferenceIsColouredByItsDirection() throws Exception
  {
    // the last bar, at the end of a session, closes above the bar before it; the ticker is set as
    // the chart's view sets it
    Graph g = panel.getGraph();
    var label = fx(() -> {
      panel.tickerProperty().set(panel.getDataManager().getTicker());
      return new com.melsanex.platform.ui.draw.component.graph.TableColumn2(g, new app.drawing.ChartLabelSettings(Enums.ChartLabel.LAST_BAR_CLOSE_DIFF));
    });
    java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(800, 400, java.awt.image.BufferedImage.TYPE_INT_ARGB);
    fx(() -> { label.paint(img.createGraphics()); return null; });
    int rising = (com.melsanex.platform.common.GlobalSettings.isGreenUp() ? g.getColors().GREEN_LINE : g.getColors().BLUE_LINE).getRGB();
    // The label is painted into an 800 × 400 image, which must contain at least one pixel of
    // exactly the rising colour. Within a session, closes rise by 0.3 per 15-minute bar (three
    // file bars of 0.1), so the last bar's difference is positive.
    assertTrue(java.util.Arrays.stream(img.getRGB(0, 0, 800, 400, null, 0, 800)).anyMatch(c -> c == rising));
  }

  static BarDataSource source(BarSize size)
  {
    // A minimal BarDataSource over the stock for building bars. It gives candlestick price bars of
    // the given size, a tick size of 0.01, extended hours on and the wall clock as current time,
    // and getProbe returns null.
    return new BarDataSource()
    {
      public MWInstrument getInstrument2() { return stock; }
      public BarSize getBarSize() { return size; }
      public com.melsanex.platform.sdk.common.Enums.BarData getBarData() { return com.melsanex.platform.sdk.common.Enums.BarData.PRICE; }
      public Enums.BarType getBarType() { return Enums.BarType.CANDLESTICK; }
      public com.melsanex.platform.databean.ofa.EntrySettings getProbe() { return null; }
      public float getTickSize() { return 0.01f; }
      public boolean isExtendedHours() { return true; }
      public long getCurrentTime() { return System.currentTimeMillis(); }
    };
  }

  @Test
  void ticksBuildBars()
  {
    BarDataSource src = source(BarSize.getBarSize(BarSizeType.LINEAR, 15));
    // The start of the session that contains the time two days ago.
    long open = stock.getStartOfDay(System.currentTimeMillis() - 2 * 86400000L, true);
    // build returns an array. The first tick, at 10 with size 5 one minute after the open, starts
    // a new bar, found at index 0.
    Bar2[] first = BarBuilderFactory.create(src).build(TickFactory.create(10f, 5, 9.99f, 10.01f, open + 60000), null, src);
    Bar2 bar = first[0];
    assertEquals(open, bar.getStartTime());
    assertEquals(open + 900000L, bar.getEndTime());
    // A tick at 12 inside the same bar yields null, because it updates that bar in place and
    // raises its high to 12.
    assertNull(BarBuilderFactory.create(src).build(TickFactory.create(12f, 5, 0, 0, open + 120000), bar, src));
    // A tick at 8 one minute before the bar's start also yields null and is not counted. The low
    // stays 10, and the volume stays 5 + 5 = 10.
    assertNull(BarBuilderFactory.create(src).build(TickFactory.create(8f, 5, 0, 0, open - 60000), bar, src));
    assertEquals(12f, bar.getHigh(null), 0);
    assertEquals(10f, bar.getLow(null), 0);
    assertEquals(10, bar.getVolume(), 0);
    // 1000000 ms is past open + 900000, so this tick starts the next bar. That bar starts exactly
    // at open + 900000, not at the tick's own time.
    Bar2 next = BarBuilderFactory.create(src).build(TickFactory.create(11f, 1, 0, 0, open + 1000000), bar, src)[0];
    assertEquals(open + 900000L, next.getStartTime());
    // tick bars close at their count
    BarDataSource ticks = source(BarSize.getBarSize(BarSizeType.TICK, 2));
    MarketTick t = TickFactory.create(5f, 1, 0, 0, open);
    // With a count of 2, the first tick starts a bar, and the second returns null and closes it
    // with a count of 2. A third tick then returns a new bar.
    Bar2 tb = BarBuilderFactory.create(ticks).build(t, null, ticks)[0];
    assertNull(BarBuilderFactory.create(ticks).build(t, tb, ticks));
    assertTrue(tb.isClosed() && ((IntradayBar) tb).getCount() == 2);
    assertNotNull(BarBuilderFactory.create(ticks).build(t, tb, ticks));
  }

  @Test
  void hitTestsFindTheTopFigure() throws Exception
  {
    Graph g = panel.getGraph();
    // Adds two identical expansion drawings at the same point, so their legs overlap.
    Figure below = fx(() -> ChartToolMenu.addDrawing(g, new Point2D.Double(250, 40), () -> new com.melsanex.platform.ui.draw.component.ExpansionComponent(g)));
    Figure above = fx(() -> ChartToolMenu.addDrawing(g, new Point2D.Double(250, 40), () -> new com.melsanex.platform.ui.draw.component.ExpansionComponent(g)));
    fx(() -> { g.getPane().paintNow(); return null; });
    // the legs of both lie under the middle of the first leg; the one added last is picked
    Point2D start = ((com.melsanex.platform.ui.draw.component.ExpansionComponent) above).getHandles().get(0).getLocation();
    Point2D mid = ((com.melsanex.platform.ui.draw.component.ExpansionComponent) above).getHandles().get(1).getLocation();
    // The midpoint between handle 0 and handle 1 of the later drawing, which is a point on its
    // first leg.
    Point2D leg = new Point2D.Double((start.getX() + mid.getX()) / 2, (start.getY() + mid.getY()) / 2);
    // The selection is cleared first, so the list holds only what selectAt picked.
    fx(() -> { g.clearSelection(); g.selectAt(leg, false); return null; });
    assertEquals(List.of(above), g.getSelectedFigures());
    // hover finds drawings with no transient figures on the chart
    fx(() -> { g.updateHover(leg, false); return null; });
    assertTrue(above.isHovered() && below.isHovered());
    // Removes both drawings, so later tests start with an empty graph.
    fx(() -> { g.deleteAll(); return null; });
    // A level along y = 50 from x 10 to x 200. A point 3 px below it hits, and a point 10 px below
    // it misses.
    RatioLevel level = new RatioLevel(null, new Line2D.Double(10, 50, 200, 50), new LabelPainter("61.8%", null), null, null);
    assertTrue(level.contains(100, 53));
    assertFalse(level.contains(100, 60));
  }

  @Test
  void harmonicRatiosAndBarRangesFollowTheirPoints() throws Exception
  {
    Graph g = panel.getGraph();
    harmonic.BasePattern shark = (harmonic.BasePattern) fx(() -> ChartToolMenu.addDrawing(g, new Point2D.Double(200, 60), () -> new harmonic.SharkPattern(g)));
    // the template's legs 100, 38, 59 and 131: B is 38% of XA, C 155.3% of AB, D 222% of BC
    Enums.HarmonicPoint[] p = Enums.HarmonicPoint.values();
    assertEquals("38.0% XA", ratio(shark, p[2], p[0], p[1]));
    assertEquals("155.3% AB", ratio(shark, p[3], p[1], p[2]));
    assertEquals("222.0% BC", ratio(shark, p[4], p[2], p[3]));
    // D moved to A's price: CD is then 21 of BC's 59
    fx(() -> { shark.getPoint(p[4]).setY(shark.getPoint(p[1]).getY()); return null; });
    // After the move, 21 / 59 = 0.356, shown as "35.6% BC".
    assertEquals("35.6% BC", ratio(shark, p[4], p[2], p[3]));
    fx(() -> { g.deleteAll(); return null; });
    // a bar range shades from the highest high down to the lowest low of its bars
    List<Bar> bars = g.getBars(0, Long.MAX_VALUE);
    // The range runs from the eighth-last bar to the second-last bar.
    long start = bars.get(bars.size() - 8).getStartTime(), end = bars.get(bars.size() - 2).getStartTime();
    var range = new com.melsanex.platform.ui.draw.component.graph.BarRangeLabel(g, start);
    range.setEndTime(end);
    fx(() -> { range.updateBounds(); return null; });
    // hi starts at 0, which is below every price in the file, and lo starts at the largest double.
    double hi = 0, lo = Double.MAX_VALUE;
    for (Bar b : g.getBars(start, end)) { hi = Math.max(hi, b.getHigh(null)); lo = Math.min(lo, b.getLow(null)); }
    int ascent = com.melsanex.common.ui.UIUtil.getFontMetrics(defaults.AppDefaults.getDefaultFont()).getAscent();
    // The top of the range sits one font ascent plus 2 px above the highest high's y, and its
    // bottom the same distance below the lowest low's y, within 1 px.
    assertEquals((int) g.valueToY(hi) - ascent - 2, range.getBounds().getY(), 1);
    assertEquals((int) g.valueToY(lo) + ascent + 2, range.getBounds().getMaxY(), 1);
  }

  static String ratio(harmonic.BasePattern s, Enums.HarmonicPoint at, Enums.HarmonicPoint first, Enums.HarmonicPoint second) throws Exception
  {
    // Builds a PatternRatio at point at, labelled with the two point names joined, such as "XA",
    // and returns its text, computed on the FX thread.
    return fx(() -> new harmonic.PatternRatio(new harmonic.PatternPoint(s, at), first.name() + second.name(), s.getPoint(first), s.getPoint(second)).getRatioText());
  }

  @Test
  void anUpdatedInstrumentTellsTheChartsThatListen()
  {
    MWInstrument i = new MWInstrument("UPD", Enums.InstrumentType.STOCK, "TEST", "USD");
    i.setId(9711);
    MWInstrument[] heard = new MWInstrument[1];
    i.addListener(new com.melsanex.platform.databean.InstrumentListener() { public void instrumentChanged(MWInstrument x) { heard[0] = x; } });
    // update must call the listener before it returns, passing the very same instance.
    MWInstrument.update(i);
    assertSame(i, heard[0]);
  }
}
