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
      map("displayBars", 0d);
      map("chartSymbol", Enums.ChartSymbol.SYMBOL);
      map("defaultTool", Enums.Tool.DRAG_TOOL);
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
    }
  };

  @Override
  protected Definition getDefinition() { return definition; }

  public IndicatorSettings getIndicators() { return (IndicatorSettings) get("indicators"); }

  /** The chart's time zone; the computer's when none is set. */
  public TimeZone getTimeZone()
  {
    TimeZone tz = (TimeZone) get("timeZone");
    return tz != null ? tz : TimeZone.getDefault();
  }

  public int getBarWidth() { return ((Number) get("barWidth")).intValue(); }

  /** Folds the older list of price indicators, read from legacy settings, into the indicators. */
  public void migrate()
  {
    Object old = values.remove("priceIndicators");
    List<?> list = old instanceof JSONArray a ? a.asObjList() : old instanceof List<?> l ? l : List.of();
    for (Object o : list)
    {
      if (o instanceof IndicatorInfo info) getIndicators().set(info);
      else if (o instanceof JSONObject j) getIndicators().set(IndicatorHome.of(j.str("name"), j.is("enabled"), j.is("showLine")));
    }
  }
}
