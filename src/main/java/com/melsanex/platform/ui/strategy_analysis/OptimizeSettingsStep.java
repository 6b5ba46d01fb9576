/*
 * Wraps OptimizeSettingsPanel as a wizard page: the panel is built from the wizard's analysis, its
 * errors decide whether the step is valid, and commit pushes its values into the analysis
 * settings.
 */
package com.melsanex.platform.ui.strategy_analysis;

import db.WizardStep;

import javafx.scene.layout.Pane;

/** Wizard step for Optimizer settings. */
public class OptimizeSettingsStep extends WizardStep {
  private OptimizeSettingsPanel optimizeSettingsPanel;
  
  public OptimizeSettingsStep(BTSettingsWizard wizard) {
    super(BTSettingsWizard.Panel.OPTIMIZER_SETTINGS, BTSettingsWizard.Panel.EXEC_SETTINGS, null);
    setMessage("MSG_OPTIMIZE_SETTINGS", 800);
    optimizeSettingsPanel = new OptimizeSettingsPanel(this, wizard.getAnalysis());
    setCanFinish(true);
  }

  @Override
  public void onActivate() {
    // The title is rebuilt on each activation from the analysis' untitled name.
    wizard.setTitle(getString("TITLE_BACKTEST_OPTIMIZE_SETTINGS", ((BTSettingsWizard)wizard).getAnalysis().getUntitledName()));
  }

  @Override
  public void commit() {
    optimizeSettingsPanel.applySettings();
  }
  
  @Override
  protected Pane getContent() {
    return optimizeSettingsPanel;
  }

  @Override
  public boolean isValid() {
    return !optimizeSettingsPanel.hasErrors();
  }

}
