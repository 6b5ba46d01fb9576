package com.melsanex.platform.databean;

import java.util.List;

/**
 * The stored defaults of drawings, read from the component templates. A source is a template type
 * and name joined by ':' ("ratio:Blue"), or a template type alone, which names the first template of
 * that type.
 */
public class Defaults
{
  /** The settings (JSON or legacy XML text) of the source, or null when there are none. */
  public static String get(String src)
  {
    if (src == null) return null;
    int i = src.indexOf(':');
    if (i >= 0)
    {
      ComponentTemplate t = ComponentTemplate.find(src.substring(0, i), src.substring(i + 1));
      return t == null ? null : t.getSettings();
    }
    List<ComponentTemplate> all = ComponentTemplate.getAll(src);
    return all.isEmpty() ? null : all.get(0).getSettings();
  }
}
