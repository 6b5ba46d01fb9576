package com.melsanex.platform.databean;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.sdk.common.Enums.BarData;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** Historical data: back fill, tick chart intervals, data import and export, continuous contracts. */
public class HistDataSettings extends Settings
{
  private static final Definition definition = new Definition() {
    @Override
    protected void doMapping()
    {
      map("backFillEnabled", true);
      map("backFillURL", String.class);
      map("dataImportDir", File.class);
      map("dataExportDir", File.class);
      map("dataExportMap", new HashMap<>());
      map("tickInterval", 10);
      map("volumeInterval", 100);
      map("rangeInterval", 3);
      map("renkoInterval", 3);
      map("ntRenkoInterval", 4);
      map("hrenkoInterval", 3);
      map("hrenkoReverseInterval", 8);
      map("pfInterval", 5);
      map("pfReverseInterval", 3);
      map("intervalPoints", false);
      map("deBarSize", 1);
      map("deBarCount", 500);
      map("deBarData", BarData.class);
      map("deFormat", Enums.DataFormat.CSV1);
      map("rollMethod", Enums.RollMethod.class);
      map("adjustMethod", Enums.BackAdjustMethod.class);
      map("contractDefaults", true);
      map("rollSettings", new RollSettings());
    }
  };

  @Override
  protected Definition getDefinition() { return definition; }

  /** The export folder of one instrument. */
  public void setDataExportDir(MWInstrument instrument, File dir) { ((Map) get("dataExportMap")).put(instrument, dir); }

  /** True when futures roll by the rules of their own contract rather than by the one rule below. */
  public boolean isContractDefaults() { return is("contractDefaults"); }

  /** The roll rule for futures that have no rule of their own. */
  public RollSettings getRollSettings() { return (RollSettings) get("rollSettings"); }

  /** True when charts build bars of other types from the service's history bars rather than from ticks. */
  public boolean isUseHistorical() { return is("useHistorical"); }

  /** True when bars of other types start anew with each trading day. */
  public boolean isRestartDaily() { return is("restartDaily"); }
}
