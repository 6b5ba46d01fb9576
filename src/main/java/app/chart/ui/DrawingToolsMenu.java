package app.chart.ui;

import app.commentary.BraceSettings;
import app.commentary.CommentSettings;
import app.commentary.CommentarySettings;
import app.config.ArrowSettings;
import app.config.GeneralSettings;
import app.config.RangeSettings;
import app.config.WedgeSettings;
import app.config.ZoneSettings;
import app.drawing.ComponentModel;
import app.drawing.CrossLineModel;
import app.drawing.CrossSquareModel;
import app.drawing.FibChannel;
import app.drawing.GannSettings;
import app.drawing.HarmonicSettings2;
import app.drawing.PriceRangeSettings;
import app.drawing.ProfitLossSettings;
import app.drawing.RatioGrid;
import app.drawing.RegressionSettings;
import app.toolbar.ToolbarSettingsDialog;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.Resources;
import com.melsanex.platform.databean.ComponentTemplate;
import com.melsanex.platform.ui.draw.DrawingPanel;
import com.melsanex.platform.ui.draw.Figure;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.HitResult;

import harmonic.HarmonicStudy;

import java.awt.geom.Point2D;
import java.util.List;
import java.util.function.Function;

import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;

import model.BaseDataModel;

/**
 * The chart menu's items of the drawings that have settings dialogs, each put at the point the
 * menu was opened, and of the chart's settings and toolbar dialogs.
 */
public class DrawingToolsMenu
{
  /** The drawings menu: each item puts a new drawing at the point, as one undo step, and selects it. */
  public static Menu create(DrawingPanel panel, Point2D p)
  {
    Graph g = panel.getGraph();
    Menu m = new Menu(text("MENU_DRAWINGS"));
    add(m, g, p, "TOOL_RANGE", pt -> new RangeSettings(pt.get(0), pt.get(3)));
    add(m, g, p, "TOOL_WEDGE", pt -> new WedgeSettings(pt.get(0), pt.get(1)));
    add(m, g, p, "TOOL_ARROW", pt -> new ArrowSettings(pt.get(0), pt.get(1)));
    add(m, g, p, "TOOL_GENERAL_LINE", pt -> new GeneralSettings(pt.get(0), pt.get(1)));
    add(m, g, p, "TOOL_COMMENT", pt -> new CommentSettings(pt.get(0), pt.get(1)));
    add(m, g, p, "TOOL_COMMENTARY", pt -> new CommentarySettings(pt.get(0), pt.get(1)));
    add(m, g, p, "TOOL_BRACE", pt -> new BraceSettings(pt.get(0), pt.get(1)));
    add(m, g, p, "TOOL_ZONE", pt -> new ZoneSettings(pt.get(0), pt.get(4)));
    add(m, g, p, "TOOL_PRICE_RANGE", pt -> new PriceRangeSettings(pt.get(0), pt.get(4)));
    add(m, g, p, "TOOL_PROFIT_LOSS", pt -> new ProfitLossSettings(pt.get(0), pt.get(1), pt.get(0).getValue(), pt.get(2).getValue(), pt.get(3).getValue()));
    add(m, g, p, "TOOL_FIB_CHANNEL", pt -> {
      FibChannel c = new FibChannel(pt.get(0), pt.get(1), pt.get(2), pt.get(4));
      c.setRetracement(true);
      return c;
    });
    add(m, g, p, "TOOL_RATIO_GRID", pt -> new RatioGrid(pt.get(0), pt.get(4), true));
    add(m, g, p, "TOOL_REGRESSION", pt -> new RegressionSettings(pt.get(0), pt.get(1), Enums.RegressionType.CHANNEL));
    add(m, g, p, "TOOL_GANN", pt -> new GannSettings(pt.get(0)));
    add(m, g, p, "TOOL_CROSS_LINE", pt -> new CrossLineModel(pt.get(0)));
    add(m, g, p, "TOOL_CROSS_SQUARE", pt -> new CrossSquareModel(pt.get(0), pt.get(4)));
    MenuItem abcd = new MenuItem(text("TOOL_HARMONIC_ABCD"));
    abcd.setOnAction(e -> place(g, new HarmonicStudy(new HarmonicSettings2(Enums.HarmonicPattern.ABCD, null, at(g, p, 0, 0), at(g, p, 40, -80),
        at(g, p, 80, -30), at(g, p, 120, -110)), g)));
    m.getItems().add(abcd);
    return m;
  }

  /** The chart's settings and toolbar dialogs. */
  public static List<MenuItem> createSettingsItems(DrawingPanel panel)
  {
    MenuItem chart = new MenuItem(text("MENU_CHART_SETTINGS"));
    chart.setOnAction(e -> new ChartSettingsDialog(panel).show());
    MenuItem toolbars = new MenuItem(text("MENU_TOOLBARS"));
    toolbars.setOnAction(e -> new ToolbarSettingsDialog().show());
    return List.of(chart, toolbars);
  }

  /**
   * The item of a drawing, which takes the saved defaults of its kind (its first template). When
   * templates of the kind are saved, the item is a menu of the drawing with its defaults and of
   * the drawing with each template.
   */
  private static void add(Menu m, Graph g, Point2D p, String key, Function<List<HitResult>, BaseDataModel> make)
  {
    List<HitResult> points = points(g, p);
    MenuItem i = new MenuItem(text(key));
    i.setOnAction(e -> place(g, make.apply(points), null));
    List<ComponentTemplate> templates = ComponentTemplate.getAll(make.apply(points).getTemplateType());
    if (templates.isEmpty())
    {
      m.getItems().add(i);
      return;
    }
    Menu sub = new Menu(text(key));
    sub.getItems().addAll(i, new SeparatorMenuItem());
    for (ComponentTemplate t : templates)
    {
      MenuItem ti = new MenuItem(t.getName());
      ti.setOnAction(e -> place(g, make.apply(points), t.getType() + ":" + t.getName()));
      sub.getItems().add(ti);
    }
    m.getItems().add(sub);
  }

  /** The points a new drawing is made of: the point, 150 to its right, 80 below, 150 right and 40 below, 150 right and 80 below. */
  private static List<HitResult> points(Graph g, Point2D p)
  {
    return List.of(at(g, p, 0, 0), at(g, p, 150, 0), at(g, p, 0, 80), at(g, p, 150, 40), at(g, p, 150, 80));
  }

  private static HitResult at(Graph g, Point2D p, double dx, double dy) { return g.toCoordinate(new Point2D.Double(p.getX() + dx, p.getY() + dy)); }

  /** Puts the drawing of the model, with the settings of the source (a template; null for the defaults of its kind). */
  private static void place(Graph g, BaseDataModel model, String src)
  {
    if (model instanceof ComponentModel cm) cm.readFromDefaults(src != null ? src : cm.getTemplateType(), g);
    place(g, model.createFigure(g));
  }

  private static void place(Graph g, Figure f)
  {
    if (f == null) return;
    g.getModel().beginAction();
    try { g.addFigure(f); }
    finally { g.getModel().endAction(); }
    g.selectFigure(f, false);
    g.repaint();
  }

  private static String text(String key) { return Resources.getString(key); }
}
