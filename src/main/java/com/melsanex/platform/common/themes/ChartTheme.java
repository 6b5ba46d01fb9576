package com.melsanex.platform.common.themes;

import java.util.LinkedHashMap;
import java.util.Map;

/** A colour scheme for the chart, registered by name; one is current. */
public class ChartTheme
{
  private static final Map<String, ChartTheme> themes = new LinkedHashMap<>();
  private static ChartTheme current;

  protected String name;

  public String getName() { return name; }

  public static void register(ChartTheme theme) { themes.put(theme.getName(), theme); }

  /** The registered theme of that name, or null. */
  public static ChartTheme getTheme(String name) { return themes.get(name); }

  /** Makes the theme current; null keeps the current one. */
  public static void setTheme(ChartTheme theme) { if (theme != null) current = theme; }
}
