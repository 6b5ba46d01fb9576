package com.melsanex.common;

/** Enumerations shared below the platform, each a nested type. */
public class Enums
{
  public enum DayOfWeek
  {
    SUN, MON, TUE, WED, THU, FRI, SAT;

    /** The day after, Saturday followed by Sunday. */
    public DayOfWeek nextDay() { return values()[(ordinal() + 1) % 7]; }

    /** The day before, Sunday preceded by Saturday. */
    public DayOfWeek prevDay() { return values()[(ordinal() + 6) % 7]; }
  }

  public enum TabLocation { TOP, BOTTOM, LEFT, RIGHT }

  /** The icons of windows, dialogs and actions. */
  public enum Icon { ARROW_DOWN, ARROW_LEFT, ARROW_RIGHT, ARROW_UP, CENTER, CLOSE, DATA_EDIT_TOOL, DELETE_ALL, ERASER_TOOL, EXPORT_EXCEL, KEY, LINK_DOCK, LOCK, LOG, OPTIMIZE, POPOUT, PREFERENCES, PROPERTIES, REFRESH_DATA, SAVE_AS, UNLOCK,
    ACCOUNTS, BOOK, DATABASE_PLUS, EXPORT_DATA, IMPORT_DATA, ORDERS, PENCIL, PLUS, REFRESH, SEARCH_ADD, SEPARATOR, SHOW_FILLED_ORDERS, SPACER, TRADE_REPORT, WATCH_LIST }

  /** Which way a shape (a brace, a zone's label) faces. */
  public enum Orientation { LEFT, RIGHT, UP, DOWN }

  /** The mouse cursors of charts. */
  public enum Cursor implements com.melsanex.common.ui.fx.CursorProvider
  {
    DEFAULT, HAND, MOVE, CROSSHAIR, RESIZE_H, RESIZE_V, TEXT, WAIT;

    @Override
    public javafx.scene.Cursor getCursor()
    {
      switch (this)
      {
        case HAND: return javafx.scene.Cursor.HAND;
        case MOVE: return javafx.scene.Cursor.MOVE;
        case CROSSHAIR: return javafx.scene.Cursor.CROSSHAIR;
        case RESIZE_H: return javafx.scene.Cursor.H_RESIZE;
        case RESIZE_V: return javafx.scene.Cursor.V_RESIZE;
        case TEXT: return javafx.scene.Cursor.TEXT;
        case WAIT: return javafx.scene.Cursor.WAIT;
        default: return javafx.scene.Cursor.DEFAULT;
      }
    }
  }

  /** Placement and outline of painted text. */
  public static class Text
  {
    public enum Align { LEFT, HCENTER, RIGHT, TOP, VCENTER, BOTTOM }

    public enum Outline { NONE, RECTANGLE, ROUNDED }
  }
}
