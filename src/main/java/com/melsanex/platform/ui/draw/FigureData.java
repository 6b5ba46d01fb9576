package com.melsanex.platform.ui.draw;

import com.melsanex.common.Util;
import com.melsanex.common.util.ElementList;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import model.BaseDataModel;

/** The store of a chart's drawings and the listeners that draw them. */
public class FigureData
{
  /** Hears of drawings added to, removed from, changed in and reordered in the store. */
  public interface Listener
  {
    void figuresAdded(Model model, List figureIds);
    void figuresRemoved(Model model, List figureIds);
    void figuresChanged(Model model, List figureIds, boolean finishing);
    void figureRaised(Model model, Object figureId);
    void figureLowered(Model model, Object figureId);
  }

  /**
   * The drawings of a chart by ID, in paint order (the last on top). Each change is recorded for
   * undo: changes between beginAction and endAction undo as one step.
   */
  public static class Model
  {
    private final Map<Object, BaseDataModel> figures = new LinkedHashMap<>();
    private final ElementList listeners = new ElementList();
    private final List<List<Undo.Edit>> undoStack = new ArrayList<>(), redoStack = new ArrayList<>();
    private List<Undo.Edit> currentAction;
    private int actionDepth = 0, nextId = 1;
    private boolean undoing;

    public void addListener(Listener l) { listeners.add(l); }
    public void removeListener(Listener l) { listeners.remove(l); }

    // ---- IDs --------------------------------------------------------------------------------

    /** Keeps the ID from being handed out to a new drawing. */
    public synchronized void reserveId(int id) { if (id >= nextId) nextId = id + 1; }

    /** An ID no drawing of the store has. */
    public synchronized int newId() { return nextId++; }

    // ---- drawings ---------------------------------------------------------------------------

    public synchronized List<BaseDataModel> getFigureModels() { return new ArrayList<>(figures.values()); }

    public synchronized BaseDataModel getFigureModel(Object id) { return id == null ? null : figures.get(id); }

    /** True when the store holds a drawing of the model's ID. */
    public synchronized boolean contains(BaseDataModel fm) { return fm != null && fm.getID() != null && figures.containsKey(fm.getID()); }

    /**
     * Adds the drawing, giving it an ID when it has none, or tells the listeners it changed when it
     * is held already.
     */
    public void saveFigure(BaseDataModel fm)
    {
      if (fm == null) return;
      boolean added;
      synchronized (this)
      {
        if (fm.getID() == null) fm.setID(newId());
        else if (Util.isAllDigits(Util.toString(fm.getID()))) reserveId(Util.toInt(fm.getID()));
        added = !figures.containsKey(fm.getID());
        figures.put(fm.getID(), fm);
      }
      if (added)
      {
        record(new Undo.AddEdit(fm, this));
        for (Listener l : listeners()) l.figuresAdded(this, Util.list(fm.getID()));
      }
      else fireChanged(fm);
    }

    public void removeFigure(BaseDataModel fm)
    {
      if (fm == null) return;
      synchronized (this)
      {
        if (figures.remove(fm.getID()) == null) return;
      }
      record(new Undo.RemoveEdit(fm, this));
      for (Listener l : listeners()) l.figuresRemoved(this, Util.list(fm.getID()));
    }

    /** Puts the state in place of the drawing of its ID, e.g. when an edit is undone. */
    void replace(BaseDataModel state)
    {
      synchronized (this)
      {
        if (!figures.containsKey(state.getID())) return;
        figures.put(state.getID(), state);
      }
      fireChanged(state);
    }

    /** Tells the listeners that the drawing changed. */
    public void fireChanged(BaseDataModel fm)
    {
      for (Listener l : listeners()) l.figuresChanged(this, Util.list(fm.getID()), true);
    }

    /** Moves the drawing to the top of the paint order. */
    public void raiseFigure(BaseDataModel fm)
    {
      if (fm == null) return;
      synchronized (this)
      {
        BaseDataModel held = figures.remove(fm.getID());
        if (held == null) return;
        figures.put(fm.getID(), held);
      }
      for (Listener l : listeners()) l.figureRaised(this, fm.getID());
    }

    /** Moves the drawing to the bottom of the paint order. */
    public void lowerFigure(BaseDataModel fm)
    {
      if (fm == null) return;
      synchronized (this)
      {
        BaseDataModel held = figures.remove(fm.getID());
        if (held == null) return;
        Map<Object, BaseDataModel> rest = new LinkedHashMap<>(figures);
        figures.clear();
        figures.put(fm.getID(), held);
        figures.putAll(rest);
      }
      for (Listener l : listeners()) l.figureLowered(this, fm.getID());
    }

    private List<Listener> listeners() { return (List<Listener>) listeners.toList(); }

    // ---- undo -------------------------------------------------------------------------------

    /** Changes until the matching endAction undo as one step. */
    public synchronized void beginAction()
    {
      if (actionDepth++ == 0) currentAction = new ArrayList<>();
    }

    public synchronized void endAction()
    {
      if (actionDepth == 0) return;
      if (--actionDepth > 0) return;
      List<Undo.Edit> action = currentAction;
      currentAction = null;
      if (!Util.isEmpty(action)) push(action);
    }

    /** Records an edit made outside the store's own changes. */
    public void addUndo(Undo.Edit edit) { record(edit); }

    private synchronized void record(Undo.Edit edit)
    {
      if (undoing || edit == null) return;
      if (currentAction != null) currentAction.add(edit);
      else push(Util.list(edit));
    }

    private void push(List<Undo.Edit> action)
    {
      undoStack.add(action);
      redoStack.clear();
    }

    public synchronized boolean canUndo() { return !undoStack.isEmpty(); }
    public synchronized boolean canRedo() { return !redoStack.isEmpty(); }

    /** Undoes the last step; false when there is none. */
    public boolean undo()
    {
      List<Undo.Edit> action;
      synchronized (this)
      {
        if (undoStack.isEmpty() || actionDepth > 0) return false;
        action = undoStack.remove(undoStack.size() - 1);
        undoing = true;
      }
      try
      {
        for (int i = action.size() - 1; i >= 0; i--) action.get(i).undo();
      }
      finally
      {
        synchronized (this)
        {
          undoing = false;
          redoStack.add(action);
        }
      }
      return true;
    }

    /** Does again the last step undone; false when there is none. */
    public boolean redo()
    {
      List<Undo.Edit> action;
      synchronized (this)
      {
        if (redoStack.isEmpty() || actionDepth > 0) return false;
        action = redoStack.remove(redoStack.size() - 1);
        undoing = true;
      }
      try
      {
        for (Undo.Edit e : action) e.redo();
      }
      finally
      {
        synchronized (this)
        {
          undoing = false;
          undoStack.add(action);
        }
      }
      return true;
    }
  }
}
