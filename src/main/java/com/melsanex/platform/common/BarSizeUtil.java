package com.melsanex.platform.common;

import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.ui.draw.DrawingPanel;

/** Changes the bar size of charts. */
public class BarSizeUtil
{
  /** Shows the chart's bars at the size. */
  public static void applyBarSize(DrawingPanel panel, BarSize size)
  {
    if (size != null) panel.setBarSize(size);
  }
}
