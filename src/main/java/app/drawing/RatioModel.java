package app.drawing;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Figure;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.HitResult;
import com.melsanex.platform.ui.draw.component.DisjointRatioComponent;

/**
 * Four-point ratio drawing: SRC_START and SRC_END form one leg, START and END the other. A null
 * argument leaves that point unset, since setCoordinate removes on null.
 */
public class RatioModel extends RatioSettings {
  public RatioModel() {
  }

  public RatioModel(HitResult srcStart, HitResult srcEnd, HitResult start, HitResult end) {
    setCoordinate(Enums.Coordinate.SRC_START, srcStart);
    setCoordinate(Enums.Coordinate.SRC_END, srcEnd);
    setCoordinate(Enums.Coordinate.START, start);
    setCoordinate(Enums.Coordinate.END, end);
  }

  @Override
  public String getTypeName() {
    return "ratio";
  }

  @Override
  public Figure createFigure(DrawableArea target) {
    return new DisjointRatioComponent(this, (Graph)target);
  }

  @Override
  public boolean isMultiPoint() {
    return true;
  }
}
