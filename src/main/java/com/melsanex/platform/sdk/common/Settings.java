/*
 * Keeps a study's settings as a map from group name to an ordered map from setting name to value,
 * plus a list of sessions, a list of toolbar editor names and the fields used for trading. Each
 * typed set method stores through put, and each get method reads through get and casts to its
 * group's type. A group map is made on first use, even by a read. clone copies the outer map, each
 * group map and both lists but shares the values, and equals compares group by group, then the
 * lists and trading fields.
 */
package com.melsanex.platform.sdk.common;

import com.melsanex.platform.sdk.common.Enums.BarInput;
import com.melsanex.platform.sdk.common.Enums.MAMethod;
import com.melsanex.platform.sdk.common.Enums.OrderType;
import com.melsanex.platform.sdk.common.Enums.PositionType;
import com.melsanex.platform.sdk.common.Enums.TIF;
import com.melsanex.platform.sdk.common.desc.SettingsDescriptor;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

/**
 * The settings of a study: its named values in groups (inputs, moving average methods, bar sizes,
 * instruments, plain values, colours, paths, price bars, markers, indicators, bars, shades, guides,
 * fonts, files, time frames, exit points), its sessions, and for strategies how they trade. Each
 * group lists its names in the order they were set.
 */
public class Settings implements Cloneable
{
  /**
   * Keys of the group map; groups never mix because each family of accessors names exactly one
   * key.
   */
  private static final String INPUTS = "inputs", METHODS = "methods", BAR_SIZES = "barSizes", INSTRUMENTS = "instruments",
      VALUES = "values", COLORS = "colors", PATHS = "paths", PRICE_BARS = "priceBars", MARKERS = "markers", INDICATORS = "indicators",
      BARS = "bars", SHADES = "shades", GUIDES = "guides", FONTS = "fonts", FILES = "files", TIME_FRAMES = "timeFrames", EXITS = "exits";

  /**
   * LinkedHashMap keeps the groups, and the names inside each, in insertion order. Setting an
   * existing name again replaces its value but keeps its place.
   */
  private Map<String, Map<String, Object>> groups = new LinkedHashMap<>();
  private List<TimeFrame> sessions = new ArrayList<>();
  private List<String> tbEditorNames = new ArrayList<>();
  private SettingsDescriptor descriptor;
  /**
   * These trading flags start true; the ones on the next line start false.
   */
  private boolean autoEntry = true, enterOnActivate = true, closeOnDeactivate = true, enterOnSessionStart = true, closeOnSessionEnd = true;
  private boolean triggerOTH, barUpdates, useAccountPosition;
  private TimeZone timeZone;
  private TIF timeInForce;
  /**
   * Starts at one lot.
   */
  private int tradeLots = 1;
  private PositionType positionType;
  /**
   * Counts notifyUpdated calls. It takes no part in equals or hashCode, and clone carries the
   * count over.
   */
  private int updates;

  /**
   * Creates and stores an empty group for an unknown name, so reads and equals can add groups as a
   * side effect.
   */
  private Map<String, Object> group(String name) { return groups.computeIfAbsent(name, k -> new LinkedHashMap<>()); }

  /**
   * Returns a fresh list on each call: changing it does not change the settings, and it shows
   * later sets only if fetched again.
   */
  private List<String> names(String group) { return new ArrayList<>(group(group).keySet()); }

  private void put(String group, String name, Object value) { group(group).put(name, value); }

  /**
   * Returns null both for a name that was never set and for a name set to null.
   */
  private Object get(String group, String name) { return group(group).get(name); }

  public List<String> getInputs() { return names(INPUTS); }
  public Object getInput(String name) { return get(INPUTS, name); }
  public void setInput(String name, Object input) { put(INPUTS, name, input); }
  public void setInput(String name, BarInput input) { put(INPUTS, name, input); }
  public void setInput(String name, String input) { put(INPUTS, name, input); }

  public List<String> getMAMethods() { return names(METHODS); }
  /**
   * Like every typed getter here, this cast cannot fail, because the matching typed setter is the
   * only way a value enters this group.
   */
  public MAMethod getMAMethod(String name) { return (MAMethod) get(METHODS, name); }
  public void setMAMethod(String name, MAMethod m) { put(METHODS, name, m); }

  public List<String> getBarSizes() { return names(BAR_SIZES); }
  public BarSize getBarSize(String name) { return (BarSize) get(BAR_SIZES, name); }
  public void setBarSize(String name, BarSize bs) { put(BAR_SIZES, name, bs); }

  public List<String> getInstruments() { return names(INSTRUMENTS); }
  public Instrument getInstrument(String name) { return (Instrument) get(INSTRUMENTS, name); }
  public void setInstrument(String name, Instrument instrument) { put(INSTRUMENTS, name, instrument); }

  /** The names of the plain values (texts, numbers, flags, order settings and study objects). */
  public List<String> getValues() { return names(VALUES); }
  /**
   * Reads only the values group, so a name set in another group, such as a colour, is not found
   * here.
   */
  public Object getSetting(String name) { return get(VALUES, name); }
  /**
   * Every typed set method below boxes its value into this one group. For example, setInteger("n",
   * 5) then getSetting("n") gives the Integer 5, while setLong("n", 5) would give the Long 5.
   */
  public void set(String name, Object value) { put(VALUES, name, value); }
  public void setString(String name, String value) { set(name, value); }
  public void setInteger(String name, int value) { set(name, value); }
  public void setLong(String name, long value) { set(name, value); }
  /**
   * A null Double is stored as null and reads back as null.
   */
  public void setDouble(String name, Double value) { set(name, value); }
  public void setBoolean(String name, boolean value) { set(name, value); }
  public void setTIF(String name, TIF value) { set(name, value); }
  public void setOrderType(String name, OrderType value) { set(name, value); }

  /** The flag of that name, or the default when it is not set. */
  public boolean getBoolean(String name, boolean def)
  {
    // Only a stored Boolean counts: a missing name, a null value or the string "true" all give
    // def.
    Object v = getSetting(name);
    return v instanceof Boolean b ? b : def;
  }

  public List<String> getColors() { return names(COLORS); }
  public ColorInfo getColorInfo(String name) { return (ColorInfo) get(COLORS, name); }
  public void setColor(String name, ColorInfo c) { put(COLORS, name, c); }

  public List<String> getPaths() { return names(PATHS); }
  public PathInfo getPath(String name) { return (PathInfo) get(PATHS, name); }
  public void setPath(String name, PathInfo p) { put(PATHS, name, p); }

  public List<String> getPriceBars() { return names(PRICE_BARS); }
  public PriceBarInfo getPriceBar(String name) { return (PriceBarInfo) get(PRICE_BARS, name); }
  public void setPriceBar(String name, PriceBarInfo p) { put(PRICE_BARS, name, p); }

  public List<String> getMarkers() { return names(MARKERS); }
  public MarkerInfo getMarker(String name) { return (MarkerInfo) get(MARKERS, name); }
  public void setMarker(String name, MarkerInfo m) { put(MARKERS, name, m); }

  public List<String> getIndicators() { return names(INDICATORS); }
  public IndicatorInfo getIndicator(String name) { return (IndicatorInfo) get(INDICATORS, name); }
  public void setIndicator(String name, IndicatorInfo i) { put(INDICATORS, name, i); }

  public List<String> getBars() { return names(BARS); }
  public BarInfo getBars(String name) { return (BarInfo) get(BARS, name); }
  public void setBars(String name, BarInfo b) { put(BARS, name, b); }

  public List<String> getShades() { return names(SHADES); }
  public ShadeInfo getShade(String name) { return (ShadeInfo) get(SHADES, name); }
  public void setShade(String name, ShadeInfo s) { put(SHADES, name, s); }

  public List<String> getGuides() { return names(GUIDES); }
  public GuideInfo getGuide(String name) { return (GuideInfo) get(GUIDES, name); }
  public void setGuide(String name, GuideInfo g) { put(GUIDES, name, g); }

  public List<String> getFonts() { return names(FONTS); }
  public FontInfo getFont(String name) { return (FontInfo) get(FONTS, name); }
  public void setFont(String name, FontInfo f) { put(FONTS, name, f); }

  public List<String> getFiles() { return names(FILES); }
  public File getFile(String name) { return (File) get(FILES, name); }
  public void setFile(String name, File f) { put(FILES, name, f); }

  public List<String> getTimeFrames() { return names(TIME_FRAMES); }
  public TimeFrame getTimeFrame(String name) { return (TimeFrame) get(TIME_FRAMES, name); }
  public void setTimeFrame(String name, TimeFrame tf) { put(TIME_FRAMES, name, tf); }

  public List<String> getExitPoints() { return names(EXITS); }
  public ExitPoint getExitPoint(String name) { return (ExitPoint) get(EXITS, name); }
  public void setExitPoint(String name, ExitPoint e) { put(EXITS, name, e); }

  /**
   * Returns the live list, so changes to it change these settings.
   */
  public List<TimeFrame> getSessions() { return sessions; }
  public void addSession(TimeFrame tf) { sessions.add(tf); }

  /** The names of the settings shown in the toolbar's editors. */
  public List<String> getTbEditorNames() { return tbEditorNames; }
  /**
   * Copies the given list, so later changes to the argument do not reach these settings, whereas
   * getTbEditorNames returns the live list.
   */
  public void setTbEditorNames(List<String> names) { tbEditorNames = new ArrayList<>(names); }

  public SettingsDescriptor getDescriptor() { return descriptor; }
  public void setDescriptor(SettingsDescriptor d) { descriptor = d; }

  public boolean isAutoEntry() { return autoEntry; }
  public void setAutoEntry(boolean b) { autoEntry = b; }
  public boolean isEnterOnActivate() { return enterOnActivate; }
  public void setEnterOnActivate(boolean b) { enterOnActivate = b; }
  public boolean isCloseOnDeactivate() { return closeOnDeactivate; }
  public void setCloseOnDeactivate(boolean b) { closeOnDeactivate = b; }
  public boolean isEnterOnSessionStart() { return enterOnSessionStart; }
  public void setEnterOnSessionStart(boolean b) { enterOnSessionStart = b; }
  public boolean isCloseOnSessionEnd() { return closeOnSessionEnd; }
  public void setCloseOnSessionEnd(boolean b) { closeOnSessionEnd = b; }
  public boolean isTriggerOTH() { return triggerOTH; }
  public void setTriggerOTH(boolean b) { triggerOTH = b; }
  public boolean isBarUpdates() { return barUpdates; }
  public void setBarUpdates(boolean b) { barUpdates = b; }
  public void setUseAccountPosition(boolean b) { useAccountPosition = b; }
  public TimeZone getTimeZone() { return timeZone; }
  public void setTimeZone(TimeZone tz) { timeZone = tz; }
  public TIF getTimeInForce() { return timeInForce; }
  public void setTimeInForce(TIF tif) { timeInForce = tif; }
  public int getTradeLots() { return tradeLots; }
  public void setTradeLots(int lots) { tradeLots = lots; }
  public PositionType getPositionType() { return positionType; }
  public void setPositionType(PositionType p) { positionType = p; }

  /** Marks the settings as changed as a whole (after a load). */
  public void notifyUpdated() { updates++; }

  @Override
  public Settings clone()
  {
    try
    {
      // super.clone copies every field, including descriptor, timeZone and updates, by value or
      // reference. The collections are then replaced so that the copy can be changed on its own.
      Settings s = (Settings) super.clone();
      s.groups = new LinkedHashMap<>();
      // Each group map is copied, but the values in it, such as PathInfo or File objects, are
      // shared with the original.
      for (Map.Entry<String, Map<String, Object>> e : groups.entrySet()) s.groups.put(e.getKey(), new LinkedHashMap<>(e.getValue()));
      s.sessions = new ArrayList<>(sessions);
      s.tbEditorNames = new ArrayList<>(tbEditorNames);
      return s;
    }
    catch (CloneNotSupportedException ex)
    {
      throw new IllegalStateException(ex);
    }
  }

  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof Settings s)) return false;
    // Going over the names from both maps catches a group that one side lacks. group() then adds
    // it empty on that side, so a missing group equals an empty one.
    for (String g : union(groups.keySet(), s.groups.keySet())) if (!group(g).equals(s.group(g))) return false;
    // descriptor and updates are not compared.
    return sessions.equals(s.sessions) && tbEditorNames.equals(s.tbEditorNames) && autoEntry == s.autoEntry
        && enterOnActivate == s.enterOnActivate && closeOnDeactivate == s.closeOnDeactivate && enterOnSessionStart == s.enterOnSessionStart
        && closeOnSessionEnd == s.closeOnSessionEnd && triggerOTH == s.triggerOTH && barUpdates == s.barUpdates && useAccountPosition == s.useAccountPosition
        && Objects.equals(timeZone, s.timeZone) && timeInForce == s.timeInForce && tradeLots == s.tradeLots && positionType == s.positionType;
  }

  /**
   * Keeps the order of a, then appends the names found only in b.
   */
  private static List<String> union(java.util.Set<String> a, java.util.Set<String> b)
  {
    List<String> l = new ArrayList<>(a);
    for (String x : b) if (!l.contains(x)) l.add(x);
    return l;
  }

  @Override
  public int hashCode() { return Objects.hash(tradeLots, barUpdates); }
}
