package com.melsanex.platform.common.themes;

import java.util.LinkedHashMap;
import java.util.Map;

/** A colour scheme for the chart, registered by name; one is current. */
public class ChartTheme
{
  private static final Map<String, ChartTheme> themes = new LinkedHashMap<>();
  private static ChartTheme current;

  protected String name;

  /** The backgrounds of the order status cells, one per status. */
  public java.awt.Color NEW_BG = new java.awt.Color(255, 255, 153), SUBMITTED_BG = new java.awt.Color(153, 204, 255),
      PRE_SUBMITTED_BG = new java.awt.Color(204, 229, 255), PARTIALLY_FILLED_BG = new java.awt.Color(153, 255, 204),
      FILLED_BG = new java.awt.Color(102, 204, 102), PENDING_REVIEW = new java.awt.Color(255, 204, 153),
      PENDING_SUBMIT = new java.awt.Color(255, 229, 204);
  /** The background of a cancel (discard) button. */
  public java.awt.Color CANCEL_BG = new java.awt.Color(224, 224, 224);
  /** Rising and falling values. */
  public java.awt.Color GREEN = new java.awt.Color(20, 160, 60), RED = new java.awt.Color(200, 40, 40);

  /** The chart: background, axes, grid, text and the lines and fills of drawings. */
  public java.awt.Color BACKGROUND = java.awt.Color.WHITE, AXIS_LINE = new java.awt.Color(96, 96, 96), AXIS_LINE2 = new java.awt.Color(176, 176, 176),
      AXIS_TEXT = new java.awt.Color(40, 40, 40), GRID_LINE = new java.awt.Color(222, 222, 222), LINE = new java.awt.Color(32, 32, 32),
      TEXT_FOREGROUND = new java.awt.Color(32, 32, 32), CHART_WATERMARK = new java.awt.Color(200, 200, 200),
      CHART_LABEL_TEXT = new java.awt.Color(32, 32, 32), SHAPE_FILL = new java.awt.Color(0, 102, 204, 48),
      GRAPH_LEGEND = new java.awt.Color(32, 32, 32), GRAPH_LEGEND_BG = new java.awt.Color(255, 255, 255, 200);
  /** Up, down and neutral lines of labels and bars. */
  public java.awt.Color GREEN_LINE = new java.awt.Color(0, 150, 60), RED_LINE = new java.awt.Color(210, 30, 30), BLUE_LINE = new java.awt.Color(0, 90, 200);
  /** Ratio drawings: the measured (source) leg, the level lines, range boxes and highlighted levels. */
  public java.awt.Color RATIO_SRC_LINE = new java.awt.Color(70, 70, 160), RATIO_FIB_LINE = new java.awt.Color(0, 120, 180),
      RATIO_TYPICAL_RANGE = new java.awt.Color(0, 170, 0, 60), RATIO_WARNING_RANGE = new java.awt.Color(240, 170, 0, 60),
      RATIO_INVALID_RANGE = new java.awt.Color(220, 0, 0, 60), RATIO_PRIMARY_BG = new java.awt.Color(0, 90, 200),
      RATIO_PRIMARY_FG = java.awt.Color.WHITE, RATIO_SECONDARY_BG = new java.awt.Color(190, 215, 255), RATIO_SECONDARY_FG = java.awt.Color.BLACK;

  /** True for themes whose background is a gradient that the chart paints itself. */
  public boolean isGradient() { return false; }

  /** The name the theme is saved under. */
  public String getID() { return name; }

  private static final ChartTheme DEFAULT = new ChartTheme();

  /** The current theme; the default colours until one is set. */
  public static ChartTheme getTheme() { return current != null ? current : DEFAULT; }

  public String getName() { return name; }

  public static void register(ChartTheme theme) { themes.put(theme.getName(), theme); }

  /** The registered theme of that name, or null. */
  public static ChartTheme getTheme(String name) { return themes.get(name); }

  /** Makes the theme current; null keeps the current one. */
  public static void setTheme(ChartTheme theme) { if (theme != null) current = theme; }
}
