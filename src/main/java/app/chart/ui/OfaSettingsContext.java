package app.chart.ui;

import com.melsanex.platform.ui.draw.BarDataSource;
import com.melsanex.platform.ui.draw.DrawingPanel;

import config.ConfigDialog;

/** What the pages of a chart's settings dialog share: the dialog and the chart (its drawing panel and data source). */
public class OfaSettingsContext
{
  private final ConfigDialog dialog;
  private final DrawingPanel panel;

  public OfaSettingsContext(ConfigDialog dialog, DrawingPanel panel)
  {
    this.dialog = dialog;
    this.panel = panel;
  }

  public ConfigDialog getDialog() { return dialog; }
  public DrawingPanel getDrawingPanel() { return panel; }
  public BarDataSource getDataSource() { return panel.getBarDataSource(); }
}
