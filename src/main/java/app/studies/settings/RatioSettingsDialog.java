package app.studies.settings;

import com.melsanex.platform.ui.draw.component.RatioComponent;

/** The settings dialog of a ratio drawing: its levels, their display and the preset it follows. */
public class RatioSettingsDialog extends StudySettingsPage
{
  private final RatioComponent component;

  public RatioSettingsDialog(RatioComponent component)
  {
    super(component);
    this.component = component;
  }

  @Override
  protected void createTabs() { generalTab = new RatioSettingsPage(this, component); }
}
