package dialogs;

import app.trading.TradingPanelSettings;

import com.melsanex.platform.databean.Settings;

import config.ConfigDialog;
import config.ConfigPage;

import controls.ContentPanel;

import pages.ItemAdder;

import javafx.scene.control.Button;

/**
 * A preferences dialog over one settings object: its pages edit the settings, and OK or Apply
 * write them and tell the settings' listeners.
 */
public class PreferencesPage extends ConfigDialog
{
  protected final Settings globalSettings;
  /** The settings the pages edit: the dialog's own. */
  protected Settings currentSettings;

  public PreferencesPage(Settings settings, String titleKey)
  {
    this.globalSettings = settings;
    this.currentSettings = settings;
    setTitle(translate(titleKey));
  }

  @Override
  protected void buildPages()
  {
    addPages(page -> {
      if (page instanceof ContentPanel c) c.setSettings(currentSettings);
      addPage(page);
    });
    buildComponents();
    if (ContentPanel.getLastSelection() != null) selectTab(ContentPanel.getLastSelection());
  }

  /** Makes the dialog's buttons and menus. */
  protected void buildComponents() { }

  /** Adds the dialog's pages. */
  protected void addPages(ItemAdder items) { }

  protected Button createCloseButton()
  {
    Button b = new Button(translate("BTN_CLOSE"));
    b.setOnAction(e -> close());
    return b;
  }

  /** After the settings were set from elsewhere: the pages show them, and nothing counts as changed. */
  public void setModified(boolean modified)
  {
    if (modified) return;
    for (ConfigPage p : getPages()) if (p.isBuilt()) p.refresh();
    notifySettings();
  }

  @Override
  protected void changesCommitted() { notifySettings(); }

  private void notifySettings() { if (currentSettings instanceof TradingPanelSettings s) s.notifyUpdated(); }
}
