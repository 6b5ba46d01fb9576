/*
 * Models a wedge drawing on top of DrawingSettings: the two-point constructor pins START and END,
 * and the overrides name the type, mark it multi-point, build its figure and settings page, and
 * return the shared definition.
 */
package app.config;

import app.drawing.DrawingSettings;
import app.studies.settings.WedgeSettingsPage;
import app.studies.settings.StudySettingsPage;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.databean.Settings;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Figure;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.HitResult;
import com.melsanex.platform.ui.draw.component.DrawingComponent;

/** A wedge of two lines from one point, set by angle or by time and price. */
public class WedgeSettings extends DrawingSettings
{
  public WedgeSettings() {}

  public WedgeSettings(HitResult start, HitResult end)
  {
    setCoordinate(Enums.Coordinate.START, start);
    setCoordinate(Enums.Coordinate.END, end);
  }

  @Override
  public String getTypeName() { return "wedge"; }

  @Override
  public boolean isMultiPoint() { return true; }

  /**
   * Any area that is not a Graph makes this cast throw ClassCastException.
   */
  @Override
  public Figure createFigure(DrawableArea area) { return new DrawingComponent(this, (Graph) area); }

  @Override
  public StudySettingsPage createSettingsPage() { return new WedgeSettingsPage(this); }

  @Override
  public Settings.Definition getDefinition() { return DEFINITION; }

  /**
   * wedgeType defaults to RISING and useAngle to true, both mapped after the keys copied from
   * ComponentModel's definition.
   */
  private static final Settings.Definition DEFINITION = definition("wedgeType", Enums.WedgeType.RISING, "useAngle", true);
}
