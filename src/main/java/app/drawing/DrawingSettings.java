package app.drawing;

import app.studies.settings.SettingsSource;

import com.melsanex.platform.databean.Settings;
import com.melsanex.platform.ui.draw.Graph;

import model.BaseDataModel;

/**
 * The model of a drawing whose settings dialog is opened with the model itself: it knows the
 * figure that draws it (set when the figure is made), which gives the graph and rounds prices.
 */
public abstract class DrawingSettings extends ComponentModel implements SettingsSource
{
  private SettingsSource figure;

  protected DrawingSettings() {}

  /** The figure drawing these settings. */
  public void setFigure(SettingsSource figure) { this.figure = figure; }

  /** The settings dialog of the drawing. */
  public app.studies.settings.StudySettingsPage createSettingsPage() { return new app.studies.settings.StudySettingsPage(this); }

  @Override
  public BaseDataModel getSettings() { return this; }

  @Override
  public Graph getGraph() { return figure == null ? null : figure.getGraph(); }

  @Override
  public SettingsSource getStudy() { return figure == null ? this : figure; }

  /** A definition of the component keys and the keys given as name, default pairs. */
  protected static Settings.Definition definition(Object... keysAndDefaults)
  {
    return new Settings.Definition()
    {
      @Override
      protected void doMapping()
      {
        copyFrom(new ComponentModel().getDefinition());
        for (int i = 0; i + 1 < keysAndDefaults.length; i += 2) map((String) keysAndDefaults[i], keysAndDefaults[i + 1]);
      }
    };
  }
}
