/*
 * Holds the chart preferences as keyed values declared in a static Definition with their defaults,
 * read back by typed getters. Some keys are mapped by type alone and carry no value, so their
 * getters supply a fallback where the code needs one: the computer's time zone, or SIMPLE axes.
 * migrate works on values already read and moves an older priceIndicators list into the
 * IndicatorSettings under indicators.
 */
package com.melsanex.platform.databean;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.sdk.common.Enums.BarData;
import com.melsanex.platform.sdk.common.IndicatorInfo;

import java.awt.Color;
import java.awt.Font;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/** The chart preferences: bars, cross hair, scaling, the symbol watermark, price indicators, ... */
public class ChartSettings extends Settings
{
  /**
   * One Definition shared by all instances; each map call names a key and gives either a default
   * value or only the type of a key with no default.
   */
  private static final Definition definition = new Definition() {
    @Override
    protected void doMapping()
    {
      map("barType", Enums.BarType.CANDLESTICK);
      map("barData", BarData.PRICE);
      map("barScheme", Enums.BarScheme.NORMAL);
      map("barSize", 15);
      map("barWidth", 6);
      map("barLineWidth", 1f);
      map("displayBars", 0.75d); // the share of the plot the bars fill; BarDataSource falls back to the same
      map("chartSymbol", Enums.ChartSymbol.SYMBOL);
      map("defaultTool", Enums.Tool.DRAG_TOOL);
      // From here to timeZone the keys are mapped by type and start with no value.
      map("shade", Enums.ChartShade.class);
      map("studyLayout", Enums.Layout.class);
      map("axisStyle", Enums.AxisStyle.class);
      map("shiftClick", Enums.ClickShortcut.class);
      map("ctrlClick", Enums.ClickShortcut.class);
      map("ctrlAltClick", Enums.ClickShortcut.class);
      map("timeZone", TimeZone.class);
      map("crossHair", true);
      map("showVolume", true);
      map("extendedData", true);
      map("showWM", false);
      map("wmLoc", Enums.Location.CENTER);
      map("wmOpacity", 35);
      map("wmSymbolFont", Font.class);
      map("wmDescFont", Font.class);
      map("wmColor", Color.class);
      map("indicators", new IndicatorSettings());
      // The chart's bars, axes, grid and labels
      map("minBars", 0);
      // Separate bar limits for linear and non-linear bar sizes, both 20000 by default.
      map("maxLinearBars", 20000);
      map("maxNonLinearBars", 20000);
      map("maxTickDays", 5);
      map("maxTickDaysEnabled", false);
      map("grid", true);
      map("gridDash", true);
      map("semiLog", false);
      map("rangeOutline", true);
      map("resolveTrendLines", false);
      map("autoMoveBar", false);
      map("timeMethod", Enums.TimeMethod.TRADING);
      map("timeAxis", new TimeAxisSettings());
      map("crLoc", Enums.Location.class);
      map("lineChartLabel", Enums.LineChartLabel.NONE);
      map("zoomBarSize", false);
      map("calendarDays", false);
      map("priceAxisSpacing", 20);
      map("plLadder", false);
      map("showExchange", false);
      map("showSymbol", true);
      map("showBarSize", true);
      map("showAnalysisName", false);
      map("studyLabels", true);
      map("wmShowDesc", true);
      map("wmShowSymbol", true);
      map("wmUseDefColor", true);
    }
  };

  @Override
  protected Definition getDefinition() { return definition; }

  public IndicatorSettings getIndicators() { return (IndicatorSettings) get("indicators"); }

  /** The chart's time zone; the computer's when none is set. */
  public TimeZone getTimeZone()
  {
    // TimeZone.getDefault is read on each call, so a chart with no zone of its own follows any
    // later change of the default.
    TimeZone tz = (TimeZone) get("timeZone");
    return tz != null ? tz : TimeZone.getDefault();
  }

  /**
   * Read as Number so a width stored as any number type, such as a double from JSON, still gives
   * an int; a fraction is cut off, so 6.9 gives 6.
   */
  public int getBarWidth() { return ((Number) get("barWidth")).intValue(); }

  /** Folds the older list of price indicators, read from legacy settings, into the indicators. */
  public void migrate()
  {
    // Removing the key means a second call finds nothing and adds nothing.
    Object old = values.remove("priceIndicators");
    // The old list may arrive as a JSONArray (read from JSON) or as a List; anything else, null
    // included, gives an empty list.
    List<?> list = old instanceof JSONArray a ? a.asObjList() : old instanceof List<?> l ? l : List.of();
    for (Object o : list)
    {
      // Entries already of IndicatorInfo type are set as they are; JSON entries are rebuilt from
      // name, enabled and showLine; entries of any other type are skipped.
      if (o instanceof IndicatorInfo info) getIndicators().set(info);
      else if (o instanceof JSONObject j) getIndicators().set(IndicatorHome.of(j.str("name"), j.is("enabled"), j.is("showLine")));
    }
  }

  // ---- as charts read them ----

  /** How the axes are drawn; SIMPLE when none is set. */
  public Enums.AxisStyle getAxisStyle() { return get("axisStyle") instanceof Enums.AxisStyle s ? s : Enums.AxisStyle.SIMPLE; }
  public boolean isGridDash() { return is("gridDash"); }
  /**
   * Cast with no fallback; timeMethod defaults to TRADING.
   */
  public Enums.TimeMethod getTimeMethod() { return (Enums.TimeMethod) get("timeMethod"); }
  public boolean isAutoMoveBar() { return is("autoMoveBar"); }
  public TimeAxisSettings getTimeAxis() { return (TimeAxisSettings) get("timeAxis"); }
  public boolean isExtendedData() { return is("extendedData"); }
  public boolean isShowWM() { return is("showWM"); }
  /**
   * Unlike getAxisStyle, this getter supplies no fallback for a key mapped by type only.
   */
  public Enums.Location getCrLoc() { return (Enums.Location) get("crLoc"); }
  public Enums.LineChartLabel getLineChartLabel() { return (Enums.LineChartLabel) get("lineChartLabel"); }
  public boolean isZoomBarSize() { return is("zoomBarSize"); }
  public boolean isCalendarDays() { return is("calendarDays"); }
  /**
   * Read as Number like getBarWidth; the default is 20.
   */
  public int getPriceAxisSpacing() { return ((Number) get("priceAxisSpacing")).intValue(); }
  /**
   * shade is also mapped by type only and is returned as stored.
   */
  public Enums.ChartShade getShade() { return (Enums.ChartShade) get("shade"); }
  public boolean isPlLadder() { return is("plLadder"); }
  public boolean isShowExchange() { return is("showExchange"); }
  public boolean isShowSymbol() { return is("showSymbol"); }
  public boolean isShowBarSize() { return is("showBarSize"); }
  public boolean isShowAnalysisName() { return is("showAnalysisName"); }
  public boolean isStudyLabels() { return is("studyLabels"); }
}
