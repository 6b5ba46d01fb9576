/*
 * A resizable grid drawing spanned by two control points, CONTROL1 and CONTROL2, drawn by a
 * CrossSquareFigure. After a JSON or XML load, points stored under the older TOP_LEFT and
 * BOTTOM_RIGHT keys are moved to the control keys. Whenever invert changes, the price of CONTROL1
 * is mirrored around CONTROL2 so that it lies below CONTROL2 when inverted and above it otherwise.
 */
package app.drawing;

import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.databean.Settings.Definition;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Figure;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.HitResult;

import org.json.JSONObject;
import org.w3c.dom.Element;

import shapefigure.CrossSquareFigure;

public class CrossSquareModel extends ComponentModel {
  public CrossSquareModel() {
  }
  
  public CrossSquareModel(HitResult c1, HitResult c2) {
    this();
    setCoordinate(Enums.Coordinate.CONTROL1, c1);
    setCoordinate(Enums.Coordinate.CONTROL2, c2);
  }
  
  @Override
  public String getTypeName() {
    return "crossSquare";
  }

  @Override
  public Figure createFigure(DrawableArea target) {
    return new CrossSquareFigure(this, (Graph)target);
  }

  @Override
  public boolean isMultiPoint() {
    return true;
  }

  @Override
  public boolean isSelectable() {
    return true;
  }

  @Override
  public boolean isResizable() {
    return true;
  }

  public boolean isShowCrossLines() {
    return is("showCrossLines");
  }

  public void setShowCrossLines(boolean showCrossLines) {
    set("showCrossLines", showCrossLines);
  }

  public boolean isInvert() {
    return is("invert");
  }

  /**
   * A missing rows value reads as 0; the definition's default is 2.
   */
  public int getRows() {
    return (Integer)get("rows", 0);
  }

  public void setRows(int rows) {
    set("rows", rows);
  }

  public int getColumns() {
    return (Integer)get("columns", 0);
  }

  public void setColumns(int columns) {
    set("columns", columns);
  }


  @Override
  public void fromJSON(JSONObject desc) {
    super.fromJSON(desc);
    // Runs after the base load so the older corner keys are already in the coordinate map.
    syncControlPoints();
  }
  
  @Override
  protected void restoreFromXml(Element parent) {
    super.restoreFromXml(parent);

    String val = parent.getAttribute("showCrossLines");
    if(!Util.isEmpty(val)) setShowCrossLines(Util.toBoolean(val));

    val = parent.getAttribute("invert");
    if(!Util.isEmpty(val)) set("invert", Util.toBoolean(val));

    val = parent.getAttribute("rows");
    if(!Util.isEmpty(val)) setRows(Util.toInt(val));

    val = parent.getAttribute("columns");
    if(!Util.isEmpty(val)) setColumns(Util.toInt(val));
    
    syncControlPoints();
  }

  /**
   * Does nothing unless TOP_LEFT is present. The corners become the control points and the old
   * keys are removed; when inverted and CONTROL1 is above CONTROL2 it is mirrored below, so 110
   * over 100 becomes 90.
   */
  private void syncControlPoints() {
    if(getCoordinate(Enums.Coordinate.TOP_LEFT) != null) {
      if(isInvert()) {
        setCoordinate(Enums.Coordinate.CONTROL1, getCoordinate(Enums.Coordinate.TOP_LEFT));
        setCoordinate(Enums.Coordinate.CONTROL2, getCoordinate(Enums.Coordinate.BOTTOM_RIGHT));
        HitResult c1 = getCoordinate(Enums.Coordinate.CONTROL1);
        HitResult c2 = getCoordinate(Enums.Coordinate.CONTROL2);
        if(c1.getValue() > c2.getValue()) c1.setValue(c2.getValue() - (c1.getValue() - c2.getValue()));
      }
      else {
        setCoordinate(Enums.Coordinate.CONTROL1, getCoordinate(Enums.Coordinate.TOP_LEFT));
        setCoordinate(Enums.Coordinate.CONTROL2, getCoordinate(Enums.Coordinate.BOTTOM_RIGHT));
      }
      removeCoordinate(Enums.Coordinate.TOP_LEFT);
      removeCoordinate(Enums.Coordinate.BOTTOM_RIGHT);
    }
  }

  @Override
  protected void onChange(String id, Object oldVal, Object newVal) {
    super.onChange(id, oldVal, newVal);
    // Only a change of invert adjusts the points, and only when both control points exist.
    if(!Util.compare(id, "invert")) return;
    HitResult c1 = getCoordinate(Enums.Coordinate.CONTROL1);
    HitResult c2 = getCoordinate(Enums.Coordinate.CONTROL2);
    if(c1 == null || c2 == null) return;
    // Inverted keeps CONTROL1 at or below CONTROL2, for example 110 and 100 give 90; not inverted
    // keeps it at or above, so 90 and 100 give 110.
    if(isInvert()) {
      if(c1.getValue() > c2.getValue()) c1.setValue(c2.getValue() - (c1.getValue() - c2.getValue()));
    }
    else {
      if(c1.getValue() < c2.getValue()) c1.setValue(c2.getValue() + (c2.getValue() - c1.getValue()));
    }
  }

  @Override
  public Definition getDefinition() {
    return definition2;
  }

  /**
   * A separate static field, so this class reports its own definition instead of the component
   * one.
   */
  private static Definition definition2 = new CrossSquareDefinition();
}
