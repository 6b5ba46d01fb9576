/*
 * Holds the DOM panel's settings in a keyed table whose defaults come from DEFINITION and which
 * the typed getters and setters read and write. Notes kept per instrument and per price in ticks
 * live outside that table. getNVPs writes the notes under one extra "notes" key, and fromJSON
 * splits that key off before the base class reads the rest. clone gives the copy its own maps and
 * lists, so notes added to one copy's lists do not show up in the other.
 */
package ladder;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** The DOM panel's settings, with the notes kept at prices of each instrument. */
public class DomPreferences extends TradingPanelSettings
{
  /**
   * Default value for each setting key. The getters below read these keys by the same strings, so
   * a key renamed here must also be renamed in its getter.
   */
  static final Definition DEFINITION = new Definition()
  {
    @Override
    protected void doMapping()
    {
      // The first entries are booleans read through is(); "tb" and "totals" are the keys behind
      // isShowToolBar and isShowFooter.
      map("tb", true);
      map("qs", true);
      map("header", true);
      map("totals", false);
      map("stripe", false);
      map("showSpread", true);
      map("showPl", true);
      map("showAccountChoice", true);
      map("showButtons", true);
      // Default toolbar buttons in display order, given as a List.of list that cannot be modified.
      map("buttons", List.of("buyMkt", "sellMkt", "buyBid", "sellAsk", "cancelAll", "flatten", "flattenAll", "reverse", "breakEven"));
      map("showExitStrategies", false);
      map("bottomPanelEnabled", true);
      map("bottomPanel", new BottomPanelSettings());
      // Here a type is passed with a null default, since a null value carries no runtime type of
      // its own.
      map("exitStrategy", String.class, null);
      map("tif", TIF.GTC);
      map("quantity", Double.class, null);
      map("orderExpiry", OrderExpiry.class, null);
      map("exitAttach", ExitAttach.ORDER);
      map("simulated", false);
      map("alignment", Align.RIGHT);
      map("locked", true);
      map("applyToAll", false);
      // Default columns by id from left to right; the lambda turns each stored entry into a
      // ColumnValue by parsing its string form.
      map("columns", List.of("buyOrders", "bidSize", "price", "askSize", "sellOrders", "volume"), (o, s) -> ColumnValue.parse(o.toString()));
      map("rowCount", 100);
      map("ticksPerRow", 1);
      map("tprMethod", TPRMethod.ROUND);
      // These defaults wrap a flag and a number. getRowHeight and the other matching getters
      // return the wrapper itself, not the number.
      map("rowHeight", new ValueWrapperInfo(false, 20));
      map("recenter", new ValueWrapperInfo(true, 10));
      map("pauseRecenter", false);
      map("bookLevels", new ValueWrapperInfo(false, 10));
      map("depthLimit", new ValueWrapperInfo(false, 10));
      map("smoothing", new ValueWrapperInfo(false, 3));
      // Both are plain integers in milliseconds: 100 between applied book updates, and 5000 before
      // a price's traded volume starts again. getTradeResetTime reads the stored value as a Number
      // and widens it to long.
      map("updateRate", 100);
      map("tradeResetTime", 5000);
      map("tickHistory", new ValueWrapperInfo(false, 60));
      map("profileRange", 0);
      map("showValueArea", false);
      map("valueAreaPercent", 70);
      map("roundVolume", true);
      map("scaleVisible", true);
      map("fixedScale", new ValueWrapperInfo(false, 100));
      map("maxScale", new ValueWrapperInfo(false, 1000));
      map("background", new ColorInfo(false, null));
      map("bidBackground", new ColorInfo(false, null));
      map("askBackground", new ColorInfo(false, null));
      map("bidColor", new Color(70, 130, 220));
      map("askColor", new Color(220, 70, 70));
      map("crossColor", new ColorInfo(true, new Color(240, 200, 60)));
      map("lastPriceHighlight", new ColorInfo(true, new Color(240, 200, 60, 90)));
      // Font settings are wrapped in ExtendedInfo. textStyle and font pass through themed() when
      // read, while labelFont does not.
      map("textStyle", new ExtendedInfo(false, DefaultFonts.getTableFont(), null));
      map("font", new ExtendedInfo(true, DefaultFonts.getTableFont(), null));
      map("labelFont", new ExtendedInfo(false, DefaultFonts.getTableFont(), null));
      map("labelPadding", new ValueWrapperInfo(false, 2));
      map("rowLine", new LineInfo(new Color(128, 128, 128, 50), true));
      map("columnLine", new LineInfo(new Color(128, 128, 128, 50), true));
      map("lowLine", new LineInfo(new Color(220, 70, 70), false));
      map("highLine", new LineInfo(new Color(70, 160, 90), false));
      map("bidLine", new LineInfo(new Color(70, 130, 220), false));
      map("centerLine", new LineInfo(new Color(128, 128, 128), false));
      map("recenterLine", new LineInfo(new Color(128, 128, 128, 120), false));
      map("valueAreaLine", new LineInfo(new Color(170, 100, 190), true));
      map("noteLine", new LineInfo(new Color(240, 200, 60), true));
      map("labelPosition", Align.RIGHT);
      map("instrumentSettings", new HashMap<>());
    }
  };

  /** The notes of each instrument (by ticker key): the entries at each price in ticks. */
  private Map<String, Map<Integer, List<OrderEntry>>> orderEntries = new HashMap<>();

  @Override
  protected Definition getDefinition() { return DEFINITION; }

  /**
   * Appends the notes after the base settings as {tickerKey: {priceTicks: [entry, ...]}}. For
   * example, {ES: {4200: [n1], 4210: []}} is written as {"ES": {"4200": [n1's JSON]}}.
   */
  @Override
  public List getNVPs()
  {
    List l = super.getNVPs();
    JSONObject notes = new JSONObject();
    for (Map.Entry<String, Map<Integer, List<OrderEntry>>> e : orderEntries.entrySet()) {
      JSONObject prices = new JSONObject();
      // Empty price lists are skipped, and an instrument left with no prices is skipped as well.
      for (Map.Entry<Integer, List<OrderEntry>> p : e.getValue().entrySet())
        if (!p.getValue().isEmpty()) prices.put(p.getKey().toString(), p.getValue().stream().map(n -> new JSONObject(n.toJSON())).toList());
      if (!prices.isEmpty()) notes.put(e.getKey(), prices);
    }
    // When there are no notes at all, no "notes" key is written.
    if (!notes.isEmpty()) l.add(nvp("notes", notes));
    return l;
  }

  @Override
  public void fromJSON(JSONObject json)
  {
    JSONObject notes = json.obj("notes");
    JSONObject rest = new JSONObject();
    // Copies every key except "notes" into a new object, so the base class reads only the keyed
    // settings.
    for (String key : json.keySet()) if (!key.equals("notes")) rest.put(key, json.get(key));
    super.fromJSON(rest);
    // Without a "notes" key the current notes are kept; with one, they are replaced in full rather
    // than merged.
    if (notes == null) return;
    orderEntries.clear();
    for (String key : notes.keySet()) {
      Map<Integer, List<OrderEntry>> prices = new HashMap<>();
      JSONObject p = notes.obj(key);
      for (String price : p.keySet()) {
        List<OrderEntry> list = new ArrayList<>();
        for (JSONObject n : p.getObjList(price)) list.add(new OrderEntry(n));
        // Price keys must be integer strings, as getNVPs writes them; any other key makes
        // Integer.valueOf throw NumberFormatException.
        prices.put(Integer.valueOf(price), list);
      }
      orderEntries.put(key, prices);
    }
  }

  @Override
  public DomPreferences clone()
  {
    DomPreferences s = (DomPreferences)super.clone();
    // Whatever map the base clone carries is replaced here, so the copy's maps and lists belong to
    // it alone.
    s.orderEntries = new HashMap<>();
    for (Map.Entry<String, Map<Integer, List<OrderEntry>>> e : orderEntries.entrySet()) {
      Map<Integer, List<OrderEntry>> prices = new HashMap<>();
      // new ArrayList copies references, so both settings objects share the same OrderEntry
      // instances.
      for (Map.Entry<Integer, List<OrderEntry>> p : e.getValue().entrySet()) prices.put(p.getKey(), new ArrayList<>(p.getValue()));
      s.orderEntries.put(e.getKey(), prices);
    }
    return s;
  }

  /** The notes kept for each instrument, by ticker key. */
  public Map getOrderEntries() { return orderEntries; }

  /** Settings kept per instrument, by ticker key. */
  public Map getInstrumentSettings() { return (Map)get("instrumentSettings"); }

  public boolean isShowToolBar() { return is("tb"); }
  public boolean isShowHeader() { return is("header"); }
  public boolean isShowFooter() { return is("totals"); }
  public boolean isStriped() { return is("stripe"); }
  public boolean isBottomPanelEnabled() { return is("bottomPanelEnabled"); }
  public BottomPanelSettings getBottomPanelSettings() { return (BottomPanelSettings)get("bottomPanel"); }
  public TIF getDefaultTif() { return (TIF)get("tif"); }
  public void setDefaultTif(TIF tif) { set("tif", tif); }
  public ExitAttach getDefaultExitAttach() { return (ExitAttach)get("exitAttach"); }
  public boolean isSimulated() { return is("simulated"); }
  public Align getAlignment() { return (Align)get("alignment"); }
  public boolean isLockedByDefault() { return is("locked"); }
  public void setLocked(boolean b) { set("locked", b); }
  public boolean isApplyToAll() { return is("applyToAll"); }

  /** The number of price rows the ladder holds. */
  public int getRowCount() { return getInt("rowCount"); }
  /**
   * Never returns less than 1: a saved 0 or negative value reads as 1 tick per row.
   */
  public int getTicksPerRow() { return Math.max(1, getInt("ticksPerRow")); }
  public TPRMethod getTprMethod() { return (TPRMethod)get("tprMethod"); }
  public ValueWrapperInfo getRowHeight() { return (ValueWrapperInfo)get("rowHeight"); }
  /** How many rows the market may drift from the middle before the ladder is centred again. */
  public ValueWrapperInfo getRecenter() { return (ValueWrapperInfo)get("recenter"); }
  public boolean isPauseRecenter() { return is("pauseRecenter"); }
  public ValueWrapperInfo getBookLevels() { return (ValueWrapperInfo)get("bookLevels"); }
  public ValueWrapperInfo getDepthLimit() { return (ValueWrapperInfo)get("depthLimit"); }
  public ValueWrapperInfo getSmoothing() { return (ValueWrapperInfo)get("smoothing"); }
  /** The shortest time between two applied book updates, in milliseconds. */
  public int getUpdateRate() { return getInt("updateRate"); }
  /** After this many milliseconds without a trade at a price, its traded volume starts again. */
  public long getTradeResetTime() { return ((Number)get("tradeResetTime")).longValue(); }
  /** The minutes of trades read back when the ladder opens. */
  public ValueWrapperInfo getTickHistory() { return (ValueWrapperInfo)get("tickHistory"); }
  public int getProfileRange() { return getInt("profileRange"); }
  public boolean isShowValueArea() { return is("showValueArea"); }
  public int getValueAreaPercent() { return getInt("valueAreaPercent"); }
  public boolean isRoundVolume() { return is("roundVolume"); }
  public boolean isScaleVisible() { return is("scaleVisible"); }
  public ValueWrapperInfo getFixedScale() { return (ValueWrapperInfo)get("fixedScale"); }
  public ValueWrapperInfo getMaxScale() { return (ValueWrapperInfo)get("maxScale"); }

  public ColorInfo getBackground() { return (ColorInfo)get("background"); }
  public ColorInfo getBidBackground() { return (ColorInfo)get("bidBackground"); }
  public ColorInfo getAskBackground() { return (ColorInfo)get("askBackground"); }
  public Color getBidColor() { return (Color)get("bidColor"); }
  public Color getAskColor() { return (Color)get("askColor"); }
  public ColorInfo getCrossColor() { return (ColorInfo)get("crossColor"); }
  public ColorInfo getLastPriceHighlight() { return (ColorInfo)get("lastPriceHighlight"); }
  /** The font of the ladder's numbers, used when enabled. */
  public ExtendedInfo getTextStyle() { return themed((ExtendedInfo)get("textStyle")); }
  /**
   * Like getTextStyle, this passes the stored font through themed(), whereas getLabelInfo returns
   * its font as stored.
   */
  public ExtendedInfo getStyleInfo() { return themed((ExtendedInfo)get("font")); }
  public ExtendedInfo getLabelInfo() { return (ExtendedInfo)get("labelFont"); }
  public ValueWrapperInfo getLabelPadding() { return (ValueWrapperInfo)get("labelPadding"); }

  /**
   * The line getters return the stored LineInfo; each default above holds a colour and a boolean.
   */
  public LineInfo getRowLine() { return (LineInfo)get("rowLine"); }
  public LineInfo getColumnLine() { return (LineInfo)get("columnLine"); }
  public LineInfo getLowLine() { return (LineInfo)get("lowLine"); }
  public LineInfo getHighLine() { return (LineInfo)get("highLine"); }
  public LineInfo getBidLine() { return (LineInfo)get("bidLine"); }
  public LineInfo getCenterLine() { return (LineInfo)get("centerLine"); }
  public LineInfo getRecenterLine() { return (LineInfo)get("recenterLine"); }
  public LineInfo getValueAreaLine() { return (LineInfo)get("valueAreaLine"); }
  /** The line notes are drawn with on a linked chart. */
  public LineInfo getLineStyle() { return (LineInfo)get("noteLine"); }
  public Align getLabelPosition() { return (Align)get("labelPosition"); }
}
