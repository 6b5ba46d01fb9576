/*
 * A cross-line drawing anchored at one CENTER point, drawn by a CrossLineFigure on a Graph. Its
 * price and time accessors read and change that point in place, so the CENTER coordinate must be
 * set, through the second constructor or setCoordinate, before any of them is called.
 */
package app.drawing;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Figure;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.HitResult;

import linefigure.CrossLineFigure;

public class CrossLineModel extends GuideSettings {
  public CrossLineModel() {
  }

  public CrossLineModel(HitResult center) {
    setCoordinate(Enums.Coordinate.CENTER, center);
  }

  @Override
  public String getTypeName() {
    return "crossLine";
  }

  @Override
  public Figure createFigure(DrawableArea target) {
    return new CrossLineFigure(this, (Graph)target);
  }

  @Override
  public double getPrice() {
    return getCoordinate(Enums.Coordinate.CENTER).getValue();
  }

  @Override
  public void setPrice(double val) {
    getCoordinate(Enums.Coordinate.CENTER).setValue(val);
  }

  public long getCenterTime() {
    return getCoordinate(Enums.Coordinate.CENTER).getTime();
  }

  @Override
  public void setTime(long val) {
    getCoordinate(Enums.Coordinate.CENTER).setTime(val);
  }
}
