package app.studies.settings;

import app.config.GeneralSettings;

import config.ConfigDialog;
import config.ConfigPage;

/** A tab of a general drawing's tool settings; the tabs built on it add their rows. */
public class CustomToolSet extends ConfigPage
{
  protected final GeneralSettings study;

  public CustomToolSet(ConfigDialog dialog, GeneralSettings study)
  {
    super(dialog, "TAB_SOURCE", "MSG_COMPONENT_SOURCE");
    this.study = study;
  }

}
