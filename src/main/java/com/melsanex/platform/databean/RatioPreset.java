package com.melsanex.platform.databean;

import app.drawing.RatioLevel;
import app.drawing.RatioSettings;

import com.melsanex.common.Util;
import com.melsanex.common.util.XmlUtil;
import com.melsanex.platform.common.ConfigSource;
import com.melsanex.platform.common.Enums.Align;
import com.melsanex.platform.common.Enums.OutlineStyle;
import com.melsanex.platform.common.Enums.RatioComponent;
import com.melsanex.platform.common.Enums.RatioOrigin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * A named set of ratios for the ratio drawings, with how they are shown. The built-in presets are
 * reserved; the user's are registered by name. Each ratio component may name a preset it starts
 * with; one that names none starts with the built-in preset of its kind (Fibonacci or Gann).
 * Applying a preset to a drawing copies it there and stops the drawing following the preset.
 */
public class RatioPreset implements ConfigSource
{
  private static final String FIBONACCI = "Fibonacci", GANN = "Gann";
  private static final String[] BUILT_IN = { FIBONACCI, GANN };
  private static final Map<String, RatioPreset> userDefined = new LinkedHashMap<>();
  private static final Map<RatioComponent, String> defaults = new HashMap<>();
  private static final Map<String, RatioPreset> builtIn = new HashMap<>();

  private final Settings values = new Settings()
  {
    @Override
    protected Definition getDefinition() { return DEFINITION; }
  };
  private SortedSet<RatioLevel> ratios = new TreeSet<>();

  public RatioPreset() {}

  public RatioPreset(JSONObject json) { fromJSON(json); }

  public String getName() { return (String) values.get("name"); }
  public void setName(String name) { values.set("name", name); }

  /** A ratio_preset element of the legacy settings: its attributes, name among them, and its ratio elements. */
  public void readXML(Element e)
  {
    values.read(e);
    List<Element> l = XmlUtil.getChildren("ratio", e);
    if (l.isEmpty()) return;
    ratios = new TreeSet<>();
    for (Element r : l)
    {
      RatioLevel level = new RatioLevel();
      level.readXml(r);
      ratios.add(level);
    }
  }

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

  /** The preset of that name, the user's or built in; null when there is none. */
  public static RatioPreset get(String name)
  {
    if (name == null) return null;
    RatioPreset p = userDefined.get(name);
    return p != null ? p : getBuiltIn(name);
  }

  /** The preset the component starts with; null for no component. */
  public static RatioPreset getDefault(RatioComponent rc)
  {
    if (rc == null) return null;
    RatioPreset p = get(defaults.get(rc));
    if (p != null) return p;
    return getBuiltIn(rc.name().startsWith("GANN") ? GANN : FIBONACCI);
  }

  private static synchronized RatioPreset getBuiltIn(String name)
  {
    if (!isReserved(name)) return null;
    return builtIn.computeIfAbsent(name.equalsIgnoreCase(GANN) ? GANN : FIBONACCI, n -> {
      RatioPreset p = new RatioPreset();
      p.setName(n);
      double[] r = n.equals(GANN) ? new double[] { 0, 0.125, 0.25, 0.375, 0.5, 0.625, 0.75, 0.875, 1 }
          : new double[] { 0, 0.236, 0.382, 0.5, 0.618, 0.786, 1 };
      for (double v : r) p.ratios.add(new RatioLevel(v));
      return p;
    });
  }

  /** Copies of the preset's levels, in ratio order. */
  public SortedSet getRatios()
  {
    SortedSet set = new TreeSet();
    for (RatioLevel l : ratios) set.add(l.clone());
    return set;
  }

  public void setRatios(SortedSet levels)
  {
    ratios = new TreeSet<>();
    for (Object l : levels) ratios.add(((RatioLevel) l).clone());
  }

  public boolean isShowSrcLines() { return values.is("showSrcLines"); }
  public boolean isShowLabels() { return values.is("showLabels"); }
  public boolean isFill() { return values.is("fill"); }
  public int getFillAlpha() { return (Integer) values.get("fillAlpha"); }
  public boolean isShowPrice() { return values.is("showPrice"); }
  public RatioOrigin getOrigin() { return (RatioOrigin) values.get("origin"); }
  public boolean isExtendLeft() { return values.is("extendLeft"); }
  public boolean isExtendRight() { return values.is("extendRight"); }
  public Align getLabelAlign() { return (Align) values.get("labelAlign"); }
  public OutlineStyle getOutlineStyle() { return (OutlineStyle) values.get("outline"); }
  public Color getLabelColor() { return (Color) values.get("labelColor"); }
  public boolean isAltColors() { return values.is("altColors"); }
  public Color getLineColor() { return (Color) values.get("lineColor"); }
  public float getLineWidth() { return (Float) values.get("lineWidth"); }

  public Stroke getStroke() { return new BasicStroke(getLineWidth()); }

  /** Sets a display value by its key (showSrcLines, fill, origin, labelAlign, lineColor, ...). */
  public void set(String key, Object value) { values.set(key, value); }

  /** Copies the display and the levels to the drawing, which then keeps them as its own. */
  public void apply(RatioSettings s)
  {
    applyDisplay(s);
    s.setRatios(getRatios());
  }

  /** Copies the display to the drawing, which then keeps it as its own; its levels stay. */
  public void applyDisplay(RatioSettings s)
  {
    s.setUseDefaults(false);
    s.setShowSrcLines(isShowSrcLines());
    s.setShowLabels(isShowLabels());
    s.setFillRatios(isFill());
    s.setRatioFillAlpha(getFillAlpha());
    s.setShowPrice(isShowPrice());
    s.set("ratioOrigin", getOrigin());
    s.setExtendRatioLeft(isExtendLeft());
    s.setExtendRatioRight(isExtendRight());
    s.set("labelAlign", getLabelAlign());
    s.setLabelOutline(getOutlineStyle());
    s.setLabelColor(getLabelColor());
    s.setAltColors(isAltColors());
    if (getLineColor() != null) s.getRatioLine().setColor(getLineColor());
    s.getRatioLine().setWidth(getLineWidth());
  }

  @Override
  public List getNVPs()
  {
    List l = values.getNVPs();
    l.add(nvp("ratios", new ArrayList<>(ratios)));
    return l;
  }

  @Override
  public void fromJSON(JSONObject json)
  {
    JSONObject copy = new JSONObject(json.toString());
    copy.put("ratios", null);
    values.fromJSON(copy);
    if (!json.has("ratios")) return;
    ratios = new TreeSet<>();
    for (JSONObject o : json.getObjList("ratios")) if (o != null) ratios.add(new RatioLevel(o));
  }

  @Override
  public boolean equals(Object o) { return o instanceof RatioPreset p && Util.compare(getName(), p.getName()); }

  @Override
  public int hashCode() { return getName() == null ? 0 : getName().hashCode(); }

  @Override
  public String toString() { return getName(); }

  private static final Settings.Definition DEFINITION = new Settings.Definition()
  {
    @Override
    protected void doMapping()
    {
      map("name", "");
      map("showSrcLines", true);
      map("showLabels", true);
      map("fill", false);
      map("fillAlpha", 25);
      map("showPrice", true);
      map("origin", RatioOrigin.END);
      map("extendLeft", false);
      map("extendRight", false);
      map("labelAlign", Align.RIGHT);
      map("outline", OutlineStyle.ROUNDED);
      map("labelColor", (Color) null);
      map("altColors", false);
      map("lineColor", (Color) null);
      map("lineWidth", 1f);
    }
  };
}
