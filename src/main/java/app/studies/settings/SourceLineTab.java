/*
 * Tool-set tab that adds a labelled source-line option, defaulting to the study's source default,
 * and then the controls built by CustomToolSet.
 */
package app.studies.settings;

import app.config.GeneralSettings;
import config.ConfigDialog;

public class SourceLineTab extends CustomToolSet {
  public SourceLineTab(ConfigDialog dialog, GeneralSettings settings) {
    super(dialog, settings);
  }

  @Override
  protected void buildControls() {
    addLabeled("LBL_SOURCE_LINE",
        circleOption(study.getSourceSettings(), "srcLine", study.getSourceDefault(), false));
    // Runs after the source-line row is added, so the inherited controls follow it.
    super.buildControls();
  }
}
