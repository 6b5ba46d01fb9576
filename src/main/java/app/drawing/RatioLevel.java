/*
 * Holds one ratio level of a drawing: its ratio, enabled and useDefaults flags, outline, line
 * style and label font info, kept as keyed settings with defaults from a shared
 * RatioLevelDefinition. Levels are built from a number, a line style or JSON, or loaded by readXml
 * from attributes and child elements. The ratio is mirrored in a plain field that setRatio and
 * onChange keep current and that matchesRatio and the comparisons read, so levels sort by
 * ascending ratio.
 */
package app.drawing;

import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.common.util.XmlUtil;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.databean.Settings;
import com.melsanex.platform.databean.Settings.Definition;
import com.melsanex.platform.sdk.common.FontInfo;

import java.awt.Color;

import org.json.JSONObject;
import org.w3c.dom.Element;

import styles.RatioLineStyle;

public class RatioLevel extends Settings implements Comparable {
  private static Definition definition = new RatioLevelDefinition();
  /**
   * Cached copy of the ratio setting used for comparison; it stays 0.0 until a ratio is set.
   */
  private double ratio;

  public RatioLevel() {
  }

  public RatioLevel(RatioLineStyle style) {
    if (style != null) {
      set("line", style.copy());
    }
  }

  public RatioLevel(JSONObject json) {
    fromJSON(json);
  }

  public RatioLevel(double r) {
    setRatio(r);
  }

  /**
   * Keeps the font from the current fi setting but replaces its text and background colours and
   * turns it on, then clears useDefaults.
   */
  public RatioLevel(double r, Color c, Color bg) {
    setRatio(r);
    FontInfo fi = getFontInfo();
    set("fi", new FontInfo(fi.getFont(), c, bg, true));
    setUseDefaults(false);
  }

  public boolean matchesRatio(double val) {
    // Both sides pass through Util.roundDouble with 6 before the exact ==, so values that round
    // alike match.
    return Util.roundDouble(val, 6) == Util.roundDouble(ratio, 6);
  }

  public boolean isEnabled() {
    return is("enabled");
  }

  public void setEnabled(boolean f) {
    set("enabled", f);
  }

  public boolean isUseDefaults() {
    return is("useDefaults");
  }

  public void setUseDefaults(boolean f) {
    set("useDefaults", f);
  }

  public double getRatio() {
    return (Double)get("ratio", Double.valueOf(0.0));
  }

  public void setRatio(double r) {
    set("ratio", r);
    ratio = r;
  }

  public RatioLineStyle getLine() {
    return (RatioLineStyle)get("line");
  }

  public FontInfo getFontInfo() {
    return (FontInfo)get("fi");
  }

  public Enums.OutlineStyle getOutline() {
    return (Enums.OutlineStyle)get("outline");
  }

  public void setOutline(Enums.OutlineStyle os) {
    set("outline", os);
  }

  @Override
  public void fromJSON(JSONObject jo) {
    super.fromJSON(jo);
    FontInfo fi = getFontInfo();
    if (jo.has("font")) {
      // FontInfo is replaced rather than changed: each step rebuilds it with one part from JSON
      // and the enabled flag forced true, in the order font, fillColor, textColor.
      fi = new FontInfo(jo.getFont("font"), fi.getColor(), fi.getBgColor(), true);
    }
    if (jo.has("fillColor")) {
      fi = new FontInfo(fi.getFont(), fi.getColor(), jo.getColor("fillColor"), true);
    }
    if (jo.has("textColor")) {
      fi = new FontInfo(fi.getFont(), jo.getColor("textColor"), fi.getBgColor(), true);
    }
    set("fi", fi);
  }

  public void readXml(Element node) {
    String value = node.getAttribute("value");
    if (!Util.isEmpty(value))
      setRatio(Util.toDouble(value));
    String enabled = node.getAttribute("enabled");
    if (!Util.isEmpty(enabled))
      setEnabled(Util.toBoolean(enabled));
    String useDefs = node.getAttribute("useDefaults");
    if (!Util.isEmpty(useDefs))
      setUseDefaults(Util.toBoolean(useDefs));
    String defaultLine = node.getAttribute("defaultLine");
    // Dereferences getLine(), which the definition's default line style fills; defaultLine is
    // inverted, so true marks the line as not custom.
    if (!Util.isEmpty(defaultLine))
      getLine().setCustom(!Util.toBoolean(defaultLine));
    // Enum.valueOf throws for an empty or unknown name, and the catch then leaves the outline
    // unchanged.
    try { set("outline", Enums.OutlineStyle.valueOf(node.getAttribute("outline"))); }catch (Exception ex) {}
    String lw = node.getAttribute("lineWidth");
    if (!Util.isEmpty(lw))
      getLine().setWidth(Util.toFloat(lw));
    String ls = node.getAttribute("lineStyle");
    if (!Util.isEmpty(ls))
      getLine().setDash(Util.readDash(ls));
    Element lc = XmlUtil.getChildElement("lineColor", node);
    if (lc != null)
      getLine().setColor(Util.readColor(lc));
    FontInfo fi = getFontInfo();
    String defFont = node.getAttribute("defaultFont");
    // defaultFont true turns the font info off, and the later child elements keep whatever enabled
    // flag results here.
    if (!Util.isEmpty(defFont))
      fi = new FontInfo(fi.getFont(), fi.getColor(), fi.getBgColor(), !Util.toBoolean(defFont));
    Element el = XmlUtil.getChildElement("fillColor", node);
    if (el != null)
      fi = new FontInfo(fi.getFont(), fi.getColor(), Util.readColor(el), fi.isEnabled());
    el = XmlUtil.getChildElement("textColor", node);
    if (el != null)
      fi = new FontInfo(fi.getFont(), Util.readColor(el), fi.getBgColor(), fi.isEnabled());
    el = XmlUtil.getChildElement("font", node);
    if (el != null)
      fi = new FontInfo(UIUtil.readFont(el), fi.getColor(), fi.getBgColor(), fi.isEnabled());
    set("fi", fi);
  }

  @Override
  public RatioLevel clone() {
    try {
      return (RatioLevel)super.clone();
    }
    catch (Exception ex) {
    }
    return null;
  }

  @Override
  public int compareTo(Object obj) {
    return compareToRatio((RatioLevel)obj);
  }

  /**
   * Orders by the cached field: with this at 0.5 and the other at 0.618 the result is -1, and a
   * null argument ranks below this level.
   */
  public int compareToRatio(RatioLevel oc) {
    if (oc == null)
      return 1;
    if (oc.ratio == this.ratio)
      return 0;
    return oc.ratio > this.ratio ? -1 : 1;
  }

  @Override
  protected void onChange(String key, Object old, Object newVal) {
    // Resyncs the cached field whenever the ratio key changes, including changes that do not go
    // through setRatio.
    if (Util.compare(key, "ratio")) {
      ratio = (Double)get("ratio", Double.valueOf(0.0));
    }
  }

  @Override
  protected Definition getDefinition() {
    return definition;
  }

}
