/*
 * Builds the chart's context menu each time it opens, so every item acts at the point where the
 * menu was opened. Tools come in two kinds. Drawings go through addDrawing, which puts them into
 * the graph's model inside one begin/end action, then selects and repaints them. Markers and
 * components are added as secondary figures outside that model. Undo, redo and bar editing are
 * enabled or disabled from the chart model's and panel's state when the menu is built, not when an
 * item is chosen.
 */
package com.melsanex.platform.ui.draw;

import app.drawing.ChartLabelSettings;
import app.drawing.RatioModel;
import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.Resources;
import com.melsanex.platform.databean.ChartTemplate;
import com.melsanex.platform.databean.Execution;
import com.melsanex.platform.databean.Executions;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.ui.draw.component.DisjointRatioComponent;
import com.melsanex.platform.ui.draw.component.ExpansionComponent;
import com.melsanex.platform.ui.draw.component.graph.ArrowButton;
import com.melsanex.platform.ui.draw.component.graph.BarRangeLabel;
import com.melsanex.platform.ui.draw.component.graph.DisableAction;
import com.melsanex.platform.ui.draw.component.graph.SessionLine;
import com.melsanex.platform.ui.draw.component.graph.TableColumn2;
import com.melsanex.platform.ui.draw.component.graph.TemplateNameLabel;
import com.melsanex.platform.ui.draw.component.graph.TradeLine;
import com.melsanex.platform.ui.draw.component.graph.TrendLine;

import drawing.RatioData;
import drawing.WaveDataModel;
import harmonic.SharkPattern;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;

import model.BaseDataModel;

/**
 * The chart's tool menu: the drawings and components that can be put on the chart at the point
 * the menu was opened, and the chart's own commands (undo, hidden drawings, scale, grid).
 */
public class ChartToolMenu
{
  /** Fills the menu opened at the point of the chart. */
  public static void populate(DrawingPanel panel, ContextMenu menu, Point2D p)
  {
    // Each handler captures this graph and this point, so an action uses the point where the menu
    // opened, not where the mouse is later.
    Graph g = panel.getGraph();
    Menu tools = new Menu(text("MENU_TOOLS"));
    tools.getItems().addAll(
        item("TOOL_FIB_EXPANSION", e -> addExpansion(g, p, false)),
        item("TOOL_GANN_EXPANSION", e -> addExpansion(g, p, true)),
        item("TOOL_FIB_RATIO", e -> addRatio(g, p, false)),
        item("TOOL_GANN_RATIO", e -> addRatio(g, p, true)),
        item("TOOL_HARMONIC_SHARK", e -> addDrawing(g, p, () -> new SharkPattern(g))),
        item("TOOL_WAVE_RATIO", e -> addWave(g, p)),
        new SeparatorMenuItem(),
        item("TOOL_TREND_LINE", e -> addTrendLine(g, p)),
        item("TOOL_SESSION_LINE", e -> addSessionLine(panel, p)),
        item("TOOL_BAR_RANGE", e -> addBarRange(panel, p)),
        item("TOOL_TRADE_LINES", e -> addTrades(panel)),
        item("TOOL_SCROLL_BUTTON", e -> g.addSecondaryFigure(new ArrowButton(g))));
    Menu labels = new Menu(text("TOOL_LABEL"));
    for (Enums.ChartLabel type : Enums.ChartLabel.values())
    {
      // The two roll label types get no item; every other type gets one that adds a TableColumn2
      // figure with that type's label settings.
      if (type == Enums.ChartLabel.ROLL_BUY || type == Enums.ChartLabel.ROLL_SELL) continue;
      labels.getItems().add(new MenuItem(type.name()) {{ setOnAction(e -> g.addSecondaryFigure(new TableColumn2(g, new ChartLabelSettings(type)))); }});
    }
    tools.getItems().add(labels);
    Menu templates = new Menu(text("TOOL_TEMPLATE_NAME"));
    for (Object o : ChartTemplate.getAll())
    {
      ChartTemplate t = (ChartTemplate) o;
      templates.getItems().add(new MenuItem(t.getName()) {{ setOnAction(e -> g.addSecondaryFigure(new TemplateNameLabel(g, t))); }});
    }
    // With no saved templates, the submenu stays in the menu but is disabled.
    templates.setDisable(templates.getItems().isEmpty());
    tools.getItems().add(templates);
    menu.getItems().add(tools);
    menu.getItems().add(app.chart.ui.DrawingToolsMenu.create(panel, p));

    menu.getItems().add(new SeparatorMenuItem());
    MenuItem undo = item("MENU_UNDO", e -> panel.getChartModel().undo());
    undo.setDisable(!panel.getChartModel().canUndo());
    MenuItem redo = item("MENU_REDO", e -> panel.getChartModel().redo());
    redo.setDisable(!panel.getChartModel().canRedo());
    // the bar under the point: its prices are edited in the bar data dialog
    bars.Bar bar = g.getBarAt(p.getX());
    // The cast to Bar2 runs only when the item is chosen. The item is disabled unless the bar
    // under the point is a Bar2 and the panel is not read-only, so a null bar or a plain Bar never
    // reaches the cast.
    MenuItem editBar = item("MENU_EDIT_BAR_DATA", e -> new app.chart.ui.EditBarDataDialog(panel, (bars.Bar2) bar, panel.getInstrument()).show());
    editBar.setDisable(!(bar instanceof bars.Bar2) || panel.isReadOnly());
    // The log scale and grid toggles read the source's current value at click time instead of the
    // item's checked state. Only the grid toggle redraws the panel itself.
    menu.getItems().addAll(undo, redo, editBar,
        item("MENU_SHOW_HIDDEN", e -> showHidden(g)),
        item("MENU_DELETE_ALL", e -> g.deleteAll()),
        new SeparatorMenuItem(),
        check("MENU_LOG_SCALE", panel.getBarDataSource().isSemiLog(), () -> panel.getBarDataSource().setSemiLog(!panel.getBarDataSource().isSemiLog())),
        check("MENU_SHOW_GRID", panel.getBarDataSource().isShowGrid(), () -> { panel.getBarDataSource().setShowGrid(!panel.getBarDataSource().isShowGrid()); panel.redraw(); }),
        item("MENU_SCROLL_LATEST", e -> panel.scrollToLatest()));
    menu.getItems().add(new SeparatorMenuItem());
    menu.getItems().addAll(app.chart.ui.DrawingToolsMenu.createSettingsItems(panel));
  }

  private static String text(String key) { return Resources.getString(key); }

  private static MenuItem item(String key, EventHandler<ActionEvent> handler)
  {
    MenuItem i = new MenuItem(text(key));
    i.setOnAction(handler);
    return i;
  }

  private static CheckMenuItem check(String key, boolean selected, Runnable toggle)
  {
    CheckMenuItem i = new CheckMenuItem(text(key));
    i.setSelected(selected);
    i.setOnAction(e -> toggle.run());
    return i;
  }

  // ---- drawings kept in the chart's model ---------------------------------------------------------

  /** Puts a drawing made from the point into the chart's model, as one undo step, and selects it. */
  static Figure addDrawing(Graph g, Point2D p, java.util.function.Supplier<Figure> make)
  {
    // While the graph is not ready, this returns null without making a figure.
    if (!g.isReady()) return null;
    // The point is the graph's place origin only while the supplier runs; finally clears it even
    // if the supplier throws, so it does not outlive this call.
    g.setPlaceOrigin(p);
    Figure f;
    try { f = make.get(); }
    finally { g.setPlaceOrigin(null); }
    // Adding between beginAction and endAction makes the drawing one undo step, and endAction runs
    // even if addFigure throws, so the action is always closed.
    g.getModel().beginAction();
    try { g.addFigure(f); }
    finally { g.getModel().endAction(); }
    g.selectFigure(f, false);
    g.repaint();
    return f;
  }

  static void addExpansion(Graph g, Point2D p, boolean gann)
  {
    addDrawing(g, p, () -> {
      ExpansionComponent c = new ExpansionComponent(g);
      if (gann) c.getData().setGannRatio(true);
      return c;
    });
  }

  static void addRatio(Graph g, Point2D p, boolean gann)
  {
    addDrawing(g, p, () -> {
      DisjointRatioComponent c = new DisjointRatioComponent(g);
      RatioModel m = c.getRatioModel();
      // Every ratio starts as a retracement; with gann set, the Gann ratio flag is set on top of
      // that.
      m.setRetracement(true);
      if (gann) m.setGannRatio(true);
      return c;
    });
  }

  /** An impulse of five waves from the point, with the ratio of its third wave to its first. */
  static void addWave(Graph g, Point2D p)
  {
    addDrawing(g, p, () -> {
      WaveDataModel m = new WaveDataModel(Enums.WaveDegree.MINOR);
      // These are fixed coordinates for the origin and waves one to five, matched by index with
      // the types below, so both arrays must stay six long. In y, wave one spans 80 (200 to 120)
      // and wave three spans 140 (160 to 20).
      int[][] xy = { { 0, 200 }, { 40, 120 }, { 70, 160 }, { 150, 20 }, { 180, 70 }, { 230, 0 } };
      Enums.WaveType[] types = { Enums.WaveType.ORIGIN_M, Enums.WaveType.ONE, Enums.WaveType.TWO, Enums.WaveType.THREE, Enums.WaveType.FOUR, Enums.WaveType.FIVE };
      for (int i = 0; i < types.length; i++) m.setWave(types[i], g.createPoint(xy[i][0], xy[i][1]));
      return m.createFigure(g);
    });
  }

  // ---- markers and components (not kept in the model) -------------------------------------------

  static void addTrendLine(Graph g, Point2D p)
  {
    if (!g.isReady()) return;
    // The line ends 120 further in x and 60 less in y than the point, e.g. from (300, 200) to
    // (420, 140).
    g.addSecondaryFigure(new TrendLine(g, p, new Point2D.Double(p.getX() + 120, p.getY() - 60)));
  }

  /** A line at the start of the trading session the point's time falls in. */
  static void addSessionLine(DrawingPanel panel, Point2D p)
  {
    Graph g = panel.getGraph();
    if (!g.isReady()) return;
    MWInstrument inst = panel.getInstrument();
    // The point's x becomes a time. The session start counts regular trading hours only when the
    // bar source is set to RTH.
    long t = g.xToTime(p.getX());
    g.addSecondaryFigure(new SessionLine(g, inst.getStartOfDay(t, panel.getBarDataSource().isRTH())));
  }

  /** The range of the twenty bars from the point's bar. */
  static void addBarRange(DrawingPanel panel, Point2D p)
  {
    Graph g = panel.getGraph();
    if (!g.isReady()) return;
    long start = g.xToTime(p.getX());
    BarRangeLabel l = new BarRangeLabel(g, start);
    // The end time is the time 20 bar widths right of the point; e.g. with a bar width of 8, it is
    // the time at x + 160.
    l.setEndTime(g.xToTime(p.getX() + 20 * panel.getBarDataSource().getBarWidth()));
    g.addSecondaryFigure(l);
  }

  /** Marks the fills of the chart's instrument and joins each opening fill with the fill that closes it. */
  static void addTrades(DrawingPanel panel)
  {
    Graph g = panel.getGraph();
    List<Execution> fills = new ArrayList<>();
    // Only fills whose instrument Util.compare matches to the panel's are kept. Sorting them by
    // time lets the pairing below follow the order of filling.
    for (Execution e : Executions.getAll()) if (Util.compare(e.getMWInstrument(), panel.getInstrument())) fills.add(e);
    fills.sort((a, b) -> Long.compare(a.getTime(), b.getTime()));
    // The first fill opens, and the next fill on the opposite side closes it with a trade line,
    // after which the next fill opens again. A fill on the same side as the open one neither
    // closes nor replaces it. E.g. buy, buy, sell, sell: the first buy joins the first sell, the
    // second buy stays unjoined, and the last sell opens.
    Execution open = null;
    for (Execution e : fills)
    {
      // Every fill gets a marker, whether or not it is paired.
      g.addSecondaryFigure(new DisableAction(g, e));
      if (open == null) open = e;
      else if (isBuy(open) != isBuy(e))
      {
        g.addSecondaryFigure(new TradeLine(g, open, e));
        open = null;
      }
    }
    g.repaint();
  }

  /**
   * BUY and BUY_TO_COVER count as buys; for pairing, every other action counts as the opposite
   * side.
   */
  private static boolean isBuy(Execution e) { return e.getAction() == Enums.OrderAction.BUY || e.getAction() == Enums.OrderAction.BUY_TO_COVER; }

  /** Shows the hidden drawings again, as one undo step. */
  static void showHidden(Graph g)
  {
    List<Figure> hidden = new ArrayList<>();
    for (Object o : g.getFigures())
    {
      Figure f = (Figure) o;
      BaseDataModel m = f.getFigureModel();
      // The hidden flag is read from each figure's model; figures without a model are skipped.
      if (m != null && m.is("hidden")) hidden.add(f);
    }
    // With nothing hidden, no empty undo action is opened.
    if (hidden.isEmpty()) return;
    g.getModel().beginAction();
    try
    {
      // Each change goes through runWithUndo inside the outer action, so all of them undo as one
      // step, and endAction runs even if one of them throws.
      for (Figure f : hidden) g.runWithUndo(() -> f.getFigureModel().set("hidden", false), Util.list(f));
    }
    finally
    {
      g.getModel().endAction();
    }
    // fireChanged is called for each figure only after the action has closed.
    for (Figure f : hidden) f.fireChanged();
  }
}
