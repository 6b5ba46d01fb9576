package drawing;

import app.drawing.RatioModel;
import app.drawing.RatioSettings;
import com.melsanex.platform.common.Enums.Coordinate;
import com.melsanex.platform.common.Enums.RatioOrigin;
import com.melsanex.platform.databean.Settings;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Figure;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.HitResult;
import com.melsanex.platform.ui.draw.component.ExpansionComponent;

/**
 * The model of a ratio expansion: three points (start, middle, end); the first leg's ratios are
 * projected from the end. The levels span from the offset to the width past the points, between
 * the lower and the upper ratio.
 */
public class RatioData extends RatioSettings
{
  public RatioData() { setExtension(true); }

  public RatioData(HitResult start, HitResult middle, HitResult end)
  {
    this();
    setPoint(Coordinate.START, start);
    setPoint(Coordinate.MIDDLE, middle);
    setPoint(Coordinate.END, end);
  }

  public void setPoint(Coordinate c, HitResult hr) { setCoordinate(c, hr); }

  @Override
  public String getTypeName() { return "expansion"; }

  @Override
  public Figure createFigure(DrawableArea area) { return new ExpansionComponent(this, (Graph) area); }

  @Override
  public boolean isMultiPoint() { return true; }

  public boolean isGann() { return isGannRatio(); }
  public boolean isShowLines() { return is("showLines"); }
  public float getLineWidth() { return ((Number) get("lineWidth")).floatValue(); }
  public boolean isFixedWidth() { return is("fixedWidth"); }
  public boolean isFixedOffset() { return is("fixedOffset"); }
  public RatioOrigin getOrigin() { return getRatioOrigin(); }

  /** The x of the level lines' start from the middle point (or the end point for END origin). */
  public double getOffsetX() { return (Double) get("offsetX"); }
  public void setOffset(double d) { set("offsetX", d); }

  /** How far past the points the level lines reach. */
  public double getPadding() { return (Double) get("width"); }
  public void setWidth(double d) { set("width", d); }

  public double getLowerRatio() { return (Double) get("lowerRatio"); }
  public void setLowerRatio(double r) { set("lowerRatio", r); }
  public double getUpperRatio() { return (Double) get("upperRatio"); }
  public void setUpperRatio(double r) { set("upperRatio", r); }

  @Override
  public Settings.Definition getDefinition() { return DEFINITION; }

  private static final Settings.Definition DEFINITION = new Settings.Definition()
  {
    @Override
    protected void doMapping()
    {
      copyFrom(new RatioModel().getDefinition());
      map("showLines", true);
      map("lineWidth", 1f);
      map("fixedWidth", false);
      map("fixedOffset", false);
      map("offsetX", 0d);
      map("width", 150d);
      map("lowerRatio", 0d);
      map("upperRatio", 0.618);
    }
  };
}
