package org.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The project's own stand-in for org.json's JSONArray, with the project's extra members (asObjList,
 * asArrayList). Parsing and writing are done by Gson (see JSONObject); values are stored in the
 * same plain forms as JSONObject's.
 */
public class JSONArray {
  private final List<Object> list = new ArrayList<>();

  public JSONArray() {}

  /** Parses JSON text whose top level is an array. */
  public JSONArray(String text) {
    JsonElement e = JsonParser.parseString(text);
    if (!e.isJsonArray()) throw new IllegalArgumentException("Not a JSON array: " + text);
    list.addAll(((JSONArray)JSONObject.fromGson(e)).list);
  }

  public JSONArray(Collection<?> values) {
    for (Object v : values) put(v);
  }

  /** An array holding the one object. */
  public JSONArray(JSONObject value) {
    put(value);
  }

  List<Object> values() { return list; }

  public int length() { return list.size(); }

  public Object get(int i) { return list.get(i); }

  public JSONArray put(Object value) {
    list.add(JSONObject.wrap(value));
    return this;
  }

  /** The object at i, or null when the value there is not an object. */
  public JSONObject getJSONObject(int i) {
    return list.get(i) instanceof JSONObject o ? o : null;
  }

  public String getString(int i) {
    Object v = list.get(i);
    return v == null ? null : v.toString();
  }

  public int getInt(int i) {
    Number n = JSONObject.number(list.get(i));
    return n == null ? 0 : n.intValue();
  }

  public long getLong(int i) {
    Number n = JSONObject.number(list.get(i));
    return n == null ? 0 : n.longValue();
  }

  public float getFloat(int i) {
    Number n = JSONObject.number(list.get(i));
    return n == null ? 0 : n.floatValue();
  }

  /** The objects in this array (a new list). */
  public List<JSONObject> asObjList() {
    List<JSONObject> out = new ArrayList<>();
    for (Object v : list) if (v instanceof JSONObject o) out.add(o);
    return out;
  }

  /** The arrays in this array (a new list). */
  public List<JSONArray> asArrayList() {
    List<JSONArray> out = new ArrayList<>();
    for (Object v : list) if (v instanceof JSONArray a) out.add(a);
    return out;
  }

  /** A copy as plain lists and maps. */
  List<Object> toList() {
    List<Object> out = new ArrayList<>();
    for (Object v : list) out.add(JSONObject.plain(v));
    return out;
  }

  /** Compact JSON text. */
  @Override public String toString() { return JSONObject.write(this); }
}
