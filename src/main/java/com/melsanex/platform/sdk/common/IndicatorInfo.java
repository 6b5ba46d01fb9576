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

  public String getName() { return name; }
  public boolean isEnabled() { return enabled; }
  public void setEnabled(boolean enabled) { this.enabled = enabled; }
  public boolean isShowLine() { return showLine; }
  public void setShowLine(boolean showLine) { this.showLine = showLine; }
}
