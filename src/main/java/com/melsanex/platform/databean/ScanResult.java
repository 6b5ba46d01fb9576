/*
 * Records one scan hit: the analysed chart model, the bar size, a regular-trading-hours flag, the
 * pattern label, the score, the bar index and the time the hit was made; format turns these fields
 * into table text.
 */
package com.melsanex.platform.databean;

import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums.PatternScore;
import com.melsanex.platform.common.GlobalSettings;
import com.melsanex.platform.common.ThemeManager;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.service.AccountService;

import base.DataBean;
import app.drawing.ChartModel;

/**
 * Result of a pattern scan for a single chart.
 */
public class ScanResult extends DataBean
{
  private ChartModel analysis;

  private PatternScore score;
  private long scanTime;
  private BarSize barSize;

  private String pattern;

  /** Constructor primarily used with pattern scanning. */
  public ScanResult(ChartModel analysis, BarSize barSize, boolean rth, String pattern, PatternScore patternScore, int barIndex)
  {
    this.analysis = analysis;
    this.score = patternScore;
    // Stamped once at construction from the account service clock, not taken from the bars that
    // were scanned.
    this.scanTime = AccountService.currentTime();
    this.barSize = barSize;
    this.rth = rth;
    this.pattern = pattern;
    this.barIndex = barIndex;
  }

  /** Creates a value suitable for display in tables. */
  @Override
  public String format(String id)
  {
    // "scanTime" is shown in the chart time zone and a missing score as ""; any other id goes
    // through getProperty.
    switch (id)
    {
      case "scanTime": return ThemeManager.formatTime(scanTime, GlobalSettings.getChartTimeZone());
      case "score":    return score == null ? "" : score.toString();
      default:
        return Util.toString(getProperty(id));
    }
  }

  public String getSymbol()
  {
    // Requires a non-null analysis whose instrument is set.
    return analysis.getInstrument().getSymbolDisplay();
  }

  public ChartModel getAnalysis()
  {
    return analysis;
  }

  public PatternScore getScore()
  {
    return score;
  }

  public long getScanTime()
  {
    return scanTime;
  }

  public BarSize getBarSize()
  {
    return barSize;
  }

  public boolean isRTH()
  {
    return rth;
  }

  public String getPattern()
  {
    return pattern;
  }

  public int getBarIndex()
  {
    return barIndex;
  }

  /**
   * Field initializers still run before the constructor body assigns these fields.
   */
  private boolean rth=false;
  private int barIndex=0;
}
