/*
 * Shows the properties of a guide figure using the study settings dialog: the settings it edits
 * are the guide's settings, and its pages are general, options (only if the guide has options) and
 * appearance. The defaults menu can save the current guide as the global guide defaults, apply
 * those defaults to this guide, or reset them to a new GuideSettings.
 */
package app.chart.ui;

import com.melsanex.common.Enums.Icon;
import com.melsanex.platform.common.AccountState;
import com.melsanex.platform.common.Enums.Feature;
import com.melsanex.platform.common.GlobalSettings;
import app.drawing.ComponentModel;
import app.drawing.GuideSettings;
import app.studies.settings.StudySettingsPage;

import javafx.event.EventHandler;
import javafx.scene.control.MenuButton;

/** Properties dialog for guides, with a menu to save, apply and reset the defaults. */
public class PropertiesDialog extends StudySettingsPage {
  private GuideOptionsPage guideOptionsPage;

  public PropertiesDialog(final com.melsanex.platform.ui.draw.Figure settings) {
    super(settings);
    if (settings instanceof figure.GuideFigure) {
      setTitle(translate("TITLE_GUIDE_PROPERTIES", getGuide().getName()));
    }
    setIcon(Icon.PROPERTIES);

    final var defaultsBtn = new MenuButton(translate("BTN_DEFAULTS"));
    addMenuItem(defaultsBtn.getItems(), "BTN_SAVE_DEFAULTS", (EventHandler)ev-> {
      // Commits pending page edits first so the saved defaults include them.
      commitChanges();
      GlobalSettings.getGuideSettings().setGuideDefaults(getGuide());
    });
    addMenuItem(defaultsBtn.getItems(), "BTN_APPLY_DEFAULTS", (EventHandler)ev-> {
      getGuide().applyDefaults(GlobalSettings.getGuideSettings());
      setBusy(false);
    });
    addMenuItem(defaultsBtn.getItems(), "BTN_RESET_DEFAULTS", (EventHandler)ev-> {
      GlobalSettings.getGuideSettings().setGuideDefaults(new GuideSettings());
    });
    addButtons(okButton, defaultsBtn, applyButton, cancelButton);
  }

  @Override
  protected void createPages() {
    // Without the guide feature, no pages are created here.
    if (!AccountState.isEnabled(Feature.GUIDE)) return;
    generalPage = new GuideGeneralPage(this, this);
    guideOptionsPage = new GuideOptionsPage(this, this);
  }

  @Override
  protected void addPages() {
    addPage(generalPage);
    // The options page is always created but only shown when the guide has options.
    if (getGuide().hasOptions())
      addPage(guideOptionsPage);
    addPage(appearancePage);
  }

  @Override
  public int getPreferredWidth() {
    return 550;
  }

  @Override
  public int getPreferredHeight() {
    return 350;
  }

  /**
   * Casts the dialog's settings to GuideSettings; getSettings below returns the same object.
   */
  public GuideSettings getGuide() {
    return (GuideSettings)super.getSettings();
  }

  @Override
  public ComponentModel getSettings() {
    return getGuide();
  }
}
