package com.melsanex.platform.common.themes;

import java.util.LinkedHashMap;
import java.util.Map;

/** A colour scheme for the bars, registered by name; one is current. */
public class BarTheme
{
  private static final Map<String, BarTheme> themes = new LinkedHashMap<>();
  private static BarTheme current;

  protected String name;

  /** The bars: bodies and outlines of rising and falling bars. */
  public java.awt.Color UP_FILL = new java.awt.Color(38, 166, 91), DOWN_FILL = new java.awt.Color(214, 48, 49),
      UP_LINE = new java.awt.Color(20, 110, 60), DOWN_LINE = new java.awt.Color(150, 30, 30);

  private static final BarTheme DEFAULT = new BarTheme();

  /** The current theme; the default colours until one is set. */
  public static BarTheme getTheme() { return current != null ? current : DEFAULT; }

  /** The name the theme is saved under. */
  public String getId() { return name; }

  public String getName() { return name; }

  public static void register(BarTheme theme) { themes.put(theme.getName(), theme); }

  /** The registered theme of that name, or null. */
  public static BarTheme getTheme(String name) { return themes.get(name); }

  /** Makes the theme current; null keeps the current one. */
  public static void setTheme(BarTheme theme) { if (theme != null) current = theme; }
}
