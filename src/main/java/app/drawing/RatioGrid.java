/*
 * Models a resizable ratio-grid drawing overlaid on the chart, keeping its display switches as
 * keyed boolean settings whose defaults come from one shared RatioGridDefinition. The two-point
 * constructors anchor it at top-left and bottom-right hit points. createFigure hands it to a
 * RatioGridFigure for rendering. restoreFromXml reloads the switches after the base class restores
 * its own state.
 */
package app.drawing;

import com.melsanex.common.Util;
import com.melsanex.platform.databean.Settings.Definition;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Figure;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.HitResult;
import com.melsanex.platform.ui.draw.component.RatioGridFigure;

import org.w3c.dom.Element;

public class RatioGrid extends RatioSettings {
  private static Definition definition = new RatioGridDefinition();

  public RatioGrid() {
  }

  /**
   * The first hit result becomes TOP_LEFT and the second BOTTOM_RIGHT with no reordering, so
   * swapped points are stored exactly as given.
   */
  public RatioGrid(HitResult hr1, HitResult hr2) {
    setCoordinate(com.melsanex.platform.common.Enums.Coordinate.TOP_LEFT, hr1);
    setCoordinate(com.melsanex.platform.common.Enums.Coordinate.BOTTOM_RIGHT, hr2);
  }

  public RatioGrid(HitResult hr1, HitResult hr2, boolean showGrid) {
    this(hr1, hr2);
    setShowGrid(showGrid);
  }

  @Override
  public String getTypeName() {
    return "ratioGrid";
  }

  @Override
  public Definition getDefinition() {
    return definition;
  }

  @Override
  public Figure createFigure(DrawableArea area) {
    // The cast requires the area to be a Graph; any other DrawableArea throws ClassCastException.
    return new RatioGridFigure(this, (Graph) area);
  }

  @Override
  public boolean isOverlay() {
    return true;
  }

  @Override
  public boolean isResizable() {
    return true;
  }

  @Override
  public boolean isDrawnOnChart() {
    return true;
  }

  @Override
  public boolean isAnyRatioShown() {
    // Cross grid, inversion and the horizontal and vertical divisions are left out, so turning on
    // only those does not count as showing a ratio.
    return super.isAnyRatioShown() || isShowGrid() || isShowTopFan() || isShowBottomFan() || isShowTopArc() || isShowBottomArc();
  }

  public boolean isShowGrid() {
    return is("showGrid");
  }

  public void setShowGrid(boolean v) {
    set("showGrid", v);
  }

  public boolean isInvertGrid() {
    return is("invertGrid");
  }

  public void setInvertGrid(boolean v) {
    set("invertGrid", v);
  }

  public boolean isShowCrossGrid() {
    return is("showCrossGrid");
  }

  public void setShowCrossGrid(boolean v) {
    set("showCrossGrid", v);
  }

  public boolean isShowTopFan() {
    return is("showTopFan");
  }

  public void setShowTopFan(boolean v) {
    set("showTopFan", v);
  }

  public boolean isShowBottomFan() {
    return is("showBottomFan");
  }

  public void setShowBottomFan(boolean v) {
    set("showBottomFan", v);
  }

  public boolean isShowTopArc() {
    return is("showTopArc");
  }

  public void setShowTopArc(boolean v) {
    set("showTopArc", v);
  }

  public boolean isShowBottomArc() {
    return is("showBottomArc");
  }

  public void setShowBottomArc(boolean v) {
    set("showBottomArc", v);
  }

  public boolean isShowHDiv() {
    return is("showHDiv");
  }

  public void setShowHDiv(boolean v) {
    set("showHDiv", v);
  }

  public boolean isShowVDiv() {
    return is("showVDiv");
  }

  public void setShowVDiv(boolean v) {
    set("showVDiv", v);
  }

  @Override
  protected void restoreFromXml(Element node) {
    super.restoreFromXml(node);
    String showGrid = node.getAttribute("showGrid");
    // A missing attribute reads as an empty string, and this guard then keeps the current value
    // instead of overwriting it.
    if (!Util.isEmpty(showGrid))
      setShowGrid(Util.toBoolean(showGrid));
    String invertGrid = node.getAttribute("invertGrid");
    if (!Util.isEmpty(invertGrid))
      setInvertGrid(Util.toBoolean(invertGrid));
    // Unlike the guarded keys, both fan flags are set from Util.toBoolean even when the attribute
    // is absent, so its result for an empty string decides them.
    setShowTopFan(Util.toBoolean(node.getAttribute("showTopFan")));
    setShowBottomFan(Util.toBoolean(node.getAttribute("showBottomFan")));
    String showTopArc = node.getAttribute("showTopArc");
    if (!Util.isEmpty(showTopArc))
      setShowTopArc(Util.toBoolean(showTopArc));
    String showBottomArc = node.getAttribute("showBottomArc");
    if (!Util.isEmpty(showBottomArc))
      setShowBottomArc(Util.toBoolean(showBottomArc));
    // Also set unconditionally, like the fan flags.
    setShowCrossGrid(Util.toBoolean(node.getAttribute("showCrossGrid")));
    String showHDiv = node.getAttribute("showHDiv");
    if (!Util.isEmpty(showHDiv))
      setShowHDiv(Util.toBoolean(showHDiv));
    String showVDiv = node.getAttribute("showVDiv");
    if (!Util.isEmpty(showVDiv))
      setShowVDiv(Util.toBoolean(showVDiv));
  }
}
