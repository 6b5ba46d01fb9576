package com.melsanex.platform.sdk.common;

/** A price indicator on the chart's price axis (last, bid, ask, high, ...): shown or not, with or without its line. */
public class IndicatorInfo
{
  private final String name;
  private boolean enabled, showLine;

  public IndicatorInfo(String name, boolean enabled, boolean showLine)
  {
    this.name = name;
    this.enabled = enabled;
    this.showLine = showLine;
  }

  private java.awt.Color bgColor, textColor, borderColor, lineColor;
  private java.awt.Font font;
  private boolean defaultColors, defaultFont, showLabel = true, extend;
  private float lineWidth = 1;
  private float[] lineDash;
  private String prefix, suffix, format;

  /** An indicator with its label (colours, font, prefix, suffix, number format) and its line. */
  public IndicatorInfo(String name, java.awt.Color bgColor, java.awt.Color textColor, java.awt.Color borderColor, boolean defaultColors,
      java.awt.Font font, boolean defaultFont, boolean showLabel, java.awt.Color lineColor, float lineWidth, float[] lineDash,
      boolean showLine, boolean extend, String prefix, String suffix, String format, boolean enabled)
  {
    this(name, enabled, showLine);
    this.bgColor = bgColor;
    this.textColor = textColor;
    this.borderColor = borderColor;
    this.defaultColors = defaultColors;
    this.font = font;
    this.defaultFont = defaultFont;
    this.showLabel = showLabel;
    this.lineColor = lineColor;
    this.lineWidth = lineWidth;
    this.lineDash = lineDash;
    this.extend = extend;
    this.prefix = prefix;
    this.suffix = suffix;
    this.format = format;
  }

  public java.awt.Color getBgColor() { return bgColor; }
  public java.awt.Color getTextColor() { return textColor; }
  public java.awt.Font getFont() { return font; }
  public boolean isShowLabel() { return showLabel; }
  public java.awt.Color getLineColor() { return lineColor; }
  public float getLineWidth() { return lineWidth; }
  public float[] getLineDash() { return lineDash; }

  public String getName() { return name; }
  public boolean isEnabled() { return enabled; }
  public void setEnabled(boolean enabled) { this.enabled = enabled; }
  public boolean isShowLine() { return showLine; }
  public void setShowLine(boolean showLine) { this.showLine = showLine; }

  public java.awt.Color getBorderColor() { return borderColor; }

  /** True when the label is outlined in its border colour. */
  public boolean isOutlineEnabled() { return borderColor != null; }

  /** True when the label is drawn over the other labels of the axis. */
  public boolean isTop() { return false; }
}
