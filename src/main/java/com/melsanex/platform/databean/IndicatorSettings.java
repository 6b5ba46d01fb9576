/*
 * Keeps the price-axis indicators as IndicatorInfo values in the Settings map under their names,
 * starting with eleven defaults of which only last is enabled. Only each indicator's enabled and
 * showLine flags are written and read back, and clone and equality rest on those flags.
 */
package com.melsanex.platform.databean;

import com.melsanex.platform.sdk.common.IndicatorInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** The price indicators of the chart's price axis, each kept under its name. The last price shows by default. */
public class IndicatorSettings extends Settings
{
  private static final String[] NAMES = { "last", "bid", "ask", "high", "low", "midpoint", "open", "close", "prevHigh", "prevLow", "settle" };

  public IndicatorSettings(org.json.JSONObject json)
  {
    // Defaults go in first, so indicators the JSON omits keep them.
    this();
    fromJSON(json);
  }

  public IndicatorSettings()
  {
    for (String name : NAMES) set(IndicatorHome.of(name, name.equals("last")));
  }

  public IndicatorInfo getLast() { return (IndicatorInfo) get("last"); }
  public IndicatorInfo getBid() { return (IndicatorInfo) get("bid"); }
  public IndicatorInfo getAsk() { return (IndicatorInfo) get("ask"); }
  public IndicatorInfo getHigh() { return (IndicatorInfo) get("high"); }
  public IndicatorInfo getLow() { return (IndicatorInfo) get("low"); }
  public IndicatorInfo getMidpoint() { return (IndicatorInfo) get("midpoint"); }
  public IndicatorInfo getOpen() { return (IndicatorInfo) get("open"); }
  public IndicatorInfo getClose() { return (IndicatorInfo) get("close"); }

  /** Puts each indicator under its name. */
  public void set(IndicatorInfo... infos)
  {
    for (IndicatorInfo info : infos) set(info.getName(), info);
  }

  @Override
  public List getNVPs()
  {
    List l = new ArrayList();
    // Values that are not IndicatorInfo are skipped; colours, fonts and lines are not written.
    for (Map.Entry<String, Object> e : values.entrySet())
      if (e.getValue() instanceof IndicatorInfo info)
        l.add(nvp(e.getKey(), nvpGroup(nvp("enabled", info.isEnabled()), nvp("showLine", info.isShowLine()))));
    return l;
  }

  @Override
  public void fromJSON(String key, JSONObject json)
  {
    JSONObject o = json.obj(key);
    // An absent object leaves the indicator as it was; a present one replaces it with a fresh info
    // built from the two flags.
    if (o != null) set(IndicatorHome.of(key, o.is("enabled"), o.is("showLine")));
  }

  @Override
  public IndicatorSettings clone()
  {
    IndicatorSettings s = (IndicatorSettings) super.clone();
    // Each info in the copy is replaced by a new one carrying only its name and flags.
    for (Map.Entry<String, Object> e : s.values.entrySet())
      if (e.getValue() instanceof IndicatorInfo i) e.setValue(IndicatorHome.of(i.getName(), i.isEnabled(), i.isShowLine()));
    return s;
  }

  @Override
  public boolean equals(Object o)
  {
    // Two settings are equal when their JSON text matches, and hashCode uses the same text, so the
    // two agree.
    return o instanceof IndicatorSettings s && toJSON().equals(s.toJSON());
  }

  @Override
  public int hashCode() { return toJSON().hashCode(); }
}
