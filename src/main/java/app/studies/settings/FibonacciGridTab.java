/*
 * Builds the general tab for the advanced Fibonacci dialog. It puts four checkboxes in rows, each
 * bound by property name to the owning dialog's settings object.
 */
package app.studies.settings;

import config.ConfigDialog;
import config.ConfigPage;

class FibonacciGridTab extends ConfigPage {
  final AdvancedFibonacciSettingsDialog owner;

  public FibonacciGridTab(AdvancedFibonacciSettingsDialog gui, ConfigDialog dialog) {
    super(dialog, "TAB_GENERAL", "MSG_COMPONENT_GENERAL");
    owner = gui;
  }

  @Override
  protected void buildContent() {
    // Each createCheckBox call ties a settings property name to a label key, so the property names
    // must match those in the settings object.
    addRow(createCheckBox(owner.getSettings(), "info", "LBL_SHOW_INFO"));
    addRow(createCheckBox(owner.getSettings(), "showCrossGrid", "LBL_SHOW_CROSS_GRID"));
    addRow(createCheckBox(owner.getSettings(), "showHDiv", "LBL_SHOW_HORIZONTAL_DIVIDER"));
    addRow(createCheckBox(owner.getSettings(), "showVDiv", "LBL_SHOW_VERTICAL_DIVIDER"));
  }
}
