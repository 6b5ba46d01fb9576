package app.trading;

import com.melsanex.platform.databean.Settings;
import com.melsanex.platform.ui.table.ColumnValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The settings of a trading panel (order book, DOM): kept by key, written as a versioned map, with
 * the panel's shown columns under "columns". Listeners hear of changes through notifyUpdated.
 */
public abstract class TradingPanelSettings extends Settings
{
  private static final int VERSION = 1;

  private transient List<Runnable> listeners = new ArrayList<>();

  /** The settings as a map of plain values, with the version that marks the current form. */
  public Map<String, Object> toJson()
  {
    Map<String, Object> map = new LinkedHashMap<>(new JSONObject(toJSON()).toMap());
    map.put("version", VERSION);
    return map;
  }

  public String toJsonStr() { return new JSONObject(toJSON()).put("version", VERSION).toString(); }

  /** Reads settings written by toJson; keys not given keep their values. */
  public void fromJson(Map<String, Object> map)
  {
    JSONObject json = new JSONObject();
    for (Map.Entry<String, Object> e : map.entrySet()) if (!e.getKey().equals("version")) json.put(e.getKey(), e.getValue());
    fromJSON(json);
  }

  @Override
  public List getNVPs()
  {
    List l = new ArrayList();
    for (Map.Entry<String, Object> e : values.entrySet()) {
      Object v = e.getValue();
      if (e.getKey().equals("columns")) v = new ArrayList<>(getColumnValues()).stream().map(Object::toString).toList();
      l.add(nvp(e.getKey(), v));
    }
    return l;
  }

  @Override
  public TradingPanelSettings clone()
  {
    TradingPanelSettings s = (TradingPanelSettings)super.clone();
    s.listeners = new ArrayList<>();
    if (values.containsKey("columns")) s.values.put("columns", new ArrayList<>(getColumnValues()));
    return s;
  }

  public void addListener(Runnable listener) { if (!listeners.contains(listener)) listeners.add(listener); }

  public void removeListener(Runnable listener) { listeners.remove(listener); }

  public void notifyUpdated() { for (Runnable l : new ArrayList<>(listeners)) l.run(); }

  public Enum getEnum(String key) { return (Enum)get(key); }

  public double getDouble(String key, double def)
  {
    Object v = get(key);
    return v instanceof Number n ? n.doubleValue() : def;
  }

  protected int getInt(String key) { return ((Number)get(key)).intValue(); }

  /** The text setting, in the theme's text colour when it names none. */
  protected static prefs.ExtendedInfo themed(prefs.ExtendedInfo e)
  {
    if (e.getTextColor() != null) return e;
    return new prefs.ExtendedInfo(e.isEnabled(), e.getFont(), com.melsanex.common.ui.UIUtil.darkTheme ? java.awt.Color.WHITE : java.awt.Color.BLACK);
  }

  /** The shown columns in their order, with their widths. */
  public List<ColumnValue> getColumnValues()
  {
    List list = (List)get("columns");
    for (int i = 0; i < list.size(); i++)
      if (!(list.get(i) instanceof ColumnValue)) list.set(i, ColumnValue.parse(list.get(i).toString()));
    return list;
  }
}
