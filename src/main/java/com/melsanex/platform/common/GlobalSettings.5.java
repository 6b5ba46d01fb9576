package com.melsanex.platform.common;

import com.melsanex.common.Enums.DayOfWeek;
import com.melsanex.platform.databean.RollSettings;
import java.util.HashMap;
import java.util.Map;

public class GlobalSettings implements ConfigSource {
  public final static String CONNECTION_KEY = "connection";

  private static boolean initialized = false;
  private static Enums.VAMethod vaMethod = Enums.VAMethod.STANDARD;

  /**
   * Builds a new map on every call, keyed by root symbol. Each entry is a separate RollSettings
   * copy, so callers can modify the result without affecting later calls.
   */
  public static Map createDefaultRollSettings() {
    Map map = new HashMap<>();
    put(map, RollSettings.of(Enums.RollMethod.BEFORE_SOM, 3, true), "ZC", "ZS", "ZM", "LE", "GF", "HE"); // Grains + Livestock
    put(map, RollSettings.of(Enums.RollMethod.BEFORE_SOM, 6, true), "ZL");
    put(map, RollSettings.of(Enums.RollMethod.BEFORE_SOM, 9, true), "ZW", "ZO");
    put(map, RollSettings.of(Enums.RollMethod.DOW_BEFORE_SOM, Enums.RollWeekOfMonth.THIRD, DayOfWeek.FRI, 0, true), "ZR");
    put(map, RollSettings.of(Enums.RollMethod.BEFORE_DOM, 26, 7, true), "CL", "QM");
    put(map, RollSettings.of(Enums.RollMethod.BEFORE_SOM, 5, true), "NG");
    put(map, RollSettings.of(Enums.RollMethod.BEFORE_SOM, 9, true), "RB");
    put(map, RollSettings.of(Enums.RollMethod.BEFORE_DOW, Enums.RollWeekOfMonth.THIRD, DayOfWeek.FRI, 4, false), "ES", "NQ", "YM", "RTY", "MES", "MNQ", "MYM", "M2K");
    put(map, RollSettings.of(Enums.RollMethod.BEFORE_DOW, Enums.RollWeekOfMonth.THIRD, DayOfWeek.WED, 3, true), "6E", "6J", "6B", "6A", "6S", "6N", "6M", "6C"); // FX
    put(map, RollSettings.of(Enums.RollMethod.BEFORE_DOW, Enums.RollWeekOfMonth.THIRD, DayOfWeek.FRI, 1, true), "FDAX", "FDXM", "FDXS", "FESX", "FSXE", "FESB");
    put(map, RollSettings.of(Enums.RollMethod.BEFORE_DOM, 10, 3, true), "FGBL", "FGBL", "FGBM", "FGBS", "FGBX");
    put(map, RollSettings.of(Enums.RollMethod.BEFORE_SOM, 3, true), "ZT");
    put(map, RollSettings.of(Enums.RollMethod.BEFORE_SOM, 1, true), "ZF", "ZN", "ZB", "TN", "UB");
    put(map, RollSettings.of(Enums.RollMethod.BEFORE_BD_SOM, 0, true), "GE");
    put(map, RollSettings.of(Enums.RollMethod.BEFORE_SOM, 2, true), "GC");
    put(map, RollSettings.of(Enums.RollMethod.BEFORE_SOM, 3, true), "HG", "SI", "PL", "PA");
    put(map, RollSettings.of(Enums.RollMethod.BEFORE_BD_SOM, 8, true), "CT");    // Softs
    put(map, RollSettings.of(Enums.RollMethod.BEFORE_BD_SOM, 12, true), "CC");   // Softs
    put(map, RollSettings.of(Enums.RollMethod.BEFORE_BD_SOM, 14, true), "KC");   // Softs
    put(map, RollSettings.of(Enums.RollMethod.BEFORE_SOM, 3, true), "OJ");       // Softs
    put(map, RollSettings.of(Enums.RollMethod.BEFORE_SOM, 10, true), "SB");      // Softs
    return map;
  }

  // Each symbol gets its own copy of the settings
  private static void put(Map map, RollSettings rs, String ... symbols) {
    // Several symbols share one rs argument, so storing rs directly would let an edit to one
    // symbol change the whole group. A symbol already in the map is replaced, so the order of the
    // put calls decides which settings win.
    for (String symbol : symbols) map.put(symbol, (RollSettings) rs.clone());
  }

}
