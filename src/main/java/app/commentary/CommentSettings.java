/*
 * Models a comment drawing on top of DrawingSettings: the two-point constructor pins START and
 * END, and the overrides name the type, mark it multi-point, build its figure and settings page,
 * and return the shared definition.
 */
package app.commentary;

import app.drawing.DrawingSettings;
import app.studies.settings.CommentSettingsPage;
import app.studies.settings.StudySettingsPage;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.databean.Settings;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Figure;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.HitResult;
import com.melsanex.platform.ui.draw.component.DrawingComponent;

/** A comment: the model's comment text shown at its first point. */
public class CommentSettings extends DrawingSettings
{
  public CommentSettings() {}

  public CommentSettings(HitResult start, HitResult end)
  {
    setCoordinate(Enums.Coordinate.START, start);
    setCoordinate(Enums.Coordinate.END, end);
  }

  @Override
  public String getTypeName() { return "comment"; }

  @Override
  public boolean isMultiPoint() { return true; }

  /**
   * The area must be a Graph, or the cast throws ClassCastException.
   */
  @Override
  public Figure createFigure(DrawableArea area) { return new DrawingComponent(this, (Graph) area); }

  @Override
  public StudySettingsPage createSettingsPage() { return new CommentSettingsPage(this); }

  @Override
  public Settings.Definition getDefinition() { return DEFINITION; }

  /**
   * Called with no pairs, definition maps only the keys copied from ComponentModel's definition.
   */
  private static final Settings.Definition DEFINITION = definition();
}
