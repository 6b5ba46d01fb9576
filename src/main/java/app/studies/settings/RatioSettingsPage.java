/*
 * Builds the ratios tab for a ratio component from three panels: a preset editor, ratio lines and
 * ratio presets. The constructor creates and adds the panels. buildContent sets up a save-preset
 * button, lays out the tabs and loads content. refreshPanels refreshes all three panels, and
 * updateButtonState enables the save button from the preset editor's saved state.
 */
package app.studies.settings;

import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.Licensing;
import com.melsanex.platform.databean.RatioPreset;
import com.melsanex.platform.ui.draw.component.RatioComponent;

import app.chart.ui.RatioLinesPanel;
import app.chart.ui.RatioPresetDialog;
import app.chart.ui.RatioPresetEditor;
import app.chart.ui.RatioPresetPanel;
import config.SettingsPanel;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;

public class RatioSettingsPage extends SettingsPanel {
  private RatioComponent ratioComponent;
  private RatioLinesPanel lineRatiosPanel;
  private RatioPresetPanel ratioPresetPanel;
  private RatioPresetEditor presetPanel;
  private Button savePresetButton;

  public RatioSettingsPage(StudySettingsPage gui, RatioComponent ratioComponent) {
    super(gui, "TAB_RATIOS");
    this.ratioComponent = ratioComponent;
    presetPanel = new RatioPresetEditor(ConfigRegistry, this.ratioComponent);
    ratioPresetPanel = new RatioPresetPanel(ConfigRegistry, this.ratioComponent);
    lineRatiosPanel = new RatioLinesPanel(ConfigRegistry, this.ratioComponent);
    // The preset editor panel is added only if presets exist or the pro edition is licensed. It is
    // still created either way, so refresh and isSaved can always call it.
    if (presetPanel.hasPresets() || Licensing.isProEdition()) addPanel(presetPanel);
    addPanel(lineRatiosPanel);
    addPanel(ratioPresetPanel);
  }

  /**
   * Reveals the preset editor in the window while it is unsaved; otherwise it just selects the
   * ratios tab.
   */
  public void showRatioEditor() {
    if (!presetPanel.isSaved()) UIUtil.reveal(window, presetPanel);
    else selectTab("TAB_RATIOS");
  }

  @Override
  protected void refreshPanels() {
    lineRatiosPanel.refresh();
    ratioPresetPanel.refresh();
    presetPanel.refresh();
  }

  @Override
  protected void buildContent() {
    // Builds a new preset by writing the preset panel first and then the lines panel into it, and
    // opens a dialog for it.
    savePresetButton = createButton("BTN_SAVE_PRESET", e -> {
      RatioPreset preset = new RatioPreset();
      ratioPresetPanel.writeTo(preset);
      lineRatiosPanel.writeTo(preset);
      new RatioPresetDialog(preset).show();
    });
    BorderPane.setAlignment(savePresetButton, Pos.CENTER);
    BorderPane.setMargin(savePresetButton, insets(5, 0, 2, 0));
    // The button is always created, but it is placed on the page only in the pro edition.
    if (Licensing.isProEdition()) setBottom(savePresetButton);
    layoutTabs();
    loadContent();
  }

  /**
   * Needs buildContent to have run first, because savePresetButton is assigned there. The button
   * is enabled only when the page is enabled and the preset editor reports it is saved.
   */
  @Override
  public void updateButtonState() {
    savePresetButton.setDisable(isDisable() || !presetPanel.isSaved());
  }
}
