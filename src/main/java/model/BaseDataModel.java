package model;

import com.melsanex.common.Util;
import com.melsanex.common.util.JsonUtil;
import com.melsanex.platform.common.ConfigSource;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.Settings;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.TimeFrame;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Figure;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;

import study.StudyDrawer;

/**
 * The model of something drawn on a chart (a drawing or a study): its keyed settings, an id, a lock
 * and a comment. It is kept as JSON: getNVPs holds pairs (ConfigSource.NVP) and, from nv and its
 * kin, JSON fragments ("name":value); toJSON joins both into one object.
 */
public class BaseDataModel extends Settings
{
  private Object rootObject;
  private Comment comment = new Comment();

  public BaseDataModel() {}

  /** The name of the kind of model, as saved with it. */
  public String getTypeName() { return "model"; }

  /** The type templates of this model are filed under. */
  public String getTemplateType() { return getTypeName(); }

  /** A text naming the model in log messages. */
  public String getDescription() { return getTypeName() + " " + getID(); }

  /** Creates the figure that draws this model, or null when it is drawn by a study drawer. */
  public Figure createFigure(DrawableArea area) { return null; }

  /** Creates the drawer of a study model; null for drawings. */
  public StudyDrawer createDrawer(DrawableArea area) { return null; }

  public Object getID() { return get("id"); }
  public void setID(Object id) { set("id", id); }

  public boolean isLocked() { return is("locked"); }
  public void setLocked(boolean b) { set("locked", b); }

  public boolean isMultiPoint() { return false; }
  public boolean isSelectable() { return true; }
  public boolean isResizable() { return false; }
  public boolean isOverlay() { return false; }
  public boolean isDrawnOnChart() { return true; }
  public boolean isExtendable() { return false; }
  public boolean isSupported() { return true; }
  public boolean isSupportsSettings() { return false; }
  public boolean isSupportsRatio() { return false; }
  public boolean isSupportsLevels() { return false; }
  public boolean showsStdDevLines() { return false; }
  public boolean showsStdDevLabels() { return false; }
  public Enums.RatioComponent getRatioComponent() { return null; }

  /** What the model hangs from (a study model's is STUDY_TYPE). */
  public Object getRootObject() { return rootObject; }
  public void setRootObject(Object rootObject) { this.rootObject = rootObject; }

  /** The comment a user attached to the model. */
  public Comment getComment() { return comment; }

  /** A text attached to a model. */
  public static class Comment
  {
    private String text;

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
  }

  @Override
  public Settings.Definition getDefinition() { return DEFINITION; }

  private static final Settings.Definition DEFINITION = new Settings.Definition()
  {
    @Override
    protected void doMapping()
    {
      map("id", (Object)null);
      map("locked", false);
      map("hidden", false);
      map("underlay", false);
    }
  };

  // --- state kept while defaults or templates are applied ------------------------------------

  /** What loading defaults must not change: the id and the root object. */
  public Object saveState() { return new Object[] { get("id"), rootObject }; }

  public void restoreState(Object state)
  {
    Object[] s = (Object[]) state;
    set("id", s[0]);
    rootObject = s[1];
  }

  // --- XML (legacy) ----------------------------------------------------------------------------

  /** Reads a legacy XML element; see readData2. */
  protected void restoreFromXml(Element e) { readData2(e); }

  /** Reads the attributes every model has: id, locked and comment. */
  protected void readData2(Element e)
  {
    String s = e.getAttribute("id");
    if (!Util.isEmpty(s)) setID(Util.isAllDigits(s) ? (Object) Util.toInt(s) : s);
    s = e.getAttribute("locked");
    if (!Util.isEmpty(s)) setLocked(Util.toBoolean(s));
    s = e.getAttribute("comment");
    if (!Util.isEmpty(s)) comment.setText(s);
  }

  // --- JSON --------------------------------------------------------------------------------------

  @Override
  public List getNVPs()
  {
    List l = super.getNVPs();
    l.add(nvp("root", rootObject instanceof String ? rootObject : null));
    l.add(nvp("comment", Util.isEmpty(comment.getText()) ? null : comment.getText()));
    return l;
  }

  @Override
  public void fromJSON(JSONObject json)
  {
    if (json == null) return;
    // Only the keys the definition maps are settings; the others (points, ratios, a study's own
    // fields) are read by the subclasses.
    JSONObject mapped = new JSONObject();
    for (String key : json.keySet()) if (isMapped(key)) mapped.put(key, json.get(key));
    super.fromJSON(mapped);
    if (json.has("root")) setRootObject(json.str("root"));
    if (json.has("comment")) comment.setText(json.str("comment"));
  }

  @Override
  public String toJSON() { return toJSONObject(getNVPs()).toString(); }

  /** The JSON object of a list of pairs and fragments; nulls are skipped. */
  public static JSONObject toJSONObject(Collection items)
  {
    JSONObject o = new JSONObject();
    for (Object item : items)
    {
      if (item instanceof ConfigSource.NVP nvp) o.put(nvp.name(), nvp.value());
      else if (item instanceof String s && !Util.isEmpty(s))
      {
        JSONObject frag = new JSONObject("{" + s + "}");
        for (String k : frag.keySet()) o.put(k, frag.get(k));
      }
    }
    return o;
  }

  @Override
  public BaseDataModel clone()
  {
    BaseDataModel copy = (BaseDataModel) super.clone();
    copy.comment = new Comment();
    copy.comment.setText(comment.getText());
    return copy;
  }

  /** A pair of the settings store's kind. */
  public ConfigSource.NVP makeNvp(String name, Object value) { return nvp(name, value); }

  /** A JSON object of pairs, to go into a list. */
  public JSONObject makeNvpList(List nvps) { return toJSONObject(nvps); }

  /** A pair whose value is a list. */
  public ConfigSource.NVP makeListNvp(String name, List list) { return nvp(name, list); }

  public ConfigSource.NVP createNVP(String name, Object value) { return nvp(name, value); }

  /**
   * A fragment "name":value, or null for a null value. In a list, text that holds a JSON object
   * (as jsonObject and toJSON give) is taken as that object.
   */
  public static String nv(String name, Object value)
  {
    if (value == null) return null;
    JSONObject o = new JSONObject();
    o.put(name, jsonValue(value));
    String s = o.toString();
    return s.substring(1, s.length() - 1);
  }

  /** As nv, leaving out a value equal to its default. */
  public static String nv(String name, Object value, Object def) { return Util.compare(value, def) ? null : nv(name, value); }

  /** A fragment of a text, left out when empty. */
  public static String nvString(String name, String value) { return Util.isEmpty(value) ? null : nv(name, value); }

  /** A fragment whose value is JSON text, put in as it is; left out when empty. */
  public static String nvText(String name, String json) { return Util.isEmpty(json) ? null : JSONObject.quote(name) + ":" + json; }

  /** The JSON object text of fragments; nulls are skipped. */
  public static String jsonObject(String... fragments) { return jsonObject(Util.list((Object[]) fragments)); }

  public static String jsonObject(List fragments) { return toJSONObject(fragments).toString(); }

  private static Object jsonValue(Object v)
  {
    if (v instanceof Collection<?> c)
    {
      JSONArray a = new JSONArray();
      for (Object x : c)
      {
        if (x instanceof String s && JsonUtil.isJson(s) && s.strip().startsWith("{")) a.put(new JSONObject(s));
        else a.put(jsonValue(x));
      }
      return a;
    }
    if (v instanceof Map<?, ?> m)
    {
      JSONObject o = new JSONObject();
      for (Map.Entry<?, ?> e : m.entrySet()) o.put(String.valueOf(e.getKey()), jsonValue(e.getValue()));
      return o;
    }
    return ConfigSource.toValue(v);
  }

  /** A bar size written by nv; null when missing or unreadable. */
  public static BarSize readBarSize(JSONObject json, String key)
  {
    String s = json == null ? null : json.str(key);
    if (Util.isEmpty(s)) return null;
    try { return ConfigSource.parseBarSize(s); }
    catch (RuntimeException ex) { return null; }
  }

  /** An instrument written by nv (its ID); null when missing or unknown. */
  public static MWInstrument readInstrument(JSONObject json, String key)
  {
    String s = json == null ? null : json.str(key);
    if (Util.isEmpty(s)) return null;
    return s.matches("-?\\d+") ? MWInstrument.get(Util.toInt(s)) : MWInstrument.getByKey(s);
  }

  /** The JSON object text of a session. */
  public static String sessionJson(TimeFrame tf)
  {
    return jsonObject(nv("enabled", tf.isEnabled(), true), nv("start", tf.getStartTime()), nv("end", tf.getEndTime()));
  }
}
