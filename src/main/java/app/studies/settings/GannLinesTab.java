/*
 * Builds the general tab of the Gann settings dialog. Line editors, a degrees spinner and two
 * checkboxes are bound by name to the settings. The price spinner is not bound, so it is applied
 * and compared by hand through an apply action and a change check.
 */
package app.studies.settings;

import com.melsanex.common.Util;
import com.melsanex.platform.ui.draw.Graph;

import app.drawing.GannSettings;
import config.ConfigDialog;
import config.ConfigPage;
import gann.GannStudy;

import javafx.scene.control.Spinner;

class GannLinesTab extends ConfigPage {

  final GannSettingsDialog owner;

  public GannLinesTab(GannSettingsDialog gui, ConfigDialog dialog) {
    super(dialog, "TAB_GENERAL", "MSG_COMPONENT_GENERAL");
    this.owner = gui;
  }

  @Override
  protected void buildContent() {
    GannStudy study = (GannStudy)owner.getStudy();
    GannSettings settings = (GannSettings)owner.getSettings();
    Graph graph = owner.getGraph();
    // The spinner's start value comes from the study's settings, resolved against the graph, and
    // uses the graph's price scale.
    Spinner<?> priceSpinner = createPriceSpinner(graph.getPriceScale(), study.getSettings().getPrice(graph));
    addLabeledRow("LBL_HORIZONTAL_LINE", createLineEditor(settings, "horizontal", owner.getDefaults(), true));
    addLabeledRow("LBL_VERTICAL_LINE", createLineEditor(settings, "vertical", owner.getDefaults(), true));
    addLabeledRow("LBL_UP_DIAGONAL_LINE", createLineEditor(settings, "up", owner.getDefaults(), true));
    addLabeledRow("LBL_DOWN_DIAGONAL_LINE", createLineEditor(settings, "down", owner.getDefaults(), true));
    addLabeledRow("LBL_PRICE", priceSpinner);
    addLabeledRow("LBL_PYRA_DEGREES", createSpinner(settings, "degrees", 0.01, 9999.0, 0.01));
    addLabeledRow("LBL_SHOW_DEGREES", createCheckBox(settings, "showDegrees", ""));
    addLabeledRow("LBL_LINEAR_TIME", createCheckBox(settings, "linearTime", ""));
    // On apply, the spinner value is rounded by the graph and then stored on the settings' line.
    addApplyAction(() -> {
      double tmpPrice = graph.roundPrice(Util.toDouble(priceSpinner.getValue()));
      study.getSettings().getLine().setPrice(tmpPrice);
    });
    // Rounds in the same way as the apply action, so a value that only differs below price
    // precision does not count as a change.
    addChangeCheck(() -> {
      double tmpPrice = graph.roundPrice(Util.toDouble(priceSpinner.getValue()));
      return (study.getSettings().getLine().getPrice() != tmpPrice);
    });
  }
}
