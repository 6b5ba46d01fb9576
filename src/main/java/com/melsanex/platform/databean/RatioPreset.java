package com.melsanex.platform.databean;

import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums.RatioComponent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * A named set of ratios for the ratio drawings. The built-in presets are reserved; the user's are
 * registered by name. Each ratio component may name a preset it starts with.
 */
public class RatioPreset extends Settings
{
  private static final String[] BUILT_IN = { "Fibonacci" };
  private static final Map<String, RatioPreset> userDefined = new LinkedHashMap<>();
  private static final Map<RatioComponent, String> defaults = new HashMap<>();

  public RatioPreset() {}

  public RatioPreset(JSONObject json) { fromJSON(json); }

  public String getName() { return (String) get("name"); }

  /** A ratio_preset element of the legacy settings: its attributes, name among them. */
  public void readXML(Element e) { read(e); }

  /** The preset each ratio component starts with, by component. */
  public static Map<RatioComponent, String> getDefaults() { return defaults; }

  public static void register(RatioPreset preset) { userDefined.put(preset.getName(), preset); }

  public static boolean isReserved(String name)
  {
    for (String b : BUILT_IN) if (b.equalsIgnoreCase(name)) return true;
    return false;
  }

  /** Forgets the user's presets and the components' starting presets. */
  public static void initDefaults()
  {
    userDefined.clear();
    defaults.clear();
  }

  public static List<RatioPreset> getUserDefined() { return new ArrayList<>(userDefined.values()); }
}
