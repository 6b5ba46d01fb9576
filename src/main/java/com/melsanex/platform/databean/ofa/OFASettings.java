/*
 * Holds settings shared by all OFA strategies in static fields, so every instance reads and writes
 * the same state. Only getNVPs and fromJSON are instance methods, used to save and load that
 * state. Default exec, profit and management algos are kept per VPVariable as algo objects. They
 * are saved as maps from variable name to algo name and resolved back through each algo class's
 * find. Each registry must therefore be filled before fromJSON, or the lookups store null. Offset
 * and standard deviation defaults are saved with VPVariable names as keys. Entry, exit and delta
 * settings load and save alongside these values.
 */
package com.melsanex.platform.databean.ofa;

import com.melsanex.common.Util;
import com.melsanex.common.util.JsonUtil;
import com.melsanex.platform.databean.ofa.OFAEnums.VPVariable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class OFASettings implements JsonUtil
{
  /**
   * Entry and exit settings add their pairs flat at the top level of the same list. For that
   * reason fromJSON hands the whole object to them rather than a nested one.
   */
  public List getNVPs() {
    List list = Util.list(
        nvp("probeInterval", getProbeInterval()),
        nvp("rotationInterval", getRotationInterval()),
        nvp("defaultEntryVariable", defaultEntryVariable),
        nvp("defaultStopMoveVariable", defaultStopMoveVariable),
        nvp("stickToVariable", stickToVariable, false),
        nvp("execAlgoDefaults", execAlgoNames(execAlgoDefaults)),
        nvp("profitAlgoDefaults", profitAlgoNames(profitAlgoDefaults)),
        nvp("mgmtAlgoDefaults", mgmtAlgoNames(mgmtAlgoDefaults)),
        nvp("entryOffsetDefaults", nameKeys(entryOffsetDefaults)),
        nvp("stopOffsetDefaults", nameKeys(stopOffsetDefaults)),
        nvp("stopStdDevDefaults", nameKeys(stopStdDevDefaults)),
        nvp("delta", deltaSettings)
    );
    list.addAll(entrySettings.getNVPs());
    list.addAll(exitSettings.getNVPs());
    return list;
  }

  public void fromJSON( JSONObject obj ) {
    // A null object leaves every setting as it was.
    if (obj == null) return;
    // The fallbacks of 8 and 3 match the field initializers.
    probeInterval = obj.getInt("probeInterval", 8);
    rotationInterval = obj.getInt("rotationInterval", 3);
    defaultEntryVariable = VPVariable.read(obj.str("defaultEntryVariable"));
    defaultStopMoveVariable = VPVariable.read(obj.str("defaultStopMoveVariable"));
    stickToVariable = obj.is("stickToVariable", false);
    // The algo maps are never cleared, so variables absent from the JSON keep their earlier
    // entries. Keys that VPVariable.read cannot resolve, or that carry an empty name, are skipped.
    // A name missing from the registry stores null, and execAlgoNames later drops it.
    JSONObject execAlgos = obj.obj("execAlgoDefaults");
    if (execAlgos != null) {
      for(String key : execAlgos.keySet()) {
        VPVariable var = VPVariable.read(key);
        if (var == null || Util.isEmpty(execAlgos.str(key))) continue;
        ExecAlgo algo = ExecAlgo.find(execAlgos.str(key));
        execAlgoDefaults.put(var, algo);
      }
    }
    JSONObject profitAlgos = obj.obj("profitAlgoDefaults");
    if (profitAlgos != null) {
      for(String key : profitAlgos.keySet()) {
        VPVariable var = VPVariable.read(key);
        if (var == null || Util.isEmpty(profitAlgos.str(key))) continue;
        ProfitAlgo algo = ProfitAlgo.find(profitAlgos.str(key));
        profitAlgoDefaults.put(var, algo);
      }
    }
    JSONObject mgmtAlgos = obj.obj("mgmtAlgoDefaults");
    if (mgmtAlgos != null) {
      for(String key : mgmtAlgos.keySet()) {
        VPVariable var = VPVariable.read(key);
        if (var == null || Util.isEmpty(mgmtAlgos.str(key))) continue;
        MgmtAlgo algo = MgmtAlgo.find(mgmtAlgos.str(key));
        mgmtAlgoDefaults.put(var, algo);
      }
    }
    // Unlike the algo maps, these maps are replaced whole. If a section is missing and obj.obj
    // gives null, the result is an empty map, which drops static defaults such as TICKS at -10.
    entryOffsetDefaults = readOffsetDefaults(obj.obj("entryOffsetDefaults"));
    stopStdDevDefaults = readOffsetDefaults(obj.obj("stopStdDevDefaults"));
    stopOffsetDefaults = readOffsetDefaults(obj.obj("stopOffsetDefaults"));

    entrySettings.fromJSON(obj);
    exitSettings.fromJSON(obj);
    // Delta settings sit under their own nested key and are loaded into the existing instance only
    // when that key is present.
    if (obj.has("delta")) deltaSettings.fromJSON(obj.obj("delta"));
  }

  public static int getProbeInterval() { return probeInterval; }
  public static void setProbeInterval( int v ) { probeInterval = v; }
  public static int getRotationInterval() { return rotationInterval; }
  public static void setRotationInterval( int v ) { rotationInterval = v; }
  /**
   * Static, so setting either value changes it for every strategy at once.
   */
  private static int rotationInterval = 3, probeInterval = 8;

  /** Modify the EntrySettings shared by all OFA strategies. */
  public static EntrySettings getEntrySettings() { return entrySettings; }
  /**
   * Replaces the shared instance. getNVPs and fromJSON always use whichever instance is current.
   */
  public static void setEntrySettings( EntrySettings v ) { entrySettings = v; }
  private static EntrySettings entrySettings = new EntrySettings();

  /** Modify the ExitSettings shared by all OFA strategies. */
  public static ExitSettings getExitSettings() { return exitSettings; }
  public static void setExitSettings( ExitSettings v ) { exitSettings = v; }
  private static ExitSettings exitSettings = new ExitSettings();

  public static DeltaSettings getDeltaSettings() { return deltaSettings; }
  /**
   * There is no setter. fromJSON loads into this instance in place.
   */
  private static DeltaSettings deltaSettings = new DeltaSettings();
  
  public static VPVariable getDefaultEntryVariable() { return defaultEntryVariable; }
  public static void setDefaultEntryVariable( VPVariable v ) { defaultEntryVariable = v; }
  /**
   * Maps a VPVariable to an ExecAlgo. Its siblings map to a ProfitAlgo or a MgmtAlgo in the same
   * way, and values may be null after a failed lookup.
   */
  private static Map execAlgoDefaults = new HashMap();
  private static Map profitAlgoDefaults = new HashMap();
  private static Map mgmtAlgoDefaults = new HashMap();
  private static VPVariable defaultEntryVariable;
  private static Map entryOffsetDefaults = new HashMap();

  public static VPVariable getDefaultStopMoveVariable() { return defaultStopMoveVariable; }
  public static void setDefaultStopMoveVariable( VPVariable v ) { defaultStopMoveVariable = v; }
  private static VPVariable defaultStopMoveVariable;
  private static Map stopOffsetDefaults = new HashMap();
  private static Map stopStdDevDefaults = new HashMap();
  private static boolean stickToVariable = false;

  public static boolean isStickToVariable() { return stickToVariable; }
  public static void setStickToVariable( boolean v ) { stickToVariable = v; }
  public static Map getExecAlgoDefaults() { return execAlgoDefaults; }
  public static Map getProfitAlgoDefaults() { return profitAlgoDefaults; }
  public static Map getMgmtAlgoDefaults() { return mgmtAlgoDefaults; }

  public static Map getEntryOffsetDefaults() { return entryOffsetDefaults; }
  public static Map getStopOffsetDefaults() { return stopOffsetDefaults; }
  public static Map getStopStdDevDefaults() { return stopStdDevDefaults; }
  
  static {
    // These defaults are installed at class initialization. fromJSON replaces the offset and
    // standard deviation maps, so they last only until a load.
    stopOffsetDefaults.put(VPVariable.TICKS, -10);
    stopOffsetDefaults.put(VPVariable.LSD, 1);
    stopStdDevDefaults.put(VPVariable.LSD, 1);
    stopStdDevDefaults.put(VPVariable.USD, 1);
  }

  /**
   * Rekeys a map by VPVariable name for JSON. Keys must be VPVariable and values Integer, or the
   * casts throw ClassCastException.
   */
  public static Map nameKeys(Map map) {
    Map res = new HashMap();
    for(Object key : map.keySet()) {
      VPVariable var = (VPVariable)key;
      res.put(var.name(), (Integer)map.get(key));
    }
    return res;
  }
  /**
   * Skips keys that VPVariable.read cannot resolve and passes 1 to getInt as the fallback. A null
   * object gives an empty map.
   */
  public static Map readOffsetDefaults(JSONObject obj) {
    Map map = new HashMap();
    if (obj == null) return map;

    for(String key : obj.keySet()) {
      VPVariable var = VPVariable.read(key);
      if (var != null) map.put(var, obj.getInt(key, 1));
    }
    return map;
  }

  /**
   * Entries whose algo is null are skipped. As a result, a default that could not be resolved on
   * load is not saved again.
   */
  public static Map execAlgoNames(Map map) {
    Map res = new HashMap();
    for(Object key : map.keySet()) {
      VPVariable var = (VPVariable)key;
      ExecAlgo algo = (ExecAlgo)(map.get(key));
      if (algo == null) continue;
      res.put(var.name(), algo.getName());
    }
    return res;
  }

  /**
   * Applies the same conversion and skipping of null values to profit algos.
   */
  public static Map profitAlgoNames(Map map) {
    Map res = new HashMap();
    for(Object key : map.keySet()) {
      VPVariable var = (VPVariable)key;
      ProfitAlgo algo = (ProfitAlgo)(map.get(key));
      if (algo == null) continue;
      res.put(var.name(), algo.getName());
    }
    return res;
  }

  /**
   * Applies the same conversion and skipping of null values to management algos.
   */
  public static Map mgmtAlgoNames(Map map) {
    Map res = new HashMap();
    for(Object key : map.keySet()) {
      VPVariable var = (VPVariable)key;
      MgmtAlgo algo = (MgmtAlgo)(map.get(key));
      if (algo == null) continue;
      res.put(var.name(), algo.getName());
    }
    return res;
  }
}
