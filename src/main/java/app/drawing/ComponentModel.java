/*
 * Holds the settings and anchor points of a chart drawing and reads and writes them as JSON
 * name-value lists or XML. Settings live in the inherited keyed store; onChange copies most of
 * them into fields that the getters return, so every change must go through set. Anchor points are
 * kept twice, in coordMap keyed by coordinate and in coordList, and setCoordinate and
 * removeCoordinate keep the two in step. Relative points are linked to their origin only after all
 * points are loaded. readFromDefaults applies saved defaults while keeping the source id and the
 * current points.
 */
package app.drawing;

import com.melsanex.common.Util;
import com.melsanex.common.util.CoordinateMap;
import com.melsanex.common.util.ElementList;
import com.melsanex.common.util.JsonUtil;
import com.melsanex.common.util.XmlUtil;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.Enums.Align;
import com.melsanex.platform.common.Enums.Coordinate;
import com.melsanex.platform.common.Enums.Visibility;
import com.melsanex.platform.common.GlobalSettings;
import com.melsanex.platform.common.ThemeManager;
import com.melsanex.platform.databean.Defaults;
import com.melsanex.platform.databean.Settings.Definition;
import com.melsanex.platform.databean.VisibilityExpression;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarSizeType;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.HitResult;

import java.util.ArrayList;
import java.util.List;

import model.BaseDataModel;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base for drawings anchored by coordinates; its settings schema is the shared static
 * ComponentDefinition returned by getDefinition.
 */
public class ComponentModel extends BaseDataModel implements StudyContract {
  protected ComponentModel() {
  }

  public String getSrcId() {
    return (String)get("srcId");
  }

  public void setSrcId(String srcId) {
    set("srcId", srcId);
  }

  /**
   * Always false at this level, whatever the extended setting holds.
   */
  public boolean isExtendable() {
    return false;
  }

  public boolean isExtended() {
    return extended;
  }

  public void setExtended(boolean b) {
    set("extended", b);
  }

  public boolean isExtendLeft() {
    return extendLeft;
  }

  public void setExtendLeft(boolean b) {
    set("extendLeft", b);
  }

  /**
   * Reads the stored value directly, since onChange keeps no field for showMidLines.
   */
  public boolean isShowMidLines() {
    return is("showMidLines");
  }

  public void setShowMidLines(boolean b) {
    set("showMidLines", b);
  }

  public boolean isInfo() {
    return info;
  }

  public void setInfo(boolean b) {
    set("info", b);
  }

  public boolean isShowAngle() {
    return showAngle;
  }

  public void setShowAngle(boolean b) {
    set("showAngle", b);
  }

  public boolean isShowPercentMove() {
    return showPercentMove;
  }

  public void setShowPercentMove(boolean b) {
    set("showPercentMove", b);
  }

  public void setLines(int l) {
    set("lines", l);
  }

  public int getLines() {
    return lines;
  }

  public Align getAlign() {
    return align;
  }

  public void setAlign(Align align) {
    set("align", align);
  }

  @Override
  public List getVisibilityExpressions() {
    return visibilityExpressions;
  }

  @Override
  public void setVisibilityExpressions(List exps) {
    set("vexps", exps);
  }

  /**
   * Moves every anchor point vertically by dy, for example a value of 100 with dy 2.5 becomes
   * 102.5; times are left as they are.
   */
  @SuppressWarnings("unchecked")
  public void shiftCoords(double dy) {
    for(HitResult r : (List<HitResult>)getCoordinateList()) {
      r.setValue(r.getValue() + dy);
    }
  }

  /**
   * extendLeftRight is a combined property that exists only here: it reads true only when both
   * extendLeft and extended are true.
   */
  @Override
  public boolean getBoolean(String id) {
    switch(id) {
      case "extendLeftRight":
        return isExtendLeft() && isExtended();
      default: 
        return super.getBoolean(id);
    }
  }
  
  /**
   * Writing extendLeftRight sets extended and extendLeft to the same value and returns false;
   * every other id goes to the base class.
   */
  @Override
  public boolean setBoolean(String id, boolean val) {
    switch(id) {
      case "extendLeftRight":
        setExtended(val);
        setExtendLeft(val);
        return false;
      default:
        return super.setBoolean(id, val);
    }
  }
  
  /**
   * Reports the combined extendLeftRight id as a property so callers can address it like a stored
   * one.
   */
  @Override
  public boolean hasProperty(String id) {
    if(Util.in(id, "extendLeftRight")) return true;
    return super.hasProperty(id);
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public List getNVPs() {
    // Coordinates are appended after the base properties as one coords list; nothing is written
    // when the map is empty, and null points are skipped.
    List nvps = super.getNVPs();
    // Save coordinates
    if(!Util.isEmpty(coordMap)) {
      List list = Util.list();
      for(Enums.Coordinate coord : (List<Enums.Coordinate>)coordMap.keys()) {
        HitResult hit = (HitResult)coordMap.get(coord);
        if(hit == null) continue;
        // Relative points need their own name-value list plus a type tag, while absolute points
        // fit in one string such as 60000|101.5|tag, which fromJSON splits on the bar.
        if(hit.isRelative()) {
          List list2 = hit.getNVPs();
          list2.add(makeNvp("type", coord.tag));
          list.add(makeNvpList(list2));
        }
        else list.add(hit.getTime() + "|" + Util.formatDouble(hit.getValue()) + "|" + coord.tag);
      }
      nvps.add(makeListNvp("coords", list));
    }
    return nvps;
  }
  
  @Override
  @SuppressWarnings("unchecked")
  public void fromJSON(JSONObject dataMap) {
    // Older data stores visibility as a vbarsize key plus a visibility name; this turns it into at
    // most one expression and replaces whatever vexps the base load set. An unknown visibility
    // name falls back to ALL, which yields an empty list.
    super.fromJSON(dataMap);
    if (dataMap.has("vbarsize")) {
      List<VisibilityExpression> vexps = new ArrayList<>();
      Visibility v = Visibility.ALL;
      try { v = Visibility.valueOf(dataMap.str("visibility")); }
      catch (Exception e) {}

      BarSize vBS = readBarSize(dataMap, "vbarsize");
      if (v != Visibility.ALL && vBS != null) {
        vexps.add(new VisibilityExpression(v, vBS, readBarSize(dataMap, "vbarsize2")));
      }
      setVisibilityExpressions(vexps);
    }
    
    // Load Coordinates
    if(!dataMap.has("coords")) return;
    List list = dataMap.getList("coords");
    for(Object obj : list) {
      if(obj instanceof JSONObject) {  // new form supports relative points
        JSONObject jo = (JSONObject)obj; 
        setCoordinate(Enums.Coordinate.resolveFromTag(jo.str("type")), new HitResult(jo));
        continue;
      }
      
      // Strings that do not split into exactly three parts are skipped; 60000|101.5|tag gives time
      // 60000 and value 101.5 under the coordinate whose tag is the third part.
      List parts = Util.tokenize(Util.toString(obj), '|');
      if(Util.isEmpty(parts) || parts.size() != 3) continue;
      setCoordinate(Enums.Coordinate.resolveFromTag((String)parts.get(2)), new HitResult(Util.toLong((String)parts.get(0)), Util.toDouble((String)parts.get(1))));
    }
    // Origins are linked only after every point is loaded, so a point may name an origin listed
    // after it. A point whose origin resolves to itself is made absolute instead, as it cannot be
    // relative to itself.
    for(HitResult r : (List<HitResult>)getCoordinateList()) {
      if(r != null && r.isRelative()) {
        HitResult v = getCoordinate(r.getOrigin());
        if(v != r) r.setRelativeTo(v);
        else {
          Util.log.warning("ComponentModel::fromJSON() origin for relative coordinate is the same as the coordinate: " + dataMap);
          r.setRelative(false);
        }
      } 
    }
  }

  /**
   * Loads the default values for the given source from the defaults file. The coordinates of this component are kept.
   * @param src source of the defaults. It is set first so that it is kept even if loading the defaults fails.
   * @param graph graph that supplies the current bar size for the visibility settings, may be null
   **/
  public final void readFromDefaults(String src, Graph graph) {
    // Important: do this first in case read fails
    setSrcId(src);
    // An empty or missing default leaves the model unchanged apart from the source id.
    String data = Defaults.get(src);
    if(Util.isEmpty(data)) return;
    try {
      // The defaults text is parsed as JSON when it looks like JSON, else as XML; a parse or load
      // failure is logged with the raw text and not rethrown.
      if(JsonUtil.isJson(data)) loadFromJSON(new JSONObject(data), graph);
      else loadFromXml(XmlUtil.parse(data).getDocumentElement());
    }
    catch(Exception e) {
      Util.log.warning("ComponentModel::readFromDefaults() from defaults: " + e.getMessage());
      Util.log.warning(data);
    }
  }

  public void loadFromJSON(JSONObject desc, Graph graph) {
    // The source id and a copy of the coordinate map are captured before parsing and put back
    // afterwards, so applying defaults never moves the drawing or changes where its defaults come
    // from; the result is always unlocked.
    Object state = saveState();
    String srcId = getSrcId();
    CoordinateMap coordMap = this.coordMap.copy();
    fromJSON(desc);
    restoreState(state);
    setSrcId(srcId);
    set("locked", false);
    // With a graph, the first true flag of visibleCurrentBSOnly, visibleGTECurrentBS and
    // visibleLTECurrentBS, checked in that order, replaces the visibility expressions with a
    // single one against the graph's current bar size.
    if(graph != null) {
      if(is("visibleCurrentBSOnly")) setVisibilityExpressions(Util.list(new VisibilityExpression(Enums.Visibility.EQUALS, graph.getCurrentBarSize(), null)));
      else if(is("visibleGTECurrentBS")) setVisibilityExpressions(Util.list(new VisibilityExpression(Enums.Visibility.GTE, graph.getCurrentBarSize(), null)));
      else if(is("visibleLTECurrentBS")) setVisibilityExpressions(Util.list(new VisibilityExpression(Enums.Visibility.LTE, graph.getCurrentBarSize(), null)));
    }
    // The list is rebuilt from the restored map so the two coordinate stores agree again.
    this.coordMap = coordMap;
    this.coordList.setAll(coordMap.values());
  }

  /**
   * Same as loadFromJSON but for XML defaults, without the bar-size visibility step.
   */
  public void loadFromXml(Element xml) {
    Object state = saveState();
    String srcId = getSrcId();
    CoordinateMap coordMap = this.coordMap.copy();
    restoreFromXml(xml);
    restoreState(state);
    setSrcId(srcId);
    set("locked", false);
    this.coordMap = coordMap;
    this.coordList.setAll(coordMap.values());
  }
  
  @Override
  public ComponentModel clone() {
    // The clone gets its own map copy and a list built from that copy, so adding or removing
    // points on one model leaves the other's stores unchanged.
    ComponentModel copy = (ComponentModel)super.clone();
    copy.coordMap = coordMap.copy();
    copy.coordList = new ElementList(copy.coordMap.values());
    return copy;
  }

  @Override
  public boolean equals(Object obj) {
    // Equal only when the base properties match and the coordinate maps compare equal; coordList
    // is not compared.
    if(!super.equals(obj)) return false;
    if(!(obj instanceof ComponentModel)) return false;
    ComponentModel c2 = (ComponentModel)obj;
    if(!Util.compare(coordMap, c2.coordMap)) return false;
    return true;
  }
  
  public HitResult getCoordinate(Enums.Coordinate coord) {
    return (HitResult)coordMap.peek(coord);
  }

  public void setCoordinate(Enums.Coordinate coord, HitResult point) {
    // A null point removes the coordinate. Replacing a point drops the old one from coordList
    // first, so the list holds one point per coordinate.
    if(point == null) removeCoordinate(coord);
    else {
      HitResult old = (HitResult)coordMap.put(coord, point);
      if(old != null) coordList.remove(old);
      coordList.add(point);
    }
  }

  public void removeCoordinate(Enums.Coordinate coord) {
    HitResult old = (HitResult)coordMap.remove(coord);
    if(old != null) coordList.remove(old);
  }
  
  @SuppressWarnings("unchecked")
  public List getCoordinateKeys() {
    return coordMap.keys();
  }

  @SuppressWarnings("unchecked")
  public List getCoordinateList() {
    return coordList.getAll();
  }

  @SuppressWarnings("unchecked")
  public long getMinTime() {
    // Earliest time among the points, or Long.MAX_VALUE when there are none; times 1000 and 3000
    // give 1000.
    long min = Long.MAX_VALUE;
    for(HitResult hit : (List<HitResult>)getCoordinateList()) {
      if(hit == null) continue;
      long tm = hit.getTime();
      if(tm < min) min = tm;
    }
    return min;
  }

  @SuppressWarnings("unchecked")
  public long getMaxTime() {
    // An extended drawing reports Long.MAX_VALUE so it counts as reaching past every time; with no
    // points the result is Long.MIN_VALUE.
    if(isExtended()) return Long.MAX_VALUE;
    long max = Long.MIN_VALUE;
    for(HitResult hit : (List<HitResult>)getCoordinateList()) {
      if(hit == null) continue;
      long tm = hit.getTime();
      if(tm > max) max = tm;
    }
    return max;
  }
  
  @Override
  @SuppressWarnings("unchecked")
  protected void restoreFromXml(Element parent) {
    // Reads the older XML form. extended, extendLeft and showAngle are set from their attributes
    // every time, while the other settings change only when their attribute is present;
    // showMidLines comes from the attribute named showMidLine.
    super.restoreFromXml(parent);
    
    String val = parent.getAttribute("srcId");
    if(!Util.isEmpty(val)) set("srcId", val);
    
    setExtended(Util.toBoolean(parent.getAttribute("extended")));
    setExtendLeft(Util.toBoolean(parent.getAttribute("extendLeft")));
    
    val = parent.getAttribute("info");
    if(!Util.isEmpty(val)) setInfo(Util.toBoolean(val));

    val = parent.getAttribute("showMidLine");
    if(!Util.isEmpty(val)) setShowMidLines(Util.toBoolean(val));
    
    setShowAngle(Util.toBoolean(parent.getAttribute("showAngle")));
    
    val = parent.getAttribute("showPercentMove");
    if(!Util.isEmpty(val)) setShowPercentMove(Util.toBoolean(val));
    
    val = parent.getAttribute("lines");
    if(!Util.isEmpty(val)) setLines(Util.toInt(val));
    
    // Visibility is rebuilt from legacy attributes: a barSizeType attribute is read by
    // ThemeManager, otherwise visibleBarSize codes the kind, and with no visibleBarSize a
    // visibleInterval alone gives a linear bar size of that length.
    List<VisibilityExpression> exps = new ArrayList<>();
    BarSize vbs = null;
    Visibility vis = Visibility.ALL;
    val = parent.getAttribute("visibility");
    if(!Util.isEmpty(val)) vis = Visibility.valueOf(val);
    if(!Util.isEmpty(parent.getAttribute("barSizeType"))) {
      vbs = ThemeManager.readBarSize(parent);
    }
    else {
      val = parent.getAttribute("visibleBarSize");
      if(Util.isEmpty(val)) {
        val = parent.getAttribute("visibleInterval");
        if(!Util.isEmpty(val)) vbs = BarSize.getBarSize(BarSizeType.LINEAR, Util.toInt(val));
      }
      else {
        int size = Util.toInt(val);
        int interval = 0;
        val = parent.getAttribute("visibleInterval");
        if(!Util.isEmpty(val)) interval = Util.toInt(val);
        // 0 is tick, -1 bid/ask with size 1, -2 constant volume, -3 range and -4 renko, each sized
        // by visibleInterval, which is 0 when missing; any other value is a linear size. For
        // example visibleBarSize -3 with visibleInterval 10 gives a range bar size of 10.
        switch(size) {
          case 0: vbs = BarSize.getBarSize(BarSizeType.TICK, interval); break;
          case -1: vbs = BarSize.getBarSize(BarSizeType.BID_ASK, 1); break;
          case -2: vbs = BarSize.getBarSize(BarSizeType.CONSTANT_VOLUME, interval); break;
          case -3: vbs = BarSize.getBarSize(BarSizeType.RANGE, interval); break;
          case -4: vbs = BarSize.getBarSize(BarSizeType.RENKO, interval); break;
          default: vbs = BarSize.getBarSize(BarSizeType.LINEAR, size);
        }
      }
    }
    // An expression is added only with both a bar size and a visibility other than ALL; otherwise
    // the list is emptied.
    if(vbs != null && vis != Visibility.ALL) exps.add(new VisibilityExpression(vis, vbs, null));
    setVisibilityExpressions(exps);

    val = parent.getAttribute("align");
    // An align name that is not an Align constant is ignored and the previous value kept.
    if(!Util.isEmpty(val)) {
      try { set("align", Align.valueOf(val)); }
      catch(Exception e) {}
    }
    
    // Each child element whose tag names a coordinate becomes a point; other children are skipped.
    NodeList list = parent.getChildNodes();
    for(int i = 0; i < list.getLength(); i++) {
      Node node = list.item(i);
      if(node instanceof Element) {
        Element child = (Element)node;
        Coordinate coord = Coordinate.resolveFromTag(child.getTagName());
        if(coord == null) continue;
        val = child.getAttribute("relative");
        if(Util.isEmpty(val) || !Util.toBoolean(val)) {
          long time = 0;
          // Seconds become milliseconds: time 60 gives 60000; a missing time gives 0.
          val = child.getAttribute("time"); // in seconds
          if(!Util.isEmpty(val)) time = Util.toLong(val) * 1000;
          setCoordinate(coord, new HitResult(time, Util.toDouble(child.getAttribute("value"))));
        }
        else {
          // A relative point stores only its dx and dy offsets and the name of its origin
          // coordinate.
          HitResult r = new HitResult();
          r.setRelative(true);
          r.setDx(Util.toDouble(child.getAttribute("dx")));
          r.setDy(Util.toDouble(child.getAttribute("dy")));
          r.setOrigin(Coordinate.valueOf(child.getAttribute("origin")));
          setCoordinate(coord, r);
        }
      }
    }
    
    // Linking waits until every child is read so an origin may appear after the point that uses
    // it.
    for(HitResult r : (List<HitResult>)getCoordinateList()) {
      if(r.isRelative()) {
        r.setRelativeTo(getCoordinate(r.getOrigin()));
      }
    }
  }

  @Override
  protected void onChange(String id, Object oldVal, Object newVal) {
    super.onChange(id, oldVal, newVal);
    switch(id) {
      case "showAngle": showAngle = is(id); break;
      case "extended": extended = is(id); break;
      case "extendLeft": extendLeft = is(id); break;
      case "info": info = is(id); break;
      case "vexps": visibilityExpressions = (List)get(id); break;
      case "align": align = (Align)get(id); break;
      case "lines": lines = (Integer)get(id, 0); break;
      case "showPercentMove": showPercentMove = is(id); break;
    }
  }
  
  /**
   * Keyed point store; coordList below must always hold the same points, which setCoordinate and
   * removeCoordinate maintain.
   */
  private CoordinateMap coordMap = new CoordinateMap();
  protected ElementList coordList = new ElementList();
  /**
   * info starts from the global chart setting, matching the definition's fallback.
   */
  private boolean showAngle = false, info = GlobalSettings.getChartSettings().is("info"), extended = false, extendLeft = false, showPercentMove = false;
  private Align align = null;
  private int lines = 2;
  private List visibilityExpressions = new ArrayList();

  @Override
  public Definition getDefinition() {
    return definition;
  }

  /**
   * One definition shared by all instances.
   */
  private static Definition definition = new ComponentDefinition();
}
