package com.melsanex.common.util;

import com.melsanex.platform.common.ConfigSource;

import java.util.Objects;

import org.json.JSONObject;

/**
 * Name/value pairs as JSON member text ("name":value), for lists that JsonUtil.toJSON turns into an
 * object. A null value, or one equal to the default given, gives no pair (null).
 */
public interface NameValuePairs
{
  default String pair(String name, Object value)
  {
    if (value == null) return null;
    String s = new JSONObject().put(name, ConfigSource.toValue(value)).toString();
    return s.substring(1, s.length() - 1);
  }

  default String pair(String name, Object value, Object def) { return Objects.equals(value, def) ? null : pair(name, value); }

  default String stringPair(String name, String value) { return pair(name, value); }
}
