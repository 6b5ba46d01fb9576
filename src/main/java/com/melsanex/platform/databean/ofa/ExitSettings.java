/*
 * Keeps the exit settings of an order-flow trade as typed values under string keys in the Settings
 * base class, with one getter and one setter per key and a static DEFINITION of defaults. The keys
 * form four groups, cluster, poc, value and vwap. Each group has an enabled flag and buy, sell and
 * neutral colours. Two area percentages and a ColorLogic choice complete the set.
 */
package com.melsanex.platform.databean.ofa;

import com.melsanex.platform.databean.Settings;

import com.melsanex.platform.sdk.common.ColorInfo;

import java.awt.Color;
import java.awt.Font;

import org.json.JSONObject;

/** Settings of the exit of an order-flow trade, kept by key. */
public class ExitSettings extends Settings
{
  public ExitSettings() {}

  /**
   * DEFINITION is static, so it is ready before fromJSON runs in this constructor.
   */
  public ExitSettings(JSONObject json) { fromJSON(json); }

  /**
   * The double accessors box to Double and cast back, so the stored value must be a Double; an
   * Integer under this key would throw ClassCastException.
   */
  public double getClusterAreaPercent() { return (Double) get("clusterAreaPercent"); }
  public void setClusterAreaPercent(double v) { set("clusterAreaPercent", v); }
  public Color getClusterBuyColor() { return (Color) get("clusterBuyColor"); }
  public void setClusterBuyColor(Color v) { set("clusterBuyColor", v); }
  public boolean isClusterEnabled() { return (Boolean) get("clusterEnabled"); }
  public void setClusterEnabled(boolean v) { set("clusterEnabled", v); }
  public Color getClusterNeutralColor() { return (Color) get("clusterNeutralColor"); }
  public void setClusterNeutralColor(Color v) { set("clusterNeutralColor", v); }
  public Color getClusterSellColor() { return (Color) get("clusterSellColor"); }
  public void setClusterSellColor(Color v) { set("clusterSellColor", v); }
  /**
   * The OFAEnums.ColorLogic constant is stored itself and cast back unchanged.
   */
  public OFAEnums.ColorLogic getColorLogic() { return (OFAEnums.ColorLogic) get("colorLogic"); }
  public void setColorLogic(OFAEnums.ColorLogic v) { set("colorLogic", v); }
  public Color getPocBuyColor() { return (Color) get("pocBuyColor"); }
  public void setPocBuyColor(Color v) { set("pocBuyColor", v); }
  public boolean isPocEnabled() { return (Boolean) get("pocEnabled"); }
  public void setPocEnabled(boolean v) { set("pocEnabled", v); }
  public Color getPocNeutralColor() { return (Color) get("pocNeutralColor"); }
  public void setPocNeutralColor(Color v) { set("pocNeutralColor", v); }
  public Color getPocSellColor() { return (Color) get("pocSellColor"); }
  public void setPocSellColor(Color v) { set("pocSellColor", v); }
  public double getValueAreaPercent() { return (Double) get("valueAreaPercent"); }
  public void setValueAreaPercent(double v) { set("valueAreaPercent", v); }
  public Color getValueBuyColor() { return (Color) get("valueBuyColor"); }
  public void setValueBuyColor(Color v) { set("valueBuyColor", v); }
  public boolean isValueEnabled() { return (Boolean) get("valueEnabled"); }
  public void setValueEnabled(boolean v) { set("valueEnabled", v); }
  public Color getValueNeutralColor() { return (Color) get("valueNeutralColor"); }
  public void setValueNeutralColor(Color v) { set("valueNeutralColor", v); }
  public Color getValueSellColor() { return (Color) get("valueSellColor"); }
  public void setValueSellColor(Color v) { set("valueSellColor", v); }
  public Color getVwapBuyColor() { return (Color) get("vwapBuyColor"); }
  public void setVwapBuyColor(Color v) { set("vwapBuyColor", v); }
  public boolean isVwapEnabled() { return (Boolean) get("vwapEnabled"); }
  public void setVwapEnabled(boolean v) { set("vwapEnabled", v); }
  public Color getVwapNeutralColor() { return (Color) get("vwapNeutralColor"); }
  public void setVwapNeutralColor(Color v) { set("vwapNeutralColor", v); }
  public Color getVwapSellColor() { return (Color) get("vwapSellColor"); }
  public void setVwapSellColor(Color v) { set("vwapSellColor", v); }

  /**
   * All instances share the one static DEFINITION.
   */
  @Override
  protected Definition getDefinition() { return DEFINITION; }

  private static final Definition DEFINITION = new Definition()
  {
    @Override
    protected void doMapping()
    {
      // The d suffix makes the default a Double; a plain 30 would box to Integer, and
      // getClusterAreaPercent's cast would then fail.
      map("clusterAreaPercent", 30d);
      // Each group's buy, sell and neutral defaults use the same three colours: RGB 0,153,51, RGB
      // 204,0,0 and Color.GRAY.
      map("clusterBuyColor", new Color(0, 153, 51));
      map("clusterEnabled", false);
      map("clusterNeutralColor", Color.GRAY);
      map("clusterSellColor", new Color(204, 0, 0));
      map("colorLogic", OFAEnums.ColorLogic.DELTA);
      map("pocBuyColor", new Color(0, 153, 51));
      // Of the four groups, poc and value are switched on by default, while cluster and vwap are
      // off.
      map("pocEnabled", true);
      map("pocNeutralColor", Color.GRAY);
      map("pocSellColor", new Color(204, 0, 0));
      // Written as 70d for the same Double cast that clusterAreaPercent needs.
      map("valueAreaPercent", 70d);
      map("valueBuyColor", new Color(0, 153, 51));
      map("valueEnabled", true);
      map("valueNeutralColor", Color.GRAY);
      map("valueSellColor", new Color(204, 0, 0));
      map("vwapBuyColor", new Color(0, 153, 51));
      map("vwapEnabled", false);
      map("vwapNeutralColor", Color.GRAY);
      map("vwapSellColor", new Color(204, 0, 0));
    }
  };
}
