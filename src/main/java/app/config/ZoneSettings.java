/*
 * Configures a zone drawing by extending ZoneComponent: the two-point constructor stores the top
 * point as TOP_LEFT and the bottom one as BOTTOM_RIGHT, and the overrides build a DrawingComponent
 * figure and a ZoneSettingsPage dialog.
 */
package app.config;

import app.drawing.ZoneComponent;
import app.studies.settings.StudySettingsPage;
import app.studies.settings.ZoneSettingsPage;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Figure;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.HitResult;
import com.melsanex.platform.ui.draw.component.DrawingComponent;

/** The settings of a zone drawing; its dialog is the zone page. */
public class ZoneSettings extends ZoneComponent
{
  public ZoneSettings() {}

  public ZoneSettings(HitResult top, HitResult bottom)
  {
    setCoordinate(Enums.Coordinate.TOP_LEFT, top);
    setCoordinate(Enums.Coordinate.BOTTOM_RIGHT, bottom);
  }

  /**
   * The area must be a Graph, or the cast throws ClassCastException.
   */
  @Override
  public Figure createFigure(DrawableArea area) { return new DrawingComponent(this, (Graph) area); }

  @Override
  public StudySettingsPage createSettingsPage() { return new ZoneSettingsPage(this); }
}
