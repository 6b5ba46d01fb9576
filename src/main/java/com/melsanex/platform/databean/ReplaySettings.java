package com.melsanex.platform.databean;

import com.melsanex.platform.common.Enums;

import org.json.JSONObject;

/** The replay of recorded market data. */
public class ReplaySettings extends Settings
{
  public ReplaySettings() {}

  public ReplaySettings(JSONObject json) { fromJSON(json); }

  /** The data replays are played from: bars (BAR) or trades (TICK). */
  public Enums.ReplayData getSourceData() { return get("sourceData") instanceof Enums.ReplayData d ? d : Enums.ReplayData.BAR; }

  /** The data replays of charts of the bar size are played from; tick bars always play trades. */
  public Enums.ReplayData getSourceData(com.melsanex.platform.sdk.common.BarSize size)
  {
    if (size != null && (size.isTick() || size.isBidAsk())) return Enums.ReplayData.TICK;
    return getSourceData();
  }

  public boolean isUseTickData() { return getSourceData() == Enums.ReplayData.TICK; }

  /** True when ticks made from bars follow the bar's open, extremes and close. */
  public boolean isGenerateTicks() { return !Boolean.FALSE.equals(get("generateTicks")); }
}
