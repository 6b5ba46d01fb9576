package com.melsanex.platform.common;

import com.melsanex.common.Util;
import com.melsanex.platform.common.themes.BarTheme;
import com.melsanex.platform.common.themes.ChartTheme;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarSizeType;
import com.melsanex.platform.sdk.common.Enums.IntervalType;

import model.AllowedItem;
import org.w3c.dom.Element;

/** The current themes, and the bar sizes and toolbar items the settings name. */
public class ThemeManager
{
  public static void setTheme(ChartTheme chartTheme, BarTheme barTheme)
  {
    ChartTheme.setTheme(chartTheme);
    BarTheme.setTheme(barTheme);
  }

  /**
   * A bar size element of the legacy settings: attributes type (LINEAR when missing), interval,
   * intervalType (MINUTE when missing) and interval2.
   */
  public static BarSize readBarSize(Element e)
  {
    String type = e.getAttribute("type"), intervalType = e.getAttribute("intervalType");
    return BarSize.getBarSize(Util.isEmpty(type) ? BarSizeType.LINEAR : BarSizeType.valueOf(type),
        Util.isEmpty(intervalType) ? IntervalType.MINUTE : IntervalType.valueOf(intervalType),
        Util.toInt(e.getAttribute("interval")), Util.toInt(e.getAttribute("interval2")), false);
  }

  /** True when the account may use bars of that size. */
  public static boolean isSupported(BarSize size)
  {
    if (size == null) return false;
    switch (size.getType())
    {
      case LINEAR: return !Util.in(size.getIntervalType(), IntervalType.SECOND, IntervalType.MILLISECOND) || AccountState.isSecondBarsEnabled();
      case RANGE: return AccountState.isRangeBarsEnabled();
      case RENKO: case HYBRID_RENKO: case NT_RENKO: return AccountState.isRenkoBarsEnabled();
      case POINT_AND_FIGURE: case REVERSAL: return AccountState.isPointAndFigureEnabled();
      case OFA: case OFA_LINEAR: return AccountState.isOrderFlowEnabled();
      default: return AccountState.isTickBarsEnabled();
    }
  }

  /** The toolbar action or drawing tool of that name, or null. */
  public static AllowedItem findItem(String id)
  {
    AllowedItem item = Enums.Action.find(id);
    return item != null ? item : Enums.Tool.find(id);
  }
}
