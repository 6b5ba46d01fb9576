package com.melsanex.platform.sdk.common.desc;

import java.util.LinkedHashMap;
import java.util.Map;

/** The settings a study has, by name. */
public class SettingsDescriptor
{
  private final Map<String, SettingDescriptor> settings = new LinkedHashMap<>();

  public void add(SettingDescriptor d) { settings.put(d.getName(), d); }

  public SettingDescriptor getSetting(String name) { return settings.get(name); }

  /** The default of the setting, or null. */
  public Object getDefaultValue(String name)
  {
    SettingDescriptor d = settings.get(name);
    return d == null ? null : d.getDefaultValue();
  }
}
