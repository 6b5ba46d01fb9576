/*
 * Tab for three VWAP standard-deviation bands. Each band has the same five controls bound to
 * numbered settings properties: a line option using the owner's default line colour, a
 * standard-deviation spinner, top and bottom indicator pickers, and a fill colour. One enable rule
 * switches each band's other four controls on or off from that band's own line option.
 */
package app.studies.settings;

import app.indicators.IndicatorPicker;
import config.ConfigDialog;
import config.ConfigPage;
import app.ui.controls.ColorPicker;

import javafx.scene.control.Spinner;

class VwapBandsTab extends ConfigPage {
  final VwapSettingsPage owner;

  public VwapBandsTab(VwapSettingsPage page, ConfigDialog dialog) {
    this.owner = page;
    super(dialog, "TAB_STD_DEV_BANDS", "");
  }


  @Override
  protected void buildControls() {
    CircleOption b1Line = circleOption(owner.getSettings(), "b1Line", owner.getDefaultLineColor(), true);
    // The same spinner arguments, 0.1, 99.0 and 0.1, are repeated for b2 and b3, so edit all three
    // together to keep the bands alike.
    Spinner b1StdDev = spinner(owner.getSettings(), "b1StdDev", 0.1, 99.0, 0.1);
    IndicatorPicker b1TopInd = indicatorPicker(owner.getSettings(), "b1TopInd");
    IndicatorPicker b1BottomInd = indicatorPicker(owner.getSettings(), "b1BottomInd");
    ColorPicker b1Fill = colorPicker(owner.getSettings(), "b1Fill");

    CircleOption b2Line = circleOption(owner.getSettings(), "b2Line", owner.getDefaultLineColor(), true);
    Spinner b2StdDev = spinner(owner.getSettings(), "b2StdDev", 0.1, 99.0, 0.1);
    IndicatorPicker b2TopInd = indicatorPicker(owner.getSettings(), "b2TopInd");
    IndicatorPicker b2BottomInd = indicatorPicker(owner.getSettings(), "b2BottomInd");
    ColorPicker b2Fill = colorPicker(owner.getSettings(), "b2Fill");

    CircleOption b3Line = circleOption(owner.getSettings(), "b3Line", owner.getDefaultLineColor(), true);
    Spinner b3StdDev = spinner(owner.getSettings(), "b3StdDev", 0.1, 99.0, 0.1);
    IndicatorPicker b3TopInd = indicatorPicker(owner.getSettings(), "b3TopInd");
    IndicatorPicker b3BottomInd = indicatorPicker(owner.getSettings(), "b3BottomInd");
    ColorPicker b3Fill = colorPicker(owner.getSettings(), "b3Fill");

    // The rule refers to all fifteen controls, so they are created first; the layout below only
    // places them.
    addEnableRule(() -> {
      // Each band reads only its own line option; for example, with b2Line off and the others on,
      // only b2's spinner, pickers and fill are disabled.
      boolean disable = !b1Line.isEnabled();
      b1StdDev.setDisable(disable);
      b1TopInd.setDisable(disable);
      b1BottomInd.setDisable(disable);
      b1Fill.setDisable(disable);

      disable = !b2Line.isEnabled();
      b2StdDev.setDisable(disable);
      b2TopInd.setDisable(disable);
      b2BottomInd.setDisable(disable);
      b2Fill.setDisable(disable);

      disable = !b3Line.isEnabled();
      b3StdDev.setDisable(disable);
      b3TopInd.setDisable(disable);
      b3BottomInd.setDisable(disable);
      b3Fill.setDisable(disable);
    });

    // Each band begins with a title row spanning four columns, followed by its five labelled rows.
    addSpanned(createTitle("TITLE_VWAP_BAND1", 8), 4);
    addLabeled("LBL_LINE", b1Line);
    addLabeled("LBL_VWAP_STD_DEV", b1StdDev);
    addLabeled("LBL_TOP_IND", b1TopInd);
    addLabeled("LBL_BOTTOM_IND", b1BottomInd);
    addLabeled("LBL_FILL_COLOR", b1Fill);

    addSpanned(createTitle("TITLE_VWAP_BAND2", 8), 4);
    addLabeled("LBL_LINE", b2Line);
    addLabeled("LBL_VWAP_STD_DEV", b2StdDev);
    addLabeled("LBL_TOP_IND", b2TopInd);
    addLabeled("LBL_BOTTOM_IND", b2BottomInd);
    addLabeled("LBL_FILL_COLOR", b2Fill);

    addSpanned(createTitle("TITLE_VWAP_BAND3", 8), 4);
    addLabeled("LBL_LINE", b3Line);
    addLabeled("LBL_VWAP_STD_DEV", b3StdDev);
    addLabeled("LBL_TOP_IND", b3TopInd);
    addLabeled("LBL_BOTTOM_IND", b3BottomInd);
    addLabeled("LBL_FILL_COLOR", b3Fill);
  }
}
