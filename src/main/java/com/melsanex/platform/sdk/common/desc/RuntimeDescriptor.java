package com.melsanex.platform.sdk.common.desc;

import java.util.LinkedHashMap;
import java.util.Map;

/** What a study makes when it runs: the values it exports, by key. */
public class RuntimeDescriptor
{
  private final Map<String, ValueDescriptor> exported = new LinkedHashMap<>();

  public void exportValue(ValueDescriptor value) { exported.put(value.getKeyAsString(), value); }

  /** The exported value of that key, or null. */
  public ValueDescriptor findExportedValue(String key) { return key == null ? null : exported.get(key); }
}
