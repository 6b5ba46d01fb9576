package app.config;

import app.drawing.DrawingSettings;
import app.studies.settings.GeneralSettingsPage2;
import app.studies.settings.StudySettingsPage;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.databean.Settings;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Figure;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.HitResult;
import com.melsanex.platform.ui.draw.component.DrawingComponent;

/** A general drawing (a line between two points) with a source line back to the bars it was drawn from. */
public class GeneralSettings extends DrawingSettings
{
  public GeneralSettings() {}

  public GeneralSettings(HitResult start, HitResult end)
  {
    setCoordinate(Enums.Coordinate.START, start);
    setCoordinate(Enums.Coordinate.END, end);
  }

  @Override
  public String getTypeName() { return "general"; }

  @Override
  public boolean isMultiPoint() { return true; }

  @Override
  public Figure createFigure(DrawableArea area) { return new DrawingComponent(this, (Graph) area); }

  /** Where the source line's option (srcLine, a ColorInfo) is kept. */
  public Settings getSourceSettings() { return this; }

  /** The colour of the source line while it has none of its own. */
  public java.awt.Color getSourceDefault() { return java.awt.Color.GRAY; }

  @Override
  public StudySettingsPage createSettingsPage() { return new GeneralSettingsPage2(this); }

  @Override
  public Settings.Definition getDefinition() { return DEFINITION; }

  private static final Settings.Definition DEFINITION = definition("srcLine", com.melsanex.platform.sdk.common.ColorInfo.class);
}
