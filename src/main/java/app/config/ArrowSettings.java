/*
 * Models an arrow drawing on top of DrawingSettings: the two-point constructor pins START and END,
 * and the overrides name the type, mark it multi-point, build its figure and settings page, and
 * return the shared definition.
 */
package app.config;

import app.drawing.DrawingSettings;
import app.studies.settings.ArrowSettingsPage;
import app.studies.settings.StudySettingsPage;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.databean.Settings;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Figure;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.HitResult;
import com.melsanex.platform.ui.draw.component.DrawingComponent;

/** An arrow from one point to another, with an arrowhead of a size. */
public class ArrowSettings extends DrawingSettings
{
  public ArrowSettings() {}

  public ArrowSettings(HitResult start, HitResult end)
  {
    setCoordinate(Enums.Coordinate.START, start);
    setCoordinate(Enums.Coordinate.END, end);
  }

  @Override
  public String getTypeName() { return "arrow"; }

  @Override
  public boolean isMultiPoint() { return true; }

  /**
   * Any area that is not a Graph makes this cast throw ClassCastException.
   */
  @Override
  public Figure createFigure(DrawableArea area) { return new DrawingComponent(this, (Graph) area); }

  @Override
  public StudySettingsPage createSettingsPage() { return new ArrowSettingsPage(this); }

  @Override
  public Settings.Definition getDefinition() { return DEFINITION; }

  /**
   * showArrow starts true and size MEDIUM; the arguments pair up as name, default, so an odd
   * trailing argument would be skipped by definition's loop.
   */
  private static final Settings.Definition DEFINITION = definition("showArrow", true, "size", Enums.Size.MEDIUM);
}
