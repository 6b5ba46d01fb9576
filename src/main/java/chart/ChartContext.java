package chart;

import bars.Bar;
import com.melsanex.platform.common.themes.ChartTheme;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.ui.draw.BarDataSource;
import com.melsanex.platform.ui.draw.BarUpdateListener;
import com.melsanex.platform.ui.draw.ChartSettings;
import com.melsanex.platform.ui.draw.CursorListener;
import com.melsanex.platform.ui.draw.DataManager;
import com.melsanex.platform.ui.draw.DrawingPanel;

import java.text.Format;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.stage.Window;

/**
 * What the components painted on a chart (labels, buttons, range marks) read of it: its data and
 * settings, its coordinates, the ticker and account it trades, and its listeners.
 */
public interface ChartContext
{
  DrawingPanel getDrawingPanel();

  /** The chart itself, e.g. to follow its instrument or to own an order dialog. */
  DrawingPanel getChart();

  DataManager getDataManager();
  BarDataSource getBarDataSource();
  ChartSettings getChartSettings();
  ChartTheme getColors();

  MWInstrument getInstrument();

  /** The instrument positions are shown for (the chart's). */
  MWInstrument getPositionInstrument();

  /** The bars from the first time to the second, both included. */
  List<Bar> getBars(long start, long end);

  /** The last bar shown. */
  Bar getLastBar();

  /** The bar being built from live data. */
  Bar getCurrentBar();

  double timeToX(long time);
  double valueToY(double value);

  /** The format of the instrument's prices. */
  Format getPriceFormat();

  ObjectProperty<Ticker> tickerProperty();
  Ticker getTicker();
  ObjectProperty<Account> accountProperty();
  Account getAccount();

  /** True when the chart trades the account of the window it is linked with. */
  boolean isAccountLinked();

  void addCursorListener(CursorListener l);
  void removeCursorListener(CursorListener l);
  void addBarListener(BarUpdateListener l);
  void removeBarListener(BarUpdateListener l);

  /** Places the chart's components again, e.g. after a label changed size. */
  void relayout();

  boolean isShowing();

  /** The window of the chart. */
  Window getOwner();

  // ---- a DOM linked to the chart: its notes as labels on the price axis, its alignment ----

  java.util.List<com.melsanex.platform.ui.draw.component.graph.LabelSource> getLabels();
  void addLabel(com.melsanex.platform.ui.draw.component.graph.LabelSource label);
  void removeLabel(String name);
  /** Takes off what others put over the chart (the labels added). */
  void clearOverlays();
  void addDrawListener(com.melsanex.platform.ui.draw.DrawListener l);
  void removeDrawListener(com.melsanex.platform.ui.draw.DrawListener l);
  void refresh();
  /** The node the price scale is laid on, to line a DOM up with. */
  javafx.scene.Node getAnchorComponent();
  /** The price at the height on the anchor. */
  double toPrice(double y);
  /** The bounds of the price area. */
  java.awt.geom.Rectangle2D getRowBounds();
  /** True when the prices from low to high are all shown. */
  boolean containsRange(double low, double high);
}
