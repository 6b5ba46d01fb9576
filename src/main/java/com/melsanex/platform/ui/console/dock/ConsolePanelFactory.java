package com.melsanex.platform.ui.console.dock;

import com.melsanex.common.Util;
import com.melsanex.common.ui.dock.DockFactory;
import com.melsanex.common.util.XmlUtil;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.TableConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.scene.control.TableView;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * The factory of a console panel, with the helpers that write a panel's state as JSON text and read
 * it back: entries are joined into one object; tables are saved as their column layout.
 */
public interface ConsolePanelFactory extends DockFactory
{
  /** The entries ("key":value texts) as one JSON object; null entries are left out. */
  default String join(String[] entries)
  {
    List<String> l = new ArrayList<>();
    for (String e : entries) if (e != null) l.add(e);
    return "{" + String.join(",", l) + "}";
  }

  default String joinJson(String[] entries) { return join(entries); }

  /** A value entry: JSON object or list text goes in as it is, any other value as a JSON value. */
  default String entry(String key, Object value)
  {
    if (value == null) return null;
    String v;
    if (value instanceof String s && (s.trim().startsWith("{") || s.trim().startsWith("["))) v = s;
    else if (value instanceof String s) v = JSONObject.quote(s);
    else if (value instanceof Number || value instanceof Boolean) v = String.valueOf(value);
    else v = JSONObject.quote(String.valueOf(value));
    return JSONObject.quote(key) + ":" + v;
  }

  /** An entry holding what the object writes of itself (toJSON). */
  default String jsonEntry(String key, Object o)
  {
    if (o == null) return null;
    try
    {
      return entry(key, String.valueOf(o.getClass().getMethod("toJSON").invoke(o)));
    }
    catch (Exception e)
    {
      throw new IllegalStateException(o.getClass().getSimpleName() + " has no toJSON", e);
    }
  }

  default String instrumentEntry(String key, MWInstrument instrument) { return instrument == null ? null : entry(key, instrument.getKey()); }

  default MWInstrument readInstrument(JSONObject json, String key)
  {
    String k = json == null ? null : json.str(key);
    return Util.isEmpty(k) ? null : findInstrument(k);
  }

  default String mapToJson(Map map)
  {
    JSONObject o = new JSONObject();
    for (Object k : map.keySet()) o.put(String.valueOf(k), map.get(k));
    return o.toString();
  }

  // ---- Tables ----
  default String tableToJson(String key, TableView table) { return entry(key, TableConfig.fromTable(table).toJSON()); }

  default String saveTableConfig(String key, TableView table) { return tableToJson(key, table); }

  /** The saved layout of a table, over the default columns; null when none was saved. */
  default TableConfig tableConfigFromJson(JSONObject json, List defaults) { return json == null ? null : TableConfig.fromJSON(json, defaults); }

  default TableConfig loadTableConfigJson(JSONObject json, List defaults) { return tableConfigFromJson(json, defaults); }

  /** The layout of an older XML element: columns (id, width, visible) and sort (column, asc). */
  default TableConfig tableConfigFromXml(Element e, List defaults)
  {
    if (e == null) return null;
    JSONObject json = new JSONObject();
    List<Object> cols = new ArrayList<>();
    Element columns = XmlUtil.getChild("columns", e);
    if (columns != null)
      for (Element c : XmlUtil.getChildren("column", columns))
        cols.add(JSONObject.of("id", c.getAttribute("id"), "w", Util.toInt(c.getAttribute("width")),
            "v", Util.isEmpty(c.getAttribute("visible")) || Util.toBoolean(c.getAttribute("visible"))));
    json.put("cols", cols);
    Element sort = XmlUtil.getChild("sort", e);
    if (sort != null && Util.toBoolean(sort.getAttribute("enabled")))
    {
      json.put("sort", sort.getAttribute("column"));
      json.put("asc", Util.toBoolean(sort.getAttribute("asc")));
    }
    return TableConfig.fromJSON(json, defaults);
  }

  default TableConfig loadTableConfig(Element e, List defaults) { return tableConfigFromXml(e, defaults); }

  /** The instrument saved under the key (as MWInstrument.getKey writes it), else by its symbol. */
  default MWInstrument findInstrument(String key)
  {
    if (Util.isEmpty(key)) return null;
    MWInstrument i = MWInstrument.getByKey(key);
    if (i == null) i = MWInstrument.get(key);
    return i;
  }
}
