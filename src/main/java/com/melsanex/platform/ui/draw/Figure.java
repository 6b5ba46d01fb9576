package com.melsanex.platform.ui.draw;

import com.melsanex.common.ui.fx.CursorProvider;
import com.melsanex.common.util.Destroyable;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.input.MouseEvent;

import model.BaseDataModel;

/**
 * Something painted on a drawing layer (DrawableArea): a drawing kept in the chart's model or a
 * transient marker. It has bounds, a selection state, resize handles and hover state. A drag moves
 * the figure, or the handle grabbed at the press, by the distance from the current point; the move
 * is recorded for undo when it ends.
 */
public abstract class Figure implements HitTarget, Destroyable
{
  protected DrawableArea area;
  private Object id;
  protected Rectangle2D bounds = new Rectangle2D.Double();
  private boolean selected, active, hovered, editing, destroyed;
  protected List<ResizePoint> handles = new ArrayList<>();
  private Point2D currentPoint;
  private ResizePoint grabbedHandle;
  private Undo.FigureEdit pendingEdit;

  protected Figure(DrawableArea area) { this.area = area; }

  public DrawableArea getArea() { return area; }

  /** The ID: the model's when the figure has one, else the one given by setID. */
  public Object getID()
  {
    BaseDataModel fm = getFigureModel();
    return fm != null && fm.getID() != null ? fm.getID() : id;
  }

  public void setID(Object id) { this.id = id; }

  /** The model the figure draws; null for transient figures. */
  public abstract BaseDataModel getFigureModel();

  // ---- painting -----------------------------------------------------------------------------

  protected abstract void paint(Graphics2D g);

  /** Paints the resize handles of a selected figure. */
  protected void paintHandles(Graphics2D g)
  {
    if (!isSelected() || destroyed) return;
    for (ResizePoint rp : new ArrayList<>(handles)) rp.paint(g);
  }

  /** Outlines a hovered figure that is not selected. */
  protected void paintHighlights(Graphics2D g)
  {
    if (!hovered || isSelected() || destroyed || !isSelectable()) return;
    Rectangle2D b = getBounds();
    if (b == null || b.isEmpty()) return;
    g.setPaint(new Color(0, 120, 215, 90));
    g.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f, new float[] { 3f, 3f }, 0f));
    g.draw(b);
  }

  // ---- bounds and hits ----------------------------------------------------------------------

  @Override
  public Rectangle2D getBounds() { return bounds; }

  public void setBounds(Rectangle2D b) { bounds = b == null ? new Rectangle2D.Double() : b; }

  /** The area the figure's shape covers. */
  public Rectangle2D getShapeBounds() { return getBounds(); }

  /** The area painting touches: the bounds with room for the handles. */
  public Rectangle2D getPaintBounds()
  {
    Rectangle2D b = getBounds();
    return new Rectangle2D.Double(b.getX() - ResizePoint.SIZE, b.getY() - ResizePoint.SIZE, b.getWidth() + 2 * ResizePoint.SIZE, b.getHeight() + 2 * ResizePoint.SIZE);
  }

  /** True when the point hits the visible figure or one of its handles while selected. */
  public boolean contains(Point2D p)
  {
    if (p == null || destroyed || !isVisible()) return false;
    if (isSelected() && getResizePoint(p) != null) return true;
    return hitTest(p.getX(), p.getY());
  }

  /** The hit test of the figure's shape. */
  public boolean hitTest(double x, double y) { return containsPoint(x, y); }

  public boolean containsPoint(double x, double y) { return getBounds().contains(x, y); }

  /** The handle at the point, or null. */
  public ResizePoint getResizePoint(Point2D p)
  {
    for (ResizePoint rp : new ArrayList<>(handles))
      if (rp.isVisible() && rp.contains(p)) return rp;
    return null;
  }

  public List<ResizePoint> getHandles() { return handles; }

  // ---- state --------------------------------------------------------------------------------

  public boolean isSelected() { return selected; }
  public void setSelected(boolean b) { selected = b; if (!b) active = false; }

  public boolean isActive() { return active; }

  /** The active figure is the selected one the user works with. */
  public void setActive(boolean b)
  {
    active = b;
    if (b) selected = true;
  }

  public boolean isHovered() { return hovered; }

  @Override
  public boolean hoverAt(Point2D point)
  {
    if (hovered) return false;
    hovered = true;
    return isSelectable();
  }

  @Override
  public boolean hoverEnd(Point2D point)
  {
    if (!hovered) return false;
    hovered = false;
    return isSelectable();
  }

  /** The point the user pressed at; a drag moves the figure from here. */
  public void setCurrentPoint(int x, int y)
  {
    currentPoint = new Point2D.Double(x, y);
    grabbedHandle = isSelected() ? getResizePoint(currentPoint) : null;
  }

  public Point2D getCurrentPoint() { return currentPoint; }

  /** False while hidden, or while the chart's bar size is not one its visibility settings show it at. */
  public boolean isVisible()
  {
    BaseDataModel fm = getFigureModel();
    if (fm == null) return true;
    if (fm.is("hidden")) return false;
    if (!(fm instanceof app.drawing.StudyContract c) || !(area instanceof Graph g)) return true;
    for (Object o : c.getVisibilityExpressions())
      if (!new com.melsanex.platform.databean.VisibilityExpression(o).isVisible(g.getBarSize())) return false;
    return true;
  }

  public boolean isSelectable() { return getFigureModel() != null; }
  public boolean isMovable() { return getFigureModel() != null && !isLocked(); }
  public boolean isResizable() { return !handles.isEmpty() && !isLocked(); }
  public boolean isPermanent() { return false; }
  public boolean isLocked() { return getFigureModel() != null && getFigureModel().isLocked(); }
  public boolean isAdjustable() { return true; }
  public boolean isRotatable() { return false; }
  public boolean isEditable() { return true; }
  public boolean isCopyable() { return true; }
  public boolean isDeletable() { return true; }
  public boolean isDraggable() { return isMovable(); }
  public boolean isClickable() { return false; }
  public boolean isEnabledFor(ViewType type) { return true; }

  /** True when the point may select the figure. */
  public boolean canSelectAt(Point2D p) { return isSelectable(); }

  /** True when the figure takes part while the chart's cursor is of that type. */
  public boolean accepts(CursorType type) { return true; }

  public CursorProvider getCursor(Point p) { return null; }

  public boolean isEditing() { return editing; }
  public void setEditing(boolean b) { editing = b; }
  public void commitEdit() {}

  // ---- moving -------------------------------------------------------------------------------

  /**
   * Moves the figure, or the handle grabbed at the current point, by the distance from the current
   * point to p. The first move of a drag opens an undo edit of the model.
   */
  public void moveTo(Point2D p)
  {
    if (currentPoint == null || p == null) return;
    double dx = p.getX() - currentPoint.getX(), dy = p.getY() - currentPoint.getY();
    if (dx == 0 && dy == 0) return;
    beginEdit();
    if (grabbedHandle != null)
    {
      grabbedHandle.setLocation(grabbedHandle.getX() + dx, grabbedHandle.getY() + dy);
      resizePointMoved(grabbedHandle);
    }
    else translate(dx, dy);
    currentPoint = p;
  }

  /** Moves the whole figure by the distance. */
  protected void translate(double dx, double dy) {}

  /** A handle was dragged to a new place. */
  public void resizePointMoved(ResizePoint point) {}

  public void finishMove() { grabbedHandle = null; }

  private void beginEdit()
  {
    BaseDataModel fm = getFigureModel();
    FigureData.Model model = area == null ? null : area.getModel();
    if (pendingEdit == null && fm != null && model != null && model.contains(fm)) pendingEdit = new Undo.FigureEdit(fm, model);
  }

  /** Ends the edit a move opened: the move becomes one undo step and the model is saved. */
  public void recordState()
  {
    Undo.FigureEdit edit = pendingEdit;
    pendingEdit = null;
    FigureData.Model model = area == null ? null : area.getModel();
    if (edit == null || model == null) return;
    edit.end();
    model.addUndo(edit);
    fireChanged();
  }

  /** Tells the model that the figure's drawing changed. */
  public void fireChanged()
  {
    BaseDataModel fm = getFigureModel();
    FigureData.Model model = area == null ? null : area.getModel();
    if (fm != null && model != null && model.contains(fm)) model.fireChanged(fm);
  }

  public void captureBeforeState() {}
  public void captureAfterState() {}

  public void handleMouseEvent(MouseEvent ev) {}

  /** Adds the figure's items to the menu opened over it at the point. */
  public void populateContextMenu(javafx.scene.control.ContextMenu menu, Point pt) {}

  /** Opens the figure's settings, when it has any. */
  public void openSettings() {}

  // ---- life cycle ---------------------------------------------------------------------------

  public void onAdded() { invalidate(); }
  public void onRemoved() {}
  public void onDelete() {}
  public void afterLoad() {}

  /** The model changed, e.g. by an undo: the figure takes the model held under its ID. */
  public void updateFromModel() {}

  /** The layout is computed again before the next paint. */
  public void invalidate() {}

  /** Computes the layout when it is no longer valid; called before the figure is painted. */
  public void validate() {}

  @Override
  public boolean isDestroyed() { return destroyed; }

  @Override
  public void destroy()
  {
    destroyed = true;
    for (ResizePoint rp : new ArrayList<>(handles)) rp.destroy();
    handles.clear();
  }

  /** Repaints the figure's area of its layer. */
  public void repaint()
  {
    if (area != null && !destroyed) area.repaintRegion(getPaintBounds());
  }
}
