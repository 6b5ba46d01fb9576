package app.toolbar;

import com.melsanex.platform.common.GlobalSettings;

import config.ConfigDialog;

/**
 * The toolbars' settings: the items of each toolbar, and the custom tools and tool groups they can
 * hold. The settings are saved when changes are committed, so the toolbars keep them after a
 * restart.
 */
public class ToolbarSettingsDialog extends ConfigDialog
{
  public ToolbarSettingsDialog() { setTitle(translate("TITLE_TOOLBAR")); }

  @Override
  protected void buildPages()
  {
    addPage(new ToolbarConfigPage(this));
    addPage(new CustomToolSet(this));
    addPage(new ToolGroupSet(this));
  }

  @Override
  public int getPreferredWidth() { return 820; }

  @Override
  public int getPreferredHeight() { return 520; }

  @Override
  protected void changesCommitted() { GlobalSettings.saveConfig(); }
}
