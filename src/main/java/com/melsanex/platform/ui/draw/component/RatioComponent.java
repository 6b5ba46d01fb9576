package com.melsanex.platform.ui.draw.component;

import app.drawing.RatioSettings;
import chart.ChartPoint;
import com.melsanex.common.Util;
import com.melsanex.common.util.GeomUtil;
import com.melsanex.common.util.GeometryUtil;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.themes.ChartTheme;
import com.melsanex.platform.sdk.common.FontInfo;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.LabelPainter;
import com.melsanex.platform.ui.draw.ResizePoint;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;

import model.BaseDataModel;

/**
 * Base of the ratio drawings (Fibonacci and Gann): the draggable points of the legs, the level
 * lines laid out from the drawing's ratios and their labels, the bounds and the menu. The two
 * ratio drawings use it under two sets of names: getBounds/getSelectionBounds, paint/paintRatio,
 * hitTest/isHit, resizePointMoved/onPointMoved, updateGeometry/updateLayout, ... are each one
 * member of this class.
 */
public abstract class RatioComponent extends ModelComponent
{
  /** The dash of the legs; null for solid. */
  protected float[] lineType;
  /** The scale of the strokes (1 on the screen). */
  protected double scale = 1;
  /** The levels drawn, in the order laid out. */
  protected List levelLines = new ArrayList();
  protected List<RatioLevel> ratioLevels = new ArrayList<>();
  protected List allLevels = new ArrayList();
  protected int levelCount;
  protected boolean skipZero, skipOne;

  private final List<LabelPainter> labels = new ArrayList<>();
  private final List<LabelPainter> layoutLabels = new ArrayList<>();
  private boolean constructed;
  private double paintOffsetX, paintOffsetY;

  protected RatioComponent(BaseDataModel data, Graph graph, Enums.Feature feature)
  {
    super(data, graph, feature);
    initPoints();
    constructed = true;
  }

  // ---- model --------------------------------------------------------------------------------

  public BaseDataModel getData() { return getFigureModel(); }
  public BaseDataModel getRatioModel() { return getFigureModel(); }
  public BaseDataModel getDrawing() { return getFigureModel(); }
  public BaseDataModel getSettings() { return getFigureModel(); }

  private RatioSettings ratioSettings() { return getFigureModel() instanceof RatioSettings rs ? rs : null; }

  /** The chart the drawing is on. */
  public Graph getChart() { return getGraph(); }

  public ChartTheme getColors() { return getGraph().getColors(); }

  // ---- points and labels ------------------------------------------------------------------------

  /** Makes the points and labels: the points of the model's coordinates and the adjusters. */
  protected void initPoints()
  {
    createPoints();
    createLabels();
  }

  /** Clears the points before they are made again. */
  protected void initBase() { resetPoints(); }

  protected void createPoints() {}
  protected void createLabels() {}

  protected void resetPoints()
  {
    for (ResizePoint rp : new ArrayList<>(handles)) rp.destroy();
    handles.clear();
  }

  public void addHandle(ResizePoint rp) { if (!handles.contains(rp)) handles.add(rp); }
  public void addPoint(ResizePoint rp) { addHandle(rp); }

  /** Keeps the label for destroy; labels added while laying out last until the next layout. */
  public void addLabel(LabelPainter label)
  {
    if (constructed) layoutLabels.add(label);
    else labels.add(label);
  }

  public boolean isShowLabels()
  {
    RatioSettings rs = ratioSettings();
    return rs == null || rs.isShowLabels();
  }

  /** Shows the leg's price move in the label, in the middle of the leg. */
  protected void positionLabel(LabelPainter label, ChartPoint from, ChartPoint to)
  {
    if (label == null || from == null || to == null) return;
    label.setText(getGraph().formatPriceDiff(Math.abs(to.getValue(getGraph()) - from.getValue(getGraph()))));
    label.setMaxWidth(200);
    label.updateSize();
    label.setCenter((from.getX() + to.getX()) / 2, (from.getY() + to.getY()) / 2);
  }

  // ---- geometry ---------------------------------------------------------------------------------

  /** Lays out the drawing: the points from the model, then the levels. */
  @Override
  protected void updateLayout()
  {
    for (LabelPainter l : layoutLabels) l.destroy();
    layoutLabels.clear();
    updateGeometry();
    layoutValid = true;
  }

  /** Places the points of the coordinates and sets the bounds around them. */
  protected void updateGeometry()
  {
    Rectangle2D b = null;
    for (ResizePoint rp : handles)
    {
      if (!(rp instanceof ChartPoint cp)) continue;
      cp.update();
      Rectangle2D r = cp.getBounds();
      b = b == null ? r : b.createUnion(r);
    }
    setBounds(b == null ? new Rectangle2D.Double() : b);
  }

  public Rectangle2D getSelectionBounds() { return getBounds(); }
  public void setSelectionBounds(Rectangle2D r) { setBounds(r); }
  public void setShape(Rectangle2D r) { setBounds(r); }

  /** Where painting is offset from, for images of the drawing alone; the chart paints in place. */
  public void setPaintOffset(double dx, double dy)
  {
    paintOffsetX = dx;
    paintOffsetY = dy;
  }

  public void shift(double dx, double dy) { setPaintOffset(dx, dy); }

  public int getLeftEdge() { return getGraph().getPlotBounds().x; }
  public int getRightEdge() { return (int) getGraph().getPlotBounds().getMaxX(); }
  public int getTopEdge() { return getGraph().getPlotBounds().y; }
  public int getBottomEdge() { return (int) getGraph().getPlotBounds().getMaxY(); }
  public int getLeftBound() { return getLeftEdge(); }
  public int getRightBound() { return getRightEdge(); }
  public int getBottomBound() { return getBottomEdge(); }

  protected Point2D createPoint(double x, double y) { return new Point2D.Double(x, y); }

  /** A dragged handle: points put their place into the model. */
  @Override
  public void resizePointMoved(ResizePoint point) { onPointMoved(point); }

  public void onPointMoved(ResizePoint point) {}

  @Override
  protected void translate(double dx, double dy)
  {
    super.translate(dx, dy);
    invalidate();
  }

  // ---- levels -----------------------------------------------------------------------------------

  /** The enabled ratios of the drawing, in ratio order. */
  public List getRatioValues()
  {
    List l = new ArrayList();
    RatioSettings rs = ratioSettings();
    if (rs == null) return l;
    for (Object o : rs.getRatios())
    {
      app.drawing.RatioLevel level = (app.drawing.RatioLevel) o;
      if (level.isEnabled()) l.add(level);
    }
    return l;
  }

  /** The levels of the ratios. */
  public List<FibLevel> createLevels(List values)
  {
    List<FibLevel> l = new ArrayList<>();
    for (Object o : values)
    {
      if (o instanceof FibLevel f) { l.add(f); continue; }
      app.drawing.RatioLevel level = (app.drawing.RatioLevel) o;
      Color c = level.getLine() != null ? level.getLine().getColor() : null;
      if (c == null) c = getColors().RATIO_FIB_LINE;
      FontInfo fi = level.getFontInfo();
      Font f = fi != null && fi.isEnabled() ? fi.getFont() : null;
      l.add(new FibLevel(level.getRatio(), c, f));
    }
    return l;
  }

  public List<FibLevel> getLevels() { return createLevels(getRatioValues()); }

  /** The levels with the zero and one levels left out when the drawing skips them. */
  public List<FibLevel> filterLevels(List<FibLevel> levels)
  {
    List<FibLevel> l = new ArrayList<>();
    for (FibLevel f : levels)
    {
      if (skipZero && f.ratio == 0) continue;
      if (skipOne && f.ratio == 1) continue;
      l.add(f);
    }
    return l;
  }

  /** True when the levels hold Fibonacci ratios (0.236, 0.382, 0.618, ...). */
  public boolean isFibLevels(List<FibLevel> levels)
  {
    for (FibLevel f : levels) if (Util.in(f.ratio, 0.146, 0.236, 0.382, 0.618, 0.786, 0.887, 1.272, 1.618)) return true;
    return false;
  }

  /** True when the levels hold eighths and thirds (1/16, 1/8, 1/4, 1/3, ...). */
  public boolean isGannLevels(List<FibLevel> levels)
  {
    for (FibLevel f : levels) if (Util.in(f.ratio, 0.0625, 0.125, 0.25, 0.333, 0.375, 0.625, 0.75)) return true;
    return false;
  }

  public boolean isGannSet(List<FibLevel> levels) { return isFibLevels(levels); }
  public boolean isHarmonicSet(List<FibLevel> levels) { return isGannLevels(levels); }

  /** A ratio as its label shows it, e.g. "61.8%". */
  public String formatRatio(double r) { return Util.formatDouble(r * 100, 1) + "%"; }

  /** The label of a level of the ratio. */
  protected LabelPainter createRatioLevel(double r)
  {
    String text = formatRatio(r);
    return new LabelPainter(text, getLevels().isEmpty() ? null : getLevelFont(r), new Insets(1, 3, 1, 1), false);
  }

  private Font getLevelFont(double r)
  {
    for (FibLevel f : getLevels()) if (f.ratio == r) return f.getFont();
    return null;
  }

  /**
   * Adds the level of the ratio, the height h projected from yoffset (y = yoffset - h * ratio),
   * from x to xoffset, with the label at its right end.
   */
  protected void addRatioLevel(double h, FibLevel ratio, LabelPainter label, double yoffset, int x, int xoffset)
  {
    double y = yoffset - h * ratio.ratio;
    Line2D line = GeomUtil.clipLine(x, y, xoffset, y, getGraph().getPlotBounds());
    if (line == null) return;
    RatioSettings rs = ratioSettings();
    if (rs != null && rs.isShowPrice()) label.setText(label.getText() + " (" + getGraph().formatPriceAt(y) + ")");
    label.setTextColor(ratio.color);
    label.updateSize();
    label.setLocation(xoffset - label.getWidth(), y - label.getHeight());
    addLabel(label);
    RatioLevel level = new RatioLevel(this, line, label, getLevelStroke(), ratio.color);
    ratioLevels.add(level);
    levelLines.add(level);
    levelCount++;
  }

  /** Adds the levels between the two points; the subclasses lay them out. */
  protected void addLevelLabels(Point2D pt1, Point2D pt2, int xOffset) {}

  protected void addLevelLabel(Point2D pt1, Point2D pt2, FibLevel level, String label, double xOffset) {}

  public Stroke getLevelStroke()
  {
    RatioSettings rs = ratioSettings();
    Stroke s = rs == null ? null : rs.getLineStroke();
    return s;
  }

  /** The colour of the legs. */
  public Paint getPaint()
  {
    RatioSettings rs = ratioSettings();
    Color c = rs == null ? null : rs.getLineColor();
    return c != null ? c : getColors().LINE;
  }

  public Paint getLinePaint() { return getPaint(); }

  // ---- hits and painting ------------------------------------------------------------------------

  @Override
  public boolean hitTest(double x, double y) { return isHit(x, y); }

  /** True on a level line or label, or on a handle while selected. */
  public boolean isHit(double x, double y)
  {
    for (Object o : levelLines) if (((RatioLevel) o).contains(x, y)) return true;
    if (isSelected()) for (ResizePoint rp : handles) if (rp.isVisible() && rp.contains(x, y)) return true;
    return false;
  }

  @Override
  protected void paint(Graphics2D g) { paintRatio(g); }

  /** Paints the levels. */
  protected void paintRatio(Graphics2D g)
  {
    for (Object o : new ArrayList(levelLines)) ((RatioLevel) o).draw(g);
  }

  /** True when the point is within 6 pixels of the line. */
  protected static boolean near(double x, double y, Line2D line) { return line != null && GeometryUtil.distanceTo(x, y, line) < 6; }

  // ---- menu -------------------------------------------------------------------------------------

  /** A menu opened over a handle could offer the handle's own items; there are none. */
  protected boolean handleMenu(ContextMenu menu, Point pt) { return false; }
  protected boolean handleContextMenu(ContextMenu menu, Point pt) { return handleMenu(menu, pt); }

  protected void addBaseMenuItems(ContextMenu menu) { addStandardItems(menu); }

  /** SHOW_INFO shows or hides the info of the drawing; other actions add nothing. */
  protected void addActionItem(ContextMenu menu, Enums.Action action)
  {
    if (action != Enums.Action.SHOW_INFO || !(getFigureModel() instanceof app.drawing.ComponentModel cm)) return;
    CheckMenuItem item = new CheckMenuItem(localize("MENU_SHOW_INFO"));
    item.setSelected(cm.isInfo());
    item.setOnAction(e -> runWithUndo(() -> cm.setInfo(!cm.isInfo())));
    menu.getItems().add(item);
  }

  protected void addAction(ContextMenu menu, Enums.Action action) { addActionItem(menu, action); }

  protected Menu addMenu(ContextMenu menu, String key)
  {
    Menu m = new Menu(localize(key));
    menu.getItems().add(m);
    return m;
  }

  protected Menu addSubMenu(ContextMenu menu, String key) { return addMenu(menu, key); }

  /** Fibonacci or Gann ratios. */
  protected void addRatioItems(List<MenuItem> items)
  {
    RatioSettings rs = ratioSettings();
    if (rs == null) return;
    CheckMenuItem fib = new CheckMenuItem(localize("MENU_FIB_RATIOS")), gann = new CheckMenuItem(localize("MENU_GANN_RATIOS"));
    fib.setSelected(!rs.isGannRatio());
    gann.setSelected(rs.isGannRatio());
    fib.setOnAction(e -> runWithUndo(() -> { rs.setRatios(null); rs.setGannRatio(false); }));
    gann.setOnAction(e -> runWithUndo(() -> { rs.setRatios(null); rs.setGannRatio(true); }));
    items.add(fib);
    items.add(gann);
  }

  /** The display of the levels: prices, labels, extended to the right. */
  protected void addLevelItems(List<MenuItem> items)
  {
    RatioSettings rs = ratioSettings();
    if (rs == null) return;
    items.add(check("MENU_SHOW_PRICES", rs.isShowPrice(), () -> rs.setShowPrice(!rs.isShowPrice())));
    items.add(check("MENU_SHOW_LABELS", rs.isShowLabels(), () -> rs.setShowLabels(!rs.isShowLabels())));
    items.add(check("MENU_EXTEND_RIGHT", rs.isExtendRatioRight(), () -> rs.setExtendRatioRight(!rs.isExtendRatioRight())));
  }

  protected void addSettingsItems(List<MenuItem> items)
  {
    addRatioItems(items);
    addLevelItems(items);
  }

  private CheckMenuItem check(String key, boolean selected, Runnable change)
  {
    CheckMenuItem item = new CheckMenuItem(localize(key));
    item.setSelected(selected);
    item.setOnAction(e -> runWithUndo(change));
    return item;
  }

  public void showRatioSettings() { openSettings(); }

  /** The settings of a ratio drawing: its levels, their display and its preset. */
  @Override
  public app.studies.settings.StudySettingsPage createStateHandler() { return new app.studies.settings.RatioSettingsDialog(this); }

  public boolean isAutoScaled() { return false; }

  @Override
  public synchronized void destroy()
  {
    super.destroy();
    for (LabelPainter l : labels) l.destroy();
    for (LabelPainter l : layoutLabels) l.destroy();
    labels.clear();
    layoutLabels.clear();
    levelLines = new ArrayList();
    ratioLevels = new ArrayList<>();
    allLevels = new ArrayList();
  }
}
