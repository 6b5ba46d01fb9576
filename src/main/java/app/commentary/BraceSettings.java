/*
 * Models a brace drawing on top of DrawingSettings: the two-point constructor pins START and END,
 * and the overrides name the type, mark it multi-point, build its figure and settings page, and
 * return one shared definition of stored keys.
 */
package app.commentary;

import app.drawing.DrawingSettings;
import app.studies.settings.BraceSettingsPage;
import app.studies.settings.StudySettingsPage;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.databean.Settings;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Figure;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.HitResult;
import com.melsanex.platform.ui.draw.component.DrawingComponent;

/** A brace drawn between two points, of a type, facing one way. */
public class BraceSettings extends DrawingSettings
{
  public BraceSettings() {}

  public BraceSettings(HitResult start, HitResult end)
  {
    setCoordinate(Enums.Coordinate.START, start);
    setCoordinate(Enums.Coordinate.END, end);
  }

  @Override
  public String getTypeName() { return "brace"; }

  @Override
  public boolean isMultiPoint() { return true; }

  /**
   * The area must be a Graph; any other area makes the cast throw ClassCastException.
   */
  @Override
  public Figure createFigure(DrawableArea area) { return new DrawingComponent(this, (Graph) area); }

  @Override
  public StudySettingsPage createSettingsPage() { return new BraceSettingsPage(this); }

  @Override
  public Settings.Definition getDefinition() { return DEFINITION; }

  /**
   * Adds braceType and orientation to the component keys; Orientation is written in full because
   * the simple name Enums already means the platform's enum holder.
   */
  private static final Settings.Definition DEFINITION = definition("braceType", Enums.BraceType.CURLY, "orientation", com.melsanex.common.Enums.Orientation.RIGHT);
}
