/*
 * Models a range drawing on top of DrawingSettings: the two-point constructor pins START and END,
 * and the overrides name the type, mark it multi-point, build its figure and settings page, and
 * return the shared definition.
 */
package app.config;

import app.drawing.DrawingSettings;
import app.studies.settings.RangeSettingsPage;
import app.studies.settings.StudySettingsPage;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.databean.Settings;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Figure;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.HitResult;
import com.melsanex.platform.ui.draw.component.DrawingComponent;

/** A range between two points: its lines, angle, middle line and a label of the range. */
public class RangeSettings extends DrawingSettings
{
  public RangeSettings() {}

  public RangeSettings(HitResult start, HitResult end)
  {
    setCoordinate(Enums.Coordinate.START, start);
    setCoordinate(Enums.Coordinate.END, end);
  }

  @Override
  public String getTypeName() { return "range"; }

  @Override
  public boolean isMultiPoint() { return true; }

  /**
   * The area must be a Graph, or the cast throws ClassCastException.
   */
  @Override
  public Figure createFigure(DrawableArea area) { return new DrawingComponent(this, (Graph) area); }

  @Override
  public StudySettingsPage createSettingsPage() { return new RangeSettingsPage(this); }

  @Override
  public Settings.Definition getDefinition() { return DEFINITION; }

  /**
   * rangeAlign defaults to MIDDLE, showRange to true and horizontal to false; being static, this
   * one definition serves every RangeSettings instance.
   */
  private static final Settings.Definition DEFINITION = definition("rangeAlign", Enums.Align.MIDDLE, "showRange", true, "horizontal", false);
}
