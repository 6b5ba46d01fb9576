/*
 * Holds the display options for one chart label (position, prefix text, border, fill, text colour,
 * font and period) and saves them in two formats. getNVPs writes name/value pairs that fromJSON
 * reads back, and loadFromXml reads an XML element. Several getters resolve a null field at call
 * time, so colours and font follow the label type, the buy/sell colour setting and the application
 * default font until they are set explicitly. The border stroke is built when first needed and
 * cached until the width or dash style changes.
 */
package app.drawing;

import com.melsanex.common.ColorPalette;
import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.common.util.JsonUtil;
import com.melsanex.common.util.NVPProvider;
import com.melsanex.common.util.XmlUtil;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.GlobalSettings;
import com.melsanex.platform.common.themes.Colors;

import java.awt.Color;
import java.awt.Font;
import java.util.List;

import org.json.JSONObject;

import defaults.AppDefaults;

public class ChartLabelSettings implements JsonUtil, NVPProvider {
  
  private Enums.ChartLabel type;
  private Enums.Location location=Enums.Location.TOP_LEFT;
  private String prefix="";
  /**
   * A null colour means none was chosen; getBorderColor and getFillColor then derive one from the
   * label type on every call.
   */
  private Color borderColor=null, fillColor=null;
  private boolean fill=false;
  private Color textColor=null;
  /**
   * When true, getNVPs does not write textColor, and fromJSON sets this back to true whenever no
   * textColor key is present.
   */
  private boolean useDefaultTextColor=true;
  /**
   * Null stands for the application default font, which getFont returns in its place.
   */
  private Font font=null;
  private boolean useDefaultFont=true;
  private Enums.OutlineStyle outline=Enums.OutlineStyle.NONE;
  /**
   * Dash pattern for the border; together with borderWidth it is the input to the cached stroke.
   */
  private float[] borderStyle=null;
  private float borderWidth=1;
  private String accountId=null;
  private int period=14;

  /**
   * Cache for getStroke; the border width and style setters clear it so the next call rebuilds it.
   */
  private java.awt.BasicStroke stroke;
  
  public ChartLabelSettings(org.w3c.dom.Element xml) throws com.melsanex.common.MWException {
    loadFromXml(xml);
  }

  public ChartLabelSettings(org.json.JSONObject json) { fromJSON(json); }
  
  /**
   * Starts from the type's own prefix and the field defaults, then adjusts per type. PNL and
   * POSITION move to the bottom left and BAR_COUNT_DOWN moves to the top right. Both button types
   * get white text and border, a rounded outline and fill turned on. Any other type keeps the
   * top-left location.
   */
  public ChartLabelSettings(Enums.ChartLabel type) {
    this.type=type;
    textColor=null;
    prefix=type.getPrefix();
    switch(type) {
    case PNL:
    case POSITION:
      location=Enums.Location.BOTTOM_LEFT;
      break;
    case BUY_BUTTON:
      textColor=ColorPalette.WHITE;
      borderColor=ColorPalette.WHITE;
      outline=Enums.OutlineStyle.ROUNDED;
      fill=true;
      useDefaultTextColor=false;
      break;
    case SELL_BUTTON:
      textColor=ColorPalette.WHITE;
      borderColor=ColorPalette.WHITE;
      fill=true;
      useDefaultTextColor=false;
      outline=Enums.OutlineStyle.ROUNDED;
      break;
    case BAR_COUNT_DOWN:
      location=Enums.Location.TOP_RIGHT;      
    }
  }

  public Enums.ChartLabel getType() { return type; }
  public void setType(Enums.ChartLabel type) { this.type=type; }
  
  public Enums.Location getLocation() { return location; }
  public void setLocation(Enums.Location location) { this.location=location; }

  public String getPrefix() { return prefix; }
  public void setPrefix(String prefix) { this.prefix=prefix; }

  public int getPeriod() { return period; }
  public void setPeriod(int period) { this.period=period; }
  
  public String getAccountId() { return accountId; }
  public void setAccountId(String accountId) { this.accountId=accountId; }

  public java.awt.Color getBorderColor() { 
    if (borderColor!=null) return borderColor;
    // Falls back by type: buy labels use the green or blue buy colour depending on
    // GlobalSettings.isBuySellGreen at the moment of the call, sell labels use the sell action
    // colour, and all other types use black. For example, an unset BUY_BUTTON border changes
    // colour as soon as that global setting changes.
    switch (type) {
    case BUY_BUTTON:
    case ROLL_BUY:
      return GlobalSettings.isBuySellGreen() ? Colors.getBuyBtnGreen() : Colors.getBuyBtnBlue();
    case SELL_BUTTON:
    case ROLL_SELL:
      return Colors.getSellAction();
    default:
      return ColorPalette.BLACK;
    }
  }
  public void setBorderColor(java.awt.Color borderColor) { this.borderColor=borderColor; }

  public java.awt.Color getFillColor() { 
    if (fillColor!=null) return fillColor;
    // Same type-based fallback as getBorderColor.
    switch (type) {
    case BUY_BUTTON:
    case ROLL_BUY:
      return GlobalSettings.isBuySellGreen() ? Colors.getBuyBtnGreen() : Colors.getBuyBtnBlue();
    case SELL_BUTTON:
    case ROLL_SELL:
      return Colors.getSellAction();
    default:
      return ColorPalette.BLACK;
    }
  }
  public void setFillColor(java.awt.Color fillColor) { this.fillColor=fillColor; }

  public boolean isFill() { return fill; }
  public void setFill(boolean fill) { this.fill=fill; }
  
  public java.awt.Color getTextColor() { return textColor; }
  public void setTextColor(java.awt.Color textColor) { this.textColor=textColor; }
  
  public boolean isUseDefaultTextColor() { return useDefaultTextColor; }
  public void setUseDefaultTextColor(boolean useDefaultTextColor) { this.useDefaultTextColor=useDefaultTextColor; }

  public java.awt.Font getFont() { if (font==null) return AppDefaults.getDefaultFont(); return font; }
  /**
   * A font equal to the default is stored as null, so the label keeps following the application
   * default if that default later changes, and equals treats it like a label that never had a font
   * set.
   */
  public void setFont(java.awt.Font font) { if (Util.compare(font, AppDefaults.getDefaultFont())) font=null; this.font=font; }
  
  public boolean isUseDefaultFont() { return useDefaultFont; }
  public void setUseDefaultFont(boolean useDefaultFont) { this.useDefaultFont=useDefaultFont; }
  
  public Enums.OutlineStyle getOutline() { return outline; }
  public void setOutline(Enums.OutlineStyle outline) { this.outline=outline; }
  
  public float[] getBorderStyle() { return borderStyle; }
  public void setBorderStyle(float[] borderStyle) { this.borderStyle=borderStyle; stroke=null; }
  
  public float getBorderWidth() { return borderWidth; }
  public void setBorderWidth(float borderWidth) { this.borderWidth=borderWidth; stroke=null; }

  /**
   * Built from width and dash style on first use and reused afterwards; only setBorderWidth and
   * setBorderStyle drop the cached copy.
   */
  public java.awt.BasicStroke getStroke() { 
    if (stroke!=null) return stroke; 
    stroke=UIUtil.createStroke(getBorderWidth(), getBorderStyle());
    return stroke;
  }
  
  @Override
  public List getNVPs() {
    // The third argument of nvp mirrors the fallback that fromJSON applies for the same key, e.g.
    // period 14, borderWidth 1 and the type's own prefix.
    List list=Util.list(nvp("type", type), strNvp("accountId", accountId), nvp("prefix", prefix, type.getPrefix()), nvp("period", period, 14),
        nvp("loc", location, Enums.Location.TOP_LEFT), nvp("outline", outline, Enums.OutlineStyle.NONE),
        nvp("borderWidth", borderWidth, 1f), nvp("borderStyle", borderStyle), nvp("borderColor", borderColor), 
        nvp("fill", fill, false), nvp("fillColor", fillColor));
    // Text colour and font are written only when the user overrode the default; fromJSON uses
    // their absence to set both use-default flags back to true.
    if (!useDefaultTextColor) list.add(nvp("textColor", textColor));
    if (!useDefaultFont) list.add(nvp("font", font));
    // An empty prefix would otherwise read back as the type's default prefix, because fromJSON
    // falls back to type.getPrefix(); the pe flag tells fromJSON to clear it again.
    if (Util.isEmpty(prefix)) list.add(flagNvp("pe", true));
    return list;
  }
  
  @Override
  public void fromJSON(JSONObject json) {
    try {
      // When the type key is missing or unknown, an object that already has a type keeps it; only
      // an object with no type yet fails, with the original error attached.
      type=Enums.ChartLabel.valueOf(json.str("type"));
    } catch (Exception e) {          // invalid type
      if (type==null) throw new IllegalArgumentException("Invalid Chart Label Type: "+json.str("type"), e);
    }
    accountId=json.str("accountId");    
    // Needs a non-null type, which the block above guarantees.
    prefix=json.str("prefix", type.getPrefix());
    if (json.is("pe", false)) prefix="";
    period=json.getInt("period", 14);
    try {
      // Unknown or missing location and outline values leave the current field values in place.
      location=Enums.Location.valueOf(json.str("loc"));
    } catch (Exception e) {}        // invalid loc
    try {
      outline=Enums.OutlineStyle.valueOf(json.str("outline"));
    } catch (Exception e) {}        // invalid outline style
    borderWidth=json.getFloat("borderWidth", 1);
    borderStyle=json.getDash("borderStyle");
    borderColor=json.getColor("borderColor");
    fill=json.is("fill", false);
    fillColor=json.getColor("fillColor");
    useDefaultTextColor=!json.has("textColor");
    textColor=json.getColor("textColor");
    useDefaultFont=!json.has("font");
    font=json.getFont("font");
  }

  /**
   * Only the type attribute is required, and an invalid one raises MWException. Most other
   * attributes change a field only when non-empty, while prefix is assigned directly and the three
   * colours and the font are read from child elements.
   */
  private void loadFromXml(org.w3c.dom.Element xml) throws com.melsanex.common.MWException {
    String s=xml.getAttribute("type");
    try {
      type=Enums.ChartLabel.valueOf(s);
    } catch (Exception e) {
      throw new com.melsanex.common.MWException("Invalid Chart Label Type: "+s);
    }
    
    s=xml.getAttribute("location");
    try {
      location=Enums.Location.valueOf(s);
    } catch (Exception e) {}    // invalid chart label location
    
    s=xml.getAttribute("accountID");
    if (!Util.isEmpty(s)) accountId=s;   // account id
    
    prefix=xml.getAttribute("labelPrefix");   // label prefix
    
    s=xml.getAttribute("fillEnabled");  //fill enabled?
    if (!Util.isEmpty(s)) fill=Util.toBoolean(s);

    s=xml.getAttribute("defaultTextColor");  // use default text color
    if (!Util.isEmpty(s)) useDefaultTextColor=Util.toBoolean(s);
    
    s=xml.getAttribute("defaultFont"); // use default font?
    if (!Util.isEmpty(s)) useDefaultFont=Util.toBoolean(s);
    
    s=xml.getAttribute("outline");      // outline?
    if (!Util.isEmpty(s)) {
      try {
        outline=Enums.OutlineStyle.valueOf(s);
      } catch (Exception e) {}     // invalid outline style
    }
    
    s=xml.getAttribute("borderWidth");  // border width
    if (!Util.isEmpty(s)) borderWidth=Util.toFloat(s);
    
    s=xml.getAttribute("borderStyle");  // border style
    if (!Util.isEmpty(s)) borderStyle=Util.readDash(s);
    
    s=xml.getAttribute("period");   // period
    if (!Util.isEmpty(s)) period=Util.toInt(s);
    
    borderColor=Util.readColor(XmlUtil.getChild("borderColor", xml));
    fillColor=Util.readColor(XmlUtil.getChild("fillColor", xml));
    textColor=Util.readColor(XmlUtil.getChild("textColor", xml));
    font=UIUtil.readFont(XmlUtil.getChild("font", xml));
  }
  
  public ChartLabelSettings copy() { 
    try {
      return (ChartLabelSettings)super.clone(); 
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }
  
  @Override
  public boolean equals(Object o) { 
    // Compares every saved setting; the cached stroke is left out because it is derived from
    // borderWidth and borderStyle. An object of another class fails the cast and yields false.
    if (o==null) return false;
    if (o==this) return true;
    try {
      ChartLabelSettings t=(ChartLabelSettings)o;
      return type==t.type &&
          location==t.location &&
          Util.compare(accountId, t.accountId) &&
          Util.compare(prefix, t.prefix) &&
          borderWidth==t.borderWidth &&
          outline==t.outline &&          
          fill==t.fill &&          
          useDefaultTextColor==t.useDefaultTextColor && useDefaultFont==t.useDefaultFont &&
          period==t.period &&
          Util.compare(borderColor, t.borderColor) && 
          Util.compare(fillColor, t.fillColor) &&
          Util.compare(textColor, t.textColor) &&
          Util.compare(font, t.font) &&
          Util.compare(borderStyle, t.borderStyle);
    } catch (Exception e) { return false; }
  }

  /**
   * Shows only the label type name.
   */
  @Override
  public String toString() { return type.toString(); }
  @Override
  public Object clone() { return copy(); }
  
}
