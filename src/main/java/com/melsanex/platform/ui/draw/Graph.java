package com.melsanex.platform.ui.draw;

import bars.Bar;
import bars.Bar2;
import chart.ChartContext;
import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums.BarType;
import com.melsanex.platform.common.themes.BarTheme;
import com.melsanex.platform.common.themes.ChartTheme;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarData;
import com.melsanex.platform.sdk.common.Enums.BarInput;
import com.melsanex.platform.ui.draw.component.graph.AlertSnapshot;
import com.melsanex.platform.ui.draw.component.graph.ScaledValueAxis;
import com.melsanex.platform.ui.draw.component.graph.TimeAxis;
import com.melsanex.platform.ui.draw.component.graph.VerticalAxis;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.stage.Window;

/**
 * The price pane of a chart: a drawing layer over the plot of the chart's bars with its value
 * axis, and the time axis of the chart below. Points of drawings are kept as (time, value) and
 * turned into pixels through the two axes.
 */
public class Graph extends DrawableArea implements ChartContext
{
  /** The value axis of the price pane: prices, linear or log as the chart's settings say. */
  public static class PriceAxis extends ScaledValueAxis
  {
    private final Graph graph;

    PriceAxis(Graph graph) { this.graph = graph; }

    @Override
    protected boolean allowsLogScale() { return graph.getBarDataSource().isSemiLog(); }

    /** True while the axis maps values on a log scale. */
    public boolean isLog() { return isLogScale(); }

    /** A price as the instrument writes it; percent-change bars in percent. */
    public String format(double value)
    {
      if (graph.getBarDataSource().getBarType() == BarType.PERCENT_CHANGE) return Util.formatDouble(value, 2) + "%";
      MWInstrument inst = graph.getInstrument();
      return inst == null ? Util.formatDouble(value, getRoundingPrecision()) : inst.formatValue(value);
    }

    @Override
    public String formatLabel(double value) { return format(value); }

    /** Tick labels are prices too: the K/M shortening of value axes would write neighbours alike. */
    @Override
    public String formatValue(double value) { return format(value); }
  }

  private final DrawingPanel panel;
  private final PriceAxis priceAxis = new PriceAxis(this);
  private final ChartSettings chartSettings;
  private Rectangle plotBounds = new Rectangle();
  private Point2D placeOrigin;

  public Graph(DrawingPanel panel, FigureData.Model model)
  {
    super(model);
    this.panel = panel;
    chartSettings = new ChartSettings(panel.getBarDataSource());
    priceAxis.setDrawContext(panel.getBarDataSource());
    priceAxis.setTopPadding(12);
    priceAxis.setBottomPadding(12);
    setBackground(panel.getBarDataSource().getTheme().BACKGROUND);
  }

  @Override
  public boolean isSupported() { return true; }

  @Override
  public String getName() { return "price"; }

  // ---- layout and coordinates ---------------------------------------------------------------

  public Rectangle getPlotBounds() { return plotBounds; }

  /** True once the plot has a size and bars to map times on. */
  public boolean isReady() { return plotBounds.width > 0 && plotBounds.height > 0 && panel.getDataManager().hasBars(); }

  public boolean isInitialized() { return isReady(); }

  /** Places the plot and the axes in a pane of the size; the scale follows the visible bars when auto-ranging. */
  void layoutPlot(int width, int height)
  {
    TimeAxis timeAxis = panel.getTimeAxis();
    int axisHeight = timeAxis.getAxisBounds(new Rectangle(0, 0, width, height)).height;
    int plotHeight = Math.max(0, height - axisHeight);
    if (priceAxis.isAutoRange()) autoScale();
    priceAxis.setBounds(new Rectangle2D.Double(0, 0, width, plotHeight));
    priceAxis.updateLayout();
    int plotWidth = Math.max(0, width - priceAxis.getRightWidth());
    plotBounds = new Rectangle(0, 0, plotWidth, plotHeight);
    timeAxis.setAvailableLength(plotWidth);
    timeAxis.layout(plotWidth);
  }

  /** Sets the value range to the lows and highs of the visible bars. */
  public void autoScale()
  {
    DataManager dm = panel.getDataManager();
    List bars = dm.getBars();
    if (Util.isEmpty(bars)) return;
    int first = Math.max(0, dm.getSelectedIndex()), last = Math.min(bars.size() - 1, dm.getLastIndex());
    BarData bd = getBarDataSource().getBarData();
    BarType bt = getBarDataSource().getBarType();
    double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
    for (int i = first; i <= last; i++)
    {
      Bar b = (Bar) bars.get(i);
      double lo = b.getLow(bd, bt), hi = b.getHigh(bd, bt);
      if (!Util.isValidNumber(lo) || !Util.isValidNumber(hi)) continue;
      min = Math.min(min, lo);
      max = Math.max(max, hi);
    }
    if (min > max) return;
    priceAxis.setUnpaddedRange(min, max);
  }

  public double timeToX(long time) { return panel.getTimeAxis().timeToIndex(time); }

  public long xToTime(double x) { return panel.getTimeAxis().indexToTime(x); }

  public double valueToY(double value) { return priceAxis.valueToY(value); }

  public double yToValue(double y) { return priceAxis.yToValue(y); }

  /** The point of a drawing (time and value) at the pixel. */
  public HitResult locate(Point2D p) { return new HitResult(xToTime(p.getX()), yToValue(p.getY())); }

  public HitResult toCoordinate(Point2D p) { return locate(p); }

  public HitResult toModelPoint(Point2D p) { return locate(p); }

  public HitResult createPoint(Point2D p) { return locate(p); }

  /**
   * The point of a drawing at the pixel offset (x, y) from the place new drawings are put (where
   * the user asked for one, else the middle left of the plot).
   */
  public HitResult createPoint(long x, double y)
  {
    Point2D o = getPlaceOrigin();
    return locate(new Point2D.Double(o.getX() + x, o.getY() + y));
  }

  /** As createPoint(x, y). */
  public HitResult coordinateAt(double x, double y) { return createPoint((long) x, y); }

  public Point2D getPlaceOrigin()
  {
    if (placeOrigin != null) return placeOrigin;
    return new Point2D.Double(plotBounds.width / 3.0, plotBounds.height / 3.0);
  }

  /** Drawings added next are placed from this pixel; null for the default place. */
  public void setPlaceOrigin(Point2D p) { placeOrigin = p; }

  /** The bar under the x, as cursor readouts show it. */
  public AlertSnapshot getSnapshot(int x)
  {
    Bar b = getBarAt(x);
    return new AlertSnapshot(b, getInstrument());
  }

  /** The start time of the bar of the index, counted from the first loaded bar; bars past the last are projected. */
  public long getTimeAxisTime(int index)
  {
    int size = panel.getDataManager().getBars().size();
    return panel.getTimeAxis().barStartTime(index - (size - 1));
  }

  /** The index of the bar of the time, counted from the first loaded bar; past the last bar they go on. */
  public long getBarIndex(long time)
  {
    double x = timeToX(time);
    return panel.getTimeAxis().pixelToIndex((int) Math.round(x));
  }

  /** The bar shown at the x, or null. */
  public Bar getBarAt(double x)
  {
    List bars = panel.getDataManager().getBars();
    if (Util.isEmpty(bars)) return null;
    int i = panel.getTimeAxis().pixelToIndex((int) x);
    return i >= 0 && i < bars.size() ? (Bar) bars.get(i) : null;
  }

  // ---- axes and formats ---------------------------------------------------------------------

  public VerticalAxis getVerticalAxis() { return priceAxis; }
  public PriceAxis getPriceAxis() { return priceAxis; }
  public PriceAxis getPriceScale() { return priceAxis; }

  public String formatValue(double value) { return priceAxis.format(value); }

  /** A price difference, e.g. the height of a leg. */
  public String formatPriceDiff(double diff) { return priceAxis.format(diff); }

  /** The price at the y. */
  public String formatPriceAt(double y) { return priceAxis.format(yToValue(y)); }

  @Override
  public Format getPriceFormat()
  {
    MWInstrument inst = getInstrument();
    int places = inst == null ? 2 : Util.getPlaces(inst.getMinTick());
    return new DecimalFormat(places == 0 ? "0" : "0." + "0".repeat(places));
  }

  public Format getFormatter() { return getPriceFormat(); }

  public BarSize getCurrentBarSize() { return getBarDataSource().getBarSize(); }

  /** As getCurrentBarSize. */
  public BarSize getBarSize() { return getCurrentBarSize(); }

  /** The price rounded to the instrument's tick (float precision, as the instrument rounds). */
  public double roundPrice(double price)
  {
    MWInstrument i = getInstrument();
    return i == null ? price : Double.parseDouble(Float.toString(i.round((float) price)));
  }

  // ---- the chart -----------------------------------------------------------------------------

  @Override public DrawingPanel getDrawingPanel() { return panel; }
  @Override public DrawingPanel getChart() { return panel; }
  @Override public DataManager getDataManager() { return panel.getDataManager(); }
  @Override public BarDataSource getBarDataSource() { return panel.getBarDataSource(); }
  @Override public ChartSettings getChartSettings() { return chartSettings; }
  @Override public ChartTheme getColors() { return getBarDataSource().getTheme(); }
  public ChartTheme getTheme() { return getColors(); }
  @Override public MWInstrument getInstrument() { return panel.getInstrument(); }
  @Override public MWInstrument getPositionInstrument() { return panel.getInstrument(); }

  /** The source of the bars: the chart's data. */
  public DataManager getBarSource() { return panel.getDataManager(); }

  @Override
  public List<Bar> getBars(long start, long end)
  {
    List<Bar> out = new ArrayList<>();
    for (Object o : panel.getDataManager().getBars())
    {
      Bar b = (Bar) o;
      if (b.getStartTime() >= start && b.getStartTime() <= end) out.add(b);
    }
    return out;
  }

  @Override public Bar getLastBar() { return panel.getDataManager().getLastBar(); }
  @Override public Bar getCurrentBar() { return panel.getDataManager().getLatestBar(); }

  @Override public ObjectProperty<Ticker> tickerProperty() { return panel.tickerProperty(); }
  @Override public Ticker getTicker() { return panel.tickerProperty().get(); }
  @Override public ObjectProperty<Account> accountProperty() { return panel.accountProperty(); }
  @Override public Account getAccount() { return panel.accountProperty().get(); }
  @Override public boolean isAccountLinked() { return false; }

  @Override public void addBarListener(BarUpdateListener l) { panel.addBarUpdateListener(l); }
  @Override public void removeBarListener(BarUpdateListener l) { panel.removeBarUpdateListener(l); }

  @Override public void relayout() { panel.relayoutComponents(); }

  // ---- a DOM linked to the chart ----

  private final List<com.melsanex.platform.ui.draw.component.graph.LabelSource> labels = new java.util.concurrent.CopyOnWriteArrayList<>();
  private final List<DrawListener> drawListeners = new java.util.concurrent.CopyOnWriteArrayList<>();

  @Override public List<com.melsanex.platform.ui.draw.component.graph.LabelSource> getLabels() { return new ArrayList<>(labels); }

  /** The label shows on the price axis at its price, in its guide's colour. */
  @Override
  public void addLabel(com.melsanex.platform.ui.draw.component.graph.LabelSource label)
  {
    labels.add(label);
    app.drawing.GuideSettings gs = label.getGuide();
    priceAxis.setLabel(label.getName(), label.getPrice(), gs.getLineColor(), null, true, null, null);
  }

  @Override
  public void removeLabel(String name)
  {
    labels.removeIf(l -> l.getName().equals(name));
    priceAxis.removeLabel(name);
  }

  @Override public void clearOverlays() { for (com.melsanex.platform.ui.draw.component.graph.LabelSource l : labels) removeLabel(l.getName()); }
  @Override public void addDrawListener(DrawListener l) { if (!drawListeners.contains(l)) drawListeners.add(l); }
  @Override public void removeDrawListener(DrawListener l) { drawListeners.remove(l); }
  @Override public void refresh() { panel.refresh(); }
  @Override public javafx.scene.Node getAnchorComponent() { return getPane(); }
  @Override public double toPrice(double y) { return yToValue(y); }
  @Override public Rectangle2D getRowBounds() { return new Rectangle2D.Double(plotBounds.x, plotBounds.y, plotBounds.width, plotBounds.height); }

  @Override
  public boolean containsRange(double low, double high)
  {
    double top = yToValue(plotBounds.getMinY()), bottom = yToValue(plotBounds.getMaxY());
    return low >= Math.min(top, bottom) && high <= Math.max(top, bottom);
  }
  @Override public boolean isShowing() { return getPane().getScene() != null && getPane().getScene().getWindow() != null && getPane().getScene().getWindow().isShowing(); }
  @Override public Window getOwner() { return getPane().getScene() == null ? null : getPane().getScene().getWindow(); }

  // ---- painting -----------------------------------------------------------------------------

  @Override
  protected void paint(Graphics2D g)
  {
    if (destroyed) return;
    layoutPlot(getWidth(), getHeight());
    Rectangle all = new Rectangle(0, 0, getWidth(), getHeight());
    panel.layoutComponents(plotBounds);
    List<Figure> figures = getAllFigures();
    if (figures != null)
      for (Figure f : figures)
      {
        try { f.validate(); }
        catch (Exception e) { e.printStackTrace(); }
      }
    Shape clip = g.getClip();
    g.clip(plotBounds);
    super.paint(g);
    g.setClip(clip);
    priceAxis.paint(g);
    priceAxis.drawLabels(g);
    panel.getTimeAxis().paintAxis(g, all);
    panel.getTimeAxis().drawOverlays(g, all);
    for (DrawListener l : drawListeners) l.drawn(panel);
  }

  /** The background, the grid and the bars, under the drawings. */
  @Override
  protected void paintBackground(Graphics2D g)
  {
    setBackground(getColors().BACKGROUND);
    super.paintBackground(g);
    TimeAxis timeAxis = panel.getTimeAxis();
    Rectangle r = plotBounds;
    if (getBarDataSource().isShowGrid())
    {
      timeAxis.drawGridLines(g, r);
      priceAxis.drawGrid(g, 0, r.width);
    }
    timeAxis.drawVerticalLines(g, r);
    timeAxis.drawRolloverLines(g, r);
    paintBars(g);
  }

  private void paintBars(Graphics2D g)
  {
    DataManager dm = panel.getDataManager();
    List bars = dm.getBars();
    if (Util.isEmpty(bars)) return;
    BarDataSource bds = getBarDataSource();
    BarType type = bds.getBarType();
    if (type == BarType.NO_BARS) return;
    BarData bd = bds.getBarData();
    BarTheme theme = bds.getBarTheme();
    int ppb = Math.max(1, bds.getBarWidth());
    int first = Math.max(0, dm.getSelectedIndex() - 1), last = Math.min(bars.size() - 1, dm.getLastIndex() + 1);
    double body = Math.max(1, ppb - Math.max(1, ppb / 4));
    Point2D prev = null;
    g.setStroke(new BasicStroke(Math.max(1f, bds.getBarLineWidth())));
    for (int i = first; i <= last; i++)
    {
      Bar b = (Bar) bars.get(i);
      double x = timeToX(b.getStartTime()), cx = x + ppb / 2.0;
      if (cx < -ppb || cx > plotBounds.width + ppb) continue;
      double o = valueToY(b.getOpen(bd, type)), h = valueToY(b.getHigh(bd, type)), l = valueToY(b.getLow(bd, type)), c = valueToY(b.getClose(bd, type));
      boolean up = b.getClose(bd, type) >= b.getOpen(bd, type);
      Color fill = up ? theme.UP_FILL : theme.DOWN_FILL, line = up ? theme.UP_LINE : theme.DOWN_LINE;
      switch (type)
      {
        case LINE:
        case PERCENT_CHANGE:
        {
          Point2D p = new Point2D.Double(cx, c);
          if (prev != null)
          {
            g.setPaint(getColors().LINE);
            g.draw(new Line2D.Double(prev, p));
          }
          prev = p;
          break;
        }
        case OHLC:
          g.setPaint(fill);
          g.draw(new Line2D.Double(cx, h, cx, l));
          g.draw(new Line2D.Double(cx - body / 2, o, cx, o));
          g.draw(new Line2D.Double(cx, c, cx + body / 2, c));
          break;
        default:
        {
          g.setPaint(line);
          g.draw(new Line2D.Double(cx, h, cx, l));
          Rectangle2D r = new Rectangle2D.Double(cx - body / 2, Math.min(o, c), body, Math.max(1, Math.abs(c - o)));
          g.setPaint(fill);
          g.fill(r);
          g.setPaint(line);
          g.draw(r);
        }
      }
    }
    Bar2 latest = dm.getLatestBar();
    if (latest != null)
    {
      float close = latest.getClose(bd, type);
      boolean up = latest.getClose(bd, type) >= latest.getOpen(bd, type);
      priceAxis.setLabel("LAST", (double) close, Color.WHITE, null, true, up ? theme.UP_FILL : theme.DOWN_FILL, null);
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Inputs: the price inputs of the graph's bars by name ("CLOSE"), which alerts read and listen to

  /** A clock of the graph: in replay the time of its latest bar. */
  public interface Clock { long now(); }

  private final java.util.Map<String, List<java.beans.PropertyChangeListener>> inputListeners = new java.util.concurrent.ConcurrentHashMap<>();

  public DrawingPanel getPanel() { return panel; }
  public VerticalAxis getPrimaryAxis() { return priceAxis; }
  public VerticalAxis getAxis(input.DataInput input) { return priceAxis; }
  public List getBars() { return panel.getDataManager().getBars(); }
  public int getBarCount() { return getBars().size(); }
  public BarDataSource getSeriesInfo() { return getBarDataSource(); }
  public MWInstrument getInstrumentOf() { return getInstrument(); }
  public Ticker getAlertDefaults() { return getTicker(); }
  public void updated(com.melsanex.platform.common.Enums.ConfigOption option) { scheduleUpdate(); }
  public void postUpdate(Runnable action) { javafx.application.Platform.runLater(action); }

  /** The key of the latest bar: its start time, or null without bars. */
  public Object getBarKey()
  {
    Bar2 bar = panel.getDataManager().getLatestBar();
    return bar == null ? null : bar.getStartTime();
  }

  public Object getLatestKey() { return getBarKey(); }

  public Clock getClock()
  {
    return () -> {
      Bar2 bar = panel.getDataManager().getLatestBar();
      return bar == null ? com.melsanex.platform.service.AccountService.currentTime() : bar.getEndTime();
    };
  }

  private static BarInput barInput(String name)
  {
    if (name == null) return null;
    String n = name.contains(":") ? name.substring(0, name.indexOf(':')) : name;
    for (BarInput in : BarInput.values()) if (in.name().equalsIgnoreCase(n)) return in;
    return null;
  }

  public boolean hasInput(String name) { return barInput(name) != null; }

  public input.DataInput findInput(String name)
  {
    BarInput in = barInput(name);
    return in == null ? null : new input.DataInput(in, getInstrument());
  }

  public input.DataInput getInput(String name) { return findInput(name); }
  public input.DataInput getInputByKey(String key) { return findInput(key); }

  /** The index of the bar the input's latest value is at, -1 for an unknown input. */
  public int indexOfInput(String name) { return hasInput(name) ? getBarCount() - 1 : -1; }

  /** The input's value on the bar at the index, or null. */
  public Object getInputValue(String name, int index)
  {
    BarInput in = barInput(name);
    List bars = getBars();
    if (in == null || index < 0 || index >= bars.size()) return null;
    Bar2 bar = (Bar2) bars.get(index);
    switch (in)
    {
      case OPEN: return (double) bar.getOpen();
      case HIGH: return (double) bar.getHigh();
      case LOW: return (double) bar.getLow();
      case MIDPOINT: return (bar.getHigh() + bar.getLow()) / 2.0;
      default: return (double) bar.getClose();
    }
  }

  public Object getLatestValue(String name) { return getInputValue(name, getBarCount() - 1); }

  public void addListener(String name, java.beans.PropertyChangeListener l)
  {
    if (name != null) inputListeners.computeIfAbsent(name, k -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(l);
  }

  public void removeListener(String name, java.beans.PropertyChangeListener l)
  {
    List<java.beans.PropertyChangeListener> list = name == null ? null : inputListeners.get(name);
    if (list != null) list.remove(l);
  }

  /** Tells the listeners of each input its value on the latest bar. */
  void fireInputs()
  {
    for (java.util.Map.Entry<String, List<java.beans.PropertyChangeListener>> e : inputListeners.entrySet())
    {
      Object value = getLatestValue(e.getKey());
      if (value == null) continue;
      java.beans.PropertyChangeEvent evt = new java.beans.PropertyChangeEvent(this, e.getKey(), null, value);
      for (java.beans.PropertyChangeListener l : e.getValue()) l.propertyChange(evt);
    }
  }

  /** The drawing of the graph with the ID when it is a component alerts attach to, else null. */
  public Object findComponent(Object id)
  {
    Object fm = panel.getChartModel().getFigureModel(id);
    return fm instanceof com.melsanex.platform.ui.draw.component.DrawComponent ? fm : null;
  }
}
