package com.melsanex.platform.ui.draw;

import app.drawing.ChartModel;
import bars.Bar;
import bars.Bar2;
import com.melsanex.common.Util;
import com.melsanex.common.util.ElementList;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.ui.draw.component.graph.BarRangeLabel;
import com.melsanex.platform.ui.draw.component.graph.GraphComponent;
import com.melsanex.platform.ui.draw.component.graph.SortColumn;
import com.melsanex.platform.ui.draw.component.graph.TableColumn2;
import com.melsanex.platform.ui.draw.component.graph.TimeAxis;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.ContextMenu;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.StackPane;

import market.MarketTick;

/**
 * A chart of an instrument: its bars (DataManager), its settings (BarDataSource), the time axis
 * and the price pane with its drawings (Graph). The mouse selects and drags drawings, drags the
 * bars to scroll and the wheel zooms; a right click opens the menu of the drawing under it, or the
 * chart's tool menu.
 */
public class DrawingPanel extends StackPane implements BarListener
{
  private final ObjectProperty<MWInstrument> instrument = new SimpleObjectProperty<>();
  private final ObjectProperty<Ticker> ticker = new SimpleObjectProperty<>();
  private final ObjectProperty<Account> account = new SimpleObjectProperty<>();
  private final BarDataSource barDataSource;
  private final DataManager dataManager;
  private final TimeAxis timeAxis;
  private final ChartModel chartModel = new ChartModel();
  private final Graph graph;
  private final ElementList barUpdateListeners = new ElementList();
  private volatile boolean refreshPending, destroyed;
  private ContextMenu menu;

  // mouse state
  private Point2D pressPoint;
  private boolean movingFigures;
  private double dragScrollX;
  private int scrolled;

  public DrawingPanel(MWInstrument inst, BarSize barSize)
  {
    instrument.set(inst);
    barDataSource = new BarDataSource(this);
    barDataSource.setBarSize(barSize);
    dataManager = new DataManager(inst, true);
    dataManager.setBarSize(barSize);
    dataManager.setBarData(barDataSource.getBarData());
    dataManager.setBarType(barDataSource.getBarType());
    dataManager.setMinBars(barDataSource.getMinBars());
    dataManager.addBarListener(this);
    timeAxis = new TimeAxis(barDataSource, inst, barSize);
    graph = new Graph(this, chartModel);
    chartModel.getPanels().add(this);
    getChildren().add(graph.getPane());
    graph.getPane().prefWidthProperty().bind(widthProperty());
    graph.getPane().prefHeightProperty().bind(heightProperty());
    setMinSize(200, 120);
    // bars load before the window has its size: a chart showing its latest bar keeps it in view
    widthProperty().addListener((o, a, b) -> { if (showsLatest()) scrollToLatest(); else refresh(); });
    installHandlers();
    barDataSource.semiLogProperty().addListener((o, a, b) -> redraw());
    barDataSource.barTypeProperty().addListener((o, a, b) -> {
      dataManager.setBarType(barDataSource.getBarType());
      redraw();
    });
  }

  // ---- what the chart shows ------------------------------------------------------------------

  public MWInstrument getInstrument() { return instrument.get(); }
  public ObjectProperty<MWInstrument> instrumentProperty() { return instrument; }
  public ObjectProperty<Ticker> tickerProperty() { return ticker; }
  public ObjectProperty<Account> accountProperty() { return account; }

  public BarDataSource getBarDataSource() { return barDataSource; }
  public DataManager getDataManager() { return dataManager; }

  /** The requester of the chart's data. */
  public DataManager getDataService() { return dataManager; }

  public TimeAxis getTimeAxis() { return timeAxis; }
  public ChartModel getChartModel() { return chartModel; }
  public BarSize getBarSize() { return dataManager.getBarSize(); }

  /** The pane of that name; the price pane is the only one. */
  public Graph getGraph(String name) { return graph; }
  public Graph getGraph() { return graph; }

  // ---- what the chart's settings dialog reads and sets -------------------------------------------

  private final ui.ChartView view = new ui.ChartView();
  private final javafx.beans.property.BooleanProperty groupStudies = new javafx.beans.property.SimpleBooleanProperty(false);
  private LoadCallback loadCallback;

  /** As getBarDataSource. */
  public BarDataSource getDataSource() { return barDataSource; }

  /** What holds the chart's view: the panel itself. */
  public DrawingPanel getContainer() { return this; }

  /** How the chart is worked with (tool, cross hair, locks). */
  public ui.ChartView getView() { return view; }

  /** Whether studies on the chart are grouped in one pane. */
  public javafx.beans.property.BooleanProperty groupStudiesProperty() { return groupStudies; }

  /** The bars get the width, the last bar shown staying in view (as zooming does). */
  public void setBarWidth(int width)
  {
    int w = Math.max(1, width);
    if (w == barDataSource.getBarWidth()) return;
    int last = dataManager.getLastIndex();
    barDataSource.setBarWidth(w);
    int visible = getVisibleBarCount();
    dataManager.setVisibleBars(visible);
    dataManager.selectIndex(Math.max(0, last) - visible + 1);
    refresh();
  }

  public boolean isLoading() { return dataManager.isLoading(); }

  /** Forgets the bars loaded and loads them again (a chart never stays without its bars). */
  public void clearCache() { reloadBars(); }

  /** Loads the bars again. */
  public void reloadBars()
  {
    dataManager.resetData();
    load();
  }

  /** Told when the bars are in; null for nobody. */
  public void setLoadCallback(LoadCallback cb) { loadCallback = cb; }

  public boolean isExtendedDataDisabled() { return !barDataSource.isExtendedData(); }

  /** A locked chart takes no changes of its bars. */
  public boolean isReadOnly() { return barDataSource.isLocked(); }

  /** The chart window's chart the panel is shown in, or null. */
  public chart.Chart getChart()
  {
    for (javafx.scene.Parent p = getParent(); p != null; p = p.getParent()) if (p instanceof chart.Chart c) return c;
    return null;
  }

  // ---- a DOM linked to the chart ----

  private final java.util.Map<String, Object> statusMap = new java.util.concurrent.ConcurrentHashMap<>();

  public chart.ChartContext getChartContext() { return graph; }
  /** True once the chart is shown and has a size. */
  public boolean isReady() { return getScene() != null && getWidth() > 0; }
  public void repaint() { refresh(); }
  /** Values other panels keep with the chart, by name. */
  public java.util.Map getStatusMap() { return statusMap; }
  /** The DOM highlight the chart puts at the price; the chart marks none. */
  public com.melsanex.platform.databean.DOMHighlight findHighlight(float price) { return null; }

  /** The number of bars the plot holds at the current bar width. */
  public int getVisibleBarCount()
  {
    int w = graph.getPlotBounds().width > 0 ? graph.getPlotBounds().width : (int) Math.max(getWidth() - 60, 300);
    return Math.max(10, w / Math.max(1, barDataSource.getBarWidth()));
  }

  /** Bars loaded or scrolled to the right end leave room for this many bars after the last. */
  private int getRequestedBarCount()
  {
    double share = barDataSource.getDisplayBars();
    if (share <= 0 || share > 1) share = 0.85;
    return (int) (getVisibleBarCount() * share);
  }

  // ---- loading and data events -----------------------------------------------------------------

  /** Loads the bars up to now; the chart shows them once they are in. */
  public void load()
  {
    dataManager.setVisibleBars(getVisibleBarCount());
    int requested = getRequestedBarCount();
    loadingLatest = true;
    DataManager.runOnExecutor(() -> {
      try
      {
        dataManager.loadToNow(requested, null);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }, true);
  }

  /** Shows a new bar size: the bars are loaded again. */
  public void setBarSize(BarSize size)
  {
    barDataSource.setBarSize(size);
    dataManager.setBarSize(size);
    dataManager.resetData();
    timeAxis.setBarSize(size);
    load();
  }

  @Override public void loadingEnd()
  {
    // bars loaded up to now are shown up to the latest at the width the window has by now
    if (loadingLatest) { loadingLatest = false; Platform.runLater(this::scrollToLatest); }
    else refresh();
    if (loadCallback != null) loadCallback.loadingEnd();
  }
  @Override public void barsShifted(int bars, int requestedBarCount, boolean load) { refresh(); }
  @Override public void onBarOpen(Bar2 bar) { refresh(); fireBarUpdate(bar); }
  @Override public void onBarClose(Bar2 bar) { refresh(); }
  @Override public void onBarUpdate(Bar2 bar) { redraw(); fireBarUpdate(bar); }
  @Override public void onTick(MarketTick tick) { }

  private void fireBarUpdate(Bar bar)
  {
    for (BarUpdateListener l : (List<BarUpdateListener>) barUpdateListeners.toList()) l.onBarUpdate(bar);
    graph.fireInputs();
  }

  public void addBarUpdateListener(BarUpdateListener l) { barUpdateListeners.add(l); }
  public void removeBarUpdateListener(BarUpdateListener l) { barUpdateListeners.remove(l); }

  /** Puts the time axis on the bars shown now and repaints; on the JavaFX thread. */
  public void refresh()
  {
    if (suspended) return;
    if (destroyed || refreshPending || suspended) return;
    refreshPending = true;
    Platform.runLater(() -> {
      refreshPending = false;
      if (destroyed) return;
      updateTimeAxis();
      for (Figure f : graph.getAllFigures() == null ? List.<Figure>of() : (List<Figure>) graph.getAllFigures()) f.invalidate();
      graph.repaint();
    });
  }

  private void updateTimeAxis()
  {
    List bars = dataManager.getBars();
    timeAxis.setBars(new ArrayList(bars), dataManager.getSelectedIndex(), dataManager.getLastIndex());
  }

  public void redraw() { graph.scheduleUpdate(); }

  /** Scrolls to the last bar, with room after it. */
  public void scrollToLatest()
  {
    int size = dataManager.getBars().size();
    if (size == 0) return;
    dataManager.setVisibleBars(getVisibleBarCount());
    dataManager.selectLastBar(size - 1);
    dataManager.selectIndex(size - 1 - getRequestedBarCount());
    refresh();
  }

  private volatile boolean loadingLatest;

  private boolean showsLatest()
  {
    int size = dataManager.getBars().size();
    return size > 0 && dataManager.getSelectedIndex() + dataManager.getVisibleBars() >= size - 1;
  }

  /** Scrolls by the number of bars: positive toward the latest. */
  public void scrollBy(int bars)
  {
    if (bars == 0) return;
    dataManager.setVisibleBars(getVisibleBarCount());
    dataManager.scrollBars(bars, getRequestedBarCount());
    refresh();
  }

  /** Makes the bars wider (positive steps) or narrower, keeping the last bar shown in place. */
  public void zoom(int steps)
  {
    int w = barDataSource.getBarWidth();
    int nw = Math.max(1, Math.min(60, w + steps * Math.max(1, w / 5)));
    if (nw == w) return;
    int last = dataManager.getLastIndex();
    barDataSource.setBarWidth(nw);
    int visible = getVisibleBarCount();
    dataManager.setVisibleBars(visible);
    dataManager.selectIndex(Math.max(0, last) - visible + 1);
    refresh();
  }

  // ---- components painted on the chart -------------------------------------------------------

  /** Stacks the labels in the top left corner and puts buttons in the bottom right one. */
  void layoutComponents(Rectangle plot)
  {
    double y = 4, bx = plot.width - 20;
    for (Object o : graph.getSecondaryFigures())
    {
      if (!(o instanceof GraphComponent c) || c.isDestroyed()) continue;
      c.updateLayout();
      if (c instanceof BarRangeLabel) continue;
      if (c instanceof SortColumn || c instanceof TableColumn2 t && t.isButton())
      {
        c.move(bx, plot.height - 18);
        bx -= c.getBounds().getWidth() + 6;
      }
      else
      {
        c.move(4, y);
        y += c.getBounds().getHeight() + 3;
      }
    }
  }

  void relayoutComponents() { redraw(); }

  // ---- the mouse and the keys ------------------------------------------------------------------

  private void installHandlers()
  {
    DrawablePane pane = graph.getPane();
    pane.addEventHandler(MouseEvent.MOUSE_PRESSED, this::mousePressed);
    pane.addEventHandler(MouseEvent.MOUSE_DRAGGED, this::mouseDragged);
    pane.addEventHandler(MouseEvent.MOUSE_RELEASED, this::mouseReleased);
    pane.addEventHandler(MouseEvent.MOUSE_MOVED, e -> cursorAt(new Point2D.Double(e.getX(), e.getY())));
    pane.addEventHandler(MouseEvent.MOUSE_EXITED, e -> graph.updateHover(new Point2D.Double(e.getX(), e.getY()), true));
    pane.addEventHandler(ScrollEvent.SCROLL, e -> { if (e.getDeltaY() != 0) zoom(e.getDeltaY() > 0 ? 1 : -1); });
    pane.addEventHandler(KeyEvent.KEY_PRESSED, this::keyPressed);
  }

  private void cursorAt(Point2D p)
  {
    graph.updateHover(p, false);
    for (CursorListener l : (List<CursorListener>) graph.interactionListeners.toList()) l.updateCursorText(graph, null, p);
  }

  void mousePressed(MouseEvent e)
  {
    graph.requestFocus();
    if (menu != null) menu.hide();
    Point2D p = new Point2D.Double(e.getX(), e.getY());
    pressPoint = p;
    movingFigures = false;
    dragScrollX = e.getX();
    scrolled = 0;
    if (e.getButton() != MouseButton.PRIMARY) return;
    if (!graph.getPlotBounds().contains(p)) return;
    graph.selectAt(p, e.isShiftDown());
    for (Figure f : (List<Figure>) graph.getSelectedFigures())
      if (f.contains(p) && (f.isMovable() || f.isResizable())) movingFigures = true;
  }

  void mouseDragged(MouseEvent e)
  {
    if (pressPoint == null || e.getButton() != MouseButton.PRIMARY) return;
    if (movingFigures)
    {
      graph.moveSelected(new Point2D.Double(e.getX(), e.getY()));
      return;
    }
    int ppb = Math.max(1, barDataSource.getBarWidth());
    int bars = (int) ((dragScrollX - e.getX()) / ppb);
    if (bars != 0)
    {
      dragScrollX -= bars * ppb;
      scrollBy(bars);
    }
  }

  void mouseReleased(MouseEvent e)
  {
    Point2D p = new Point2D.Double(e.getX(), e.getY());
    if (movingFigures)
    {
      graph.finishMove();
      movingFigures = false;
    }
    else graph.stopMoving();
    if (e.getButton() == MouseButton.PRIMARY && pressPoint != null && pressPoint.distance(p) < 3) click(p, 1);
    if (e.getButton() == MouseButton.SECONDARY || e.isPopupTrigger()) showMenu(p, e.getScreenX(), e.getScreenY());
    pressPoint = null;
  }

  /** A click goes to the components painted on the chart that it hits, e.g. buttons. */
  private void click(Point2D p, int button)
  {
    for (Object o : graph.getSecondaryFigures())
      if (o instanceof GraphComponent c && !c.isDestroyed() && c.hitTest(p.getX(), p.getY())) c.onMouseClick(new Point((int) p.getX(), (int) p.getY()), button);
  }

  /** The menu of the drawing under the point, else the chart's tool menu. */
  void showMenu(Point2D p, double screenX, double screenY)
  {
    menu = new ContextMenu();
    Figure fig = null;
    List hits = graph.getFiguresAt(p);
    if (!Util.isEmpty(hits)) fig = (Figure) hits.get(hits.size() - 1);
    if (fig != null && fig.isSelectable())
    {
      if (!fig.isSelected()) graph.selectFigure(fig, false);
      fig.populateContextMenu(menu, new Point((int) p.getX(), (int) p.getY()));
    }
    if (menu.getItems().isEmpty()) ChartToolMenu.populate(this, menu, p);
    menu.show(graph.getPane(), screenX, screenY);
  }

  void keyPressed(KeyEvent e)
  {
    if (e.getCode() == KeyCode.DELETE || e.getCode() == KeyCode.BACK_SPACE) graph.deleteSelected();
    else if (e.isShortcutDown() && e.getCode() == KeyCode.Z) chartModel.undo();
    else if (e.isShortcutDown() && e.getCode() == KeyCode.Y) chartModel.redo();
    else if (e.getCode() == KeyCode.LEFT) scrollBy(-1);
    else if (e.getCode() == KeyCode.RIGHT) scrollBy(1);
    else if (e.getCode() == KeyCode.END) scrollToLatest();
    else if (e.getCode() == KeyCode.ADD || e.getCode() == KeyCode.PLUS || e.getCode() == KeyCode.EQUALS) zoom(1);
    else if (e.getCode() == KeyCode.SUBTRACT || e.getCode() == KeyCode.MINUS) zoom(-1);
    else return;
    e.consume();
  }

  // ---- end --------------------------------------------------------------------------------------

  public boolean isDestroyed() { return destroyed; }

  public void destroy()
  {
    if (destroyed) return;
    destroyed = true;
    chartModel.getPanels().remove(this);
    dataManager.removeBarListener(this);
    dataManager.destroy();
    timeAxis.destroy();
    graph.destroy();
    barDataSource.destroy();
  }

  // ---------------------------------------------------------------------------------------------
  // As chart templates and alerts drive the panel

  /** Loads chart settings from JSON: all of them, or only the keys present. */
  public interface SettingsLoader { void loadJson(org.json.JSONObject json, boolean replace); }

  private volatile boolean suspended;

  public ChartModel getModel() { return chartModel; }
  public List<Graph> getGraphs() { return List.of(graph); }
  public input.DataInput findInput(String name) { return graph.findInput(name); }

  /** While suspended, e.g. while a template is applied, the panel does not refresh. */
  public void setSuspended(boolean b)
  {
    suspended = b;
    if (!b) refresh();
  }

  public boolean isActive() { return !destroyed && getScene() != null; }
  public void invalidateLayout() { requestLayout(); }
  public void validateLayout() { layout(); }
  public void updated(com.melsanex.platform.common.Enums.ConfigOption option) { refresh(); }

  public SettingsLoader getSettingsLoader()
  {
    return (json, replace) -> {
      if (replace) barDataSource.readJson(json, true);
      else barDataSource.applyJson(json, true);
    };
  }

  /** The panel as an image, e.g. for an alert's mail. */
  public java.awt.image.BufferedImage snapshot() { return javafx.embed.swing.SwingFXUtils.fromFXImage(snapshot(null, null), null); }
}
