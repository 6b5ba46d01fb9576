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

    protected void copyFrom(Definition other) { defaults.putAll(other.getDefaults()); }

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

  public void set(String key, Object value) { values.put(key, value); }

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
    for (String key : json.keySet()) fromJSON(key, json);
  }

  /** Reads the one key, as the type of its default says. */
  public void fromJSON(String key, JSONObject json)
  {
    Object def = getDefinition().getDefaults().get(key);
    Class<?> type = def instanceof Class c ? c : def == null ? null : def.getClass();
    if (json.isNull(key)) values.remove(key);
    else if (type == null) values.put(key, json.get(key));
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
    else values.put(key, json.get(key));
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
        s.values.put(e.getKey(), e.getValue() instanceof Settings v ? v.clone() : e.getValue());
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
