package com.melsanex.platform.databean;

import com.melsanex.common.Util;
import com.melsanex.platform.sdk.common.IndicatorInfo;

import org.w3c.dom.Element;

/** Makes and changes price indicators. */
public class IndicatorHome
{
  public static IndicatorInfo of(String name, boolean enabled) { return of(name, enabled, false); }

  public static IndicatorInfo of(String name, boolean enabled, boolean showLine) { return new IndicatorInfo(name, enabled, showLine); }

  public static IndicatorInfo setEnabled(IndicatorInfo info, boolean enabled)
  {
    if (info != null) info.setEnabled(enabled);
    return info;
  }

  public static IndicatorInfo setShowLine(IndicatorInfo info, boolean showLine)
  {
    if (info != null) info.setShowLine(showLine);
    return info;
  }

  /** An indicator written by toJSON, under the name given. */
  public static IndicatorInfo fromJSON(String name, org.json.JSONObject json)
  {
    return new IndicatorInfo(name, json.getColor("bg"), json.getColor("text"), null, false, json.getFont("font"), false,
        json.is("showLabel", true), json.getColor("lineColor"), json.getFloat("lineWidth", 1f), json.getDash("lineDash"),
        json.is("showLine"), false, null, null, null, json.is("enabled", true));
  }

  /** The JSON object text of an indicator. */
  public static String toJSON(IndicatorInfo i)
  {
    org.json.JSONObject o = new org.json.JSONObject();
    o.put("name", i.getName());
    o.put("bg", i.getBgColor());
    o.put("text", i.getTextColor());
    o.put("font", i.getFont());
    o.put("showLabel", i.isShowLabel());
    o.put("lineColor", i.getLineColor());
    o.put("lineWidth", i.getLineWidth());
    o.put("lineDash", i.getLineDash());
    o.put("showLine", i.isShowLine());
    o.put("enabled", i.isEnabled());
    return o.toString();
  }

  /** An indicator element of the legacy settings: attributes name, enabled and showLine. */
  public static IndicatorInfo readXML(Element e)
  {
    return of(e.getAttribute("name"), Util.toBoolean(e.getAttribute("enabled")), Util.toBoolean(e.getAttribute("showLine")));
  }

  /** The colour of the indicator label's text: its own, else white. */
  public static java.awt.Color getTextColor(IndicatorInfo info) { return info.getTextColor() != null ? info.getTextColor() : java.awt.Color.WHITE; }

  /** The colour of the indicator label's outline, or null. */
  public static java.awt.Color getOutlineColor(IndicatorInfo info) { return info.getBorderColor(); }

  /** The fill of the indicator label: its background, else its line colour, else grey. */
  public static java.awt.Color getLabelColor(IndicatorInfo info)
  {
    if (info.getBgColor() != null) return info.getBgColor();
    return info.getLineColor() != null ? info.getLineColor() : java.awt.Color.GRAY;
  }

  /** True for the indicators the program draws itself (the last price, bid and ask). */
  public static boolean isBuildIn(String name) { return name != null && (name.equals("LAST") || name.equals("BID") || name.equals("ASK")); }
}
