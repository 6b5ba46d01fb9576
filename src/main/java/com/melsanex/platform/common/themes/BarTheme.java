package com.melsanex.platform.common.themes;

import java.util.LinkedHashMap;
import java.util.Map;

/** A colour scheme for the bars, registered by name; one is current. */
public class BarTheme
{
  private static final Map<String, BarTheme> themes = new LinkedHashMap<>();
  private static BarTheme current;

  protected String name;

  public String getName() { return name; }

  public static void register(BarTheme theme) { themes.put(theme.getName(), theme); }

  /** The registered theme of that name, or null. */
  public static BarTheme getTheme(String name) { return themes.get(name); }

  /** Makes the theme current; null keeps the current one. */
  public static void setTheme(BarTheme theme) { if (theme != null) current = theme; }
}
