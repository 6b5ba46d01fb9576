package com.melsanex.platform.sdk.common.desc;

import java.util.function.Function;

/** What a study says of one of its settings: its default, how its text is read, and whether users may keep their own default. */
public class SettingDescriptor
{
  private final String name;
  private final Object defaultValue;
  private final boolean allowUserDefaults;
  private final Function<String, Object> reader;

  public SettingDescriptor(String name, Object defaultValue, boolean allowUserDefaults, Function<String, Object> reader)
  {
    this.name = name;
    this.defaultValue = defaultValue;
    this.allowUserDefaults = allowUserDefaults;
    this.reader = reader;
  }

  public String getName() { return name; }
  public Object getDefaultValue() { return defaultValue; }
  public boolean isAllowUserDefaults() { return allowUserDefaults; }

  /** The value of a text written as JSON; the text itself when the setting has no reader. */
  public Object fromJson(String text) { return reader == null ? text : reader.apply(text); }
}
