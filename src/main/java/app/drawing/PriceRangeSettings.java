/*
 * Holds the settings of a price range drawing as keyed values. The constructor stores its two
 * points as TOP_LEFT and BOTTOM_RIGHT. The definition adds a label alignment to the keys of
 * ComponentModel, and createFigure hands this model to a PriceRangeStudy drawn on a Graph.
 */
package app.drawing;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.databean.Settings;
import com.melsanex.platform.ui.draw.HitResult;

/** A price range from a top (TOP_LEFT) to a bottom (BOTTOM_RIGHT) value, with its size labelled. */
public class PriceRangeSettings extends ComponentModel
{
  public PriceRangeSettings() {}

  public PriceRangeSettings(HitResult top, HitResult bottom)
  {
    setCoordinate(Enums.Coordinate.TOP_LEFT, top);
    setCoordinate(Enums.Coordinate.BOTTOM_RIGHT, bottom);
  }

  @Override
  public String getTypeName() { return "priceRange"; }

  @Override
  public boolean isMultiPoint() { return true; }

  public Enums.Align getRangeAlign() { return (Enums.Align) get("rangeAlign"); }

  @Override
  public com.melsanex.platform.ui.draw.Figure createFigure(com.melsanex.platform.ui.draw.DrawableArea area)
  {
    // The cast assumes the area is a Graph; any other DrawableArea throws ClassCastException here.
    return new figures.PriceRangeStudy(this, (com.melsanex.platform.ui.draw.Graph) area);
  }

  @Override
  public Settings.Definition getDefinition() { return DEFINITION; }

  private static final Settings.Definition DEFINITION = new Settings.Definition()
  {
    @Override
    protected void doMapping()
    {
      // Copying the base definition first keeps every ComponentModel key and default, and
      // rangeAlign, defaulting to MIDDLE, is mapped after them.
      copyFrom(new ComponentModel().getDefinition());
      map("rangeAlign", Enums.Align.MIDDLE);
    }
  };
}
