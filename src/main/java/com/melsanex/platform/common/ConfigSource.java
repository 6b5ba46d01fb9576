package com.melsanex.platform.common;

import com.melsanex.common.Util;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.StudyInfo;
import com.melsanex.platform.sdk.common.BarSize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Something whose state is kept as JSON: getNVPs lists its name/value pairs and fromJSON reads them
 * back. A pair built by nvp with a null value, or with a value equal to the default given, is left
 * out, so the reader's default stands for it.
 */
public interface ConfigSource
{
  /** One name/value pair of getNVPs, its value already in JSON form. */
  record NVP(String name, Object value) {}

  default List getNVPs() { return new ArrayList(); }

  void fromJSON(JSONObject json);

  /** The pairs of getNVPs as JSON text. */
  default String toJSON() { return nvpGroup(getNVPs()).toString(); }

  /** Reads JSON text through fromJSON. Text that is no JSON object is reported and not read. */
  default void readJson(String text)
  {
    JSONObject json;
    try
    {
      json = new JSONObject(text);
    }
    catch (RuntimeException ex)
    {
      Util.log.severe(getClass().getSimpleName() + ": the settings are no valid JSON and were not read: " + ex.getMessage());
      return;
    }
    fromJSON(json);
  }

  default NVP nvp(String name, Object value) { return value == null ? null : new NVP(name, toValue(value)); }

  default NVP nvp(String name, Object value, Object def) { return Objects.equals(value, def) ? null : nvp(name, value); }

  default NVP namedNvp(String name, Object value) { return nvp(name, value); }

  default NVP textNvp(String name, String text) { return nvp(name, text); }

  default NVP mapNvp(String name, Map map) { return nvp(name, map); }

  default NVP listNvp(String name, List list) { return nvp(name, list); }

  /** A JSON object of the pairs given, singly or in lists; anything that is no pair is skipped. */
  default JSONObject nvpGroup(Object... items)
  {
    JSONObject obj = new JSONObject();
    for (Object item : Util.flattenArgs(items))
      if (item instanceof NVP nvp) obj.put(nvp.name(), nvp.value());
    return obj;
  }

  /**
   * The JSON form of a value: settings as objects, an instrument as its ID, a watch list as its name, a study as its ID, a bar
   * size as the text parseBarSize reads, a time zone as its ID, maps and collections element by
   * element. JSONObject.put turns colours, fonts, files and enums into their plain forms.
   */
  static Object toValue(Object v)
  {
    if (v instanceof JSONObject o)
    {
      JSONObject copy = new JSONObject();
      for (String key : o.keySet()) copy.put(key, toValue(o.get(key)));
      return copy;
    }
    if (v instanceof MWInstrument i) return i.getId();
    if (v instanceof com.melsanex.platform.databean.WatchList w) return w.getName();
    if (v instanceof com.melsanex.platform.sdk.common.Instrument i) return i.getInstrument() == null ? null : i.getInstrument().getId();
    if (v instanceof ConfigSource c) return new JSONObject(c.toJSON());
    if (v instanceof com.melsanex.common.util.JsonUtil j) return new JSONObject(j.toJSON());
    if (v instanceof StudyInfo s) return s.getID();
    if (v instanceof BarSize b) return b.toString();
    if (v instanceof TimeZone tz) return tz.getID();
    if (v instanceof Map<?, ?> m)
    {
      JSONObject obj = new JSONObject();
      for (Map.Entry<?, ?> e : m.entrySet()) obj.put(String.valueOf(e.getKey()), toValue(e.getValue()));
      return obj;
    }
    if (v instanceof Collection<?> c)
    {
      JSONArray a = new JSONArray();
      for (Object x : c) a.put(toValue(x));
      return a;
    }
    return v;
  }

  /** The bar size of a text written by toValue. */
  static BarSize parseBarSize(String text) { return BarSize.parse(text); }

  /** A study session written as JSON {"enabled", "start", "end"} (times as hhmm). */
  static com.melsanex.platform.sdk.common.TimeFrame readSession(JSONObject json)
  {
    return new com.melsanex.platform.sdk.common.TimeFrame(json.getInt("start"), json.getInt("end"), json.is("enabled", true));
  }

  /** The JSON object text of a study guide and its name; JsonSettingsReader.readGuide reads it back. */
  static String writeGuide(String name, com.melsanex.platform.sdk.common.GuideInfo gi)
  {
    JSONObject o = new JSONObject();
    o.put("name", name);
    o.put("value", gi.getValue());
    o.put("color", gi.getColor());
    o.put("width", gi.getWidth());
    o.put("dash", gi.getDash());
    o.put("enabled", gi.isEnabled());
    return o.toString();
  }
}
