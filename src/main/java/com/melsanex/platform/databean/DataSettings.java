/*
 * Holds the data settings of a strategy analysis as plain fields that setters fill one by one.
 * getNVPs writes them out as name-value pairs, and fromJSON reads them back under the same ten
 * names. Bar data and source start as PRICE and BAR; the rest start at zero, false or null until
 * they are set or read.
 */
package com.melsanex.platform.databean;

import base.DataBean;

import com.melsanex.common.Util;
import com.melsanex.platform.common.ConfigSource;
import com.melsanex.platform.common.Enums.ReplayData;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarData;

import java.util.List;

import org.json.JSONObject;

/** The data a strategy analysis runs on: bar data and size, source (bars or ticks), dates and periods. */
public class DataSettings extends DataBean
{
  private BarData barData = BarData.PRICE;
  private ReplayData sourceData = ReplayData.BAR;
  private boolean generateTicks, rthData, anchorOptimizePeriod;
  private long startDate, endDate;
  private int optimizePeriod, walkForwardPeriod;
  /**
   * Null until set or read; fromJSON puts it back to null when the JSON has no barSize.
   */
  private BarSize barSize;

  public void setBarData(BarData v) { barData = v; }
  public void setSourceData(ReplayData v) { sourceData = v; }
  public void setGenerateTicks(boolean v) { generateTicks = v; }
  public void setRTHData(boolean v) { rthData = v; }
  public void setStartDate(long v) { startDate = v; }
  public void setEndDate(long v) { endDate = v; }
  public void setOptimizePeriod(int v) { optimizePeriod = v; }
  public void setWalkForwardPeriod(int v) { walkForwardPeriod = v; }
  public void setAnchorOptimizePeriod(boolean v) { anchorOptimizePeriod = v; }
  public void setBarSize(BarSize v) { barSize = v; }

  @Override
  public List getNVPs()
  {
    // The names here are the keys fromJSON reads, so settings written here read back into the same
    // fields.
    return Util.list(nvp("barData", barData), nvp("sourceData", sourceData), nvp("generateTicks", generateTicks, false), nvp("rthData", rthData, false),
        nvp("startDate", startDate), nvp("endDate", endDate), nvp("optimizePeriod", optimizePeriod), nvp("walkForwardPeriod", walkForwardPeriod),
        nvp("anchorOptimizePeriod", anchorOptimizePeriod, false), nvp("barSize", barSize));
  }

  /** Reads the settings; null reads nothing. */
  @Override
  public void fromJSON(JSONObject json)
  {
    if (json == null) return;
    // Bar data and source keep their current value when the key is absent; an unknown name makes
    // valueOf throw.
    if (json.has("barData")) barData = BarData.valueOf(json.str("barData"));
    if (json.has("sourceData")) sourceData = ReplayData.valueOf(json.str("sourceData"));
    // The three flags fall back to false when absent, so reading overwrites them even when the
    // JSON leaves them out.
    generateTicks = json.is("generateTicks", false);
    rthData = json.is("rthData", false);
    startDate = json.getLong("startDate");
    endDate = json.getLong("endDate");
    optimizePeriod = json.getInt("optimizePeriod");
    walkForwardPeriod = json.getInt("walkForwardPeriod");
    anchorOptimizePeriod = json.is("anchorOptimizePeriod", false);
    barSize = json.has("barSize") ? ConfigSource.parseBarSize(json.str("barSize")) : null;
  }

  @Override
  public DataSettings clone() { return (DataSettings) super.clone(); }
}
