package com.melsanex.platform.databean;

import com.melsanex.common.Util;
import com.melsanex.platform.common.ConfigSource;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * Settings kept by key. A subclass's Definition maps each key to its default; a key never set reads
 * as its default, and the default's type tells fromJSON how to read the key. A default given as a
 * Class stands for "none, values of this type". getNVPs writes the keys that were set.
 */
public class Settings implements ConfigSource, Cloneable
{
  /** The keys of a kind of settings and their defaults. */
  public static abstract class Definition
  {
    private final Map<String, Object> defaults = new LinkedHashMap<>();
    private boolean mapped;

    protected abstract void doMapping();

    protected void map(String key, Object def) { defaults.put(key, def); }

    protected void copyFrom(Definition other)
    {
      defaults.putAll(other.getDefaults());
      suppliers.putAll(other.suppliers);
      converters.putAll(other.converters);
      oldNames.putAll(other.oldNames);
    }

    /** A key without a default, of that type. */
    protected void map(String key, Double def) { map(key, Double.class, def); }

    protected void map(String key, java.awt.Color def) { map(key, java.awt.Color.class, def); }

    /** A key of that type; a null default reads as null. */
    protected void map(String key, Class<?> type, Object def) { defaults.put(key, def == null ? type : def); }

    /** A key whose default, when none is given, is asked of the supplier each time it is read. */
    protected void map(String key, Boolean def, java.util.function.Supplier<Boolean> supplier) { mapSupplied(key, def, supplier); }

    protected <T extends ConfigSource> void map(String key, T def, java.util.function.Supplier<T> supplier) { mapSupplied(key, def, supplier); }

    private void mapSupplied(String key, Object def, java.util.function.Supplier<?> supplier)
    {
      defaults.put(key, def);
      suppliers.put(key, supplier);
    }

    /** A list key whose JSON entries are each turned into a value by the converter (entry, settings). */
    protected void map(String key, List def, java.util.function.BiFunction<Object, Settings, Object> converter)
    {
      defaults.put(key, def);
      converters.put(key, converter);
    }

    /** Values stored under the old name are read as the new one. */
    protected void mapOldNames(String newKey, String oldKey) { oldNames.put(oldKey, newKey); }

    private final Map<String, java.util.function.Supplier<?>> suppliers = new HashMap<>();
    private final Map<String, java.util.function.BiFunction<Object, Settings, Object>> converters = new HashMap<>();
    private final Map<String, String> oldNames = new HashMap<>();

    synchronized Map<String, Object> getDefaults()
    {
      if (!mapped)
      {
        mapped = true;
        doMapping();
      }
      return defaults;
    }
  }

  private static final Definition NONE = new Definition() { protected void doMapping() {} };

  protected Map<String, Object> values = new LinkedHashMap<>();

  protected Definition getDefinition() { return NONE; }

  /** The value of the key, else its default; a default that can change is copied in first. */
  public Object get(String key)
  {
    if (values.containsKey(key)) return values.get(key);
    Object def = getDefinition().getDefaults().get(key);
    java.util.function.Supplier<?> supplier = getDefinition().suppliers.get(key);
    if (supplier != null && (def == null || def instanceof Class)) return supplier.get();
    if (def instanceof Class) return null;
    if (def instanceof Settings s) def = s.clone();
    else if (def instanceof List l) def = new ArrayList<>(l);
    else if (def instanceof Map m) def = new HashMap<>(m);
    else return def;
    values.put(key, def);
    return def;
  }

  public Object get(String key, Object def)
  {
    Object v = get(key);
    return v == null ? def : v;
  }

  public boolean is(String key) { return Boolean.TRUE.equals(get(key)); }

  /** True when the key was set. */
  public boolean has(String key) { return values.containsKey(key); }

  /** Stores the value; onChange is told when the value read for the key changes. */
  public void set(String key, Object value)
  {
    Object old = get(key);
    values.put(key, value);
    if (!Objects.equals(old, value)) onChange(key, old, value);
  }

  /** Called after a key's value changed. */
  protected void onChange(String key, Object oldValue, Object newValue) {}

  public boolean getBoolean(String key) { return is(key); }

  /** Sets a flag; true when its value changed. */
  public boolean setBoolean(String key, boolean b)
  {
    boolean changed = is(key) != b;
    set(key, b);
    return changed;
  }

  /** True when the definition maps the key, under its name or an old one. */
  public boolean isMapped(String key)
  {
    return getDefinition().getDefaults().containsKey(key) || getDefinition().oldNames.containsKey(key);
  }

  /** True when the key is mapped or was set. */
  public boolean hasProperty(String key) { return values.containsKey(key) || getDefinition().getDefaults().containsKey(key); }

  @Override
  public List getNVPs()
  {
    List l = new ArrayList();
    for (Map.Entry<String, Object> e : values.entrySet()) l.add(nvp(e.getKey(), e.getValue()));
    return l;
  }

  @Override
  public void fromJSON(JSONObject json)
  {
    if (json == null) return;
    getDefinition().getDefaults();
    Map<String, String> oldNames = getDefinition().oldNames;
    for (String key : json.keySet())
    {
      String name = oldNames.get(key);
      if (name == null) fromJSON(key, json);
      else if (!json.has(name)) fromJSON(name, JSONObject.of(name, json.get(key)));
    }
  }

  /** Reads the one key, as the type of its default says. */
  public void fromJSON(String key, JSONObject json)
  {
    Object def = getDefinition().getDefaults().get(key);
    java.util.function.Supplier<?> supplier = getDefinition().suppliers.get(key);
    if (def == null && supplier != null) def = supplier.get();
    Class<?> type = def instanceof Class c ? c : def == null ? null : def.getClass();
    java.util.function.BiFunction<Object, Settings, Object> converter = getDefinition().converters.get(key);
    if (json.isNull(key)) values.remove(key);
    else if (type == null) set(key, json.get(key));
    else if (converter != null)
    {
      List l = new ArrayList();
      for (Object o : json.getList(key)) l.add(converter.apply(o, this));
      set(key, l);
    }
    else if (type == Boolean.class) set(key, json.is(key));
    else if (type == Integer.class) set(key, json.getInt(key));
    else if (type == Long.class) set(key, json.getLong(key));
    else if (type == Float.class) set(key, json.getFloat(key));
    else if (type == Double.class) set(key, json.getDouble(key));
    else if (type == String.class) set(key, json.str(key));
    else if (type == File.class) set(key, json.getFile(key));
    else if (Color.class.isAssignableFrom(type)) set(key, json.getColor(key));
    else if (Font.class.isAssignableFrom(type)) set(key, json.getFont(key));
    else if (type == Insets.class) set(key, json.getInsets(key));
    else if (type == float[].class) set(key, json.getDash(key));
    else if (TimeZone.class.isAssignableFrom(type)) set(key, TimeZone.getTimeZone(json.str(key)));
    else if (type.isEnum()) set(key, readEnum(type, json.str(key), def));
    else if (Settings.class.isAssignableFrom(type))
    {
      Settings s = def instanceof Settings d ? d.clone() : newInstance(type);
      s.fromJSON(json.obj(key));
      set(key, s);
    }
    else if (Collection.class.isAssignableFrom(type)) set(key, json.getList(key));
    else if (Map.class.isAssignableFrom(type)) set(key, json.obj(key) == null ? new HashMap<>() : new HashMap<>(json.obj(key).toMap()));
    else if (json.obj(key) != null && hasJsonConstructor(type)) set(key, newInstance(type, json.obj(key)));
    else set(key, json.get(key));
  }

  /** Reads the element's attributes, each as the type of its default says. */
  public void read(Element e)
  {
    NamedNodeMap attributes = e.getAttributes();
    for (int i = 0; i < attributes.getLength(); i++)
    {
      String key = attributes.item(i).getNodeName(), text = attributes.item(i).getNodeValue();
      Object def = getDefinition().getDefaults().get(key);
      Class<?> type = def instanceof Class c ? c : def == null ? String.class : def.getClass();
      if (type == Boolean.class) set(key, Util.toBoolean(text));
      else if (type == Integer.class) set(key, Util.toInt(text));
      else if (type == Float.class) set(key, Util.toFloat(text));
      else if (type == Double.class) set(key, Util.toDouble(text));
      else if (type == File.class) set(key, new File(text));
      else if (type.isEnum()) set(key, readEnum(type, text, def));
      else set(key, text);
    }
  }

  private static Object readEnum(Class<?> type, String name, Object def)
  {
    for (Object c : type.getEnumConstants())
      if (((Enum<?>) c).name().equals(name)) return c;
    return def instanceof Class ? null : def;
  }

  private static boolean hasJsonConstructor(Class<?> type)
  {
    try { type.getConstructor(JSONObject.class); return true; }
    catch (NoSuchMethodException ex) { return false; }
  }

  private static Object newInstance(Class<?> type, JSONObject json)
  {
    try { return type.getConstructor(JSONObject.class).newInstance(json); }
    catch (ReflectiveOperationException ex) { throw new IllegalStateException(ex); }
  }

  private static Settings newInstance(Class<?> type)
  {
    try { return (Settings) type.getDeclaredConstructor().newInstance(); }
    catch (ReflectiveOperationException ex) { throw new IllegalStateException(ex); }
  }

  /** A copy whose values can change on their own; nested settings are copied too. */
  @Override
  public Settings clone()
  {
    try
    {
      Settings s = (Settings) super.clone();
      s.values = new LinkedHashMap<>();
      for (Map.Entry<String, Object> e : values.entrySet())
      {
        Object v = e.getValue();
        if (v instanceof Settings x) v = x.clone();
        else if (v instanceof List l) v = new ArrayList<>(l);
        else if (v instanceof Map m) v = new LinkedHashMap<>(m);
        s.values.put(e.getKey(), v);
      }
      return s;
    }
    catch (CloneNotSupportedException ex)
    {
      throw new IllegalStateException(ex);
    }
  }

  /** Equal when of one class with the same values, defaults counted as set. */
  @Override
  public boolean equals(Object o)
  {
    if (o == null || o.getClass() != getClass()) return false;
    Settings s = (Settings) o;
    for (String key : keys(s)) if (!Objects.equals(get(key), s.get(key))) return false;
    return true;
  }

  private java.util.Set<String> keys(Settings s)
  {
    java.util.Set<String> keys = new java.util.HashSet<>(values.keySet());
    keys.addAll(s.values.keySet());
    keys.addAll(getDefinition().getDefaults().keySet());
    return keys;
  }

  @Override
  public int hashCode() { return getClass().hashCode(); }
}
