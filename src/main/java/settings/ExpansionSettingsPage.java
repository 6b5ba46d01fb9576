package settings;

import app.studies.settings.RatioSettingsDialog;

import com.melsanex.platform.ui.draw.component.RatioComponent;

/** The settings dialog of a Fibonacci or Gann expansion: the ratio levels and their display. */
public class ExpansionSettingsPage extends RatioSettingsDialog
{
  public ExpansionSettingsPage(RatioComponent component) { super(component); }
}
