/*
 * Builds the general tab for a price range study. It offers an alignment editor and two price
 * spinners for the top-left and bottom-right coordinates. The spinners are unbound, so a change
 * check compares them with the stored values, and an apply action writes them back in order and
 * rounded.
 */
package app.studies.settings;

import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums;

import app.drawing.PriceRangeSettings;
import config.ConfigDialog;
import config.ConfigPage;
import figures.PriceRangeStudy;

import javafx.scene.control.Spinner;

class PriceRangeGeneralTab extends ConfigPage {
  final PriceRangeSettingsDialog owner;

  public PriceRangeGeneralTab(PriceRangeSettingsDialog gui, ConfigDialog dialog) {
    super(dialog, "TAB_GENERAL", "MSG_COMPONENT_GENERAL");
    owner = gui;
  }

  @Override
  protected void buildContent() {
    PriceRangeStudy study = (PriceRangeStudy)owner.getStudy();
    PriceRangeSettings settings = (PriceRangeSettings)owner.getSettings();

    // Both spinners start from the stored coordinate values and use the study's graph for price
    // formatting.
    Spinner<?> topSpinner = createPriceSpinner(study.getGraph(), settings.getCoordinate(Enums.Coordinate.TOP_LEFT).getValue());
    Spinner<?> bottomSpinner = createPriceSpinner(study.getGraph(), settings.getCoordinate(Enums.Coordinate.BOTTOM_RIGHT).getValue());
    addLabeledRow("LBL_ALIGN", createAlignEditor(owner.getSettings(), "rangeAlign"));
    addLabeledRow("LBL_TOP_VALUE", topSpinner);
    addLabeledRow("LBL_BOTTOM_VALUE", bottomSpinner);
    // Compares the raw spinner values with the stored ones, returning true on the first
    // difference.
    addChangeCheck(() -> {
      if (settings.getCoordinate(Enums.Coordinate.TOP_LEFT).getValue() != Util.toDouble(topSpinner.getValue())) return true;
      if (settings.getCoordinate(Enums.Coordinate.BOTTOM_RIGHT).getValue() != Util.toDouble(bottomSpinner.getValue())) return true;
      return false;
    });
    addApplyAction(() -> {
      double top = Util.toDouble(topSpinner.getValue());
      double bottom = Util.toDouble(bottomSpinner.getValue());
      // keep the higher value on the top coordinate
      if (top < bottom) {
        double tmp = top;
        top = bottom;
        bottom = tmp;
      }
      // Values are rounded by the graph before they are stored. For example, top 10 and bottom 20
      // are swapped first, so TOP_LEFT gets 20 and BOTTOM_RIGHT gets 10.
      settings.getCoordinate(Enums.Coordinate.TOP_LEFT).setValue(study.getGraph().roundPrice(top));
      settings.getCoordinate(Enums.Coordinate.BOTTOM_RIGHT).setValue(study.getGraph().roundPrice(bottom));
    });
  }
}
