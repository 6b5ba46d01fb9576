/*
 * A ratio drawing built from four points, a source leg SRC_START to SRC_END and a second leg START
 * to END, and drawn by a DisjointRatioComponent on a Graph. Its many settings are thin getters and
 * setters over the keyed store, whose keys and defaults come from DEFINITION on top of the ratio
 * settings definition. The selection flag alone lives in a plain field.
 */
package app.drawing;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Figure;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.HitResult;
import com.melsanex.platform.ui.draw.component.DisjointRatioComponent;

public class RatioModel extends RatioSettings implements app.drawing.Figure {
  public RatioModel() {
  }

  /**
   * Each point goes under its own coordinate key; a null point leaves that key unset.
   */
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

  // Levels of the disjoint ratio: the stored start and end fractions of the main range, and how far
  // right of the legs the levels reach.
  public double getStartLevel() { return (Double) get("startLevel"); }
  public void setStartLevel(double d) { set("startLevel", d); }
  public double getEndLevel() { return (Double) get("endLevel"); }
  public void setEndLevel(double d) { set("endLevel", d); }
  public double getRatioExtension() { return (Double) get("ratioExtension"); }
  public void setRatioExtension(double d) { set("ratioExtension", d); }
  /**
   * Delegates to the inherited showPrice setting rather than the showPrices key below.
   */
  public boolean isShowLevelPrices() { return isShowPrice(); }

  // A wave ratio: its type names it; the label and the levels are placed by offsets and positions.
  public String getType() { return (String) get("type"); }
  public void setType(String type) { set("type", type); }
  public void setLevelPosition(double d) { set("levelPosition", d); }
  public double getLevelPosition() { return (Double) get("levelPosition"); }
  public void setStartPosition(double d) { set("startPosition", d); }
  public double getStartPosition() { return (Double) get("startPosition"); }
  public int getLabelOffset() { return (Integer) get("labelOffset"); }
  public void setLabelOffset(int i) { set("labelOffset", i); }
  public int getLevelsOffset() { return (Integer) get("levelsOffset"); }
  public void setLevelsOffset(int i) { set("levelsOffset", i); }
  /**
   * Visible means the hidden key is false.
   */
  public boolean isVisible() { return !is("hidden"); }
  /**
   * Selection is held outside the keyed store, so set, get and onChange never see it.
   */
  public boolean isSelected() { return selected; }
  public void setSelected(boolean b) { selected = b; }
  public boolean isShowLines() { return is("showLines"); }
  public boolean isOffsetFibLine() { return is("offsetFibLine"); }
  public boolean isShowRanges() { return is("showRanges"); }
  public boolean isShowLabel() { return is("showLabel"); }
  public boolean isShowPrices() { return is("showPrices"); }
  /** The levels shown lie from (1 - min margin) to (1 + max margin) times the measured height. */
  public double getMinMargin() { return (Double) get("minMargin"); }
  public double getMaxMargin() { return (Double) get("maxMargin"); }

  /** The values of the enabled ratios, in ascending order. */
  public java.util.List<Double> getRatioValues() {
    // Keeps the order that getRatios returns and skips disabled levels, for example enabled 0.5,
    // disabled 0.618 and enabled 1.0 give 0.5 and 1.0.
    java.util.List<Double> l = new java.util.ArrayList<>();
    for (Object o : getRatios()) if (((RatioLevel) o).isEnabled()) l.add(((RatioLevel) o).getRatio());
    return l;
  }

  private boolean selected;

  @Override
  public com.melsanex.platform.databean.Settings.Definition getDefinition() { return DEFINITION; }

  /**
   * Starts from a copy of the ratio settings definition and adds this model's keys; the getters
   * cast and unbox these values, so each key mapped here gives them a default of the matching
   * type, such as 150 for ratioExtension and 60 for labelOffset.
   */
  private static final com.melsanex.platform.databean.Settings.Definition DEFINITION = new com.melsanex.platform.databean.Settings.Definition() {
    @Override
    protected void doMapping() {
      copyFrom(new RatioSettingsDefinition());
      map("startLevel", 0d);
      map("endLevel", 0d);
      map("ratioExtension", 150d);
      map("type", "");
      map("levelPosition", 0d);
      map("startPosition", 0d);
      map("labelOffset", 60);
      map("levelsOffset", 20);
      map("showLines", true);
      map("offsetFibLine", false);
      map("showRanges", true);
      map("showLabel", true);
      map("showPrices", false);
      map("minMargin", 0.5);
      map("maxMargin", 0.25);
    }
  };
}
