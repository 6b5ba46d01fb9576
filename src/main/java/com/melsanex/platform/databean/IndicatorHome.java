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

  /** An indicator element of the legacy settings: attributes name, enabled and showLine. */
  public static IndicatorInfo readXML(Element e)
  {
    return of(e.getAttribute("name"), Util.toBoolean(e.getAttribute("enabled")), Util.toBoolean(e.getAttribute("showLine")));
  }
}
