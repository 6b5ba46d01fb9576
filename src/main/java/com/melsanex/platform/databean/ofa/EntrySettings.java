/*
 * Keeps the entry settings of an order-flow trade as typed values under string keys in the
 * Settings base class. Each getter reads the value stored under its key and casts it, and each
 * setter stores under the same key. The static DEFINITION gives a default for every key the
 * accessors use, and getDefinition ties each instance to those defaults. A key string must be
 * spelled the same in its getter, its setter, doMapping and any stored JSON, or the value is not
 * found.
 */
package com.melsanex.platform.databean.ofa;

import com.melsanex.platform.databean.Settings;

import com.melsanex.platform.sdk.common.ColorInfo;

import java.awt.Color;
import java.awt.Font;

import org.json.JSONObject;

/** Settings of the entry of an order-flow trade, kept by key. */
public class EntrySettings extends Settings
{
  public EntrySettings() {}

  /**
   * DEFINITION is static, so it is already built when fromJSON runs in this constructor, even for
   * the first instance ever created.
   */
  public EntrySettings(JSONObject json) { fromJSON(json); }

  /**
   * The getter casts to java.awt.Color, so whatever is stored under activeFillColor, whether a
   * default or read from JSON, must be of that type or the call throws ClassCastException; every
   * getter here follows the same rule with its own type.
   */
  public Color getActiveFillColor() { return (Color) get("activeFillColor"); }
  public void setActiveFillColor(Color v) { set("activeFillColor", v); }
  public Color getBestBidColor() { return (Color) get("bestBidColor"); }
  public void setBestBidColor(Color v) { set("bestBidColor", v); }
  public Color getBestOfferColor() { return (Color) get("bestOfferColor"); }
  public void setBestOfferColor(Color v) { set("bestOfferColor", v); }
  public Font getBidAlertFont() { return (Font) get("bidAlertFont"); }
  public void setBidAlertFont(Font v) { set("bidAlertFont", v); }
  public Color getBidAlertFontColor() { return (Color) get("bidAlertFontColor"); }
  public void setBidAlertFontColor(Color v) { set("bidAlertFontColor", v); }
  /**
   * Boolean getters unbox the stored Boolean, so a key holding null would throw
   * NullPointerException here rather than return false; doMapping maps a non-null default for each
   * boolean key.
   */
  public boolean isBidAlertFontEnabled() { return (Boolean) get("bidAlertFontEnabled"); }
  public void setBidAlertFontEnabled(boolean v) { set("bidAlertFontEnabled", v); }
  public Color getBidPrintAlertColor() { return (Color) get("bidPrintAlertColor"); }
  public void setBidPrintAlertColor(Color v) { set("bidPrintAlertColor", v); }
  public boolean isBidPrintAlertEnabled() { return (Boolean) get("bidPrintAlertEnabled"); }
  public void setBidPrintAlertEnabled(boolean v) { set("bidPrintAlertEnabled", v); }
  /**
   * The int setter boxes to Integer and the getter casts back to Integer, so the default for this
   * key must be mapped as an int literal such as 3, never as a long or a double.
   */
  public int getBidPrintAlertSize() { return (Integer) get("bidPrintAlertSize"); }
  public void setBidPrintAlertSize(int v) { set("bidPrintAlertSize", v); }
  public Color getDownFillColor() { return (Color) get("downFillColor"); }
  public void setDownFillColor(Color v) { set("downFillColor", v); }
  /**
   * Outline and wick circles hold a ColorInfo, a colour plus its own enabled flag, where the fill
   * keys hold a bare Color.
   */
  public ColorInfo getDownOutlineCircle() { return (ColorInfo) get("downOutlineCircle"); }
  public void setDownOutlineCircle(ColorInfo v) { set("downOutlineCircle", v); }
  public ColorInfo getDownWickCircle() { return (ColorInfo) get("downWickCircle"); }
  public void setDownWickCircle(ColorInfo v) { set("downWickCircle", v); }
  public boolean isFillGradient() { return (Boolean) get("fillGradient"); }
  public void setFillGradient(boolean v) { set("fillGradient", v); }
  public boolean isHideFillOfaMode() { return (Boolean) get("hideFillOfaMode"); }
  public void setHideFillOfaMode(boolean v) { set("hideFillOfaMode", v); }
  public boolean isHighlightBestBid() { return (Boolean) get("highlightBestBid"); }
  public void setHighlightBestBid(boolean v) { set("highlightBestBid", v); }
  public boolean isHighlightBestOffer() { return (Boolean) get("highlightBestOffer"); }
  public void setHighlightBestOffer(boolean v) { set("highlightBestOffer", v); }
  public boolean isHighlightLastTrade() { return (Boolean) get("highlightLastTrade"); }
  public void setHighlightLastTrade(boolean v) { set("highlightLastTrade", v); }
  public Color getLastTradeColor() { return (Color) get("lastTradeColor"); }
  public void setLastTradeColor(Color v) { set("lastTradeColor", v); }
  public Color getNeutralFillColor() { return (Color) get("neutralFillColor"); }
  public void setNeutralFillColor(Color v) { set("neutralFillColor", v); }
  public ColorInfo getNeutralOutlineCircle() { return (ColorInfo) get("neutralOutlineCircle"); }
  public void setNeutralOutlineCircle(ColorInfo v) { set("neutralOutlineCircle", v); }
  public ColorInfo getNeutralWickCircle() { return (ColorInfo) get("neutralWickCircle"); }
  public void setNeutralWickCircle(ColorInfo v) { set("neutralWickCircle", v); }
  public Font getOfferAlertFont() { return (Font) get("offerAlertFont"); }
  public void setOfferAlertFont(Font v) { set("offerAlertFont", v); }
  public Color getOfferAlertFontColor() { return (Color) get("offerAlertFontColor"); }
  public void setOfferAlertFontColor(Color v) { set("offerAlertFontColor", v); }
  public boolean isOfferAlertFontEnabled() { return (Boolean) get("offerAlertFontEnabled"); }
  public void setOfferAlertFontEnabled(boolean v) { set("offerAlertFontEnabled", v); }
  public Color getOfferPrintAlertColor() { return (Color) get("offerPrintAlertColor"); }
  public void setOfferPrintAlertColor(Color v) { set("offerPrintAlertColor", v); }
  public boolean isOfferPrintAlertEnabled() { return (Boolean) get("offerPrintAlertEnabled"); }
  public void setOfferPrintAlertEnabled(boolean v) { set("offerPrintAlertEnabled", v); }
  public int getOfferPrintAlertSize() { return (Integer) get("offerPrintAlertSize"); }
  public void setOfferPrintAlertSize(int v) { set("offerPrintAlertSize", v); }
  public Font getPrintFont() { return (Font) get("printFont"); }
  public void setPrintFont(Font v) { set("printFont", v); }
  public Color getPrintFontColor() { return (Color) get("printFontColor"); }
  public void setPrintFontColor(Color v) { set("printFontColor", v); }
  public boolean isShowZeroValues() { return (Boolean) get("showZeroValues"); }
  public void setShowZeroValues(boolean v) { set("showZeroValues", v); }
  public boolean isSynthFilterEnabled() { return (Boolean) get("synthFilterEnabled"); }
  public void setSynthFilterEnabled(boolean v) { set("synthFilterEnabled", v); }
  /**
   * Pairs with synthFilterEnabled; by default the filter is off and the volume is 0.
   */
  public int getSynthFilterVolume() { return (Integer) get("synthFilterVolume"); }
  public void setSynthFilterVolume(int v) { set("synthFilterVolume", v); }
  public Color getUpFillColor() { return (Color) get("upFillColor"); }
  public void setUpFillColor(Color v) { set("upFillColor", v); }
  public ColorInfo getUpOutlineCircle() { return (ColorInfo) get("upOutlineCircle"); }
  public void setUpOutlineCircle(ColorInfo v) { set("upOutlineCircle", v); }
  public ColorInfo getUpWickCircle() { return (ColorInfo) get("upWickCircle"); }
  public void setUpWickCircle(ColorInfo v) { set("upWickCircle", v); }

  /**
   * Returns the one shared DEFINITION, so every EntrySettings instance starts from the same
   * defaults.
   */
  @Override
  protected Definition getDefinition() { return DEFINITION; }

  /**
   * Built once when the class is initialised; the anonymous subclass only overrides doMapping to
   * declare the keys and their defaults.
   */
  private static final Definition DEFINITION = new Definition()
  {
    @Override
    protected void doMapping()
    {
      // Each map call pairs a key with its default, and the runtime type of that default is the
      // type the matching getter casts to, so renaming or retyping a key here means changing its
      // getter and setter too.
      map("activeFillColor", new Color(255, 200, 0));
      map("bestBidColor", new Color(0, 90, 200));
      map("bestOfferColor", new Color(204, 0, 0));
      map("bidAlertFont", new Font(Font.SANS_SERIF, Font.BOLD, 11));
      // The bid alert font colour and the bid print alert colour use the same RGB value as
      // bestBidColor; the offer alert keys likewise repeat the RGB value of bestOfferColor.
      map("bidAlertFontColor", new Color(0, 90, 200));
      map("bidAlertFontEnabled", true);
      map("bidPrintAlertColor", new Color(0, 90, 200));
      map("bidPrintAlertEnabled", false);
      map("bidPrintAlertSize", 3);
      map("downFillColor", new Color(204, 0, 0));
      // The down circles default to enabled ColorInfo objects with the same RGB value as
      // downFillColor; the neutral and up circles follow the same pattern with their own fill
      // colours.
      map("downOutlineCircle", new ColorInfo(true, new Color(204, 0, 0)));
      map("downWickCircle", new ColorInfo(true, new Color(204, 0, 0)));
      map("fillGradient", false);
      map("hideFillOfaMode", false);
      map("highlightBestBid", false);
      map("highlightBestOffer", false);
      map("highlightLastTrade", false);
      map("lastTradeColor", new Color(255, 200, 0));
      map("neutralFillColor", Color.GRAY);
      map("neutralOutlineCircle", new ColorInfo(true, Color.GRAY));
      map("neutralWickCircle", new ColorInfo(true, Color.GRAY));
      map("offerAlertFont", new Font(Font.SANS_SERIF, Font.BOLD, 11));
      map("offerAlertFontColor", new Color(204, 0, 0));
      map("offerAlertFontEnabled", true);
      map("offerPrintAlertColor", new Color(204, 0, 0));
      map("offerPrintAlertEnabled", false);
      map("offerPrintAlertSize", 3);
      map("printFont", new Font(Font.SANS_SERIF, Font.PLAIN, 10));
      map("printFontColor", Color.BLACK);
      map("showZeroValues", false);
      map("synthFilterEnabled", false);
      // The default must stay an int literal so that getSynthFilterVolume's cast to Integer holds.
      map("synthFilterVolume", 0);
      map("upFillColor", new Color(0, 153, 51));
      map("upOutlineCircle", new ColorInfo(true, new Color(0, 153, 51)));
      map("upWickCircle", new ColorInfo(true, new Color(0, 153, 51)));
    }
  };
}
