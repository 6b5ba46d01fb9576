package com.melsanex.common.util;

import com.melsanex.common.Util;
import com.melsanex.platform.common.ConfigSource;
import com.melsanex.platform.common.ConfigSource.NVP;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers for JSON text. An implementer is a ConfigSource: it lists its name/value pairs in getNVPs
 * (built with nvp: a null value or one equal to the default given is left out) and toJSON writes
 * them; pairs given as member text ("name":value, see NameValuePairs) are taken too.
 */
public interface JsonUtil extends ConfigSource
{
  /** True when the text, leading blanks aside, starts an object or an array. */
  static boolean isJsonText(String text)
  {
    if (text == null) return false;
    String t = text.strip();
    return t.startsWith("{") || t.startsWith("[");
  }

  /** As isJsonText. */
  static boolean isJson(String text) { return isJsonText(text); }

  /** JSON text of a map (nested maps and lists as objects and arrays). */
  static String toJson(java.util.Map map) { return ConfigSource.toValue(map).toString(); }

  static String toJsonString(java.util.Map map) { return toJson(map); }

  /** Reads the pairs of getNVPs back; an implementer that is read from JSON overrides it. */
  @Override
  default void fromJSON(JSONObject json) { throw new UnsupportedOperationException(getClass().getSimpleName() + " is not read from JSON"); }

  /** JSON text of the object of getNVPs. */
  @Override
  default String toJSON() { return jsonObject(getNVPs()).toString(); }

  default NVP nvpString(String name, String value) { return nvp(name, value); }

  default NVP strNvp(String name, String value) { return nvp(name, value); }

  /** A pair of a flag that is set; a flag that is not set is left out. */
  default NVP flagNvp(String name, boolean value) { return value ? new NVP(name, true) : null; }

  /** The text a value is written as in JSON: an enum its name, anything else its text; null for null. */
  static String toValueString(Object value)
  {
    if (value == null) return null;
    Object v = ConfigSource.toValue(value);
    return v instanceof Enum<?> e ? e.name() : v.toString();
  }

  /** A pair whose value is the array of the items, each in its JSON form, taken as they are now. */
  default NVP nvpList(String name, List items)
  {
    JSONArray a = new JSONArray();
    for (Object item : items) a.put(ConfigSource.toValue(item));
    return new NVP(name, a);
  }

  /** The object of the pairs given, singly or in lists; nulls are skipped. */
  default JSONObject jsonObject(Object... items)
  {
    JSONObject obj = new JSONObject();
    for (Object item : Util.flattenArgs(items))
    {
      if (item instanceof NVP p) obj.put(p.name(), p.value());
      else if (item instanceof String member)
      {
        JSONObject o = new JSONObject("{" + member + "}");
        for (String key : o.keySet()) obj.put(key, o.get(key));
      }
    }
    return obj;
  }
}
