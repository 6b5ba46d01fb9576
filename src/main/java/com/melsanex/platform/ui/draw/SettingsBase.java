package com.melsanex.platform.ui.draw;

import com.melsanex.common.util.JsonUtil;
import com.melsanex.platform.common.ConfigSource;
import com.melsanex.platform.sdk.common.BarSize;

import model.BaseDataModel;

import org.json.JSONObject;

/**
 * Base of settings saved as name/value pairs (ConfigSource): pairs, raw pairs whose value is put in
 * as it is, flags, nested objects of pairs and JSON fragments of settings written as JSON text.
 */
public abstract class SettingsBase implements ConfigSource, Cloneable
{
  /** A fragment "name: {...}" of settings that write JSON text; empty when there are none. */
  protected String nvp(String name, JsonUtil value)
  {
    if (!(value instanceof ConfigSource c)) return "";
    return JSONObject.quote(name) + ":" + c.toJSON();
  }

  /** A pair whose value is put in as it is (text, a number or a JSON object); null values are left out. */
  protected NVP rawNvp(String name, Object value) { return value == null ? null : new NVP(name, value); }

  /** A flag, always written. */
  protected NVP boolNvp(String name, boolean value) { return new NVP(name, value); }

  /** A JSON object of the pairs given; pairs left out (null) are skipped. */
  protected JSONObject nvpObject(Object... pairs) { return BaseDataModel.toJSONObject(java.util.Arrays.asList(pairs)); }

  /** A bar size written by nvp; null when missing or unreadable. */
  protected BarSize readBarSize(JSONObject json, String key) { return BaseDataModel.readBarSize(json, key); }

  /** The pairs of getNVPs, with the fragments among them, as JSON text. */
  @Override
  public String toJSON() { return BaseDataModel.toJSONObject(getNVPs()).toString(); }
}
