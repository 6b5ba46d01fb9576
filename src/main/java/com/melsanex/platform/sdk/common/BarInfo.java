package com.melsanex.platform.sdk.common;

import java.awt.Color;
import java.util.Objects;

/** How a study's histogram bars are drawn: colour and a fixed width (null: as wide as the chart's bars). */
public class BarInfo
{
  private final Color color;
  private final Integer fixedWidth;
  private final boolean enabled;

  public BarInfo(Color color, Integer fixedWidth, boolean enabled)
  {
    this.color = color;
    this.fixedWidth = fixedWidth;
    this.enabled = enabled;
  }

  public Color getColor() { return color; }
  public Integer getFixedWidth() { return fixedWidth; }
  public boolean isEnabled() { return enabled; }

  @Override
  public boolean equals(Object o)
  {
    return o instanceof BarInfo b && enabled == b.enabled && Objects.equals(color, b.color) && Objects.equals(fixedWidth, b.fixedWidth);
  }

  @Override
  public int hashCode() { return Objects.hash(color, fixedWidth, enabled); }
}
