/*
 * Edits a DeltaSettings object on a ConfigPage, creating each control from deltaSettings plus a
 * property name string, with the spinner ranges fixed here. The controls are created first. The
 * layout then adds three standalone checkboxes and five titled sections (horizontal volume,
 * diagonal difference, diagonal ratio, exhaustion and zero markers), each headed by its show
 * checkbox. The finished grid is wrapped in a scroll pane placed at the page centre. An updater
 * registered last disables a section's controls whenever its show checkbox is cleared or the page
 * itself is disabled. resetDefaults goes through applyDefaults with the shared OFASettings delta
 * defaults.
 */
package app.chart.ui;

import com.melsanex.platform.databean.ofa.DeltaSettings;
import com.melsanex.platform.databean.ofa.OFASettings;

import config.ConfigDialog;
import config.ConfigPage;

import javafx.scene.control.ScrollPane;

public class OfaDeltaSettingsPage extends ConfigPage {
  /**
   * This is the object handed in at construction; every control in createControls is created
   * against it.
   */
  private DeltaSettings deltaSettings;

  public OfaDeltaSettingsPage(ConfigDialog dlg, DeltaSettings deltaSettings) {
    super(dlg, "TITLE_OFA_DELTA", "MSG_OFA_DELTA_SETTINGS");
    this.deltaSettings = deltaSettings;
  }

  @Override
  protected void createControls() {
    // These three checkboxes belong to no section, and the updater below never disables them.
    var showMaxAmounts = addCheckBox(deltaSettings, "showMaxAmounts", "LBL_OFA_SHOW_MAX_AMOUNTS");
    var showMinAmounts = addCheckBox(deltaSettings, "showMinAmounts", "LBL_OFA_SHOW_MIN_AMOUNTS");
    var showAsCircles = addCheckBox(deltaSettings, "showAsCircles", "LBL_OFA_SHOW_AS_CIRCLES");

    var showHorz = addCheckBox(deltaSettings, "showHorz", "LBL_OFA_SHOW_HORZ_VOLUME");
    var bidHorzCircle = addCircleOption(deltaSettings, "bidHorzCircle", false);
    var askHorzCircle = addCircleOption(deltaSettings, "askHorzCircle", false);
    // Every volume filter spinner here accepts 1 to 9999999 in steps of 1, and every circle size
    // spinner accepts 1 to 40 in steps of 0.01.
    var horzFilter = addSpinner(deltaSettings, "horzFilter", 1.0, 9999999.0, 1.0);
    var horzSize = addSpinner(deltaSettings, "horzSize", 1.0, 40.0, 0.01);

    var showDiff = addCheckBox(deltaSettings, "showDiff", "LBL_OFA_SHOW_DIAG_DIFF");
    var bidDiffCircle = addCircleOption(deltaSettings, "bidDiffCircle", false);
    var askDiffCircle = addCircleOption(deltaSettings, "askDiffCircle", false);
    var diffFilter = addSpinner(deltaSettings, "diffFilter", 1.0, 9999999.0, 1.0);
    var diffSize = addSpinner(deltaSettings, "diffSize", 1.0, 40.0, 0.01);
    var diffIncludeZeros = addCheckBox(deltaSettings, "diffIncludeZeros", "LBL_OFA_INCLUDE_ZEROS");

    var showRatio = addCheckBox(deltaSettings, "showRatio", "LBL_OFA_SHOW_DIAG_RATIO");
    var bidRatioCircle = addCircleOption(deltaSettings, "bidRatioCircle", false);
    var askRatioCircle = addCircleOption(deltaSettings, "askRatioCircle", false);
    // The ratio threshold runs from 1 to 999 in steps of 0.1, separate from the ratio section's
    // volume filter.
    var minRatio = addSpinner(deltaSettings, "minRatio", 1.0, 999.0, 0.1);
    var ratioVolFilter = addSpinner(deltaSettings, "ratioVolFilter", 1.0, 9999999.0, 1.0);
    var ratioSize = addSpinner(deltaSettings, "ratioSize", 1.0, 40.0, 0.01);

    var showExhaust = addCheckBox(deltaSettings, "showExhaust", "LBL_OFA_SHOW_EXHAUST");
    var highExhaustLine = addCircleOption(deltaSettings, "highExhaustLine", false);
    var lowExhaustLine = addCircleOption(deltaSettings, "lowExhaustLine", false);
    // The exhaustion limit runs from 1 to 99999.
    var maxExhaust = addSpinner(deltaSettings, "maxExhaust", 1.0, 99999.0, 1.0);

    var showZeroMarkers = addCheckBox(deltaSettings, "showZeroMarkers", "LBL_OFA_SHOW_ZERO_MARKERS");
    var bidZeroColor = addColorButton(deltaSettings, "bidZeroColor");
    var bidZeroSize = addSpinner(deltaSettings, "bidZeroSize", 1.0, 99.0, 1.0);
    var askZeroColor = addColorButton(deltaSettings, "askZeroColor");
    var askZeroSize = addSpinner(deltaSettings, "askZeroSize", 1.0, 99.0, 1.0);
    // maxZeroPrint is the only spinner on this page whose minimum is 0; the two zero-marker sizes
    // run from 1 to 99.
    var maxZeroPrint = addSpinner(deltaSettings, "maxZeroPrint", 0.0, 99999.0, 1.0);

    // Layout starts here; the order of the addSpanning and addRow calls, not the order in which
    // controls were created, sets what appears on screen.
    addSpanning(showMaxAmounts, 3);
    addSpanning(showMinAmounts, 3);
    addSpanning(showAsCircles, 3);

    // Section titles span 4 columns, while the three top checkboxes span 3.
    addSpanning(createTitle("TITLE_OFA_HVOL", 8), 4);
    // An empty label keeps each show checkbox in the control column, aligned with the section's
    // other inputs.
    addRow("", showHorz);
    addRow("LBL_OFA_BID_CIRCLE", bidHorzCircle);
    addRow("LBL_OFA_ASK_CIRCLE", askHorzCircle);
    addRow("LBL_OFA_MIN_FILTER", horzFilter);
    addRow("LBL_OFA_CIRCLE_RATIO_SIZE", horzSize);

    addSpanning(createTitle("TITLE_OFA_DIAG_DIFF", 8), 4);
    addRow("", showDiff);
    addRow("LBL_OFA_BID_CIRCLE", bidDiffCircle);
    addRow("LBL_OFA_ASK_CIRCLE", askDiffCircle);
    addRow("LBL_OFA_MIN_FILTER", diffFilter);
    addRow("LBL_OFA_CIRCLE_RATIO_SIZE", diffSize);
    addRow("", diffIncludeZeros);

    addSpanning(createTitle("TITLE_OFA_DIAG_RATIO", 8), 4);
    addRow("", showRatio);
    addRow("LBL_OFA_BID_CIRCLE", bidRatioCircle);
    addRow("LBL_OFA_ASK_CIRCLE", askRatioCircle);
    addRow("LBL_OFA_MIN_RATIO", minRatio);
    addRow("LBL_OFA_VOL_FILTER", ratioVolFilter);
    addRow("LBL_OFA_CIRCLE_RATIO_SIZE", ratioSize);

    addSpanning(createTitle("TITLE_OFA_EXHAUST", 8), 4);
    addRow("", showExhaust);
    addRow("LBL_OFA_HIGH_EXHAUST_LINE", highExhaustLine);
    addRow("LBL_OFA_LOW_EXHAUST_LINE", lowExhaustLine);
    addRow("LBL_OFA_MAX_EXHAUST", maxExhaust);

    addSpanning(createTitle("TITLE_OFA_ZERO_MARKERS", 8), 4);
    addRow("", showZeroMarkers);
    // The ask row is placed above the bid row even though the bid controls were created first.
    addRow("LBL_OFA_ASK_ZERO", createBox(askZeroColor, askZeroSize));
    addRow("LBL_OFA_BID_ZERO", createBox(bidZeroColor, bidZeroSize));
    addRow("LBL_OFA_MAX_ZERO_PRINT", maxZeroPrint);

    // The grid is built and installed only after all rows have been added; the next line wraps
    // that installed grid.
    setGrid(createGrid(5));
    ScrollPane scrollPane = new ScrollPane(grid);
    // Fit-to-width makes the grid follow the scroll pane's width, with 800 as the preferred width.
    scrollPane.setFitToWidth(true);
    scrollPane.setPrefWidth(800);
    addSpanning(scrollPane, 3);
    setCenter(scrollPane);

    // Each section computes one flag: it is disabled when its show box is unchecked or isDisable()
    // is true. For example, with showRatio checked but the page disabled, all five ratio controls
    // are disabled. The show checkboxes are not touched, so a section can always be switched back
    // on.
    addUpdater(() -> {
      boolean horizontalDisabled = !showHorz.isSelected() || isDisable();
      bidHorzCircle.setDisable(horizontalDisabled);
      askHorzCircle.setDisable(horizontalDisabled);
      horzFilter.setDisable(horizontalDisabled);
      horzSize.setDisable(horizontalDisabled);

      boolean diffDisabled = !showDiff.isSelected() || isDisable();
      bidDiffCircle.setDisable(diffDisabled);
      askDiffCircle.setDisable(diffDisabled);
      diffFilter.setDisable(diffDisabled);
      diffSize.setDisable(diffDisabled);
      diffIncludeZeros.setDisable(diffDisabled);

      boolean ratioDisabled = !showRatio.isSelected() || isDisable();
      bidRatioCircle.setDisable(ratioDisabled);
      askRatioCircle.setDisable(ratioDisabled);
      minRatio.setDisable(ratioDisabled);
      ratioVolFilter.setDisable(ratioDisabled);
      ratioSize.setDisable(ratioDisabled);

      boolean exhaustDisabled = !showExhaust.isSelected() || isDisable();
      highExhaustLine.setDisable(exhaustDisabled);
      lowExhaustLine.setDisable(exhaustDisabled);
      maxExhaust.setDisable(exhaustDisabled);

      boolean zeroDisabled = !showZeroMarkers.isSelected() || isDisable();
      askZeroColor.setDisable(zeroDisabled);
      askZeroSize.setDisable(zeroDisabled);

      bidZeroColor.setDisable(zeroDisabled);
      bidZeroSize.setDisable(zeroDisabled);

      maxZeroPrint.setDisable(zeroDisabled);
    });
  }

  @Override
  public void resetDefaults() {
    // Passes the page's current settings and the shared OFASettings delta defaults to
    // applyDefaults.
    applyDefaults(getCurrentSettings(), OFASettings.getDeltaSettings());
  }

}
