/*
 * Settings for a Fibonacci channel drawing defined by four corner points, adding horizontal,
 * showRange and rangeAlign options to the ratio settings it extends. The values live in the
 * inherited keyed storage through is, set and get, with defaults from a single shared
 * FibChannelDefinition. createFigure hands this object to a FibChannelFigure for drawing.
 */
package app.drawing;

import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.databean.Settings;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Figure;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.HitResult;

import figure.FibChannelFigure;

public class FibChannel extends RatioSettings {

  public FibChannel() {
  }

  public FibChannel(HitResult tl, HitResult tr, HitResult bl, HitResult br) {
    this();
    setCoordinate(Enums.Coordinate.TOP_LEFT, tl);
    setCoordinate(Enums.Coordinate.TOP_RIGHT, tr);
    setCoordinate(Enums.Coordinate.BOTTOM_LEFT, bl);
    setCoordinate(Enums.Coordinate.BOTTOM_RIGHT, br);
  }
  
  @Override
  public String getTypeName() { return "channel"; }
  
  @Override
  public Figure createFigure(DrawableArea area) { return new FibChannelFigure(this, (Graph)area); }
  
  @Override
  public boolean isSupportsSettings() { return true; }
  @Override
  public boolean isSupportsRatio() { return true; }
  @Override
  public boolean isSupportsLevels() { return true; }

  @Override
  public Enums.RatioComponent getRatioComponent() { return Enums.RatioComponent.FIB_CHANNEL; }
  
  public boolean isHorizontal() { return is("horizontal"); }
  public void setHorizontal(boolean b) { set("horizontal", b); }
  
  public boolean isShowRange() { return is("showRange"); }
  public void setShowRange(boolean b) { set("showRange", b); }
  
  public void setRangeAlign(Enums.Align align) { set("rangeAlign", align); }
  public Enums.Align getRangeAlign() { return (Enums.Align)get("rangeAlign"); }

  @Override
  protected void onChange(String path, Object oldVal, Object newVal) {
    super.onChange(path, oldVal, newVal);
    // Lets the parent react first, then handles horizontal: turning it on levels each right-hand
    // point with the left-hand point on the same edge; turning it off leaves the points as they
    // are.
    switch (path) {
    case "horizontal":
      if (Util.toBoolean(newVal)) {
        /* Give the right-hand points the values of the left-hand ones */
        HitResult tl = getCoordinate(Enums.Coordinate.TOP_LEFT);
        // With no top-left point yet there is nothing to level; once it exists, the other three
        // points are used without a null check.
        if (tl == null) break;
        HitResult tr = getCoordinate(Enums.Coordinate.TOP_RIGHT);
        HitResult bl = getCoordinate(Enums.Coordinate.BOTTOM_LEFT);
        HitResult br = getCoordinate(Enums.Coordinate.BOTTOM_RIGHT);
        tr.setValue(tl.getValue());
        br.setValue(bl.getValue());
      }
      break;
    }
  }

  @Override
  public Settings.Definition getDefinition() { return definition4; }
  /**
   * One definition is shared by all instances.
   */
  private static Settings.Definition definition4 = new FibChannelDefinition();
}
