package com.melsanex.platform.ui.draw;

import com.melsanex.platform.common.themes.ChartTheme;
import com.melsanex.platform.sdk.common.Enums.BarData;

/** The display settings of one chart that its components read: legend, colours and bar data. */
public class ChartSettings
{
  private final BarDataSource source;
  private boolean legendVisible = true;

  public ChartSettings(BarDataSource source) { this.source = source; }

  public BarData getBarData() { return source.getBarData(); }

  /** Builds the chart's bars from the prices given. */
  public void set(BarData data) { source.setBarData(data); }

  public ChartTheme getColors() { return source.getTheme(); }

  public boolean isLegendVisible() { return legendVisible; }
  public void setLegendVisible(boolean b) { legendVisible = b; }
}
