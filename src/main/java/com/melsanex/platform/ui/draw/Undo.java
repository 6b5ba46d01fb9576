package com.melsanex.platform.ui.draw;

import model.BaseDataModel;

/** The steps of a chart's drawing history that can be undone and done again. */
public class Undo
{
  /** One change to the store of drawings. */
  public static abstract class Edit
  {
    public abstract void undo();
    public abstract void redo();
  }

  /** A change to one drawing: its state before and after, each kept as a copy. */
  public static class FigureEdit extends Edit
  {
    private final FigureData.Model model;
    private final BaseDataModel before;
    private BaseDataModel after;

    /** Takes the state before the change. */
    public FigureEdit(BaseDataModel fm, FigureData.Model model)
    {
      this.model = model;
      this.before = fm.clone();
      this.after = before;
    }

    /** Takes the state after the change. */
    public void end()
    {
      BaseDataModel now = model.getFigureModel(before.getID());
      if (now != null) after = now.clone();
    }

    @Override
    public void undo() { model.replace(before.clone()); }

    @Override
    public void redo() { model.replace(after.clone()); }
  }

  /** A drawing added to the store. */
  static class AddEdit extends Edit
  {
    private final BaseDataModel fm;
    private final FigureData.Model model;

    AddEdit(BaseDataModel fm, FigureData.Model model)
    {
      this.fm = fm;
      this.model = model;
    }

    @Override
    public void undo() { model.removeFigure(model.getFigureModel(fm.getID())); }

    @Override
    public void redo() { model.saveFigure(fm); }
  }

  /** A drawing removed from the store. */
  static class RemoveEdit extends Edit
  {
    private final BaseDataModel fm;
    private final FigureData.Model model;

    RemoveEdit(BaseDataModel fm, FigureData.Model model)
    {
      this.fm = fm;
      this.model = model;
    }

    @Override
    public void undo() { model.saveFigure(fm); }

    @Override
    public void redo() { model.removeFigure(model.getFigureModel(fm.getID())); }
  }
}
