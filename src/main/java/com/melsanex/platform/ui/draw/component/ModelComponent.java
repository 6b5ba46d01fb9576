package com.melsanex.platform.ui.draw.component;

import app.drawing.ComponentModel;
import app.studies.settings.StudySettingsPage;
import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.Resources;
import com.melsanex.platform.common.themes.ChartTheme;
import com.melsanex.platform.ui.draw.Figure;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.HitResult;

import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;

import model.BaseDataModel;

/**
 * A figure that draws a model of the chart's drawings on a price pane. Its points are the model's
 * coordinates (time and value); moving the figure moves them all, and the layout in pixels is
 * computed again whenever the model or the pane's scale changes.
 */
public abstract class ModelComponent extends Figure implements app.studies.settings.SettingsSource
{
  protected BaseDataModel model;
  private final Graph graph;
  private final Enums.Feature feature;
  protected boolean layoutValid = false;
  private Insets padding = new Insets(0, 0, 0, 0);

  protected ModelComponent(BaseDataModel model, Graph graph, Enums.Feature feature)
  {
    super(graph);
    this.model = model;
    this.graph = graph;
    this.feature = feature;
    if (model != null && model.getID() == null && graph != null && graph.getModel() != null) model.setID(graph.getModel().newId());
  }

  public Graph getGraph() { return graph; }

  /** The feature the drawing belongs to, as its menu and settings name it. */
  public Enums.Feature getFeature() { return feature; }

  @Override
  public BaseDataModel getFigureModel() { return model; }

  /** The model of the drawing. */
  public BaseDataModel getModel() { return getFigureModel(); }

  /** The model its settings dialog edits. */
  @Override
  public BaseDataModel getSettings() { return getFigureModel(); }

  /** The colours of the pane. */
  public ChartTheme getPalette() { return graph.getColors(); }

  /** Room kept around the drawing's shape in its bounds. */
  public void setPadding(int top, int left, int bottom, int right) { padding = new Insets(top, left, bottom, right); }

  public void setBounds(Rectangle r)
  {
    if (r == null) return;
    super.setBounds(new Rectangle(r.x - padding.left, r.y - padding.top, r.width + padding.left + padding.right, r.height + padding.top + padding.bottom));
  }

  public Shape getShape() { return getBounds(); }

  /** A line between the points; null when either is missing. */
  protected Line2D createLine(Point2D p1, Point2D p2) { return p1 == null || p2 == null ? null : new Line2D.Double(p1, p2); }

  // ---- layout -------------------------------------------------------------------------------

  /** Computes the shapes in pixels from the model. */
  protected void calculateLayout() {}

  protected void updateLayout()
  {
    calculateLayout();
    layoutValid = true;
  }

  @Override
  public void validate()
  {
    if (!layoutValid && graph != null && graph.isReady()) updateLayout();
  }

  @Override
  public void invalidate() { layoutValid = false; }

  @Override
  public void onAdded()
  {
    invalidate();
    onStart();
  }

  @Override
  public void onRemoved() { onEnd(); }

  /** Called when the figure is put on its pane. */
  protected void onStart() {}

  /** Called when the figure leaves its pane. */
  protected void onEnd() {}

  /** Takes the model the pane's store holds under the figure's ID, e.g. after an undo. */
  @Override
  public void updateFromModel()
  {
    if (graph != null && graph.getModel() != null && getID() != null)
    {
      BaseDataModel held = graph.getModel().getFigureModel(getID());
      if (held != null) model = held;
    }
    invalidate();
  }

  @Override
  public boolean isMovable() { return super.isMovable() && isAdjustable(); }

  // ---- points of the model --------------------------------------------------------------------

  /** The point of the model at the coordinate; null for models without coordinates. */
  public HitResult getCoordinate(Enums.Coordinate c) { return model instanceof ComponentModel cm ? cm.getCoordinate(c) : null; }

  /** Puts a new point at the coordinate. */
  public void setCoordinate(Enums.Coordinate c, HitResult hr) { if (model instanceof ComponentModel cm) cm.setCoordinate(c, hr); }

  /** Moves every point of the model by the pixels. */
  @Override
  protected void translate(double dx, double dy)
  {
    if (!(model instanceof ComponentModel cm)) return;
    for (Enums.Coordinate c : (List<Enums.Coordinate>) cm.getCoordinateKeys())
    {
      HitResult hr = cm.getCoordinate(c);
      if (hr == null || hr.isRelative()) continue;
      Point2D p = hr.toPoint2D(graph);
      cm.setCoordinate(c, graph.toCoordinate(new Point2D.Double(p.getX() + dx, p.getY() + dy)));
    }
    updateLayout();
  }

  /** The lowest value of the drawing's points. */
  public double getMinValue()
  {
    double min = Double.MAX_VALUE;
    for (HitResult hr : coordinates()) min = Math.min(min, hr.getValue());
    return min;
  }

  public double getMaxValue()
  {
    double max = -Double.MAX_VALUE;
    for (HitResult hr : coordinates()) max = Math.max(max, hr.getValue());
    return max;
  }

  public long getStartTime() { return model instanceof ComponentModel cm ? cm.getMinTime() : 0; }
  public long getEndTime() { return model instanceof ComponentModel cm ? cm.getMaxTime() : 0; }

  private List<HitResult> coordinates()
  {
    List<HitResult> l = new ArrayList<>();
    if (model instanceof ComponentModel cm)
      for (Object o : cm.getCoordinateList()) if (o != null) l.add((HitResult) o);
    return l;
  }

  /** A rectangle spanning the extents. */
  protected Rectangle createBounds(double minX, double maxX, double minY, double maxY)
  {
    return new Rectangle((int) Math.floor(minX), (int) Math.floor(minY), (int) Math.ceil(maxX - minX), (int) Math.ceil(maxY - minY));
  }

  // ---- menu and settings ------------------------------------------------------------------------

  /** The text of the key in the program's messages. */
  public String localize(String key) { return Resources.getString(key); }

  public String getString(String key) { return localize(key); }

  /** The name of the kind of drawing. */
  public String getTypeName() { return model == null ? getClass().getSimpleName() : model.getTypeName(); }

  protected MenuItem addMenuItem(Menu menu, String key, EventHandler<ActionEvent> handler)
  {
    MenuItem item = new MenuItem(localize(key));
    item.setOnAction(handler);
    menu.getItems().add(item);
    return item;
  }

  protected MenuItem addMenuItem(List<MenuItem> items, String key, EventHandler<ActionEvent> handler)
  {
    MenuItem item = new MenuItem(localize(key));
    item.setOnAction(handler);
    items.add(item);
    return item;
  }

  /** Settings, hide, lock, order and delete. */
  public void addStandardItems(List<MenuItem> items)
  {
    addMenuItem(items, "MENU_SETTINGS", e -> openSettings());
    addMenuItem(items, "MENU_HIDE", e -> setHidden(true));
    addMenuItem(items, isLocked() ? "MENU_UNLOCK" : "MENU_LOCK", e -> runWithUndo(() -> model.setLocked(!model.isLocked())));
    addMenuItem(items, "MENU_BRING_TO_FRONT", e -> graph.bringToFront(this));
    addMenuItem(items, "MENU_SEND_TO_BACK", e -> graph.sendToBack(this));
    if (isDeletable()) addMenuItem(items, "MENU_DELETE", e -> graph.deleteFigure(this));
  }

  public void addStandardItems(ContextMenu menu) { addStandardItems(menu.getItems()); }

  @Override
  public void populateContextMenu(ContextMenu menu, Point pt)
  {
    if (menu.getItems().isEmpty()) addStandardItems(menu);
  }

  /** Hides or shows the drawing, as one undo step. */
  public void setHidden(boolean hidden)
  {
    if (model == null) return;
    runWithUndo(() -> model.set("hidden", hidden));
    if (hidden) graph.deselect(this);
  }

  /** Runs the change of the model as one undo step and saves the model. */
  protected void runWithUndo(Runnable r)
  {
    if (model == null || !graph.isManaged(this) || graph.isSecondary(this)) { r.run(); invalidate(); graph.repaint(); return; }
    graph.runWithUndo(r, Util.list(this));
    fireChanged();
  }

  /** The page of the drawing's settings. */
  public StudySettingsPage createStateHandler() { return new StudySettingsPage(this); }

  @Override
  public void openSettings()
  {
    StudySettingsPage page = createStateHandler();
    if (page != null) page.show();
  }

  @Override
  public String toString() { return getTypeName() + " " + getID(); }

  /** The smallest x of the shapes. */
  protected double getMinX(Shape[] shapes) { return extent(shapes, 0); }
  protected double getMaxX(Shape[] shapes) { return extent(shapes, 1); }
  protected double getMinY(Shape[] shapes) { return extent(shapes, 2); }
  protected double getMaxY(Shape[] shapes) { return extent(shapes, 3); }

  private static double extent(Shape[] shapes, int which)
  {
    double v = which % 2 == 0 ? Double.MAX_VALUE : -Double.MAX_VALUE;
    for (Shape s : shapes)
    {
      if (s == null) continue;
      Rectangle2D b = s.getBounds2D();
      switch (which)
      {
        case 0: v = Math.min(v, b.getMinX()); break;
        case 1: v = Math.max(v, b.getMaxX()); break;
        case 2: v = Math.min(v, b.getMinY()); break;
        default: v = Math.max(v, b.getMaxY());
      }
    }
    return v;
  }
}
