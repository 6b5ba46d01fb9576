package order;

import java.util.LinkedHashMap;
import java.util.Map;

import setting.SettingValue;

/** How orders show, are submitted and notified: values by key, kept as a map. */
public class OrderSettings
{
  private final Map<String, Object> values = new LinkedHashMap<>();

  public void set(String key, Object value) { values.put(key, value instanceof SettingValue v ? v.getValue() : value); }

  public Map<String, Object> toJson() { return new LinkedHashMap<>(values); }

  public void fromJson(Map<String, Object> map) { values.putAll(map); }
}
