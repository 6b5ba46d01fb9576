/*
 * Declares the order book panel's settings as a keyed Settings definition on top of
 * TradingPanelSettings. Typed getters, and a few setters, cast what get returns. The definition
 * fixes each key's default. For the order keys mapped with a class and null, it fixes the type
 * instead. The columns key is mapped with a parser that turns a stored entry into a ColumnValue.
 * clone is cast back to LadderSettings so copies keep these accessors.
 */
package app.orderbook;

import com.melsanex.platform.common.DefaultFonts;
import com.melsanex.platform.common.Enums.Align;
import com.melsanex.platform.common.Enums.ExitAttach;
import com.melsanex.platform.common.Enums.OrderExpiry;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.common.Enums.TPRMethod;
import app.trading.TradingPanelSettings;
import com.melsanex.platform.sdk.common.ColorInfo;
import com.melsanex.platform.sdk.common.LineInfo;
import com.melsanex.platform.ui.table.ColumnValue;

import bottompanel.BottomPanelSettings;

import prefs.ExtendedInfo;
import prefs.ValueWrapperInfo;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/** The order book panel's settings. */
public class LadderSettings extends TradingPanelSettings
{
  static final Definition DEFINITION = new Definition()
  {
    @Override
    protected void doMapping()
    {
      map("tb", true);
      map("qs", true);
      map("header", true);
      map("totals", true);
      map("stripe", true);
      // rowHeight, fixedMax and maxLimit each pair false with a number in a ValueWrapperInfo.
      // Their getters return the whole wrapper, so the caller reads both the flag and the number.
      map("rowHeight", new ValueWrapperInfo(false, 20));
      map("showSpread", true);
      map("showPl", true);
      map("showButtons", true);
      // List.of gives an immutable list, so the default button and column lists cannot be changed
      // in place, and a new list has to be set instead.
      map("buttons", List.of("buyMkt", "sellMkt", "buyBid", "sellAsk", "cancelAll", "flatten", "flattenAll", "reverse", "breakEven"));
      map("showExitStrategies", false);
      map("bottomPanelEnabled", true);
      map("bottomPanel", new BottomPanelSettings());
      // These order defaults carry only a type and no value, so, for example, getTif returns null
      // until a TIF is chosen.
      map("exitStrategy", String.class, null);
      map("tif", TIF.class, null);
      map("quantity", Double.class, null);
      map("orderExpiry", OrderExpiry.class, null);
      map("exitAttach", ExitAttach.ORDER);
      map("autoSubmit", true);
      map("alignment", Align.RIGHT);
      map("spinner", 1);
      // The third argument rebuilds a stored column by parsing its toString text with
      // ColumnValue.parse. Its s parameter is not used.
      map("columns", List.of("bidSum", "bidSize", "bidPrice", "askPrice", "askSize", "askSum"), (o, s) -> ColumnValue.parse(o.toString()));
      map("maxLevels", 20);
      map("tickGrouping", 1);
      map("rounding", TPRMethod.ROUND);
      map("splitOrders", false);
      // At 250 ms the book is rebuilt at most four times a second.
      map("updateInterval", 250);
      map("font", new ExtendedInfo(true, DefaultFonts.getTableFont(), null));
      // ColorInfo(false, null) leaves a colour off with no colour. By default only the bid and ask
      // text and the bars below are switched on.
      map("rowBackground", new ColorInfo(false, null));
      map("bidText", new ColorInfo(true, new Color(70, 130, 220)));
      map("askText", new ColorInfo(true, new Color(220, 70, 70)));
      map("bidPriceColor", new ColorInfo(false, null));
      map("askPriceColor", new ColorInfo(false, null));
      map("bidBackground", new ColorInfo(false, null));
      map("askBackground", new ColorInfo(false, null));
      // The bar colours reuse the bid blue and the ask red at alpha 70, and the row colours below
      // use alpha 110.
      map("bidBar", new ColorInfo(true, new Color(70, 130, 220, 70)));
      map("askBar", new ColorInfo(true, new Color(220, 70, 70, 70)));
      map("bidRowColor", new Color(70, 130, 220, 110));
      map("askRowColor", new Color(220, 70, 70, 110));
      // Row and column lines share a grey at alpha 60 and differ only in the LineInfo flag.
      map("rowLine", new LineInfo(new Color(128, 128, 128, 60), true));
      map("columnLine", new LineInfo(new Color(128, 128, 128, 60), false));
      map("depthBars", true);
      map("quantityBars", false);
      map("scaleVisible", true);
      map("fixedMax", new ValueWrapperInfo(false, 100));
      map("maxLimit", new ValueWrapperInfo(false, 1000));
      map("volumeFormat", true);
      map("colorNames", false);
      map("expandMMs", false);
      map("showMMColors", false);
      map("marketMakers", new ArrayList<>());
      map("bidPriceAlign", Align.RIGHT);
      map("askPriceAlign", Align.LEFT);
      map("bidSizeAlign", Align.RIGHT);
      map("askSizeAlign", Align.LEFT);
    }
  };

  @Override
  protected Definition getDefinition() { return DEFINITION; }

  @Override
  public LadderSettings clone() { return (LadderSettings)super.clone(); }

  public boolean isShowHeader() { return is("header"); }
  public boolean isShowFooter() { return is("totals"); }
  public boolean isStriped() { return is("stripe"); }
  public boolean isBottomPanelVisible() { return is("bottomPanelEnabled"); }
  public void setBottomPanelVisible(boolean b) { set("bottomPanelEnabled", b); }
  public ValueWrapperInfo getRowHeight() { return (ValueWrapperInfo)get("rowHeight"); }
  public int getSpinnerValue() { return getInt("spinner"); }
  public void setSpinnerValue(int v) { set("spinner", v); }
  public Align getAlignment() { return (Align)get("alignment"); }
  public TIF getTif() { return (TIF)get("tif"); }
  public ExitAttach getExitAttach() { return (ExitAttach)get("exitAttach"); }
  public boolean isAutoSubmit() { return is("autoSubmit"); }

  public int getMaxLevels() { return getInt("maxLevels"); }
  public int getTickGrouping() { return getInt("tickGrouping"); }
  public TPRMethod getRounding() { return (TPRMethod)get("rounding"); }
  public boolean isSplitOrders() { return is("splitOrders"); }
  /** The shortest time between two rebuilds of the book, in milliseconds. */
  public int getUpdateInterval() { return getInt("updateInterval"); }

  /**
   * Unlike the plain getters, this passes the stored font info through themed before returning it.
   */
  public ExtendedInfo getStyleProvider() { return themed((ExtendedInfo)get("font")); }
  public ColorInfo getRowBackground() { return (ColorInfo)get("rowBackground"); }
  public ColorInfo getBidTextColor() { return (ColorInfo)get("bidText"); }
  public ColorInfo getAskTextColor() { return (ColorInfo)get("askText"); }
  public ColorInfo getBidColorInfo() { return (ColorInfo)get("bidPriceColor"); }
  public ColorInfo getAskColorInfo() { return (ColorInfo)get("askPriceColor"); }
  /**
   * Despite the property-style name, this returns the stored ColorInfo just like the getters
   * around it.
   */
  public ColorInfo bidBackgroundProperty() { return (ColorInfo)get("bidBackground"); }
  public ColorInfo askBackgroundProperty() { return (ColorInfo)get("askBackground"); }
  public ColorInfo getBidBarColor() { return (ColorInfo)get("bidBar"); }
  public ColorInfo getAskBarColor() { return (ColorInfo)get("askBar"); }
  public Color getBidRowColor() { return (Color)get("bidRowColor"); }
  public Color getAskRowColor() { return (Color)get("askRowColor"); }
  public LineInfo getRowLine() { return (LineInfo)get("rowLine"); }
  public LineInfo getColumnLine() { return (LineInfo)get("columnLine"); }

  public boolean isShowDepthBars() { return is("depthBars"); }
  public boolean isShowQuantityBars() { return is("quantityBars"); }
  public boolean isScaleVisible() { return is("scaleVisible"); }
  public ValueWrapperInfo getFixedMax() { return (ValueWrapperInfo)get("fixedMax"); }
  public ValueWrapperInfo getMaxLimit() { return (ValueWrapperInfo)get("maxLimit"); }
  public boolean isVolumeFormat() { return is("volumeFormat"); }
  public boolean isColorNames() { return is("colorNames"); }

  /** The colours market maker names are shown in, handed out in turn. */
  public List<Color> getNameColors()
  {
    // Builds a new list of five translucent colours, all at alpha 90, on each call. It is not one
    // of the definition's keys, so settings never store or change it.
    return List.of(new Color(90, 140, 200, 90), new Color(200, 140, 60, 90), new Color(90, 180, 110, 90), new Color(170, 100, 190, 90), new Color(200, 90, 90, 90));
  }

  /** The market makers listed on the Market Makers tab. */
  public List getMarketMakers() { return (List)get("marketMakers"); }
  /**
   * Stores a copy, so later changes to the caller's list do not reach the settings. A null list
   * throws NullPointerException.
   */
  public void setMarketMakers(List list) { set("marketMakers", new ArrayList<>(list)); }

  /**
   * By default, bid prices and sizes are aligned right and ask prices and sizes left.
   */
  public Align getBidPriceAlign() { return (Align)get("bidPriceAlign"); }
  public Align getAskPriceAlign() { return (Align)get("askPriceAlign"); }
  public Align getBidSizeAlign() { return (Align)get("bidSizeAlign"); }
  public Align getAskSizeAlign() { return (Align)get("askSizeAlign"); }
}
