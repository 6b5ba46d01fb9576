package com.melsanex.platform.ui.draw;

import com.melsanex.common.ColorPalette;
import com.melsanex.common.Util;
import com.melsanex.common.util.Destroyable;
import com.melsanex.common.util.ElementList;
import com.melsanex.platform.databean.cell.UIUpdater;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Bounds;
import javafx.scene.input.MouseEvent;

import model.BaseDataModel;

/** Provides a representation of a drawable area which holds figures and can be painted into */
public abstract class DrawableArea implements FigureData.Listener, Destroyable
{
  /** Construct a new chart area and associate it with the data model for storing figures */
  public DrawableArea(FigureData.Model model)
  {
    // The model listener is registered before the pane exists. The pane is built with this area,
    // after the model is set.
    this.model = model;
    this.model.addListener(this);
    setPane(new DrawablePane(this));
  }

  /** Return <code>true</code> if rendering of this area is supported */
  public abstract boolean isSupported();

  /** Returns the name of this DrawableArea */
  public String getName() { return "drawableArea"; }

  /** Returns the bounds of the drawable area in the parent's coordinates */
  public Rectangle getBoundsInParent()
  {
    Bounds b = pane.getBoundsInParent();
    // Casts truncate, so a min x of 3.9 becomes 3.
    return new Rectangle((int)b.getMinX(), (int)b.getMinY(), (int)b.getWidth(), (int)b.getHeight());
  }

  /** Returns true if this area contains the given point if within the parent's coordinates */
  public boolean contains(double x, double y) { return pane.contains(x, y); }

  /**
   * Pane sizes are truncated to whole pixels.
   */
  public int getWidth() { return (int)pane.getWidth(); }
  public int getHeight() { return (int)pane.getHeight(); }
  public int getPrefHeight() { return (int)pane.getPrefHeight(); }
  public Dimension getSize() { return new Dimension(getWidth(), getHeight()); }

  /** Request that this component gets the focus so that keyboard events are routed here */
  public void requestFocus() { pane.requestFocus(); }
  public boolean isFocused() { return pane.isFocused(); }

  protected void onHover(double x, double y) { }

  private boolean updatePending = false;

  /**
   * The flag is cleared in finally, so it resets even when repaint throws. Exceptions from repaint
   * are printed rather than passed to the updater.
   */
  private UIUpdater.Task updateTask = () ->
  {
    try
    {
      if (!updatePending) return;
      try
      {
        repaint();
      }
      catch (Exception e) { e.printStackTrace(); }
    }
    finally
    {
      updatePending = false;
    }
  };

  /** Schedule the repaint of this area - only one pending repaint request is allowed at a time regardless of how many calls to scheduleUpdate are made */
  public void scheduleUpdate()
  {
    // The flag is set before posting, so the task finds it set when it runs.
    updatePending = true;
    UIUpdater.postAndReplaceHighPriority(updateTask);
  }

  /** Repaints the entire drawable area */
  public void repaint()
  {
    repaintRegion((Rectangle2D)null);
  }

  /** Repaint the specified region of the drawable area */
  public void repaintRegion(Rectangle2D region)
  {
    if (destroyed) return;

    if (batchDepth > 0)
    {
      // Inside a batch no painting happens; regions are merged into pendingBounds. A null region
      // means the whole area, and once pendingBounds is null it stays null until endBatch. For
      // example, (0,0,10,10) then (20,5,10,10) merge to (0,0,30,15).
      pendingUpdates++;

      // First recorded update
      if (pendingUpdates == 1)
        pendingBounds = region;

      // If pendingBounds already become null (encompassing the entire drawable), retain that until the end of the batch, otherwise union
      else if (pendingBounds != null)
      {
        if (region == null)
          pendingBounds = null;
        else if (pendingBounds != null)
          pendingBounds = pendingBounds.createUnion(region);
      }

      return;
    }

    // OK - perform the region repaint now
    Rectangle pr = null;
    // Casting truncates. For example, x 10.7 and width 5.6 become 10 and 5.
    if (region != null)
       pr = new Rectangle((int)region.getX(), (int)region.getY(),
                          (int)region.getWidth(), (int)region.getHeight());

    pane.repaintRegion(pr);
  }

  /** Returns true if this drawable area is attached to a Scene */
  public boolean isAttached() { return pane.getScene() != null; }

  /** Hook for subclasses, does nothing by default */
  public void onLoad() {}

  public boolean isEnabled() { return true; }

  @Override
  public boolean isDestroyed() { return destroyed; }

  @Override
  public void destroy()
  {
    if (destroyed) return;

    // The listener is removed first so that model callbacks cannot reach this area while it is
    // being torn down.
    if (model != null)
      model.removeListener(this);
    interactionListeners.clear();
    selectionListeners.clear();
    figureListeners.clear();

    for (Figure figure : (List<Figure>)primaryFigures.toList())
    {
      // Each destroy has its own catch, so one failing figure does not stop the others from being
      // destroyed.
      try { figure.destroy(); }
      catch (Exception e) { e.printStackTrace(); }
    }
    for (Figure figure : (List<Figure>)secondaryFigures.toList())
    {
      try { figure.destroy(); }
      catch (Exception e) { e.printStackTrace(); }
    }
    figuresById.clear();

    primaryFigures.clear();
    secondaryFigures.clear();
    // After destroy, selectedFigures is null, the model is null and hitFigures is an empty list.
    // getSelectedFigures and getAllFigures still return non-null lists.
    hitFigures = new ArrayList<>();

    model = null;
    background = null;
    activeFigure = null;
    selectionBox = null;
    selectedFigures = null;
    lastPoint = null;
    if (pane != null)
      pane.destroy();
    // destroyed is set last, so the figure destroy calls above still run against a live area.
    destroyed = true;
  }

  /** Toggle the visibility of this DrawableArea */
  public void setVisible(boolean visible)
  {
    if (visible == this.visible) return;
    this.visible = visible;
    pane.setAreaVisible(visible);
  }

  /** Move the given figure to before the other figure in the figure list */
  public void moveBefore(Figure figure, Figure other)
  {
    if (figure == other || destroyed) return;

    // Can't move a figure between the primary and secondary lists
    if ((primaryFigures.contains(figure) && secondaryFigures.contains(other)) ||
        (primaryFigures.contains(other) && secondaryFigures.contains(figure)))
      return;

    // The target list is the one that holds other. Figures are never moved between the primary and
    // secondary lists.
    ElementList fs = null;
    if (secondaryFigures.contains(other))
      fs = secondaryFigures;
    else if (primaryFigures.contains(other))
      fs = primaryFigures;

    if (fs == null) return;

    // Other not in the list
    if (fs.indexOf(other) < 0) return;

    // Already before
    int index = fs.indexOf(figure);
    if (index >= 0 && index < fs.indexOf(other)) return;

    fs.remove(figure);

    // The index of other is looked up again after the removal, because removing an earlier figure
    // shifts it. For example, [A,B,C] with moveBefore(C,A) gives [C,A,B].
    int idx = fs.indexOf(other);
    if (idx < 0) idx = 0;
    fs.insert(idx, figure);
  }

  /** Move the given figure to after the other figure in the figure list */
  public void moveAfter(Figure figure, Figure other)
  {
    if (figure == other || destroyed) return;

    // Can't move a figure between the primary and secondary lists
    if ((primaryFigures.contains(figure) && secondaryFigures.contains(other)) ||
        (primaryFigures.contains(other) && secondaryFigures.contains(figure)))
      return;

    ElementList fs = null;
    if (secondaryFigures.contains(other))
      fs = secondaryFigures;
    else if (primaryFigures.contains(other))
      fs = primaryFigures;

    if (fs == null) return;

    // Already after
    int index = fs.indexOf(figure);
    if (index >= 0 && index > fs.indexOf(other)) return;

    fs.remove(figure);

    // For example, [A,B,C] with moveAfter(A,C): removing A gives [B,C], idx is 2, which is not
    // below the size of 2, so A is appended, giving [B,C,A].
    int idx = fs.indexOf(other) + 1;
    if (idx >= fs.size()) fs.add(figure);
    else fs.insert(idx, figure);
  }

  /** Bring the given figure to the front and notify the model for primary figures */
  public void bringToFront(Figure figure)
  {
    FigureData.Model model = this.model;
    if (figure == null || model == null) return;

    // Later list entries paint on top. Only primary figures are reported to the model, since
    // secondary figures are not stored there.
    if (primaryFigures.remove(figure))
    {
      primaryFigures.add(figure);
      model.raiseFigure(figure.getFigureModel());
      onFigureRaised(figure);
    }
    else if (secondaryFigures.remove(figure))
    {
      secondaryFigures.add(figure);
      onFigureRaised(figure);
    }
  }

  private void moveToFront(Figure figure)
  {
    // Unlike bringToFront, this does not call back into the model, so it suits the model's own
    // figureRaised callback.
    if (figure == null) return;

    if (primaryFigures.remove(figure))
      primaryFigures.add(figure);
    else if (secondaryFigures.remove(figure))
      secondaryFigures.add(figure);
  }

  /** Send the given figure to the back and notify the model for primary figures */
  public void sendToBack(Figure figure)
  {
    FigureData.Model model = this.model;
    if (figure == null || model == null) return;
    if (primaryFigures.remove(figure))
    {
      primaryFigures.insert(0, figure);
      model.lowerFigure(figure.getFigureModel());
      onFigureLowered(figure);
    }
    else if (secondaryFigures.remove(figure))
    {
      secondaryFigures.insert(0, figure);
      onFigureLowered(figure);
    }
  }

  /**
   * Reorders without notifying the model; used by the figureLowered callback.
   */
  protected void moveToBack(Figure figure)
  {
    if (figure == null) return;
    if (primaryFigures.remove(figure))
      primaryFigures.insert(0, figure);
    else if (secondaryFigures.remove(figure))
      secondaryFigures.insert(0, figure);
  }

  public void finishEditing()
  {
    List<Figure> figures = getAllFigures();
    if (figures == null) return;

    if (destroyed) return;

    for (Figure figure : figures)
      if (figure.isEditing())
      {
        // The edit is committed before editing is switched off.
        figure.commitEdit();
        figure.setEditing(false);
      }
  }

  public boolean isEditing()
  {
    List<Figure> figures = getAllFigures();
    if (figures == null) return false;

    for (Figure figure : figures)
      if (figure.isEditing())
        return true;
    return false;
  }

  protected void paint(Graphics2D g2d)
  {
    if (destroyed) return;
    paintBackground(g2d);

    // Primary figures paint before secondary ones, so secondary figures always appear above all
    // primary figures.
    List<Figure> figures = getAllFigures();
    if (figures == null) return;

    // Figures are painted in three passes; a hidden figure is not painted
    for (Figure figure : figures)
    {
      if (destroyed) return;
      if (figure.isVisible()) figure.paint(g2d);
    }

    for (Figure figure : figures)
    {
      if (destroyed) return;
      if (figure.isVisible()) figure.paintHandles(g2d);
    }

    for (Figure figure : figures)
    {
      if (destroyed) return;
      if (figure.isVisible()) figure.paintHighlights(g2d);
    }

    paintSelection(g2d);
  }

  protected void paintSelection(Graphics2D g2d)
  {
    if (selectionBox != null)
      selectionBox.paint(g2d);
  }

  // ****************************************************************
  // ************************* Selection ****************************
  // ****************************************************************

  public ResizePoint findResizePoint(Point2D p)
  {
    List fl = getSelectedFigures();
    if (Util.isEmpty(fl)) return null;
    for (Figure figure : (List<Figure>)fl)
    {
      if (figure.isResizable())
      {
        ResizePoint rp = figure.getResizePoint(p);
        if (rp != null) return rp;
      }
    }
    return null;
  }

  /** Return the first figure that was hit at the given point in the coordinate system of this 2D element */
  public HitTarget hitTest(Point2D p)
  {
    List<Figure> list = getAllFigures();
    if (Util.isEmpty(list)) return null;
    // Figures are tested in paint order, and the first match wins. Destroyed figures are never
    // returned.
    for (Figure f : list)
      if (f.contains(p))
        if (!f.isDestroyed()) return f;
    return null;
  }

  public void moveSelected(Point2D p) { moveFigures(getSelectedFigures(), p); }
  public void moveSelected(javafx.geometry.Point2D p) { moveSelected(new Point2D.Double(p.getX(), p.getY())); }

  public void moveFigures(List figures, Point2D p)
  {
    // moving is set even when the point is unchanged or the list is empty. finishMove or
    // stopMoving clears it.
    moving = true;

    // A repeated point is ignored, so dragging without moving does no work.
    if (p.equals(lastPoint)) return;
    lastPoint = p;

    if (figures.isEmpty()) return;

    // The dirty bounds start from the first figure even if it is not movable. Each movable figure
    // adds its shape bounds from before and after the move, so both the old and the new position
    // are covered.
    Rectangle2D b = (Rectangle2D)((Figure)figures.get(0)).getBounds().clone();
    for (Figure f : (List<Figure>)figures)
    {
      if (!f.isMovable()) continue;
      Rectangle2D.union(b, f.getShapeBounds(), b);
      f.moveTo(lastPoint);
      Rectangle2D.union(b, f.getShapeBounds(), b);
    }
    Rectangle2D.intersect(new Rectangle(0, 0, getWidth(), getHeight()), b, new Rectangle2D.Double());

    // Repaint the whole area
    repaintRegion((Rectangle2D)null);
  }

  public void finishMove()
  {
    for (Figure f : (List<Figure>)getSelectedFigures())
    {
      if (!f.isMovable()) continue;
      f.finishMove();
      f.recordState();
      repaintRegion(f.getShapeBounds());
    }

    moving = false;
  }

  public void stopMoving() { moving = false; }

  public void handleMouseEvent(MouseEvent ev) { handleMouseEvent(getSelectedFigures(), ev); }

  public void handleMouseEvent(List figures, MouseEvent ev)
  {
    // All figure changes from one mouse event form a single model action. finally ends the action
    // and clears moving even if a figure throws.
    model.beginAction();
    try
    {
      for (Figure f : (List<Figure>)figures)
      {
        if (!f.isMovable()) continue;
        f.recordState();
        f.handleMouseEvent(ev);
        f.fireChanged();
        repaint();
      }
    }
    finally
    {
      moving = false;
      model.endAction();
    }
  }

  /** Returns a copy of the list of Figures selected in this chart */
  public List getSelectedFigures() { return selectedFigures == null ? Collections.EMPTY_LIST : new ArrayList(selectedFigures); }
  public Figure getActiveFigure() { return activeFigure; }

  /** Deselected all of the Figures in this chart */
  public void clearSelection()
  {
    if (Util.isEmpty(primaryFigures) && Util.isEmpty(secondaryFigures)) return;   // No figures
    // Returns early when nothing is selected, so no selection event fires.
    if (activeFigure == null && Util.isEmpty(selectedFigures)) return;  // Already cleared out

    deselectAllExcept((List)null);
    fireSelectionChanged();
  }

  private void deselectAllExcept(List<Figure> except)
  {
    if (Util.isEmpty(primaryFigures) && Util.isEmpty(secondaryFigures)) return;   // No figures
    if (activeFigure == null && Util.isEmpty(selectedFigures)) return;  // Already cleared out

    List<Figure> figures = new ArrayList<>(primaryFigures.toList());
    figures.addAll(secondaryFigures.toList());

    for (Figure f : figures)
    {
      // Only the selected flag of each figure is changed here; listeners are not notified. Callers
      // fire the selection event themselves.
      if (f == null || (except != null && except.contains(f))) continue;
      if (f.isSelected()) f.setSelected(false);
    }
    if (Util.isEmpty(except))
    {
      activeFigure = null;
      selectedFigures.clear();
    }
    else
    {
      for (Figure f : new ArrayList<Figure>(selectedFigures))
      {
        if (except.contains(f)) continue;

        selectedFigures.remove(f);
        // The active figure is dropped only when it is not in except.
        if (f == activeFigure) activeFigure = null;
      }
    }
  }

  /** Select a figure at the given point and select it */
  public void selectAt(Point2D point, boolean addSelection)
  {
    int x = (int)Math.round(point.getX());
    int y = (int)Math.round(point.getY());

    // selectedFigures is null only after destroy.
    if (selectedFigures == null) return;
    // Get a list of any current selections before we add this point. Do the current selected figures contain the given point?
    List<Figure> current = new ArrayList<>(selectedFigures);
    boolean containedInSelected = false, containedInVertex = false;
    List figures = getHitFigures(point, true);

    if (!current.isEmpty())
    {
      for (Figure f : current)
      {
        if (f.isDestroyed()) continue;
        if (f.contains(point))
        {
          containedInSelected = true;
          if (f.getResizePoint(point) != null)
            containedInVertex = true;
        }

        // Always tell the underlying figure about the current point
        f.setCurrentPoint(x,y);
      }
      if (containedInSelected)
      {
        // A click inside the current selection, or on one of its resize points, leaves the
        // selection unchanged.
        if (Util.isEmpty(figures) || containedInVertex) return;

        // See if any of the the current figures are the first in the list of hit figures - if so, then we aren't going to change the selection - we want to keep the current selections at the top of hit figures
        boolean anyAreTopLevel = true;
        // index is the highest hit position held by any current selection. Hit lists are in paint
        // order, so a larger index is drawn above. For example, with hits [P,Q,R] and current {Q},
        // index is 1 and R at 2 sits above it, so the selection changes.
        int index = -1;
        for (Figure f : current)
        {
          int idx = figures.indexOf(f);
          if (idx > index) index = idx;
        }
        for (Figure f : (List<Figure>)figures)
        {
          if (current.contains(f)) continue;
          if (figures.indexOf(f) > index)
          {
            anyAreTopLevel = false;
            break;
          }
        }
        if (anyAreTopLevel) return;  // if so, don't deselect anything and just return
      }
    }

    if (!Util.isEmpty(figures))
    {
      // Figures already selected stay in the hit list even if canSelectAt refuses them, so a click
      // on them keeps them as candidates.
      for (Figure f : new ArrayList<Figure>(figures))
      {
        if (selectedFigures != null && selectedFigures.contains(f)) continue;

        if (!f.canSelectAt(point))
          figures.remove(f);
      }
    }

    // The last hit figure is the top-most one in paint order, so it is the one that gets selected.
    Figure fig = Util.isEmpty(figures) ? null : ((Figure)figures.get(figures.size()-1));
    if (fig != null && fig.isSelected())
    {
      for (Figure f : (List<Figure>)selectedFigures)
        f.setCurrentPoint(x, y);
      return;  // Already selected, so do nothing
    }

    if (!addSelection)
    {
      if (!Util.isEmpty(figures))
        deselectAllExcept(Util.list((Figure)figures.get(figures.size()-1)));
      else
        deselectAllExcept((List<Figure>)null);
    }

    if (Util.isEmpty(figures))
    {
      // A snapshot of the selection is compared with the new one, so listeners fire only on a real
      // change.
      if (!Util.compare(current, selectedFigures))
        fireSelectionChanged();
      repaint();
      return;
    }

    if (selectedFigures.size() == 1 && selectedFigures.get(0) == fig)
    {
      activate(fig, addSelection);
      return;
    }
    else if (selectedFigures.isEmpty())
    {
      activate(fig, addSelection);
    }
    else
    {
      if (fig != null) fig.setSelected(true);

      // Move this figure to the end of the selection list
      selectedFigures.remove(fig);
      if (!selectedFigures.contains(fig))
        selectedFigures.add(fig);
    }

    for (Figure f : (List<Figure>)selectedFigures)
      f.setCurrentPoint(x, y);

    if (!Util.compare(current, selectedFigures))
      fireSelectionChanged();

    repaint();
  }

  /** Select the given figure and optionally add it to the current selection */
  public void selectFigure(Figure figure, boolean addSelection)
  {
    if (figure == null || figure.isDestroyed()) return;
    activate(figure, addSelection);
    fireSelectionChanged();
  }

  private void activate(Figure figure, boolean addSelection)
  {
    if (figure == null || figure.isDestroyed()) return;

    // Already active
    if (figure == activeFigure)
    {
      figure.setActive(true);
      return;
    }

    if (!addSelection) deselectAllExcept((List<Figure>)null);

    // A failure in setActive is caught so that activeFigure and the selection are still updated.
    try { figure.setActive(true); }
    catch (Exception e) { e.printStackTrace(); }

    activeFigure = figure;
    if (!selectedFigures.contains(figure))
      selectedFigures.add(figure);
  }

  public CursorType getDefaultCursor() { return null; }

  public final void selectFigures(List<Figure> figures, Figure active)
  {
    if (!Util.isEmpty(selectedFigures)) clearSelection();

    // This removes entries from the caller's list, so figures must be a mutable list. Figures that
    // do not accept the default cursor are dropped.
    for (Figure f : new ArrayList<Figure>(figures))
      if (!f.accepts(getDefaultCursor()))
        figures.remove(f);

    if (Util.isEmpty(figures)) return;

    // If active was filtered out or not given, the first remaining figure becomes active.
    if (!figures.contains(active) ) active = figures.get(0);

    for (Figure f : figures)
      if (!selectedFigures.contains(f))
        selectedFigures.add(f);

    for (Figure f : figures)
      if (f != active)
        f.setSelected(true);

    // addSelection is true so that activating does not deselect the figures selected just above.
    activate(active, true);
    fireSelectionChanged();
  }

  public void deselect(Figure figure)
  {
    if (figure == null || !figure.isSelected()) return;

    figure.setSelected(false);
    selectedFigures.remove(figure);
    if (activeFigure == figure)   // We just de-selected the active figure
    {
      // When the active figure is deselected, the first remaining selected figure becomes active.
      if (selectedFigures.isEmpty())
        activeFigure = null;
      else
        (activeFigure = (Figure)selectedFigures.get(0)).setActive(true);
    }
    fireSelectionChanged();
  }

  // ****************************************************************
  // ************************* Figures ******************************
  // ****************************************************************

  /** Add a new figure to this layer */
  public void addFigure(Figure figure)
  {
    FigureData.Model model = this.model;
    if (figure == null || model == null) return;
    if (primaryFigures.contains(figure)) return;

    if (destroyed) return;

    primaryFigures.add(figure);
    // The figure is registered by ID before saveFigure, so the model's figuresAdded callback finds
    // it in figuresById and reuses it instead of creating a second figure.
    figuresById.put(figure.getID(), figure);
    onFigureAdded(figure);
    figure.onAdded();
    for (MessageBundle listener : (List<MessageBundle>)figureListeners.toList())
      listener.figureAdded(this, figure);
    model.saveFigure(figure.getFigureModel());    // This is the last call - and AFTER the figure is setup
  }

  /** Registers a figure in this layer without the notifications performed by <code>addFigure</code> */
  protected void registerFigure(Figure f)
  {
    // Unlike addFigure, this runs no hooks, notifies no listeners and does not save to the model.
    if (f == null || destroyed || primaryFigures.contains(f)) return;

    primaryFigures.add(f);
    figuresById.put(f.getID(), f);
  }

  public Figure getFigure(Object id)
  {
    // Only primary figures are indexed by ID. Secondary figures are found with findFigureById.
    return figuresById.get(id);
  }

  public Figure findFigureById(Object id)
  {
    for (Figure figure : (List<Figure>)secondaryFigures.toList())
      if (Util.compare(id, figure.getID()))
        return figure;
    return null;
  }

  /** Add a new figure to this layer - DANGER - this adds directly to the top level list of figures and does not save the figure in the model */
  public void addPrimaryFigure(Figure figure)
  {
    if (figure == null || primaryFigures.contains(figure)) return;
    if (destroyed) return;

    primaryFigures.add(figure);
    figuresById.put(figure.getID(), figure);
    onFigureAdded(figure);
    figure.onAdded();
  }

  /** Remove a figure from this layer without removing it from the model */
  public void removePrimaryFigure(Figure figure)
  {
    if (figure == null || !primaryFigures.contains(figure)) return;
    if (destroyed) return;

    primaryFigures.remove(figure);
    figuresById.remove(figure.getID());
    removeFromCollections(figure);
  }

  /** Tell the model that something about this figure has changed and it should be saved */
  public void refreshFigure(Figure figure)
  {
    FigureData.Model model = this.model;
    if (figure == null || model == null || !primaryFigures.contains(figure)) return;
    if (destroyed) return;
    model.saveFigure(figure.getFigureModel());
    figure.onAdded();
  }

  /** Returns true if the model does not contain the model of the specified Figure */
  public boolean isInModel(Figure figure)
  {
    FigureData.Model model = this.model;
    if (figure == null || model == null) return false;
    return !model.contains(figure.getFigureModel());
  }

  /** Add a new secondary figure to this layer */
  public void addSecondaryFigure(Figure figure)
  {
    if (figure == null || destroyed) return;

    // The ID must convert to an int. It is reserved before the duplicate check, so it is reserved
    // even when the figure is already present. Secondary figures are not saved to the model or
    // indexed by ID.
    getModel().reserveId(com.melsanex.common.Util.toInt(figure.getID()));

    if (secondaryFigures.contains(figure)) return;

    secondaryFigures.add(figure);
    onFigureAdded(figure);
    figure.onAdded();
    modified = true;
  }

  /** Notify that the specified secondary figure has changed and update it */
  public void refreshSecondaryFigure(Figure figure)
  {
    if (figure == null || destroyed) return;
    if (!secondaryFigures.contains(figure)) return;

    figuresChanged(getModel(), Util.list(figure.getID()), false);

    figure.updateFromModel();
    figure.invalidate();
    modified = true;
  }

  /** Add a set of new secondary figures to this layer */
  public void addSecondaryFigures(List<Figure> figures)
  {
    if (Util.isEmpty(figures) || destroyed) return;
    for (Figure figure : figures)
    {
      getModel().reserveId(com.melsanex.common.Util.toInt(figure.getID()));
      if (secondaryFigures.contains(figure)) continue;
      // Only figure.onAdded runs here. The onFigureAdded hook is not invoked for bulk adds.
      secondaryFigures.add(figure);
      figure.onAdded();
      modified = true;
    }
  }

  public void destroyFigure(Figure figure)
  {
    if (figure == null) return;
    // The figure is detached from the lists before it is destroyed.
    removeFigureInternal(figure);
    figure.destroy();
    modified = true;
  }

  protected void removeFigureInternal(Figure figure)
  {
    if (figure == null || destroyed) return;
    if (!secondaryFigures.contains(figure)) return;

    // onRemoved is called while the figure is still registered.
    figure.onRemoved();
    removeFromCollections(figure);
    secondaryFigures.remove(figure);
    if (selectedFigures != null)
      selectedFigures.remove(figure);
    if (hitFigures != null && hitFigures.contains(figure))
    {
      // hitFigures is replaced rather than changed in place. It starts as the immutable
      // Collections.EMPTY_LIST, and updateHover keeps the previous list as oldHits.
      List ff = new ArrayList(hitFigures);
      ff.remove(figure);
      hitFigures = ff;
    }
    modified = true;
  }

  /** Load all of the Figures in this layer from the model */
  public void loadFromModel()
  {
    // The model's list is copied because failed figures are removed from the model inside this
    // loop.
    for (BaseDataModel fm : new ArrayList<BaseDataModel>(model.getFigureModels()))
    {
      try
      {
        Figure figure = fm.createFigure(this);
        if (figure == null)
        {
          Util.log.warning("DrawableArea::loadFromModel() created figure is null! "+fm.getDescription());
          // A model that yields no figure, or throws while building one, is dropped from the
          // model, so it is not tried again on the next load.
          model.removeFigure(fm);
        }
        else
        {
          primaryFigures.add(figure);
          figuresById.put(figure.getID(), figure);
          onFigureAdded(figure);
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
        model.removeFigure(fm);
      }
    }
    // afterLoad runs only once every figure has been created. Each call has its own catch, so one
    // failing figure does not stop the rest.
    for (Figure f : (List<Figure>)primaryFigures.toList())
    {
      try { f.afterLoad(); }   //  Gives the figure a chance to perform any operations that should occur after figures are loaded.
      catch (Exception e) { e.printStackTrace(); }
    }
  }

  /** Delete the specified figure. If the model does not contain the figure it is only removed from this layer, otherwise it is deleted from the model */
  public void deleteFigure(Figure figure)
  {
    if (figure == null) return;
    if (isInModel(figure))
    {
      removePrimaryFigure(figure);
      return;
    }

    List<Figure> figures = new ArrayList<>();
    figures.add(figure);
    // singleAction is false, so a permanent figure is still deleted.
    deleteFigures(figures, false);
  }

  /** Delete all primary figures in this chart */
  public void deleteAll()
  {
    List<Figure> figures = new ArrayList<>();
    figures.addAll(primaryFigures.toList());
    // singleAction is true, so permanent figures survive deleteAll.
    deleteFigures(figures, true);
  }

  protected void deleteOfType(Class clazz)
  {
    if (clazz == null) return;
    List<Figure> figures = new ArrayList<>();
    for (Figure f : (List<Figure>)primaryFigures.toList())
      if (clazz.isInstance(f))
        figures.add(f);

    if (!Util.isEmpty(figures))
      deleteFigures(figures, true);

    figures.clear();
    // Secondary figures are collected first and then destroyed, because destroyFigure changes the
    // secondary list.
    for (Figure f : (List<Figure>)secondaryFigures.toList())
      if (clazz.isInstance(f))
        figures.add(f);
    for (Figure f : figures)
      destroyFigure(f);
  }

  /** Destroy all secondary figures of the specified class */
  public void deleteSecondaryOfType(Class clazz)
  {
    if (secondaryFigures.isEmpty()) return;
    List<Figure> figures = new ArrayList<>();
    for (Figure f : (List<Figure>)secondaryFigures.toList())
      if (clazz.isInstance(f))
        figures.add(f);
    for (Figure f : figures)
      destroyFigure(f);
  }

  public void deleteSelected() { deleteFigures(getSelectedFigures(), true); }

  public void deleteFigures(List figures, boolean singleAction)
  {
    if (destroyed) return;

    if (Util.isEmpty(figures))
    {
      Util.log.warning("DrawableArea::deleteFigures() no figures!");
      return;
    }

    // Make a list of all figures to delete from the model
    List<Figure> list = new ArrayList<>();
    for (Figure figure : (List<Figure>)figures)
    {
      // If the model does not contain this figure, just remove it from this layer
      if (isInModel(figure))
      {
        removePrimaryFigure(figure);
        continue;
      }

      // Make sure we are in the model
      if (!model.contains(figure.getFigureModel()))
      {
        Util.log.warning("DrawableArea::deleteFigures() figure not in model: "+figure.getFigureModel());
        continue;
      }

      // Permanent figures are skipped when singleAction is set
      if (!figure.isPermanent() || !singleAction)
        list.add(figure);
    }
    figures = list;

    try
    {
      // All removals form one model action. fireChanged runs in a second pass, after every figure
      // has left the model.
      model.beginAction();

      for (Figure figure : (List<Figure>)figures)
      {
        figure.onDelete();
        model.removeFigure(figure.getFigureModel());
      }

      for (Figure figure : (List<Figure>)figures)
        figure.fireChanged();
    }
    finally
    {
      model.endAction();
    }
  }

  public FigureData.Model getModel()
  {
    return model;
  }

  /** Return a list of Figures managed by this layer */
  public List getFigures()
  {
    return primaryFigures.toList();
  }

  /** Return a list of Secondary Figures managed by this layer */
  public List getSecondaryFigures()
  {
    return secondaryFigures.toList();
  }

  /** Returns the list of Figures hit at the given point */
  public List getFiguresAt(Point2D point)
  {
    return getHitFigures(point, false);
  }

  /** Returns the list of Figures hit at the given point */
  public List getHitFigures(Point2D point, boolean forSelect)
  {
    if (destroyed) return null;
    List list = null;

    List<Figure> figures = getAllFigures();
    if (figures == null) return list;

    // Iterate over a copy of the figure list
    for (Figure f : new ArrayList<Figure>(figures))
    {
      // Returns null rather than an empty list when nothing is hit or the area is destroyed. Hits
      // are in paint order.
      if (f != null && !f.isDestroyed() && f.contains(point) && f.isVisible() && (!forSelect || forSelect && f.isSelectable()))
      {
        if (list == null) list = new ArrayList();
        list.add(f);
      }
    }
    return list;
  }

  public List getMovableFiguresAt(Point2D point)
  {
    List list = null;
    List<Figure> figures = getAllFigures();
    if (figures == null) return list;

    // Iterate over a copy of the figure list
    for (Figure f : new ArrayList<Figure>(figures))
    {
      if (f == null || f.isDestroyed()) continue;
      if (model.getFigureModel(f.getID()) == null && !isSecondary(f)) continue;   // Skip figures without a model unless they are secondary
      if ((f.isVisible() && (f.isMovable() || f.isResizable())) && f.contains(point))
      {
        if (list == null) list = new ArrayList();
        list.add(f);
      }
    }
    return list;
  }

  protected List collectFiguresAt(Point2D point)
  {
    List list = null;
    if (primaryFigures.isEmpty() && secondaryFigures.isEmpty() || destroyed) return list;

    // Secondary figures are collected before primary ones, and each figure appears only once.
    for (Figure f : (List<Figure>)secondaryFigures.toList())
    {
      if (f == null || f.isDestroyed()) continue;
      if (f.contains(point) && f.isVisible())
      {
        if (list == null) list = new ArrayList();
        if (!list.contains(f))
          list.add(f);
      }
    }

    for (Figure f : (List<Figure>)primaryFigures.toList())
    {
      if (f == null || f.isDestroyed()) continue;
      if (f.contains(point) && f.isVisible())
      {
        if (list == null) list = new ArrayList();
        if (!list.contains(f))
          list.add(f);
      }
    }
    return list;
  }

  /** Add a selection listener for this layer */
  public void addSelectionListener(SelectionListener listener)
  {
    selectionListeners.add(listener);
  }

  /** Remove a listener previously added with <code>addSelectionListener</code> */
  public void removeSelectionListener(SelectionListener listener)
  {
    selectionListeners.remove(listener);
  }

  /** Add a listener that will be notified when figures are added, changed or removed */
  public void addFigureListener(MessageBundle listener)
  {
    figureListeners.add(listener);
  }

  /** Remove a figure listener previously added with <code>addFigureListener</code> */
  public void removeFigureListener(MessageBundle listener)
  {
    figureListeners.remove(listener);
  }

  protected void removeFromCollections(Figure figure)
  {
    if (destroyed) return;
    List<Figure> removed = new ArrayList<>();
    removed.add(figure);

    if (selectedFigures != null)
      selectedFigures.remove(figure);
    if (activeFigure == figure)
      activeFigure = null;
    if (hitFigures != null && hitFigures.contains(figure))
    {
      // The list is copied for the same reason: hitFigures may be the immutable EMPTY_LIST or a
      // list held by hover processing.
      List ff = new ArrayList(hitFigures);
      ff.remove(figure);
      hitFigures = ff;
    }
    onFiguresRemoved(removed);
    repaint();
  }

  protected void onFiguresRemoved(List<Figure> figures) { }
  protected void onFigureAdded(Figure figure) { }
  protected void onFigureRaised(Figure figure) { }
  protected void onFigureLowered(Figure figure) { }

  // ****************************************************************
  // ************************* Cursor Tracking **********************
  // ****************************************************************

  /** Add a listener for tracking low level cursor events */
  public void addCursorListener(CursorListener listener)
  {
    interactionListeners.add(listener);
  }

  /** Remove a low level cursor listener previously added with <code>addCursorListener</code> */
  public void removeCursorListener(CursorListener listener)
  {
    interactionListeners.remove(listener);
  }

  // ****************************************************************
  // ************************* Selection Box ************************
  // ****************************************************************

  public void updateSelectionBox(Rectangle2D b) { selectionBox.update(b); }
  public Rectangle2D getSelectionBounds() { return selectionBox == null ? null : selectionBox.getBounds(); }
  public void clearSelectionBox() { selectionBox = null; }

  /** Start the region selection process for figures */
  public void startSelectionBox(int x, int y, int filterX, int filterY)
  {
    selectionBox = new SelectionBox(this);
    selectionBox.start(x, y, filterX, filterY);
  }

  /** Returns the layout info of the pane */
  public Layout.TableController getLayoutInfo() { return pane.getLayoutInfo(); }
  /** Restores the layout info of the pane */
  public void setLayoutInfo(Layout.TableController layoutInfo) { pane.setLayoutInfo(layoutInfo); }

  protected List getAllFigures()
  {
    if (primaryFigures == null || secondaryFigures == null)
      return null;

    // A new list is built on each call, primary figures then secondary ones, so callers may change
    // it freely.
    List<Figure> list = new ArrayList<>(primaryFigures.toList());
    list.addAll(secondaryFigures.toList());

    return list;
  }

  protected void paintBackground(Graphics2D g2d)
  {
    Paint bg = background;
    // The gradient is re-anchored to run from the top to the bottom of this area. For example,
    // with a height of 400 it spans (0,0) to (0,400), whatever points it was built with.
    if (bg instanceof LinearGradientPaint)
    {
      LinearGradientPaint lgp = (LinearGradientPaint)background;
      bg = new LinearGradientPaint(new Point(0, 0), new Point(0, getHeight()), lgp.getFractions(), lgp.getColors());
    }

    Rectangle r = g2d.getClipBounds();
    // With no clip set, the whole area is filled.
    if (r == null) r = new Rectangle(0, 0, getWidth(), getHeight());
    g2d.setPaint(bg);

    // A translucent background is drawn over a cleared rectangle, so it does not blend with what
    // was painted there before.
    if (bg instanceof Color && ((Color)bg).getAlpha() < 255)
      g2d.clearRect(r.x, r.y, r.width, r.height);

    g2d.fill(r);
  }

  public void fireSelectionChanged()
  {
    // Listeners get a copy, so they cannot change the selection through it.
    List<Figure> selected = new ArrayList<>(selectedFigures);
    for (SelectionListener listener : (List<SelectionListener>)selectionListeners.toList())
      listener.selected(selected);
  }

  public void fireCursorEvent(Object type)
  {

    for (CursorListener listener : (List<CursorListener>)interactionListeners.toList())
      listener.onEvent(this, type);
  }

  // ****************************************************************
  // ************************* Hit Test *************************
  // ****************************************************************

  public void updateHover(Point2D point, boolean wasMouseExit)
  {
    List oldHits = hitFigures;
    List newHits = collectFiguresAt(point);
    if (newHits == null) newHits = new ArrayList<>();

    // Make a copy of the new hits so we can add the hit test figure to it.  Must use a different
    // list because the collectFiguresAt list returned from the child may be constant or cached.
    List copyHits = new ArrayList<>();
    HitTarget hitTest = hitTest(point);
    // The hitTest result leads the list. Figures from collectFiguresAt follow, without duplicates.
    if (hitTest != null) copyHits.add(hitTest);
    for (HitTarget figure : (List<HitTarget>)newHits)
      if (!copyHits.contains(figure))
        copyHits.add(figure);
    newHits = copyHits;
    hitFigures = newHits;

    // If no hits new or hits in the past, then just return
    if (Util.isEmpty(oldHits) && Util.isEmpty(newHits))
    {
      // No hit figure, just send cursor event and return
      if (!wasMouseExit)
      {
        for (CursorListener cl : (List<CursorListener>)interactionListeners.toList())
          cl.cursorMoved(this, null, point);
      }
      return;
    }

    Rectangle2D dirtyArea = null;

    // First process the old hits and mark them as unhovered
    if (!Util.isEmpty(oldHits))
    {
      for (HitTarget figure : (List<HitTarget>)oldHits)
      {
        if (figure.isDestroyed()) continue;
        // Only figures that are no longer hit get their hover ended, so a figure still under the
        // cursor keeps its hover state.
        if (newHits.contains(figure)) continue;    // the new list still contains this figure, so skip it
        // Bounds are captured before hoverEnd because ending the hover can change them. The dirty
        // area covers both the old and the new bounds.
        Rectangle2D figureB = (Rectangle2D)figure.getBounds().clone();
        if (figure.hoverEnd(point))
        {
          if (dirtyArea == null)
            dirtyArea = (Rectangle2D)figure.getBounds().clone();
          else
            Rectangle2D.union(dirtyArea, figure.getBounds(), dirtyArea);
          Rectangle2D.union(dirtyArea, figureB, dirtyArea);
        }
      }
    }

    // Then process the new hits
    if (!wasMouseExit)
    {
      if (Util.isEmpty(newHits))
      {
        for (CursorListener cl : (List<CursorListener>)interactionListeners.toList())
          cl.cursorMoved(this, null, point);
      }
      else
      {
        for (HitTarget figure : (List<HitTarget>)newHits)
        {
          if (figure.isDestroyed()) continue;
          Rectangle2D figureB = (Rectangle2D)figure.getBounds().clone();
          if (figure.hoverAt(point))
          {
            if (dirtyArea == null)
              dirtyArea = (Rectangle2D)figure.getBounds().clone();
            else
              Rectangle2D.union(dirtyArea, figure.getBounds(), dirtyArea);
            Rectangle2D.union(dirtyArea, figureB, dirtyArea);
          }

          // Cursor listeners get one cursorMoved call per hit figure, in the order of newHits,
          // with the hitTest result first.
          for (CursorListener cl : (List<CursorListener>)interactionListeners.toList())
            cl.cursorMoved(this, figure, point);
        }
      }
    }

    if (dirtyArea != null)
      repaintRegion(dirtyArea);
  }

  protected void updateHoverArea(Point point)
  {
    List newHits = hitFigures;
    if (Util.isEmpty(newHits)) return;

    Rectangle2D dirtyArea = null;
    for (HitTarget figure : (List<HitTarget>)newHits)
    {
      Rectangle2D figureB = (Rectangle2D)figure.getBounds().clone();
      if (figure.hoverEnd(point))
      {
        if (dirtyArea == null)
          dirtyArea = (Rectangle2D)figure.getBounds().clone();
        else
          Rectangle2D.union(dirtyArea, figure.getBounds(), dirtyArea);
        Rectangle2D.union(dirtyArea, figureB, dirtyArea);
      }
    }
    if (dirtyArea != null)
      repaintRegion(dirtyArea);
  }

  // ****************************************************************
  // ************************* Model Callbacks **********************
  // ****************************************************************

  /** This method is called when the model for the chart is modified and figures are added */
  @Override
  public synchronized void figuresAdded(FigureData.Model model, List figureIds)
  {
    if (destroyed) return;

    Rectangle2D b = null;
    for (Object id : figureIds)
    {
      // Figures already registered by addFigure are reused. Only IDs unknown to this area get a
      // figure built from the model. IDs without a model or figure are logged and skipped.
      Figure figure = figuresById.get(id);
      if (figure == null)
      {
        BaseDataModel fm = this.model.getFigureModel(id);
        if (fm == null)
        {
          Util.log.warning("DrawableArea::figuresAdded() figure model is null: "+id);
          continue;
        }
        figure = fm.createFigure(this);
        if (figure == null)
        {
          Util.log.warning("DrawableArea::figuresAdded() figure is null: "+fm.getDescription());
          continue;
        }
        figuresById.put(id, figure);
        primaryFigures.add(figure);
        onFigureAdded(figure);
        figure.onAdded();
        for (MessageBundle listener : (List<MessageBundle>)figureListeners.toList())
          listener.figureAdded(this, figure);
      }
      if (b == null)
        b = (Rectangle2D)figure.getBounds().clone();
      else
        Rectangle2D.union(b, figure.getBounds(), b);
    }
    repaint();
  }

  /** This method is called when the model for the chart is modified and figures are removed */
  @Override
  public void figuresRemoved(FigureData.Model model, List figureIds)
  {
    if (destroyed) return;
    // The selection is cleared before removal, so no removed figure stays selected or active.
    clearSelection();
    Rectangle2D b = null;
    List<Figure> removed = new ArrayList<>();
    for (Object id : new ArrayList<Object>(figureIds))
    {
      if (!figuresById.containsKey(id)) continue;

      Figure figure = figuresById.get(id);
      // onRemoved runs while the figure is still in every list. destroy is deferred until after
      // listeners are told, so listeners see an intact figure. Only primary IDs are handled here.
      figure.onRemoved();
      primaryFigures.remove(figure);
      figuresById.remove(id);
      if (selectedFigures != null)
        selectedFigures.remove(figure);
      if (hitFigures != null && hitFigures.contains(figure))
      {
        ArrayList ff = new ArrayList(hitFigures);
        ff.remove(figure);
        hitFigures = ff;
      }
      removed.add(figure);
      if (b == null)
        b = (Rectangle2D)figure.getBounds().clone();
      else
        Rectangle2D.union(b, figure.getBounds(), b);
    }

    if (!Util.isEmpty(removed))
      onFiguresRemoved(removed);

    for (Figure f : removed)
      for (MessageBundle listener : (List<MessageBundle>)figureListeners.toList())
        listener.figureRemoved(this, f);

    for (Figure f : removed)
      f.destroy();
    repaint();
  }

  /** This method is called when the model for the chart changes */
  @Override
  public void figuresChanged(FigureData.Model model, List figureIds, boolean finishing)
  {
    if (destroyed) return;
    Rectangle2D b = null;
    for (Object id : figureIds)
    {
      Figure figure = figuresById.get(id);
      if (figure == null) figure = findFigureById(id);
      if (figure == null) continue;
      // Bounds are merged before and after the update, so the repaint covers both the old and the
      // new shape.
      if (b == null)
        b = (Rectangle2D)figure.getBounds().clone();
      else
        Rectangle2D.union(b, figure.getBounds(), b);
      // A failing update is caught, so listeners are still told and the repaint still happens.
      try
      {
        figure.updateFromModel();
        figure.invalidate();
      }
      catch (Exception e) { e.printStackTrace(); }
      for (MessageBundle listener : (List<MessageBundle>)figureListeners.toList())
        listener.figureChanged(this, figure);
      Rectangle2D.union(b, figure.getBounds(), b);
    }
    if (b != null)
    {
      b = b.createIntersection(new Rectangle(0, 0, getWidth(), getHeight()));
      repaintRegion(b);
    }
  }

  /** This method is called when the model for the chart moves a figure to the front */
  @Override
  public void figureRaised(FigureData.Model model, Object figureId)
  {
    if (!figuresById.containsKey(figureId)) return;

    Figure figure = figuresById.get(figureId);
    moveToFront(figure);
    onFigureRaised(figure);
    repaintRegion(figure.getPaintBounds());
  }

  /** This method is called when the model for the chart moves a figure to the back */
  @Override
  public void figureLowered(FigureData.Model model, Object figureId)
  {
    if (!figuresById.containsKey(figureId)) return;

    Figure figure = figuresById.get(figureId);
    moveToBack(figure);
    onFigureLowered(figure);
    repaintRegion(figure.getBounds());
  }

  public boolean isMoving() { return moving; }

  public boolean isManaged(Figure figure) { return primaryFigures.contains(figure) || secondaryFigures.contains(figure); }
  public boolean isSecondary(Figure figure) { return secondaryFigures.contains(figure); }

  protected boolean containsOnlySecondary(List<Figure> list)
  {
    for (Figure f : list)
      if (!isSecondary(f))
        return false;
    return true;
  }


  /**
   * Always replaced with a new list and never modified in place.
   */
  protected List hitFigures = Collections.EMPTY_LIST;
  /**
   * Index 0 paints first, so it is at the bottom.
   */
  private ElementList primaryFigures = new ElementList();
  private Map<Object, Figure> figuresById = new HashMap<>();      // Primary figures of this layer by ID
  private ElementList secondaryFigures = new ElementList();
  private Figure activeFigure = null; // selected figure;
  /**
   * The last entry is the most recent selection; the list is null after destroy.
   */
  private List selectedFigures = new ArrayList();
  /**
   * Starts false, so the first setVisible(true) reaches the pane.
   */
  private boolean visible = false;
  private ElementList selectionListeners = new ElementList();
  protected ElementList interactionListeners = new ElementList();   // Low level cursor tracking
  protected ElementList figureListeners = new ElementList();
  protected SelectionBox selectionBox = null;
  private Point2D lastPoint = null;
  private boolean moving = false;
  protected boolean destroyed = false;
  protected boolean modified = false;
  protected FigureData.Model model;
  protected Paint background = ColorPalette.WHITE;
  private DrawablePane pane;

  // Batch support
  private int pendingUpdates = 0;
  private int batchDepth = 0;
  private Rectangle2D pendingBounds = null;

  /** Call to batch multiple repaintRegion calls into a single repaint over the aggregated region.  Always wrap this in
    * try/finally.  Calls to beginBatch should be matched by a call to endBatch.
    */
  public final void beginBatch() { batchDepth++; }

  public final void endBatch()
  {
    batchDepth--;
    if (batchDepth > 0) return;
    // With no repaintRegion call during the batch, pendingBounds is still null, so the outermost
    // endBatch repaints the whole area. Nested batches only count down, and only the call that
    // takes the depth to zero or below repaints. Resetting batchDepth to 0 keeps an extra endBatch
    // from leaving the depth negative.
    repaintRegion(pendingBounds);
    batchDepth = 0;
    pendingUpdates = 0;
    pendingBounds = null;
  }

  /** Runs an operation on a set of figures, recording the state of each figure before and after the operation as a single action in the model.
   *  @param runnable the operation
   *  @param figures the figure(s) being modified
   */
  public void runWithUndo(Runnable runnable, List figures)
  {
    if (isDestroyed()) return;
    FigureData.Model model = getModel();
    try
    {
      model.beginAction();
      // The runnable runs once for all figures. Each FigureEdit captures the before state ahead
      // of the run and the after state once it is done. All edits are recorded inside one
      // beginAction/endAction pair.
      List<Undo.FigureEdit> edits = new ArrayList<>();
      for (Figure fig : (List<Figure>)figures)
      {
        edits.add(new Undo.FigureEdit(fig.getFigureModel(), model));
        fig.captureBeforeState();
      }
      runnable.run();
      for (int i = 0; i < edits.size(); i++)
      {
        ((List<Figure>)figures).get(i).captureAfterState();
        Undo.FigureEdit c = edits.get(i);
        c.end();
        model.addUndo(c);
      }
    }
    finally
    {
      model.endAction();
    }
  }

  /** If <code>true</code> we modified this layer since the last time it was stored */
  public boolean isModified() { return modified; }

  public void setBackground(Paint p) { this.background = p; }

  public Paint getBackground() { return background; }

  protected void setPane(DrawablePane pPane)
  {
    this.pane = pPane;
  }

  public DrawablePane getPane() { return pane; }
}
