package app.chart.ui;

import com.melsanex.platform.common.GlobalSettings;
import com.melsanex.platform.ui.draw.DrawingPanel;

import config.ConfigDialog;
import config.ConfigPage;

import javafx.scene.control.Button;

/**
 * The settings of one chart: its general and bar pages, and the order flow pages while the chart
 * shows order flow. OK and Apply change the chart; Save Defaults also makes the pages the defaults
 * of new charts and saves the settings.
 */
public class ChartSettingsDialog extends ConfigDialog
{
  private final DrawingPanel panel;

  public ChartSettingsDialog(DrawingPanel panel)
  {
    this.panel = panel;
    ownedBy(panel);
    setTitle(translate("TITLE_CHART_SETTINGS"));
    Button defaults = new Button(translate("BTN_SAVE_DEFAULTS"));
    defaults.setOnAction(e -> saveDefaults());
    addButtons(defaults, okButton, applyButton, cancelButton);
  }

  @Override
  protected void buildPages()
  {
    OfaSettingsContext ctx = new OfaSettingsContext(this, panel);
    addPage(new ChartSettingsPage(ctx));
    addPage(new BarSettingsPage(ctx));
    if (panel.getBarDataSource().isOfaMode())
    {
      addPage(new OfaGeneralSettingsPage(ctx));
      addPage(new OfaColorLogicPage(ctx));
      addPage(new OfaDeltaSettingsPage(this, panel.getBarDataSource().getDeltaSettings()));
    }
  }

  @Override
  public int getPreferredWidth() { return 720; }

  @Override
  public int getPreferredHeight() { return 560; }

  /** Applies the pages, makes them the defaults and saves the settings. */
  private void saveDefaults()
  {
    commitChanges();
    for (ConfigPage p : getPages()) if (p.isBuilt() && p instanceof OfaSettingsPage o) o.saveSettings();
    GlobalSettings.saveConfig();
  }
}
