/*
 * Builds the General tab of the chart settings and moves its values between the controls, the
 * current chart and the global chart settings. createControls fills the control fields, and
 * saveSettings and applySettings read them later, so it must run before either. Most starting
 * values come from the drawing panel's data source and chart view, and a few come from the global
 * chart settings. saveSettings writes every control into the global chart settings. applySettings
 * pushes the same values onto the current panel, view and data source, and reloads the bars only
 * when a bar-count setting changed.
 */
package app.chart.ui;

import com.melsanex.common.Util;
import com.melsanex.platform.common.AccountState;
import com.melsanex.platform.common.Enums.AxisStyle;
import com.melsanex.platform.common.Enums.ChartShade;
import com.melsanex.platform.common.Enums.ChartSymbol;
import com.melsanex.platform.common.Enums.LineChartLabel;
import com.melsanex.platform.common.GlobalSettings;
import com.melsanex.platform.databean.Settings;
import com.melsanex.platform.ui.draw.BarDataSource;
import com.melsanex.platform.ui.draw.DrawingPanel;

import layout.ColumnFormat;
import ui.ChartView;
import ui.TimeZoneCombo;
import ui.ToolChooser;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;

/** General tab of the chart settings. */
public class ChartSettingsPage extends OfaSettingsPage {
  private ToolChooser mouseTool;
  private Spinner barWidthSpinner, priceAxisSpacingSpinner, minBarsSpinner, maxLinearBarsSpinner, maxNonLinearBarsSpinner, maxTickDaysSpinner;
  private Spinner displayBarsSpinner;
  private ComboBox axisStyleCombo;
  private ComboBox shadeCombo, chartSymbolCombo, lineChartLabelCombo;
  private CheckBox resolveTrendLinesCheck, calendarDaysCheck, semiLogCheck, lockScrollCheck, showStudyLabelsCheck,  lockStudiesCheck;
  private CheckBox crossHairCheck, solidCrossHairCheck, doubleCrossHairCheck, globalCrossHairCheck, groupStudiesCheck, maxTickDaysEnabledCheck;
  private CheckBox zoomBarSizeCheck;
  private TimeZoneCombo timeZoneCombo;
  /**
   * Ensures the resolve-trend-lines message appears at most once per page instance: only the first
   * time the box is found selected after a click.
   */
  private boolean trendWarningShown = false;

  public ChartSettingsPage(OfaSettingsContext ctx) {
    super(ctx, "TAB_GENERAL", "MSG_CHART_SETTINGS2");
  }

  @Override
  protected void createControls() {
    // Trade view, data source and global settings are read once here; axis style and the solid,
    // double and global cross hair flags start from the global settings, while everything else
    // starts from the current chart.
    final DrawingPanel panel = getDrawingPanel();
    final BarDataSource dataSrc = panel.getDataSource();
    final ChartView chart = panel.getContainer().getView();
    // Collects the rows of the first section; barDataL below collects the rows of the bar data
    // section, and both are laid out by addSections at the end.
    final List l = new ArrayList();
    final Settings glblSettings = GlobalSettings.getChartSettings();

    mouseTool = new ToolChooser(null);
    mouseTool.setTool(chart.getDefaultTool());
    // Any change of the chosen tool marks the page as changed.
    mouseTool.toolProperty().addListener((obs, oldVal, newVal) -> this.markChanged());
    l.add(new ColumnFormat("LBL_MOUSE_TOOL", mouseTool));

    shadeCombo = createCombo(ChartShade.values(), dataSrc.getShade());
    l.add(new ColumnFormat("LBL_SHADE", shadeCombo));

    axisStyleCombo = createCombo(AxisStyle.values(), (AxisStyle)glblSettings.get("axisStyle"));
    l.add(new ColumnFormat("LBL_AXIS_STYLE", axisStyleCombo));

    chartSymbolCombo = createCombo(ChartSymbol.values(), dataSrc.getChartSymbol());
    l.add(new ColumnFormat("LBL_CHART_SYMBOL", chartSymbolCombo));

    lineChartLabelCombo = createCombo(LineChartLabel.values(), dataSrc.getLineChartLabel());
    l.add(new ColumnFormat("LBL_LINE_CHART_LABEL", lineChartLabelCombo));

    semiLogCheck = createCheckBox("LBL_SEMI_LOG_SCALE", dataSrc.isSemiLog());
    l.add(new ColumnFormat(semiLogCheck));

    crossHairCheck = createCheckBox("LBL_SHOW_CROSS_HAIR", chart.isCrossHair());
    l.add(new ColumnFormat(crossHairCheck));

    solidCrossHairCheck = createCheckBox("LBL_SOLID_CROSS_HAIR", glblSettings.is("solidCrossHair"));
    l.add(new ColumnFormat(solidCrossHairCheck));

    doubleCrossHairCheck = createCheckBox("LBL_DOUBLE_CROSS_HAIR", glblSettings.is("doubleCrossHair"));
    l.add(new ColumnFormat(doubleCrossHairCheck));

    globalCrossHairCheck = createCheckBox("LBL_GLOBAL_CROSS_HAIR", glblSettings.is("globalCrossHair"));
    l.add(new ColumnFormat(globalCrossHairCheck));

    lockScrollCheck = createCheckBox("LBL_LOCK_SCROLL", chart.isLockScroll());
    l.add(new ColumnFormat(lockScrollCheck));

    groupStudiesCheck = createCheckBox("LBL_GROUP_STUDIES", panel.groupStudiesProperty().get());
    l.add(new ColumnFormat(groupStudiesCheck));

    showStudyLabelsCheck = createCheckBox("LBL_SHOW_STUDY_LABELS", dataSrc.isShowStudyLabels());
    l.add(new ColumnFormat(showStudyLabelsCheck));

    lockStudiesCheck = createCheckBox("LBL_LOCK_STUDIES", chart.isLockStudies());
    l.add(new ColumnFormat(lockStudiesCheck));

    zoomBarSizeCheck = createCheckBox("LBL_ZOOM_BAR_SIZE", dataSrc.isZoomBarSize());
    l.add(new ColumnFormat(zoomBarSizeCheck));

    final List barDataL = new ArrayList();
    // Arguments are the starting value, then the lower and upper bounds and the step, so bar width
    // runs from 1 to 999.
    barWidthSpinner = createSpinner(dataSrc.getBarWidth(), 1, 999, 1);
    barDataL.add(new ColumnFormat("LBL_BAR_WIDTH", barWidthSpinner));

    priceAxisSpacingSpinner = createSpinner(dataSrc.getPriceAxisSpacing(), 5, 999, 1);
    barDataL.add(new ColumnFormat("LBL_PRICE_AXIS_SPACING", priceAxisSpacingSpinner));

    minBarsSpinner = createSpinner(dataSrc.getMinBars(), 0, 999999, 1);
    barDataL.add(new ColumnFormat("LBL_MIN_BARS", minBarsSpinner));

    maxLinearBarsSpinner = createSpinner(dataSrc.getMaxLinearBars(), 0, 9999999, 1);
    barDataL.add(new ColumnFormat("LBL_MAX_LINEAR_BARS", maxLinearBarsSpinner));

    maxNonLinearBarsSpinner = createSpinner(dataSrc.getMaxNonLinearBars(), 0, 9999999, 1);
    // These three controls are always created, since saveSettings and applySettings read them, but
    // they are placed in the layout only for accounts with advanced features.
    maxTickDaysSpinner = createSpinner(dataSrc.getMaxTickDays(), 0, 500, 1);
    maxTickDaysEnabledCheck = createCheckBox("LBL_ENABLED", dataSrc.isMaxTickDaysEnabled());
    if (AccountState.hasAdvancedFeatures()) {
      barDataL.add(new ColumnFormat("LBL_MAX_NON_LINEAR_BARS", maxNonLinearBarsSpinner));
      barDataL.add(new ColumnFormat("LBL_MAX_TICK_DAYS", createRow(maxTickDaysSpinner, maxTickDaysEnabledCheck)));
    }
    // Display bars are held as a fraction but edited as a whole percent from 10 to 99, rounded:
    // 0.29 shows as 29 and saves as 29 / 100.0 = 0.29.
    displayBarsSpinner = createSpinner((int)Math.round(dataSrc.getDisplayBars() * 100.0), 10, 99, 1);
    barDataL.add(new ColumnFormat("LBL_DISPLAY_BARS", createRow(displayBarsSpinner, createUnitLabel("%"))));

    resolveTrendLinesCheck = createCheckBox("LBL_RESOLVE_TREND_LINES", dataSrc.isResolveTrendLines());
    barDataL.add(new ColumnFormat(resolveTrendLinesCheck));

    // Every click marks the page changed; the first click that leaves the box selected also shows
    // the explanatory message once.
    resolveTrendLinesCheck.setOnAction(e -> {
      this.markChanged();
      if (!this.trendWarningShown && resolveTrendLinesCheck.isSelected()) {
        this.trendWarningShown = true;
        owner.showMessage("TITLE_RESOLVE_TREND_LINES", "MSG_RESOLVE_TREND_LINES");
        return;
      }
    });

    calendarDaysCheck = createCheckBox("LBL_CALENDAR_DAYS", dataSrc.isCalendarDays());
    barDataL.add(new ColumnFormat(calendarDaysCheck));

    // Passes null instead of a zone when the data source uses its default time zone.
    timeZoneCombo = createTimeZoneCombo(dataSrc.isDefaultTimeZone() ? null : dataSrc.getTimeZone());
    barDataL.add(new ColumnFormat("LBL_TIME_ZONE", timeZoneCombo));

    addSections(l, barDataL, 25);
  }

  @Override
  public void updateEnabledState() {
    // Skips when the controls are not built yet; otherwise the tick days spinner is disabled
    // whenever its Enabled box is cleared.
    if (maxTickDaysSpinner != null)
      maxTickDaysSpinner.setDisable(!maxTickDaysEnabledCheck.isSelected());
    super.updateEnabledState();
  }

  @Override
  public void saveSettings() {
    // Writes to the global chart settings only; the current chart is changed by applySettings
    // instead.
    final var s = GlobalSettings.getChartSettings();
    s.set("resolveTrendLines", resolveTrendLinesCheck.isSelected());
    s.set("chartSymbol", chartSymbolCombo.getValue());
    s.set("lineChartLabel", lineChartLabelCombo.getValue());
    s.set("calendarDays", calendarDaysCheck.isSelected());
    s.set("defaultTool", mouseTool.getTool());
    s.set("shade", shadeCombo.getValue());
    s.set("axisStyle", axisStyleCombo.getValue());
    s.set("studyLabels", showStudyLabelsCheck.isSelected());
    s.set("crossHair", crossHairCheck.isSelected());
    s.set("solidCrossHair", solidCrossHairCheck.isSelected());
    s.set("doubleCrossHair", doubleCrossHairCheck.isSelected());
    // Util.toInt turns each spinner's value into an int before storing it.
    s.set("barWidth", Util.toInt(barWidthSpinner.getValue()));
    s.set("priceAxisSpacing", Util.toInt(priceAxisSpacingSpinner.getValue()));
    s.set("minBars", Util.toInt(minBarsSpinner.getValue()));
    s.set("groupStudies", groupStudiesCheck.isSelected());
    s.set("globalCrossHair", globalCrossHairCheck.isSelected());
    s.set("lockStudies", lockStudiesCheck.isSelected());
    s.set("lockScroll", lockScrollCheck.isSelected());
    s.set("zoomBarSize", zoomBarSizeCheck.isSelected());
    s.set("semiLog", semiLogCheck.isSelected());
    s.set("timeZone", timeZoneCombo.getTimeZone());
    s.set("maxLinearBars", Util.toInt(maxLinearBarsSpinner.getValue()));
    // These checks skip the advanced-feature controls when they do not exist.
    if (maxNonLinearBarsSpinner != null)
      s.set("maxNonLinearBars", Util.toInt(maxNonLinearBarsSpinner.getValue()));
    if (maxTickDaysSpinner != null)
      s.set("maxTickDays", Util.toInt(maxTickDaysSpinner.getValue()));
    if (maxTickDaysEnabledCheck != null)
      s.set("maxTickDaysEnabled", maxTickDaysEnabledCheck.isSelected());
    // Stores the percent back as a fraction, e.g. 35 is stored as 0.35.
    s.set("displayBars", Util.toInt(displayBarsSpinner.getValue()) / 100.0);
  }

  @Override
  protected void applySettings() {
    final DrawingPanel panel = getDrawingPanel();
    final BarDataSource dataSrc = panel.getDataSource();
    final ChartView chart = panel.getContainer().getView();
    final Settings glblSettings = GlobalSettings.getChartSettings();
    // Every value that decides a reload is read and compared before any setter below runs; if the
    // comparison came after dataSrc.setMinBars and the rest, changed would always be false.
    final int minBars = Util.toInt(minBarsSpinner.getValue());
    final int maxLinBars = Util.toInt(maxLinearBarsSpinner.getValue());
    final int maxNonLinBars = Util.toInt(maxNonLinearBarsSpinner.getValue());
    final int days = Util.toInt(maxTickDaysSpinner.getValue());
    final boolean enabled = maxTickDaysEnabledCheck.isSelected();
    // Uses the same percent conversion as the spinner. A stored 0.755 shows as 76 and comes back
    // as 0.76, so it counts as changed even when left untouched.
    final double displayBars = Util.toInt(displayBarsSpinner.getValue()) / 100.0;
    final boolean changed = dataSrc.getMinBars() != minBars
        || dataSrc.getMaxLinearBars() != maxLinBars
        || dataSrc.getMaxNonLinearBars() != maxNonLinBars
        || dataSrc.getMaxTickDays() != days
        || dataSrc.isMaxTickDaysEnabled() != enabled
        || displayBars != dataSrc.getDisplayBars();

    // Values go to the current view, data source and panel, while axis style and the global, solid
    // and double cross hair flags go to the global chart settings.
    chart.setDefaultTool(this.mouseTool.getTool());
    dataSrc.setShade((ChartShade)shadeCombo.getValue());
    dataSrc.setChartSymbol((ChartSymbol)chartSymbolCombo.getValue());
    dataSrc.setLineChartLabel((LineChartLabel)lineChartLabelCombo.getValue());
    GlobalSettings.getChartSettings().set("axisStyle", axisStyleCombo.getValue());
    chart.setCrossHair(crossHairCheck.isSelected());
    dataSrc.semiLogProperty().set(semiLogCheck.isSelected());
    dataSrc.setCalendarDays(calendarDaysCheck.isSelected());
    dataSrc.setResolveTrendLines(resolveTrendLinesCheck.isSelected());
    chart.setLockScroll(lockScrollCheck.isSelected());
    // Bar width is set on the panel itself, unlike the other spinner values which go to the data
    // source.
    panel.setBarWidth(Util.toInt(barWidthSpinner.getValue()));
    dataSrc.setPriceAxisSpacing(Util.toInt(priceAxisSpacingSpinner.getValue()));
    dataSrc.setMinBars(minBars);
    dataSrc.setMaxLinearBars(maxLinBars);
    dataSrc.setMaxNonLinearBars(maxNonLinBars);
    dataSrc.setMaxTickDays(days);
    dataSrc.setMaxTickDaysEnabled(enabled);
    dataSrc.setDisplayBars(displayBars);
    panel.groupStudiesProperty().set(groupStudiesCheck.isSelected());
    dataSrc.setShowStudyLabels(showStudyLabelsCheck.isSelected());
    glblSettings.set("globalCrossHair", globalCrossHairCheck.isSelected());
    chart.setLockStudies(lockStudiesCheck.isSelected());
    dataSrc.setTimeZone(timeZoneCombo.getTimeZone());
    dataSrc.setZoomBarSize(zoomBarSizeCheck.isSelected());
    glblSettings.set("solidCrossHair", solidCrossHairCheck.isSelected());
    glblSettings.set("doubleCrossHair", doubleCrossHairCheck.isSelected());

    // Only a change in min bars, max linear or non-linear bars, tick days, their enabled flag or
    // display bars clears the cache and refreshes and redraws; nothing is reloaded while the panel
    // is still loading.
    if (!panel.isLoading() && changed) {
      panel.clearCache();
      panel.refresh();
      panel.redraw();
    }
  }
}
