package com.melsanex.platform.ui.draw.component;

import app.chart.ui.SaveTemplateDialog;
import app.drawing.ComponentModel;
import app.drawing.DrawingSettings;
import app.studies.settings.SettingsSource;
import app.studies.settings.StudySettingsPage;

import com.melsanex.common.Util;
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
 * A drawing of a component model: its points joined in order and, at its first point, the
 * model's comment. Its settings dialog is the one the model names (DrawingSettings); the menu
 * also saves the drawing's settings as a template.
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
    g.setColor(lineColor());
    g.setStroke(new BasicStroke(1.5f));
    for (int i = 1; i < points.size(); i++) g.draw(new Line2D.Double(points.get(i - 1), points.get(i)));
    String text = getModel().getComment().getText();
    if (!points.isEmpty() && !Util.isEmpty(text))
    {
      g.setColor(getPalette().TEXT_FOREGROUND);
      g.drawString(text, (float) points.get(0).getX() + 4, (float) points.get(0).getY() - 4);
    }
  }

  @Override
  public boolean hitTest(double x, double y)
  {
    for (int i = 1; i < points.size(); i++) if (new Line2D.Double(points.get(i - 1), points.get(i)).ptSegDist(x, y) < 5) return true;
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
