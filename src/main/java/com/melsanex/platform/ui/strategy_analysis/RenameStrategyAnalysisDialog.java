/*
 * Asks for a new name for a strategy analysis and, on OK, renames it from the old name to the
 * trimmed text. The field must be filled in and must not match any other existing analysis name.
 */
package com.melsanex.platform.ui.strategy_analysis;

import com.melsanex.common.Enums.Icon;
import com.melsanex.common.Util;
import com.melsanex.platform.databean.StrategyAnalysis;

import controls.BaseDialog;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.ButtonBase;
import javafx.scene.control.TextField;
import javafx.scene.layout.Region;

/** Dialog which allows the user to rename a strategy analysis. */
public class RenameStrategyAnalysisDialog extends BaseDialog {

  public RenameStrategyAnalysisDialog(String name) {
    setTitle(getString("TITLE_RENAME_STRATEGY_ANALYSIS"));
    setIcon(Icon.OPTIMIZE);
    setMessage("MSG_RENAME_STRATEGY_ANALYSIS", 400);
    TextField field = createTextField(name, 300, true);
    field.setPromptText(getString("LBL_PROMPT_ANALYSIS_NAME"));
    
    // Names that Util.compare matches to the current name are left out of the uniqueness list, so
    // confirming without changing the name does not raise the already-exists error.
    List analyses = new ArrayList();
    for (String existingName : (List<String>)StrategyAnalysis.getNames()) {
      if (!Util.compare(existingName, name))
        analyses.add(existingName);
    }
    setRequired(field);
    addUniqueValidator(field, analyses, getString("E_STRATEGY_ANALYSIS_EXISTS"));
    setInitialFocus((Region)field);
    setContent(createRow(createLabel("LBL_NAME"), field));
    setButtons(new ButtonBase[]{createOkButton((e) -> { 
      StrategyAnalysis.rename(name, Util.trim(field.getText()));
      close(false);
    }), createCancelButton()});
  }
}
