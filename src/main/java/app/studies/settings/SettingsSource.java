package app.studies.settings;

import com.melsanex.platform.ui.draw.Graph;

import model.BaseDataModel;

/**
 * What a settings dialog is opened for: a drawing on a chart, or the settings of one. It gives the
 * model the dialog edits and the graph the drawing is on.
 */
public interface SettingsSource
{
  BaseDataModel getSettings();

  default Graph getGraph() { return null; }

  /** The drawing these settings belong to (itself, for a drawing). */
  default SettingsSource getStudy() { return this; }

  /** The key of a harmonic pattern's kind, under which per-pattern settings are kept; null for others. */
  default String getPatternKey() { return null; }

  /** The price of a value the dialog shows, as the drawing's graph rounds it. */
  default double toPrice(double value)
  {
    Graph g = getGraph();
    return g == null ? value : g.roundPrice(value);
  }
}
