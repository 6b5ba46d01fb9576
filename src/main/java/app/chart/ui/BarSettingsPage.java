/*
 * Builds the bar settings page of a chart settings dialog. Controls are created once from the
 * drawing panel's current bar data source and bar size, then laid out again as rows whenever the
 * bar type or bar size type changes, so only the relevant controls are visible. Changing the bar
 * size type runs three deferred steps in order: reload the control values, adjust the interval
 * spinner's range, then rebuild the rows. saveToSettings pushes the control values into the
 * panel's bar data source and bar size, and reloads bars when settings that affect the data have
 * changed. applySettings stores the same values as global chart and historical data settings.
 * buildBarSize turns the spinner, combo and checkbox state into a BarSize and is shared by saving
 * and by the range update.
 */
package app.chart.ui;

import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.AccountState;
import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.common.Enums.BarScheme;
import com.melsanex.platform.common.Enums.BarType;
import com.melsanex.platform.common.Enums.Feature;
import com.melsanex.platform.common.Enums.PFDisplay;
import com.melsanex.platform.common.GlobalSettings;
import com.melsanex.platform.databean.ChartSettings;
import com.melsanex.platform.databean.HistDataSettings;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.ofa.OFASettings;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.service.AccountService;
import com.melsanex.platform.ui.draw.BarDataSource;
import com.melsanex.platform.ui.draw.DrawingPanel;

import chart.Chart;
import controls.BarThicknessSelector;
import controls.BarTypeSelector;
import controls.BarDataSelector;

import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;

/**
 * Bar settings page. Single-page layout with a dynamic form that shows only relevant
 * controls for the selected bar type/size.
 *
 * Moving data from the dialog to the drawing panel and chart settings happens in this class.
 */
public class BarSettingsPage extends OfaSettingsPage
{
  // Controls
  private BarTypeSelector barTypeSelector;
  /**
   * Its row appears only when the account supports bar data for the instrument, but saveToSettings
   * always writes its selection into the chart settings.
   */
  private BarDataSelector barDataSelector;
  /**
   * Stored as the bar line width by applySettings and as the bar thickness on the bar data source
   * by saveToSettings.
   */
  private BarThicknessSelector barThicknessSelector;
  /**
   * Shown and copied to the bar data source only when the selected bar type requires a price
   * input.
   */
  private ComboBox barSourceCombo;               // Bar source: Open, High, Low, Close, etc.
  /**
   * Its value decides both which rows updateVisibleControls adds and how buildBarSize reads the
   * spinners.
   */
  private ComboBox barSizeTypeCombo;             // TICK, LINEAR, RANGE, VOLUME, etc.
  /**
   * Shown only with the BAR_SCHEMES feature, yet its value is saved in every case.
   */
  private ComboBox barSchemeCombo;               // Bar color schemes

  // Interval controls
  private ComboBox intervalTypeCombo;            // Interval for time bars: Month, Day, Hour, etc.
  /**
   * Meaning depends on the size type: interval for linear and range types, probe for OFA, box size
   * for Point & Figure and minimum interval for Reversal; updateVisibleControls relabels it.
   */
  private Spinner intervalSpinner;               // General interval value: #minutes, #ticks, #points, etc.
  /**
   * Holds the rotation for OFA, the reversal for Point & Figure and the reverse amount for
   * Reversal and Hybrid Renko.
   */
  private Spinner reverseIntervalSpinner;        // Reverse interval for Hybrid, Reversal, Rotation, etc.

  // Checkboxes
  private CheckBox showRenkoTails;               // Show Renko tails?
  /**
   * Kept apart from showRenkoTails because Hybrid Renko stores its own tail flag under a separate
   * key.
   */
  private CheckBox showHRenkoTails;              // Show Hybrid Renko tails?
  private CheckBox normalizeHRenko;              // Normalize reverse interval for Hybrid Renko?
  private CheckBox intervalPoints;               // Use points vs ticks for intervals?
  /**
   * Starts as the inverse of the panel's extended-data-disabled flag.
   */
  private CheckBox extendedData;                 // Show Extended data?
  /**
   * Shown for Range and the Renko types.
   */
  private CheckBox showRangeOutline;             // Show outline for Range bars?

  // PnF settings
  private ComboBox pfDisplayCombo;               // Point & Figure display style

  // Historical data
  private CheckBox useHistorical;
  /**
   * applySettings stores it only when the bar size type supports restarting daily, but
   * saveToSettings copies it to the bar data source in every case.
   */
  private CheckBox restartDaily;

  // =======================================================

  /**
   * Creates the Bar Settings page. The UI is rebuilt dynamically whenever the bar type or size changes,
   * so the user only sees controls that are relevant for the current selection.
   *
   * @param ctx shared settings context
   */
  public BarSettingsPage(OfaSettingsContext ctx)
  {
    // Only the tab and message keys are passed here; every control is built later, in
    // initControls.
    super(ctx, "TAB_BAR", "MSG_BAR_SETTINGS");
  }

  /**
   * Bootstraps all control instances, wires listeners, and triggers the first layout pass.
   */
  @Override
  protected void initControls()
  {
    // Initial control values come from the panel's live bar data source and bar size, not from the
    // stored global settings.
    var panel = getDrawingPanel();
    var bds = panel.getBarDataSource();
    var bs = panel.getBarSize();
    // Bar type etc
    barTypeSelector = new BarTypeSelector(bds.getBarType(), true);
    barDataSelector = new BarDataSelector(bds.getBarData());
    barSourceCombo = createCombo(Enums.BarInput.getPriceInputs(), bds.getBarSource());
    barSchemeCombo = createCombo(BarScheme.values(), bds.getBarScheme());
    barThicknessSelector = new BarThicknessSelector(bds.getBarThickness());

    // Bar size
    barSizeTypeCombo = createCombo(GlobalSettings.getBarSizeTypes(panel.getInstrument()), bs.getType());
    // The starting value and lower bound depend on the interval type. Seconds use the seconds
    // count. Milliseconds use the full size in milliseconds with a floor of 20, so a 500 ms bar
    // starts at 500 with minimum 20. Reversal sizes allow 0.
    int interval = bs.getInterval(), min = 1;
    if (bs.getIntervalType() == Enums.IntervalType.SECOND)
      interval = bs.getIntervalSeconds();
    else if (bs.getIntervalType() == Enums.IntervalType.MILLISECOND)
    {
      // The cast drops anything above the int range of the millisecond size.
      interval = (int)bs.getSizeMillis();
      min = 20;
    }
    else if (bs.isReversal())
      min = 0;
    intervalSpinner = createSpinner(interval, min, 999999, 1);
    // The reverse spinner's range is 1 to 99999, while the main spinner allows up to 999999.
    reverseIntervalSpinner = createSpinner(bs.getReverseInterval(), 1, 99999, 1);
    // Second and millisecond units are offered only when the account supports sub-minute bars. A
    // null interval type falls back to MINUTE.
    intervalTypeCombo = createCombo(AccountState.supportsSubMinuteBars() ? new Enums.IntervalType[] {Enums.IntervalType.MONTH, Enums.IntervalType.WEEK, Enums.IntervalType.DAY,
        Enums.IntervalType.HOUR, Enums.IntervalType.MINUTE, Enums.IntervalType.SECOND, Enums.IntervalType.MILLISECOND} :
      new Enums.IntervalType[] {Enums.IntervalType.MONTH, Enums.IntervalType.WEEK, Enums.IntervalType.DAY,
          Enums.IntervalType.HOUR, Enums.IntervalType.MINUTE}, bs.getIntervalType() == null ? Enums.IntervalType.MINUTE : bs.getIntervalType());

    // Checkboxes and PF etc
    showRangeOutline = createCheckBox("LBL_SHOW_RANGE_OUTLINE", bds.isShowRangeOutline());
    showRenkoTails = createCheckBox("LBL_SHOW_TAILS", bds.isShowRenkoTails());
    // Uses the same label key as the Renko tails box, but is bound to the separate Hybrid Renko
    // flag.
    showHRenkoTails = createCheckBox("LBL_SHOW_TAILS", bds.isShowHRenkoTails());
    normalizeHRenko = createCheckBox("LBL_NORMALIZE", bds.isNormalizeHRenko());
    intervalPoints = createCheckBox("LBL_INTERVAL_POINTS", bs.isIntervalPoints());
    extendedData = createCheckBox("LBL_SHOW_EXTENDED_DATA", !panel.isExtendedDataDisabled());
    useHistorical = createCheckBox("LBL_USE_HISTORICAL_DATA", bds.isUseHistorical());
    restartDaily = createCheckBox("LBL_RESTART_DAILY", bds.isRestartDaily());
    pfDisplayCombo = createCombo(PFDisplay.values(), bds.getPfDisplay());

    // Listen for changes to bar type and bar size combo boxes and rebuild UI when either is changed
    barTypeSelector.valueProperty().addListener((observable, oldValue, newValue) -> UIUtil.runLater(() -> {updateVisibleControls(); refreshField(barTypeSelector);}));
    // Order matters here. The values are reloaded for the new type first, so that
    // updateSpinnerRange builds its BarSize from them, and the rows are rebuilt last.
    barSizeTypeCombo.valueProperty().addListener((observable, oldValue, newValue) -> UIUtil.runLater(() -> {loadControlsFromBarSize(); updateSpinnerRange(); updateVisibleControls(); refreshField(barSizeTypeCombo);}));
    // Switching the unit resets the spinner to that unit's default instead of converting the
    // current number.
    intervalTypeCombo.valueProperty().addListener((observable, oldValue, newValue) -> UIUtil.runLater(() -> {updateSpinnerForInterval(); notifyChanged(); }));
    // Called directly once, so the starting range and layout match the initial selection before
    // any listener fires.
    updateSpinnerRange();
    updateVisibleControls();
  }

  /**
   * Rebuilds rows based on current bar type/size (e.g., show tails only for Renko).
   */
  private void updateVisibleControls()
  {
    // The instrument decides whether the bar data and extended data rows appear.
    MWInstrument tv = getDrawingPanel().getInstrument();

    // Rows are rebuilt from scratch on every call. Clearing the children and resetting rowCount
    // makes addRow start again from the top.
    container.getChildren().clear();
    rowCount = 0;
    Enums.BarSizeType barSizeType = (Enums.BarSizeType)barSizeTypeCombo.getValue();
    // Bid/ask bars show only the size selector, with no type, appearance or general rows.
    if (barSizeType == Enums.BarSizeType.BID_ASK)
    {
      addRow("LBL_BAR_SIZE", barSizeTypeCombo);
      return;
    }

    // Main settings
    addRow("LBL_BAR_TYPE", barTypeSelector);
    BarType type = barTypeSelector.getSelectedType();
    // A source row is added only for types that need a price input, labelled as a line source for
    // line types.
    if (type.requiresInput())
      addRow(type.isLine() ? "LBL_LINE_SOURCE" : "LBL_BAR_SOURCE", barSourceCombo);

    addRow("LBL_BAR_THICKNESS", barThicknessSelector);
    if (AccountService.supportsBarData(tv))
      addRow("LBL_BAR_DATA", barDataSelector);

    if (AccountState.hasFeature(Feature.BAR_SCHEMES))
      addRow("LBL_BAR_SCHEME", barSchemeCombo);

    // Bar size settings
    addRow("LBL_BAR_SIZE", barSizeTypeCombo);
    // Only the linear types expose a unit choice next to the interval.
    if (barSizeType == Enums.BarSizeType.LINEAR || barSizeType == Enums.BarSizeType.OFA_LINEAR)
    {
      addRow("LBL_INTERVAL_TYPE", intervalTypeCombo);
      addRow("LBL_INTERVAL", intervalSpinner);
    }
    else if (barSizeType == Enums.BarSizeType.RANGE || barSizeType == Enums.BarSizeType.RENKO ||
      barSizeType == Enums.BarSizeType.NT_RENKO || barSizeType == Enums.BarSizeType.HYBRID_RENKO)
    {
      // Range and the Renko types share the interval, range outline and points toggle; Hybrid
      // Renko also gets the reverse spinner.
      addRow("LBL_INTERVAL", intervalSpinner);
      if (barSizeType == Enums.BarSizeType.HYBRID_RENKO)
        addRow("LBL_REVERSE", reverseIntervalSpinner);
      addRow("", showRangeOutline);
      addRow("", intervalPoints);
    }
    else if (barSizeType == Enums.BarSizeType.OFA)
    {
      // OFA reuses both spinners as probe and rotation.
      addRow("LBL_PROBE", intervalSpinner);
      addRow("LBL_ROTATION", reverseIntervalSpinner);
    }
    else if (barSizeType == Enums.BarSizeType.POINT_AND_FIGURE)
    {
      addRow("LBL_PF_BOX_SIZE", intervalSpinner);
      addRow("LBL_PF_REVERSAL", reverseIntervalSpinner);
      addRow("LBL_DISPLAY", pfDisplayCombo);
      addRow("", intervalPoints);
    }
    else if (barSizeType == Enums.BarSizeType.REVERSAL)
    {
      // Reversal lists the reverse amount before the minimum interval.
      addRow("LBL_REV_REVERSE", reverseIntervalSpinner);
      addRow("LBL_REV_MIN_INTERVAL", intervalSpinner);
      addRow("", intervalPoints);
    }
    else
      addRow("LBL_INTERVAL", intervalSpinner);

    // The tail and normalize toggles are placed after all of the size rows.
    if (barSizeType == Enums.BarSizeType.HYBRID_RENKO)
    {
      addRow("", showHRenkoTails);
      addRow("", normalizeHRenko);
    }
    if (barSizeType == Enums.BarSizeType.RENKO || barSizeType == Enums.BarSizeType.NT_RENKO)
      addRow("", showRenkoTails);

    // General settings
    if (barSizeType != null)
    {
      // Restart-daily and historical rows depend on what the size type supports; a null type skips
      // both.
      if (barSizeType.supportsRestartDaily())
        addRow("", restartDaily);
      if (barSizeType.supportsHistoricalBars())
        addRow("", useHistorical);
    }

    // Extended data is offered only when the instrument supports it.
    if (tv.isExtendedDataSupported())
      addRow("", extendedData);
  }

  /**
   * Constructs a {@link BarSize} instance from current UI values.
   */
  private BarSize buildBarSize()
  {
    // Both spinners are read for every type, but only four types use the reverse value.
    int value = Util.toInt(intervalSpinner.getValue());
    int reverse = Util.toInt(reverseIntervalSpinner.getValue());
    Enums.BarSizeType type = (Enums.BarSizeType) barSizeTypeCombo.getValue();
    // Linear types pass the unit and value, for example HOUR and 4. Hybrid Renko, OFA, Point &
    // Figure and Reversal pass the value, the reverse amount and the points flag. Every other type
    // passes the value and the points flag.
    if (type == Enums.BarSizeType.LINEAR || type == Enums.BarSizeType.OFA_LINEAR)
      return BarSize.getBarSize(type, (Enums.IntervalType) intervalTypeCombo.getValue(), value);
    else if (type == Enums.BarSizeType.HYBRID_RENKO)
      return BarSize.getBarSize(type, value, reverse, intervalPoints.isSelected());
    else if (type == Enums.BarSizeType.OFA)
      return BarSize.getBarSize(type, value, reverse, intervalPoints.isSelected());
    else if (type == Enums.BarSizeType.POINT_AND_FIGURE)
      return BarSize.getBarSize(type, value, reverse, intervalPoints.isSelected());
    else if (type == Enums.BarSizeType.REVERSAL)
      return BarSize.getBarSize(type, value, reverse, intervalPoints.isSelected());
    else
      return BarSize.getBarSize(type, value, intervalPoints.isSelected());
  }

  /**
   * Writes UI values back to the global chart and historical data settings.
   */
  @Override
  public void applySettings()
  {
    // Writes the values as global defaults and does not touch the current panel.
    ChartSettings cs = GlobalSettings.getChartSettings();
    HistDataSettings hds = GlobalSettings.getHistDataSettings();

    cs.set("extendedData", extendedData.isSelected());

    Enums.BarSizeType t = (Enums.BarSizeType)barSizeTypeCombo.getValue();
    // The historical and restart flags are stored only when the size type supports them.
    if (t.supportsHistoricalBars())
      hds.set("useHistorical", useHistorical.isSelected());
    if (t.supportsRestartDaily())
      hds.set("restartDaily", restartDaily.isSelected());

    // Only the settings of the selected type are stored. A type without a case stores no interval
    // at all.
    switch (t)
    {
      case LINEAR:
        BarSize bs = buildBarSize();
        // Linear sizes are stored as a minute count, so 2 HOUR is saved as 120. A null size stores
        // the global default looked up with a null instrument.
        cs.set("barSize", bs == null ? GlobalSettings.getBarSize((MWInstrument)null) : bs.getIntervalMinutes());
        break;
      case RANGE:
        hds.set("rangeInterval", Util.toInt(intervalSpinner.getValue()));
        break;
      case TICK:
        hds.set("tickInterval", Util.toInt(intervalSpinner.getValue()));
        break;
      case CONSTANT_VOLUME:
        hds.set("volumeInterval", Util.toInt(intervalSpinner.getValue()));
        break;
      case RENKO:
        hds.set("renkoInterval", Util.toInt(intervalSpinner.getValue()));
        hds.set("showRenkoTails", showRenkoTails.isSelected());
        break;
      case NT_RENKO:
        hds.set("ntRenkoInterval", Util.toInt(intervalSpinner.getValue()));
        hds.set("showRenkoTails", showRenkoTails.isSelected());
        break;
      case OFA:
        // OFA values go to OFASettings rather than to the historical data settings.
        OFASettings.setProbeInterval(Util.toInt(intervalSpinner.getValue()));
        OFASettings.setRotationInterval(Util.toInt(reverseIntervalSpinner.getValue()));
        break;
      case HYBRID_RENKO:
        hds.set("hrenkoInterval", Util.toInt(intervalSpinner.getValue()));
        hds.set("hrenkoReverseInterval", Util.toInt(reverseIntervalSpinner.getValue()));
        hds.set("showHRenkoTails", showHRenkoTails.isSelected());
        hds.set("normalizeHRenko", normalizeHRenko.isSelected());
        break;
      case POINT_AND_FIGURE:
        hds.set("pfInterval", Util.toInt(intervalSpinner.getValue()));
        hds.set("pfReverseInterval", Util.toInt(reverseIntervalSpinner.getValue()));
        hds.set("pfDisplay", pfDisplayCombo.getValue());
        break;
      case REVERSAL:
        hds.set("revMinInterval", Util.toInt(intervalSpinner.getValue()));
        hds.set("revReverseInterval", Util.toInt(reverseIntervalSpinner.getValue()));
        break;
    }
    // Appearance settings are stored whatever the bar size type.
    cs.set("barType", barTypeSelector.getSelectedType());
    cs.set("barData", barDataSelector.getSelectedData());
    cs.set("barLineWidth", barThicknessSelector.getValue());
    cs.set("barScheme", barSchemeCombo.getValue());
  }

  /**
   * Applies default values to the spinner when the interval type changes.
   */
  private void updateSpinnerForInterval()
  {
    // Gives each unit a fixed default: 1 for month through hour, 15 minutes, 30 seconds or 500
    // milliseconds.
    switch((Enums.IntervalType)intervalTypeCombo.getValue())
    {
      case MONTH:
      case WEEK:
      case DAY:
      case HOUR:
        intervalSpinner.getValueFactory().setValue(1);
        break;
      case MINUTE: intervalSpinner.getValueFactory().setValue(15); break;
      case SECOND: intervalSpinner.getValueFactory().setValue(30); break;
      case MILLISECOND: intervalSpinner.getValueFactory().setValue(500); break;
    }
  }

  /**
   * Populates the spinners and checkboxes for the selected bar size type: from the current bar size when the
   * type is unchanged, otherwise from the stored settings.
   */
  private void loadControlsFromBarSize()
  {
    Enums.BarSizeType type = (Enums.BarSizeType) barSizeTypeCombo.getValue();
    var bs = getDrawingPanel().getBarSize();
    var bds = getDrawingPanel().getBarDataSource();
    // Uses the same minimum rules as initControls, but the millisecond check reads the panel's
    // current size, not the selected type.
    int min = 1;
    if (type == Enums.BarSizeType.REVERSAL)
      min = 0;
    else if (bs.getIntervalType() == Enums.IntervalType.MILLISECOND)
      min = 20;
    // Resets the spinner to the panel's current interval before any type-specific value is
    // applied.
    UIUtil.configureSpinner(intervalSpinner, bs.getInterval(), min, 999999, 1);

    // If the selected type differs from the panel's type, values come from the stored settings. If
    // the user switches back to the panel's own type, they come from the panel's bar size.
    if (type != bs.getType())
    {
      HistDataSettings hds = GlobalSettings.getHistDataSettings();
      switch (type)
      {
        case LINEAR:
        case OFA_LINEAR:
          // A stored linear size of 0 falls back to 15, and the unit is set to MINUTE.
          int i = GlobalSettings.getBarSize(getDrawingPanel().getInstrument());
          if (i == 0)
            i = 15;
          intervalTypeCombo.setValue(Enums.IntervalType.MINUTE);
          intervalSpinner.getValueFactory().setValue(i);
          break;
        case RANGE: intervalSpinner.getValueFactory().setValue(hds.get("rangeInterval")); break;
        case TICK: intervalSpinner.getValueFactory().setValue(hds.get("tickInterval")); break;
        case CONSTANT_VOLUME: intervalSpinner.getValueFactory().setValue(hds.get("volumeInterval")); break;
        case RENKO:
          intervalSpinner.getValueFactory().setValue(hds.get("renkoInterval"));
          showRenkoTails.setSelected(hds.is("showRenkoTails"));
          break;
        case NT_RENKO:
          intervalSpinner.getValueFactory().setValue(hds.get("ntRenkoInterval"));
          showRenkoTails.setSelected(hds.is("showRenkoTails"));
          break;
        case OFA:
          intervalSpinner.getValueFactory().setValue(OFASettings.getProbeInterval());
          reverseIntervalSpinner.getValueFactory().setValue(OFASettings.getRotationInterval());
          break;
        case HYBRID_RENKO:
          intervalSpinner.getValueFactory().setValue(hds.get("hrenkoInterval"));
          reverseIntervalSpinner.getValueFactory().setValue(hds.get("hrenkoReverseInterval"));
          showHRenkoTails.setSelected(hds.is("showHRenkoTails"));
          normalizeHRenko.setSelected(hds.is("normalizeHRenko"));
          break;
        case POINT_AND_FIGURE:
          intervalSpinner.getValueFactory().setValue(hds.get("pfInterval"));
          reverseIntervalSpinner.getValueFactory().setValue(hds.get("pfReverseInterval"));
          // The stored display value is cast to PFDisplay for the combo.
          pfDisplayCombo.setValue((PFDisplay)hds.get("pfDisplay"));
          break;
        case REVERSAL:
          intervalSpinner.getValueFactory().setValue(hds.get("revMinInterval"));
          reverseIntervalSpinner.getValueFactory().setValue(hds.get("revReverseInterval"));
          break;
      }
      // Returning here skips the branches below, which read the panel's current size.
      return;
    }

    // Non-linear types keep the value set above unless the panel's interval is at least 1.
    if (type != Enums.BarSizeType.LINEAR && type != Enums.BarSizeType.OFA_LINEAR)
    {
      if (bs.getInterval() >= 1)
        intervalSpinner.getValueFactory().setValue(bs.getInterval());
    }
    else if (bs.getSizeMillis() % 1000 != 0)
    {
      // A linear size is shown in the largest unit that divides it evenly. For example, 90 seconds
      // is not a multiple of 60, so it shows as 90 SECOND. 120 minutes shows as 2 HOUR, and 2880
      // minutes as 2 DAY.
      intervalTypeCombo.setValue(Enums.IntervalType.MILLISECOND);
      intervalSpinner.getValueFactory().setValue((int)bs.getSizeMillis());
    }
    else if (bs.getIntervalSeconds() % 60 != 0)
    {
      intervalTypeCombo.setValue(Enums.IntervalType.SECOND);
      intervalSpinner.getValueFactory().setValue(bs.getIntervalSeconds());
    }
    else if (bs.getIntervalMinutes() % 60 != 0)
    {
      intervalTypeCombo.setValue(Enums.IntervalType.MINUTE);
      intervalSpinner.getValueFactory().setValue(bs.getIntervalMinutes());
    }
    else if ((bs.getIntervalMinutes() % (24*60)) != 0)
    {
      intervalTypeCombo.setValue(Enums.IntervalType.HOUR);
      intervalSpinner.getValueFactory().setValue(bs.getIntervalMinutes() / 60);
    }
    else
    {
      intervalTypeCombo.setValue(Enums.IntervalType.DAY);
      intervalSpinner.getValueFactory().setValue(bs.getIntervalMinutes() / 1440);
    }
    // A reverse interval below 1 leaves the reverse spinner unchanged.
    if (bs.getReverseInterval() >= 1)
      reverseIntervalSpinner.getValueFactory().setValue(bs.getReverseInterval());
    // On this same-type path, the tail and normalize toggles are restored from the bar data
    // source.
    showRenkoTails.setSelected(bds.isShowRenkoTails());
    showHRenkoTails.setSelected(bds.isShowHRenkoTails());
    normalizeHRenko.setSelected(bds.isNormalizeHRenko());
  }

  /**
   * Applies UI state to the drawing panel and reloads data if the bar configuration changed.
   */
  @Override
  protected void saveToSettings()
  {
    DrawingPanel panel = getDrawingPanel();
    BarDataSource bds = panel.getBarDataSource();
    Chart chart = panel.getChart();

    BarSize bs = buildBarSize();
    // Computed before the setters below overwrite the bar data source, because afterwards the
    // comparison would see the new values. Only extended data, the bar size, historical use and
    // restart-daily can trigger a reload. Appearance changes such as type, thickness or scheme
    // cannot.
    boolean refreshData = bds.isExtendedData() != extendedData.isSelected() || !Util.compare(bs, panel.getBarSize()) ||
        useHistorical.isSelected() != bds.isUseHistorical() || restartDaily.isSelected() != bds.isRestartDaily();

    // The tail, normalize and outline flags are set only when they differ from the current values.
    if (showRenkoTails.isSelected() != bds.isShowRenkoTails())
      bds.setShowRenkoTails(showRenkoTails.isSelected());
    if (showHRenkoTails.isSelected() != bds.isShowHRenkoTails())
      bds.setShowHRenkoTails(showHRenkoTails.isSelected());
    if (normalizeHRenko.isSelected() != bds.isNormalizeHRenko())
      bds.setNormalizeHRenko(normalizeHRenko.isSelected());
    if (barTypeSelector.getSelectedType().requiresInput())
      bds.setBarSource((Enums.BarInput)barSourceCombo.getValue());
    if (showRangeOutline.isSelected() != bds.isShowRangeOutline())
      bds.setShowRangeOutline(showRangeOutline.isSelected());
    // The bar data selection goes to the chart's settings instead of the bar data source.
    chart.getSettings().set(barDataSelector.getSelectedData());
    bds.setBarScheme((BarScheme)barSchemeCombo.getValue());
    bds.setBarThickness(barThicknessSelector.getValue());
    bds.setBarType(barTypeSelector.getSelectedType());
    bds.setExtendedData(extendedData.isSelected());
    bds.setUseHistorical(useHistorical.isSelected());
    bds.setRestartDaily(restartDaily.isSelected());
    bds.setPfDisplay((PFDisplay)pfDisplayCombo.getValue());

    // On a read-only panel the appearance changes still apply, but the bar size is not applied and
    // nothing is reloaded.
    if (!panel.isReadOnly())
    {
      // The bar size is applied before reloadBars runs.
      BarSizeUtil.applyBarSize(panel, bs);
      if (refreshData)
      {
        panel.reloadBars();
        panel.redraw();
        panel.setLoadCallback(null);
      }
    }
  }

  /**
   * Sets the interval spinner's minimum and step for the current selection. NT Renko needs at
   * least 2 and steps by 2, so a value of 1 is raised to 2 first. Reversal sizes allow 0,
   * millisecond linear sizes start at 20 and all others at 1. It relies on the value factory being
   * an IntegerSpinnerValueFactory.
   */
  private void updateSpinnerRange()
  {
    BarSize bs = buildBarSize();
    var fact = (SpinnerValueFactory.IntegerSpinnerValueFactory)intervalSpinner.getValueFactory();
    if (bs.getType() == Enums.BarSizeType.NT_RENKO)
    {
      if (Util.toInt(fact.getValue()) < 2)
        fact.setValue(2);
      fact.setMin(2);
      fact.setAmountToStepBy(2);
    }
    else if (bs.isReversal())
    {
      fact.setMin(0);
      fact.setAmountToStepBy(1);
    }
    else
    {
      fact.setMin(bs.getIntervalType() == Enums.IntervalType.MILLISECOND ? 20 : 1);
      fact.setAmountToStepBy(1);
    }
  }
}
