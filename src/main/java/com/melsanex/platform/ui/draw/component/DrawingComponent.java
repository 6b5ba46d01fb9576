package com.melsanex.platform.ui.draw.component;

import app.chart.ui.SaveTemplateDialog;
import app.drawing.ComponentModel;
import app.drawing.DrawingSettings;
import app.studies.settings.SettingsSource;
import app.studies.settings.StudySettingsPage;

import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.common.util.GeomUtil;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.HitResult;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.ContextMenu;

import model.BaseDataModel;

/**
 * A drawing of a component model, painted from the settings its model holds: its points joined in
 * order (a range: its lines between the two values and their difference; a zone: its box, brace
 * and label; a brace: its shape), extended, with an arrowhead, the angle, the move and, at its
 * first point, the model's comment. Its settings dialog
 * is the one the model names (DrawingSettings); the menu also saves the drawing's settings as a
 * template.
 */
public class DrawingComponent extends ModelComponent implements SettingsSource
{
  /** The points in pixels, in the model's order, as last laid out. */
  protected final List<Point2D> points = new ArrayList<>();

  public DrawingComponent(ComponentModel model, Graph graph) { this(model, graph, Enums.Feature.GENERAL_COMPONENTS); }

  public DrawingComponent(ComponentModel model, Graph graph, Enums.Feature feature)
  {
    super(model, graph, feature);
    if (model instanceof DrawingSettings ds) ds.setFigure(this);
  }

  @Override
  public ComponentModel getModel() { return (ComponentModel) getFigureModel(); }

  @Override
  public BaseDataModel getSettings() { return getFigureModel(); }

  @Override
  protected void calculateLayout()
  {
    points.clear();
    for (Object o : getModel().getCoordinateList()) if (o != null) points.add(((HitResult) o).toPoint2D(getGraph()));
    double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
    for (Point2D p : points)
    {
      minX = Math.min(minX, p.getX());
      maxX = Math.max(maxX, p.getX());
      minY = Math.min(minY, p.getY());
      maxY = Math.max(maxY, p.getY());
    }
    if (!points.isEmpty()) setBounds(createBounds(minX, maxX, minY, maxY));
  }

  @Override
  protected void paint(Graphics2D g)
  {
    validate();
    ComponentModel m = getModel();
    g.setColor(lineColor());
    g.setStroke(new BasicStroke(1.5f));
    if (isRange()) paintRange(g);
    else if (isZone()) paintZone(g);
    else if (m.hasProperty("braceType") && points.size() > 1) g.draw(brace(points.get(0), points.get(1)));
    else for (int i = 1; i < points.size(); i++) g.draw(segment(i));
    if (m.is("showArrow") && points.size() > 1) paintArrowHead(g, points.get(points.size() - 2), points.get(points.size() - 1));
    g.setColor(getPalette().TEXT_FOREGROUND);
    if (points.size() > 1)
    {
      Point2D a = points.get(0), b = points.get(points.size() - 1);
      if (m.isShowAngle()) g.drawString(Util.formatDouble(Math.toDegrees(-GeomUtil.angle(a, b)), 1) + "\u00B0", (float) a.getX() + 4, (float) a.getY() + 14);
      if (m.isInfo()) g.drawString(info(), (float) b.getX() + 6, (float) b.getY() + 4);
    }
    String text = m.getComment().getText();
    if (!points.isEmpty() && !Util.isEmpty(text))
    {
      g.drawString(text, (float) points.get(0).getX() + 4, (float) points.get(0).getY() - 4);
    }
  }

  /** Whether the drawing is a range: horizontal lines between its two values, labelled with their difference. */
  private boolean isRange() { return getModel().hasProperty("showRange") && points.size() > 1; }

  /** Whether the drawing is a zone: a box between its two values, marked by a brace and a label at one side. */
  private boolean isZone() { return getModel().hasProperty("zoneType") && points.size() > 1; }

  /** The zone's box, the brace along its side the orientation names, and beside it the label its type asks for. */
  private void paintZone(Graphics2D g)
  {
    ComponentModel m = getModel();
    Point2D a = points.get(0), b = points.get(1);
    java.awt.geom.Rectangle2D box = new java.awt.geom.Rectangle2D.Double(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.abs(a.getX() - b.getX()), Math.abs(a.getY() - b.getY()));
    Color c = g.getColor();
    g.setColor(getPalette().SHAPE_FILL);
    g.fill(box);
    g.setColor(c);
    g.draw(box);
    boolean left = m.get("orientation") == com.melsanex.common.Enums.Orientation.LEFT;
    double x = left ? box.getMinX() : box.getMaxX();
    g.draw(brace(new Point2D.Double(x, box.getMinY()), new Point2D.Double(x, box.getMaxY())));
    Object type = m.get("zoneType");
    String text = type == Enums.ZoneLabelType.PRICE ? getGraph().formatValue(Math.max(value(0), value(-1))) + " - " + getGraph().formatValue(Math.min(value(0), value(-1)))
        : type == null || type == Enums.ZoneLabelType.NONE ? null : type.toString();
    if (text == null) return;
    int w = g.getFontMetrics().stringWidth(text);
    g.setColor(getPalette().TEXT_FOREGROUND);
    g.drawString(text, (float) (left ? x - 2 * BRACE_DEPTH - 4 - w : x + 2 * BRACE_DEPTH + 4), (float) box.getCenterY() + 4);
    g.setColor(c);
  }

  private static final double BRACE_DEPTH = 8;

  /**
   * The brace of the model's type along the line from a to b, its back and tip towards the side its
   * orientation names: a square bracket, a round arc or a curly brace.
   */
  private java.awt.Shape brace(Point2D a, Point2D b)
  {
    double dx = b.getX() - a.getX(), dy = b.getY() - a.getY(), len = Math.max(1, Math.hypot(dx, dy));
    double nx = -dy / len * BRACE_DEPTH, ny = dx / len * BRACE_DEPTH;
    Object o = getModel().get("orientation");
    double ox = o == com.melsanex.common.Enums.Orientation.LEFT ? -1 : o == com.melsanex.common.Enums.Orientation.RIGHT ? 1 : 0;
    double oy = o == com.melsanex.common.Enums.Orientation.UP ? -1 : o == com.melsanex.common.Enums.Orientation.DOWN ? 1 : 0;
    if (nx * ox + ny * oy < 0) { nx = -nx; ny = -ny; }
    double mx = (a.getX() + b.getX()) / 2, my = (a.getY() + b.getY()) / 2;
    java.awt.geom.Path2D.Double p = new java.awt.geom.Path2D.Double();
    p.moveTo(a.getX(), a.getY());
    Object type = getModel().get("braceType");
    if (type == Enums.BraceType.SQUARE)
    {
      p.lineTo(a.getX() + nx, a.getY() + ny);
      p.lineTo(b.getX() + nx, b.getY() + ny);
      p.lineTo(b.getX(), b.getY());
    }
    else if (type == Enums.BraceType.ROUND) p.quadTo(mx + 2 * nx, my + 2 * ny, b.getX(), b.getY());
    else
    {
      p.quadTo(a.getX() + nx, a.getY() + ny, (a.getX() + mx) / 2 + nx, (a.getY() + my) / 2 + ny);
      p.quadTo(mx + nx, my + ny, mx + 2 * nx, my + 2 * ny);
      p.quadTo(mx + nx, my + ny, (b.getX() + mx) / 2 + nx, (b.getY() + my) / 2 + ny);
      p.quadTo(b.getX() + nx, b.getY() + ny, b.getX(), b.getY());
    }
    return p;
  }

  /**
   * The segment to the point of the index from the one before it; the last reaches the edge of the
   * plot when the drawing is extended, and the first the other edge when extended left.
   */
  private Line2D segment(int i)
  {
    Point2D a = points.get(i - 1), b = points.get(i);
    double x1 = a.getX(), y1 = a.getY(), x2 = b.getX(), y2 = b.getY();
    java.awt.Rectangle plot = getGraph().getPlotBounds();
    if (plot != null && x1 != x2)
    {
      double slope = (y2 - y1) / (x2 - x1);
      boolean right = x2 > x1;
      if (i == points.size() - 1 && getModel().isExtended())
      {
        double x = right ? plot.getMaxX() : plot.getMinX();
        y2 += (x - x2) * slope;
        x2 = x;
      }
      if (i == 1 && getModel().isExtendLeft())
      {
        double x = right ? plot.getMinX() : plot.getMaxX();
        y1 += (x - x1) * slope;
        x1 = x;
      }
    }
    return new Line2D.Double(x1, y1, x2, y2);
  }

  /**
   * A range: its lines (the model's count, the first at the start value and the last at the end
   * value) from the start to the end time, extended as set, the middle line dashed, and the
   * difference of the values where the range's alignment says.
   */
  private void paintRange(Graphics2D g)
  {
    ComponentModel m = getModel();
    Point2D a = points.get(0), b = points.get(points.size() - 1);
    java.awt.Rectangle plot = getGraph().getPlotBounds();
    double left = Math.min(a.getX(), b.getX()), right = Math.max(a.getX(), b.getX());
    if (plot != null && m.isExtendLeft()) left = plot.getMinX();
    if (plot != null && m.isExtended()) right = plot.getMaxX();
    int lines = Math.max(2, m.getLines());
    for (int i = 0; i < lines; i++)
    {
      double y = a.getY() + (b.getY() - a.getY()) * i / (lines - 1);
      g.draw(new Line2D.Double(left, y, right, y));
    }
    double mid = (a.getY() + b.getY()) / 2;
    if (m.isShowMidLines())
    {
      java.awt.Stroke s = g.getStroke();
      g.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 4f, 4f }, 0f));
      g.draw(new Line2D.Double(left, mid, right, mid));
      g.setStroke(s);
    }
    if (!m.is("showRange")) return;
    String text = getGraph().formatPriceDiff(Math.abs(value(-1) - value(0)));
    int w = g.getFontMetrics().stringWidth(text);
    Object align = m.get("rangeAlign");
    double x = align == Enums.Align.LEFT ? left + 4 : align == Enums.Align.RIGHT ? right - w - 4 : (left + right - w) / 2;
    Color c = g.getColor();
    g.setColor(getPalette().TEXT_FOREGROUND);
    g.drawString(text, (float) x, (float) mid - 4);
    g.setColor(c);
  }

  /** The arrowhead at the end of the line from the point before, as large as the model's size. */
  private void paintArrowHead(Graphics2D g, Point2D from, Point2D to)
  {
    Object size = getModel().get("size");
    double scale = size == Enums.Size.TINY ? 0.6 : size == Enums.Size.SMALL ? 0.8 : size == Enums.Size.LARGE ? 1.6 : size == Enums.Size.EXTRA_LARGE ? 2.2 : 1.2;
    java.awt.geom.AffineTransform t = java.awt.geom.AffineTransform.getTranslateInstance(to.getX(), to.getY());
    t.rotate(GeomUtil.angle(from, to));
    t.scale(scale, scale);
    g.fill(t.createTransformedShape(UIUtil.ARROW));
  }

  /** The value of the model's point of the index; a negative index counts from the last. */
  private double value(int i)
  {
    List coords = new ArrayList<>(getModel().getCoordinateList());
    coords.removeIf(o -> o == null);
    return ((HitResult) coords.get(i < 0 ? coords.size() + i : i)).getValue();
  }

  /** The move from the first point to the last: the difference of the values and its percentage. */
  private String info()
  {
    double diff = value(-1) - value(0);
    String s = getGraph().formatPriceDiff(diff);
    return value(0) == 0 ? s : s + " (" + Util.formatPercent(diff / value(0), 2) + ")";
  }

  @Override
  public boolean hitTest(double x, double y)
  {
    java.awt.geom.Rectangle2D b = getBounds();
    if (points.size() > 1 && getModel().hasProperty("braceType") && !isZone()) return new BasicStroke(10f).createStrokedShape(brace(points.get(0), points.get(1))).contains(x, y);
    if (isRange() || isZone()) return new java.awt.geom.Rectangle2D.Double(b.getX() - 5, b.getY() - 5, b.getWidth() + 10, b.getHeight() + 10).contains(x, y);
    for (int i = 1; i < points.size(); i++) if (segment(i).ptSegDist(x, y) < 5) return true;
    return points.size() == 1 && points.get(0).distance(x, y) < 8;
  }

  @Override
  public StudySettingsPage createStateHandler()
  {
    return getModel() instanceof DrawingSettings ds ? ds.createSettingsPage() : new StudySettingsPage(this);
  }

  /** The standard items, then saving the drawing's settings as a template. */
  @Override
  public void populateContextMenu(ContextMenu menu, Point pt)
  {
    super.populateContextMenu(menu, pt);
    javafx.scene.control.MenuItem save = new javafx.scene.control.MenuItem(localize("MENU_SAVE_AS_TEMPLATE"));
    save.setOnAction(e -> new SaveTemplateDialog(this, null).show());
    menu.getItems().add(save);
  }

  /** The colour of the drawing's lines. */
  protected Color lineColor() { return getPalette().LINE; }
}
