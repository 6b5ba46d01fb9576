/*
 * Steps through a list of WizardStep pages in one window, showing each step's message and pane in
 * turn. On Finish it checks and commits every step into the analysis, then saves it or registers
 * it as untitled. current is the shared index: show sets it and the button handlers read it.
 */
package com.melsanex.platform.ui.strategy_analysis;

import com.melsanex.platform.common.MessageBundle;
import com.melsanex.platform.databean.StrategyAnalysis;

import db.WizardStep;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

/**
 * The wizard that sets up a strategy analysis, page by page. Finish writes every page to the
 * analysis and stores it (an analysis without a name is kept as untitled).
 */
public class BTSettingsWizard extends Stage
{
  /** The wizard's pages. */
  public enum Panel { OPTIMIZER_SETTINGS, EXEC_SETTINGS }

  private final StrategyAnalysis analysis;
  private final List<WizardStep> steps = new ArrayList<>();
  private final BorderPane root = new BorderPane();
  private final Label message = new Label();
  private final Button back = new Button(MessageBundle.format("BTN_BACK")), next = new Button(MessageBundle.format("BTN_NEXT")),
      finish = new Button(MessageBundle.format("BTN_FINISH")), cancel = new Button(MessageBundle.format("BTN_CANCEL"));
  private int current;

  public BTSettingsWizard(StrategyAnalysis analysis)
  {
    this.analysis = analysis;
    steps.add(new OptimizeSettingsStep(this));
    // Each step is handed the wizard only after all steps are in the list.
    for (WizardStep s : steps) s.setWizard(this);
    HBox buttons = new HBox(8, back, next, finish, cancel);
    buttons.setPadding(new Insets(8));
    root.setTop(message);
    root.setBottom(buttons);
    back.setOnAction(e -> show(current - 1));
    // Next moves on only when the current step accepts its values.
    next.setOnAction(e -> { if (steps.get(current).isValid()) show(current + 1); });
    finish.setOnAction(e -> finish());
    cancel.setOnAction(e -> close());
    setScene(new Scene(root));
    show(0);
  }

  public StrategyAnalysis getAnalysis() { return analysis; }

  private void show(int index)
  {
    current = index;
    WizardStep step = steps.get(index);
    message.setText(step.getMessage());
    root.setCenter(step.getPane());
    // Back is off on the first step and Next on the last, so with a single step both are off.
    // Finish follows the step's own canFinish.
    back.setDisable(index == 0);
    next.setDisable(index == steps.size() - 1);
    finish.setDisable(!step.canFinish());
    // onActivate runs after the step's pane is already in the window.
    step.onActivate();
  }

  /** Takes every page's values and stores the analysis, unless a page refuses its values. */
  public void finish()
  {
    // All steps are checked before any commits, so a refusing step leaves the analysis untouched
    // and the window open.
    for (WizardStep s : steps) if (!s.isValid()) return;
    for (WizardStep s : steps) s.commit();
    analysis.setModified();
    // A null or blank name goes to registerUntitled instead of save.
    if (analysis.getName() == null || analysis.getName().isBlank()) StrategyAnalysis.registerUntitled(analysis);
    else analysis.save();
    close();
  }
}
