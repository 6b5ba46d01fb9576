package org.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonWriter;
import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javafx.geometry.Dimension2D;

/**
 * The project's own stand-in for org.json's JSONObject, with the project's extra members (str, is,
 * obj, getObjList, getColor, getFont, ...). Parsing and writing are done by Gson. Values are kept
 * as String, Number, Boolean, JSONObject, JSONArray or null; put stores any other object as given.
 * put turns colours, fonts, dashes, insets, sizes, files, enums, maps, collections and arrays into
 * the plain forms that the typed getters read back: a colour is "#rrggbb" (or "#rrggbbaa" when not
 * opaque), a font {"name","style","size"}, a dash an array of numbers, insets
 * {"top","left","bottom","right"}, a Dimension2D {"width","height"}, a file its path, an enum its
 * name. A missing key reads as null, 0, false or an empty list.
 */
public class JSONObject {
  private final Map<String, Object> map = new LinkedHashMap<>();

  public JSONObject() {}

  /** Parses JSON text whose top level is an object. */
  public JSONObject(String text) {
    JsonElement e = JsonParser.parseString(text);
    if (!e.isJsonObject()) throw new IllegalArgumentException("Not a JSON object: " + text);
    for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet())
      map.put(en.getKey(), fromGson(en.getValue()));
  }

  /** An object holding the given key/value pairs in order. */
  public static JSONObject of(Object... keysAndValues) {
    JSONObject o = new JSONObject();
    for (int i = 0; i + 1 < keysAndValues.length; i += 2)
      o.put((String)keysAndValues[i], keysAndValues[i + 1]);
    return o;
  }

  /** The text as a quoted JSON string. */
  public static String quote(String text) {
    return write(text);
  }

  // --- keys -------------------------------------------------------------------------------------

  /** True when any of the keys is present. */
  public boolean has(String... keys) {
    for (String k : keys) if (map.containsKey(k)) return true;
    return false;
  }

  /** The first of the keys that is present, or null. */
  public String key(String... keys) {
    for (String k : keys) if (map.containsKey(k)) return k;
    return null;
  }

  public boolean isNull(String key) { return map.get(key) == null; }

  public boolean isEmpty() { return map.isEmpty(); }

  public Set<String> keySet() { return map.keySet(); }

  public Object get(String key) { return map.get(key); }

  /** Stores the value (in the plain form described above); a null value removes the key. */
  public JSONObject put(String key, Object value) {
    if (value == null) map.remove(key);
    else map.put(key, wrap(value));
    return this;
  }

  // --- plain values -----------------------------------------------------------------------------

  /** The value as text (numbers and booleans as written), or null. */
  public String str(String key) { return str(key, null); }

  public String str(String key, String def) {
    Object v = map.get(key);
    return v == null ? def : v.toString();
  }

  public boolean is(String key) { return is(key, false); }

  public boolean is(String key, boolean def) {
    Boolean b = getBoolean(key);
    return b == null ? def : b;
  }

  /** The value as a Boolean ("true"/"false" text included), or null when missing. */
  public Boolean getBoolean(String key) {
    Object v = map.get(key);
    if (v instanceof Boolean b) return b;
    if (v instanceof String s && !s.isBlank()) return Boolean.parseBoolean(s.trim());
    return null;
  }

  /** True when the text value equals one of the given values. */
  public boolean in(String key, String... values) {
    String s = str(key);
    for (String v : values) if (v.equals(s)) return true;
    return false;
  }

  /** As in, ignoring case. */
  public boolean ini(String key, String... values) {
    String s = str(key);
    for (String v : values) if (v.equalsIgnoreCase(s)) return true;
    return false;
  }

  public int getInt(String key) { return getInt(key, 0); }

  public int getInt(String key, int def) {
    Number n = number(map.get(key));
    return n == null ? def : n.intValue();
  }

  public Integer getInteger(String key) {
    Number n = number(map.get(key));
    return n == null ? null : n.intValue();
  }

  public long getLong(String key) { return getLong(key, 0); }

  public long getLong(String key, long def) {
    Number n = number(map.get(key));
    return n == null ? def : n.longValue();
  }

  public float getFloat(String key) { return getFloat(key, 0); }

  public float getFloat(String key, float def) {
    Number n = number(map.get(key));
    return n == null ? def : n.floatValue();
  }

  public double getDouble(String key) { return getDouble(key, 0); }

  public double getDouble(String key, double def) {
    Number n = number(map.get(key));
    return n == null ? def : n.doubleValue();
  }

  public Double getDoubleObj(String key) {
    Number n = number(map.get(key));
    return n == null ? null : n.doubleValue();
  }

  // --- nested values ----------------------------------------------------------------------------

  /** The object under the key, or null. */
  public JSONObject obj(String key) {
    return map.get(key) instanceof JSONObject o ? o : null;
  }

  /** The array under the key, or null. */
  public JSONArray getJSONArray(String key) {
    return map.get(key) instanceof JSONArray a ? a : null;
  }

  /** The array's values (a new list, empty when missing). */
  public List<Object> getList(String key) {
    JSONArray a = getJSONArray(key);
    return a == null ? new ArrayList<>() : new ArrayList<>(a.values());
  }

  /** The array's objects (a new list, empty when missing). */
  public List<JSONObject> getObjList(String key) {
    JSONArray a = getJSONArray(key);
    return a == null ? new ArrayList<>() : a.asObjList();
  }

  /** The array's values as text (a new list, empty when missing). */
  public List<String> getStringList(String key) {
    List<String> out = new ArrayList<>();
    for (Object v : getList(key)) out.add(v == null ? null : v.toString());
    return out;
  }

  /** An array of arrays of text, or null. */
  public String[][] getStringArray2(String key) {
    JSONArray a = getJSONArray(key);
    if (a == null) return null;
    String[][] out = new String[a.length()][];
    for (int i = 0; i < out.length; i++) {
      List<Object> row = a.get(i) instanceof JSONArray r ? r.values() : List.of();
      out[i] = new String[row.size()];
      for (int j = 0; j < row.size(); j++) out[i][j] = row.get(j) == null ? null : row.get(j).toString();
    }
    return out;
  }

  public File getFile(String key) {
    String s = str(key);
    return s == null || s.isEmpty() ? null : new File(s);
  }

  public Color getColor(String key) {
    int[] c = rgba(str(key));
    return c == null ? null : new Color(c[0], c[1], c[2], c[3]);
  }

  /** The array's colours as JavaFX colours (a new list, empty when missing). */
  public List<javafx.scene.paint.Color> getFXColors(String key) {
    List<javafx.scene.paint.Color> out = new ArrayList<>();
    for (Object v : getList(key)) {
      int[] c = rgba(v == null ? null : v.toString());
      if (c != null) out.add(javafx.scene.paint.Color.rgb(c[0], c[1], c[2], c[3] / 255.0));
    }
    return out;
  }

  public Font getFont(String key) {
    JSONObject o = obj(key);
    if (o == null || !o.has("name")) return null;
    return new Font(o.str("name"), o.getInt("style"), 1).deriveFont(o.getFloat("size", 12));
  }

  /** A dash pattern, or null. */
  public float[] getDash(String key) {
    JSONArray a = getJSONArray(key);
    if (a == null) return null;
    float[] out = new float[a.length()];
    for (int i = 0; i < out.length; i++) out[i] = a.getFloat(i);
    return out;
  }

  public Insets getInsets(String key) {
    JSONObject o = obj(key);
    return o == null ? null : new Insets(o.getInt("top"), o.getInt("left"), o.getInt("bottom"), o.getInt("right"));
  }

  public Dimension2D getDimension2D(String key) {
    JSONObject o = obj(key);
    return o == null ? null : new Dimension2D(o.getDouble("width"), o.getDouble("height"));
  }

  /** A copy as plain maps and lists. */
  public Map<String, Object> toMap() {
    Map<String, Object> out = new LinkedHashMap<>();
    for (Map.Entry<String, Object> e : map.entrySet()) out.put(e.getKey(), plain(e.getValue()));
    return out;
  }

  /** Compact JSON text. */
  @Override public String toString() { return write(this); }

  // --- helpers shared with JSONArray --------------------------------------------------------------

  static Object plain(Object v) {
    if (v instanceof JSONObject o) return o.toMap();
    if (v instanceof JSONArray a) return a.toList();
    return v;
  }

  /** The stored form of a value given to put. */
  static Object wrap(Object v) {
    if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean
        || v instanceof JSONObject || v instanceof JSONArray) return v;
    if (v instanceof Character || v instanceof File || v instanceof Enum<?>)
      return v instanceof Enum<?> e ? e.name() : v.toString();
    if (v instanceof Color c) return hex(c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha());
    if (v instanceof javafx.scene.paint.Color c)
      return hex((int)Math.round(c.getRed() * 255), (int)Math.round(c.getGreen() * 255),
          (int)Math.round(c.getBlue() * 255), (int)Math.round(c.getOpacity() * 255));
    if (v instanceof Font f) return of("name", f.getName(), "style", f.getStyle(), "size", f.getSize2D());
    if (v instanceof Insets i) return of("top", i.top, "left", i.left, "bottom", i.bottom, "right", i.right);
    if (v instanceof Dimension2D d) return of("width", d.getWidth(), "height", d.getHeight());
    if (v instanceof Map<?, ?> m) {
      JSONObject o = new JSONObject();
      for (Map.Entry<?, ?> e : m.entrySet()) o.put(String.valueOf(e.getKey()), e.getValue());
      return o;
    }
    if (v instanceof Collection<?> c) return new JSONArray(c);
    if (v.getClass().isArray()) {
      JSONArray a = new JSONArray();
      for (int i = 0; i < Array.getLength(v); i++) a.put(Array.get(v, i));
      return a;
    }
    return v;
  }

  private static String hex(int r, int g, int b, int a) {
    return a == 255 ? String.format("#%02x%02x%02x", r, g, b) : String.format("#%02x%02x%02x%02x", r, g, b, a);
  }

  /** r, g, b, a of "#rrggbb" or "#rrggbbaa", or null. */
  private static int[] rgba(String s) {
    if (s == null || !s.startsWith("#") || (s.length() != 7 && s.length() != 9)) return null;
    long v = Long.parseLong(s.substring(1), 16);
    if (s.length() == 7) v = (v << 8) | 0xff;
    return new int[] { (int)(v >> 24) & 0xff, (int)(v >> 16) & 0xff, (int)(v >> 8) & 0xff, (int)v & 0xff };
  }

  /** A number, or a numeric text; null when missing, null or empty text. */
  static Number number(Object v) {
    if (v instanceof Number n) return n;
    if (!(v instanceof String s) || s.isBlank()) return null;
    try { return new BigDecimal(s.trim()); }
    catch (NumberFormatException ex) { return Double.valueOf(s.trim()); } // NaN, Infinity
  }

  static Object fromGson(JsonElement e) {
    if (e == null || e.isJsonNull()) return null;
    if (e.isJsonObject()) {
      JSONObject o = new JSONObject();
      for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet())
        o.map.put(en.getKey(), fromGson(en.getValue()));
      return o;
    }
    if (e.isJsonArray()) {
      JSONArray a = new JSONArray();
      for (JsonElement x : e.getAsJsonArray()) a.values().add(fromGson(x));
      return a;
    }
    var p = e.getAsJsonPrimitive();
    if (p.isBoolean()) return p.getAsBoolean();
    if (p.isString()) return p.getAsString();
    String s = p.getAsNumber().toString();
    if (s.matches("-?\\d+")) {
      BigDecimal d = new BigDecimal(s);
      if (d.compareTo(BigDecimal.valueOf(Integer.MIN_VALUE)) >= 0 && d.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) <= 0)
        return d.intValue();
      if (d.compareTo(BigDecimal.valueOf(Long.MIN_VALUE)) >= 0 && d.compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) <= 0)
        return d.longValue();
      return d;
    }
    return Double.parseDouble(s);
  }

  static String write(Object v) {
    StringWriter sw = new StringWriter();
    try (JsonWriter w = new JsonWriter(sw)) {
      w.setStrictness(Strictness.LENIENT);
      write(w, v);
    }
    catch (IOException ex) {
      throw new IllegalStateException(ex);
    }
    return sw.toString();
  }

  private static void write(JsonWriter w, Object v) throws IOException {
    if (v == null) w.nullValue();
    else if (v instanceof JSONObject o) {
      w.beginObject();
      for (Map.Entry<String, Object> e : o.map.entrySet()) {
        w.name(e.getKey());
        write(w, e.getValue());
      }
      w.endObject();
    }
    else if (v instanceof JSONArray a) {
      w.beginArray();
      for (Object x : a.values()) write(w, x);
      w.endArray();
    }
    else if (v instanceof Boolean b) w.value(b);
    else if (v instanceof Number n) w.value(n);
    else w.value(v.toString());
  }
}
