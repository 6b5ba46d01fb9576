/*
 * Holds one chart's display and data settings, layered over the application-wide chart settings.
 * Most plain fields are overrides: a setter stores null when the value equals the global one, and
 * the getter then falls back to GlobalSettings, so a chart that was never changed follows later
 * global edits. JavaFX properties carry the settings the UI binds to, and the constructor
 * registers them by name for getProperty. Settings load from the XML form through loadFromXml,
 * save as name/value pairs through getNVPs and load back through readJson. applyJson merges a
 * subset of keys, and destroy releases property bindings before the chart is dropped.
 */
package com.melsanex.platform.ui.draw;

import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.common.ui.util.QueryPropertySupport;
import com.melsanex.common.util.Destroyable;
import com.melsanex.common.util.JSONSerializable;
import com.melsanex.common.util.JsonUtil;
import com.melsanex.common.util.XmlUtil;
import com.melsanex.platform.common.AccountState;
import com.melsanex.platform.common.ConfigSource;
import com.melsanex.platform.common.Enums.BackAdjustMethod;
import com.melsanex.platform.common.Enums.BarScheme;
import com.melsanex.platform.common.Enums.BarType;
import com.melsanex.platform.common.Enums.ChartShade;
import com.melsanex.platform.common.Enums.ChartSymbol;
import com.melsanex.platform.common.Enums.Feature;
import com.melsanex.platform.common.Enums.LineChartLabel;
import com.melsanex.platform.common.Enums.Location;
import com.melsanex.platform.common.Enums.PFDisplay;
import com.melsanex.platform.common.Enums.PercentChangeBar;
import com.melsanex.platform.common.Enums.RollMethod;
import com.melsanex.platform.common.Enums.Size;
import com.melsanex.platform.common.Enums.TradeHistoryDisplay;
import com.melsanex.platform.common.Enums.WaveDegree;
import com.melsanex.platform.common.Enums.WaveVisibility;
import com.melsanex.platform.common.GlobalSettings;
import com.melsanex.platform.common.ThemeManager;
import com.melsanex.platform.common.themes.BarTheme;
import com.melsanex.platform.common.themes.ChartTheme;
import com.melsanex.platform.databean.ChartSettings;
import com.melsanex.platform.databean.IndicatorSettings;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.RollSettings;
import com.melsanex.platform.databean.TimeAxisSettings;
import com.melsanex.platform.databean.ofa.DeltaSettings;
import com.melsanex.platform.databean.ofa.EntrySettings;
import com.melsanex.platform.databean.ofa.ExitSettings;
import com.melsanex.platform.databean.ofa.OFASettings;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarData;
import com.melsanex.platform.sdk.common.Enums.BarInput;
import com.melsanex.platform.sdk.common.Enums.BarSizeType;
import com.melsanex.platform.service.AccountService;
import app.drawing.ChartLabelSettings;
import app.drawing.ChartModel;
import market.MarketTick;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * The nvp, rawNvp, boolNvp, nvpObject and readBarSize helpers used to build and read the saved
 * form are inherited rather than defined here.
 */
public class BarDataSource extends SettingsBase implements JSONSerializable, Destroyable, ConfigSource
{
  /**
   * indicators and timeAxis are overrides held as properties so listeners see replacements; null
   * means the global indicator or time-axis settings apply. rollSettings has no global fallback,
   * so getRollSettings returns null while it is unset.
   */
  private ObjectProperty indicators = new SimpleObjectProperty();
  private ObjectProperty timeAxis = new SimpleObjectProperty();
  private ObjectProperty rollSettings = new SimpleObjectProperty();
  /**
   * Tri-state flag. isShowLabel reads both null and false as false; resetToDefaults puts it back
   * to null.
   */
  private Boolean showLabel = null;
  private boolean locked = false, disableCopyright = false;
  private Location copyrightLocation;

  // Overrides of the global chart settings; null means the global default applies
  private Boolean calendarDays = null;
  private Boolean showWatermark = null, watermarkShowDesc = null, watermarkShowSymbol = null;
  private Font watermarkDescFont = null, watermarkSymbolFont = null;
  private Boolean watermarkUseDefaultColor;
  /**
   * imageWatermarkLocation falls back to GlobalSettings.getWatermarkLocation when null, and
   * hideImageWatermark below overrides both by making the getter return null.
   */
  private Location watermarkLocation = null, imageWatermarkLocation;
  private boolean hideImageWatermark = false;
  private Color watermarkColor = null;
  private Integer watermarkOpacity = null;
  private Integer priceAxisSpacing = null;
  /**
   * Null means the global label list is used; a non-null list replaces it as a whole, with no
   * merging of single labels.
   */
  private List chartLabels = null;
  /**
   * Both themes fall back to the current global theme when null, so a chart with no theme override
   * follows a global theme switch.
   */
  private ChartTheme chartTheme = null;
  private BarTheme barTheme = null;
  /**
   * Stored as properties, but still overrides: null means the global chart symbol or line-chart
   * label, which the getters substitute.
   */
  private ObjectProperty chartSymbol = new SimpleObjectProperty();
  private ObjectProperty lineChartLabel = new SimpleObjectProperty();
  private Boolean showFuturePoints = null, showWaveLines = null, showGartleyLines = null;
  /**
   * rangeOutline, barType, semiLog and showGridFlag take their starting values from the global
   * settings when the object is built. They are not overrides, so a later global change does not
   * reach an existing chart until resetToDefaults reads the globals again.
   */
  private BooleanProperty rangeOutline = new SimpleBooleanProperty(getBooleanSetting("rangeOutline"));
  private Boolean showRenkoTails = null;
  private Boolean showHRenkoTails = null;
  private Boolean normalizeHRenko = null;
  private Boolean restartDaily = null;
  private Boolean useHistorical = null;
  private Boolean zoomBarSize = null;
  private PFDisplay pfDisplay = null;
  private ObjectProperty barType = new SimpleObjectProperty((BarType)getSetting("barType"));
  /**
   * barInput starts at CLOSE, and readJson also resets it to CLOSE when the key is absent,
   * matching the default passed to getNVPs.
   */
  private ObjectProperty barInput = new SimpleObjectProperty(BarInput.CLOSE);
  /**
   * percentChangeBar and percentChangeTime only matter for the PERCENT_CHANGE bar type; getNVPs
   * writes them only while that type is selected and percentChangeBar is set.
   */
  private PercentChangeBar percentChangeBar;
  private long percentChangeTime = 0;
  /**
   * Not a null-means-global override in its setter, but getBarScheme still reads a null value as
   * the global scheme, and only for premium accounts.
   */
  private BarScheme barScheme;
  /**
   * Starts at MIDPOINT; the constructor then switches it to PRICE or the global choice depending
   * on what data the instrument supports.
   */
  private ObjectProperty barData = new SimpleObjectProperty(BarData.MIDPOINT);
  /**
   * Null means the global trade history display or size applies.
   */
  private TradeHistoryDisplay tradeHistoryDisplay;
  private Size size;
  private Boolean studyLabels = null;
  private ChartShade shade = null;
  /**
   * These visibility toggles start true and are not written by getNVPs or read by readJson, so
   * each load starts them at true.
   */
  private BooleanProperty showAnalysis = new SimpleBooleanProperty(true);
  private BooleanProperty showCommentary = new SimpleBooleanProperty(true);
  private BooleanProperty showTrendLines = new SimpleBooleanProperty(true);
  private BooleanProperty showStudies = new SimpleBooleanProperty(true);
  private BooleanProperty showStudyGraphs = new SimpleBooleanProperty(true);
  /**
   * Plain mirror of the semiLog property, kept current by the listener below; isSemiLog reads this
   * field rather than the property.
   */
  private boolean semiLogValue = getBooleanSetting("semiLog");
  private BooleanProperty semiLog = new SimpleBooleanProperty(getBooleanSetting("semiLog"));
  {
    // This initializer must stay after the semiLog declaration: field initializers and initializer
    // blocks run in textual order, so placed earlier semiLog would still be null. Every change to
    // semiLog, including one pushed through a binding, updates semiLogValue.
    semiLog.addListener((ChangeListener)(observable, oldValue, newValue)->semiLogValue=(Boolean)newValue);
  }
  private BooleanProperty ofaMode=new SimpleBooleanProperty(false);
  /**
   * showAlertHistory and showOrders both start from the global alert history flag. showPositions
   * starts from the global extended-data flag but the constructor overwrites it from the
   * instrument.
   */
  private BooleanProperty showAlertHistory=new SimpleBooleanProperty(GlobalSettings.getAlertSettings().isShowHistory());
  private BooleanProperty showOrders=new SimpleBooleanProperty(GlobalSettings.getAlertSettings().isShowHistory());
  private BooleanProperty showPositions=new SimpleBooleanProperty(GlobalSettings.getChartSettings().isExtendedData());
  private BooleanProperty showGridFlag=new SimpleBooleanProperty(getBooleanSetting("grid"));
  private BooleanProperty showAlerts=new SimpleBooleanProperty(true);
  /**
   * extendedData and ofaEnabled start false and are not read from or written to the saved form in
   * this class.
   */
  private BooleanProperty extendedData=new SimpleBooleanProperty(false);
  private BooleanProperty ofaEnabled=new SimpleBooleanProperty(false);

  /**
   * Chart header and trend-line overrides; null means the matching global chart setting applies.
   */
  private Boolean showExchange = null, showBarSize = null, showSymbol = null, showAnalysisName = null, plLadder = null;
  private Boolean resolveTrendLines = null;
  private Boolean maxTickDaysEnabled = null;

  /**
   * The first bar size is a LINEAR size of the global default length looked up without an
   * instrument; loading and readJson normally replace it.
   */
  private ObjectProperty barSize = new SimpleObjectProperty(BarSize.getBarSize(BarSizeType.LINEAR,
    GlobalSettings.getBarSize((MWInstrument)null)));
  private IntegerProperty barWidth = new SimpleIntegerProperty(GlobalSettings.getBarWidth());
  /**
   * barLineWidth and stroke are kept in step: every writer of barLineWidth in this class also
   * rebuilds stroke, so getStroke always matches getBarLineWidth.
   */
  private float barLineWidth;
  private Stroke stroke;
  /**
   * getInstrument prefers the panel's instrument, so instrument is only consulted for sources
   * built without a panel.
   */
  private DrawingPanel drawingPanel;
  private MWInstrument instrument;

  /**
   * Each helper reads the live global chart settings on every call, which is what lets override
   * getters follow global changes. The casts throw ClassCastException if a key holds a value of
   * another type.
   */
  private static Color getColorSetting(String key) { return (Color)GlobalSettings.getChartSettings().get(key); }
  private static Font getFontSetting(String key) { return (Font)GlobalSettings.getChartSettings().get(key); }
  private static int getIntSetting(String key) { return (Integer)GlobalSettings.getChartSettings().get(key, 0); }
  private static float getFloatSetting(String key) { return (Float)GlobalSettings.getChartSettings().get(key, 1.0f); }
  private static boolean getBooleanSetting(String key) { return GlobalSettings.getChartSettings().is(key); }
  private static Object getSetting(String key) { return GlobalSettings.getChartSettings().get(key); }

  /**
   * Wave filtering state is stored directly, not as overrides. These start values match the
   * defaults that getNVPs and readJson use for the same keys.
   */
  private WaveVisibility waveVisibility = WaveVisibility.AUTO_HIDE;
  private WaveDegree hideBelow = WaveDegree.PICO;
  private WaveDegree hideAbove = WaveDegree.SUPER_MILLENNIUM;
  private TimeZone timeZone;
  /**
   * Bar count limits: null means the global minBars, maxLinearBars, maxNonLinearBars and
   * maxTickDays settings apply.
   */
  private Integer minBars = null;
  private Integer maxLinearBars = null;
  private Integer maxNonLinearBars = null;
  private Integer maxTickDays = null;
  /**
   * Null means the global displayBars setting applies, with 0.75 passed to the lookup in
   * getDisplayBars.
   */
  private Double displayBars = null;
  /**
   * Name-to-property registry filled by the constructor and queried by getProperty.
   */
  private QueryPropertySupport properties = new QueryPropertySupport();

  /**
   * OFA overrides; null means the shared OFASettings object is returned by the getters.
   */
  private EntrySettings entrySettings;
  private ExitSettings exitSettings;
  private DeltaSettings deltaSettings;

  /**
   * Builds settings for a chart on the given instrument, which must be non-null because its
   * methods are called here without a check.
   */
  public BarDataSource(MWInstrument instrument)
  {
    this.instrument = instrument;
    ChartSettings settings = GlobalSettings.getChartSettings();
    // Picks the starting bar data. A price-data instrument gets PRICE; a quote-only instrument
    // takes the global choice unless that is PRICE; an instrument with neither keeps the MIDPOINT
    // start value.
    if (AccountService.supportsPriceData(instrument))
    {
      barData.set(BarData.PRICE);
    }
    else if (AccountService.supportsQuoteData(instrument))
    {
      if (settings.get("barData")!=BarData.PRICE)
        barData.set((BarData)settings.get("barData"));
    }

    // Falls back to 0 here, while resetToDefaults reads the same key through getFloatSetting and
    // readJson uses 1f when the key is absent.
    barLineWidth = (Float)settings.get("barLineWidth", 0f);
    stroke = new BasicStroke(barLineWidth);
    // Positions start shown only if the instrument both asks for extended data and supports it.
    showPositions.set(instrument.isShowExtendedData() && instrument.isExtendedDataSupported());

    // Registers properties under the names getProperty looks up. The names are the lookup keys, so
    // a caller must use these exact strings.
    properties.addProperty("showAnalysis", showAnalysisProperty());
    properties.addProperty("showTrendLines", showTrendLinesProperty());
    properties.addProperty("showCommentary", showCommentaryProperty());
    properties.addProperty("showStudies", showStudiesProperty());
    properties.addProperty("showStudyGraphs", showStudyGraphsProperty());
    properties.addProperty("semiLog", semiLogProperty());
    properties.addProperty("showAlertHistory", showOrdersProperty());
    properties.addProperty("rangeOutline", rangeOutlineProperty());

    properties.addProperty("extendedData", showPositionsProperty());
    properties.addProperty("barSize", barSizeProperty());
    properties.addProperty("barData", barDataProperty());
    properties.addProperty("ofaMode",ofaModeProperty());
    properties.addProperty("showGrid", showGridProperty());
    properties.addProperty("barType", barTypeProperty());
    properties.addProperty("showOrders", showAlertsProperty());
    properties.addProperty("showHistory", extendedDataProperty());
    properties.addProperty("showPositions", ofaEnabledProperty());
    properties.addProperty("showAlerts", showAlertHistoryProperty());
  }

  /**
   * Builds settings for a panel. The delegated constructor runs first with the panel's instrument,
   * so that instrument must be non-null at this point.
   */
  public BarDataSource(DrawingPanel panel)
  {
    this(panel.getInstrument());
    this.drawingPanel = panel;
    // Cleared so that getInstrument answers from the panel, following the panel if its instrument
    // changes later.
    this.instrument = null;
  }

  /**
   * Releases any binding each property holds to another observable, so a destroyed chart's
   * settings no longer track outside values, then drops the panel reference.
   */
  @Override
  public void destroy()
  {
    showAnalysis.unbind();
    showTrendLines.unbind();
    showCommentary.unbind();
    showStudies.unbind();
    showStudyGraphs.unbind();
    rangeOutline.unbind();
    showGridFlag.unbind();
    semiLog.unbind();
    showPositions.unbind();
    showAlertHistory.unbind();
    ofaMode.unbind();
    showOrders.unbind();
    showAlerts.unbind();
    extendedData.unbind();
    ofaEnabled.unbind();
    barData.unbind();
    barType.unbind();
    barSize.unbind();
    indicators.unbind();
    timeAxis.unbind();

    // After this a panel-built source has neither a panel nor an instrument, so getInstrument
    // returns null and the panel-based getters return null.
    drawingPanel=null;
  }

  /**
   * Support checks in readJson and resetToDefaults go through this method, so they use the panel's
   * current instrument when there is one.
   */
  public MWInstrument getInstrument()
  {
    return drawingPanel == null ? instrument : drawingPanel.getInstrument();
  }

  /**
   * Steps through candlestick, OHLC and line, wrapping at the end. Any other type gives indexOf
   * -1, so index becomes 0 and the cycle restarts at CANDLESTICK; from LINE, index 3 equals the
   * size and also wraps to 0.
   */
  public void cycleBarType()
  {
    List<BarType> barTypes = Util.list(BarType.CANDLESTICK, BarType.OHLC, BarType.LINE);
    int index=barTypes.indexOf((BarType)barType.get())+1;
    if(index<0 || index>=barTypes.size()) index=0;
    barType.set(barTypes.get(index));
  }

  /**
   * Reads the XML form. Unlike readJson, a missing attribute leaves the current value unchanged,
   * and support checks use the instrument argument rather than getInstrument.
   */
  public void loadFromXml(Element el, MWInstrument instrument)
  {
    Element e = null;
    String suffix = "";
    // The bar size may be in a barSize child element or, when that child is missing, in attributes
    // on the element itself.
    if ((e = XmlUtil.getChild("barSize", el)) != null)
    {
      barSize.set(ThemeManager.parseBarSize(e));
    }
    else
    {
      barSize.set(ThemeManager.parseBarSize(el));
    }
    // Verify supported bar sizes
    if (!ThemeManager.isSupportedBarSize(getBarSize()))
      barSize.set(BarSize.getBarSize(BarSizeType.LINEAR, 15));

    String str = el.getAttribute("timeZone");
      if (!Util.isEmpty(str))
      {
        timeZone = TimeZone.getTimeZone(str);
      }
    str = el.getAttribute("barTheme");
    if(!Util.isEmpty(str))
      barTheme=BarTheme.getTheme(str);
    str = el.getAttribute("chartTheme");
    if(!Util.isEmpty(str))
      chartTheme=ChartTheme.getTheme(str);
    str = el.getAttribute("percentChangeBar");
    // PercentChangeBar.valueOf and the other unguarded valueOf calls in this method throw
    // IllegalArgumentException on an unknown name, which stops the load partway through.
    if(!Util.isEmpty(str))
      percentChangeBar=PercentChangeBar.valueOf(str);
    str = el.getAttribute("percentChangeTime");
    if(!Util.isEmpty(str))
      percentChangeTime=Util.toLong(str);

    if (!Util.isEmpty(str = el.getAttribute("barInput")))
      setBarInput(BarInput.valueOf(str));

    setBarWidth(Util.toInt(el.getAttribute("barWidth")));

    if(!Util.isEmpty(str=el.getAttribute("barLineWidth")))
      setBarLineWidth(Util.toFloat(str));

    // suffix is empty, so this reads the plain barType attribute.
    if(!Util.isEmpty(str=el.getAttribute("barType"+suffix)))
      setBarType(BarType.valueOf(str));
    if (!Util.isEmpty(str = el.getAttribute("barScheme")))
    {
      // An unknown bar scheme name is printed and skipped, keeping the previous scheme.
      try { setBarScheme(BarScheme.valueOf(str)); }
      catch (Exception ex) { ex.printStackTrace(); }
    }

    // The saved or global bar data is corrected against the instrument. PRICE without price data
    // becomes MIDPOINT; ASK, BID or MIDPOINT without quote data becomes PRICE. The same rule
    // appears in readJson.
    if (!Util.isEmpty(str = el.getAttribute("barData")))
    {
      BarData barData = BarData.valueOf(str);
      if (barData == BarData.PRICE && !AccountService.supportsPriceData(instrument))
        barData = BarData.MIDPOINT;
      else if (Util.in(barData, BarData.ASK, BarData.BID, BarData.MIDPOINT) && !AccountService.supportsQuoteData(instrument))
        barData=BarData.PRICE;
      setBarData(barData);
    }
    else
    {
      BarData barData = GlobalSettings.getBarData();
      if (barData == BarData.PRICE && !AccountService.supportsPriceData(instrument))
        barData = BarData.MIDPOINT;
      else if (Util.in(barData, BarData.ASK, BarData.BID, BarData.MIDPOINT) && !AccountService.supportsQuoteData(instrument))
        barData = BarData.PRICE;
      setBarData(barData);
    }

    if(!Util.isEmpty(str=el.getAttribute("calendarDays")))
      setCalendarDays(Util.toBoolean(str));
    if(!Util.isEmpty(str=el.getAttribute("minBars")))
      setMinBars(Util.toInt(str));
    if (!Util.isEmpty(str = el.getAttribute("showGrid")))
      setShowGrid(Util.toBoolean(str));
    if (!Util.isEmpty(str = el.getAttribute("resolveTrendLines")))
      setResolveTrendLines(Util.toBoolean(str));

    str=el.getAttribute("priceAxisSpacing");
    if(!Util.isEmpty(str))
      setPriceAxisSpacing(Util.toInt(str));

    // Three attributes can set shade and are read in order, so the later one wins: shadeVertical
    // overrides shadeHorizontal, and an explicit shade name overrides both. An unknown shade name
    // is printed and leaves the earlier result.
    str=el.getAttribute("shadeHorizontal");
    if(!Util.isEmpty(str) && Util.toBoolean(str))
      shade= ChartShade.HORIZONTAL;

    str=el.getAttribute("shadeVertical");
    if(!Util.isEmpty(str) && Util.toBoolean(str))
      shade= ChartShade.VERTICAL;

    str=el.getAttribute("shade");
    if(!Util.isEmpty(str)) {
      try { shade = ChartShade.valueOf(str); }
      catch (Exception ex) { ex.printStackTrace(); }
    }

    if(!Util.isEmpty(str=el.getAttribute("logarithmic")))
      setSemiLog(Util.toBoolean(str));

    // Read after the barType attribute, so showPriceBars="false" wins and forces NO_BARS whatever
    // barType said.
    if (!Util.isEmpty(str = el.getAttribute("showPriceBars")) && !Util.toBoolean(str))
      setBarType(BarType.NO_BARS);

    str=el.getAttribute("plLadder");
    if(!Util.isEmpty(str))
      setPlLadder(Util.toBoolean(str));

    if (!Util.isEmpty(str = el.getAttribute("showExchange")))
      setShowExchange(Util.toBoolean(str));

    // rth is inverted into showPositions: rth="true" hides the extended session, rth="false" shows
    // it.
    if (!Util.isEmpty(str = el.getAttribute("rth")))
      setShowPositions(!Util.toBoolean(str));

    if (!Util.isEmpty(str = el.getAttribute("studyLabels")))
      setStudyLabels(Util.toBoolean(str));

    str = el.getAttribute("showFuturePoints");
    if (!Util.isEmpty(str)) setShowFuturePoints(Util.toBoolean(str));

    str = el.getAttribute("showWaveLines");
    if (!Util.isEmpty(str)) setShowWaveLines(Util.toBoolean(str));

    str = el.getAttribute("showGartleyLines");
    if (!Util.isEmpty(str)) setShowGartleyLines(Util.toBoolean(str));

    str = el.getAttribute("waveVisibility");
    if (!Util.isEmpty(str)) setWaveVisibility(WaveVisibility.valueOf(str));

    str = el.getAttribute("hideAbove");
    if (!Util.isEmpty(str)) setHideAbove(WaveDegree.valueOf(str));

    str = el.getAttribute("hideBelow");
    if (!Util.isEmpty(str)) setHideBelow(WaveDegree.valueOf(str));

    str=el.getAttribute("rangeOutline");
    if(!Util.isEmpty(str)) setRangeOutline(Util.toBoolean(str));

    str=el.getAttribute("showRenkoTails");
    if(!Util.isEmpty(str)) setShowRenkoTails(Util.toBoolean(str));

    str=el.getAttribute("showHRenkoTails");
    if(!Util.isEmpty(str)) setShowHRenkoTails(Util.toBoolean(str));

    str=el.getAttribute("normalizeHRenko");
    if(!Util.isEmpty(str)) setNormalizeHRenko(Util.toBoolean(str));

    // showChartTitle="true" maps to TITLE and "false" to SYMBOL; readJson uses the same mapping.
    if (!Util.isEmpty(str = el.getAttribute("showChartTitle")))
      setChartSymbol(Util.toBoolean(str) ? ChartSymbol.TITLE : ChartSymbol.SYMBOL);

    if(!Util.isEmpty(str=el.getAttribute("ofaMode"))) setOfaMode(Util.toBoolean(str));

    // A chart_labels element replaces the label override even when it holds no enabled labels,
    // leaving an empty list.
    e = XmlUtil.getChild("chart_labels", el);
    if (e != null)
    {
      chartLabels = new ArrayList();
      for (Element child : (List<Element>)XmlUtil.getChildren("chart_label", e))
      {
        try
        {
          str = child.getAttribute("enabled");
          // Only enabled labels are kept, and only the first label of each type; a later label of
          // a type already in the list is dropped. A label that fails to parse is printed and
          // skipped without stopping the loop.
          if (!Util.isEmpty(str) && Util.toBoolean(str))
          {
            ChartLabelSettings cl = new ChartLabelSettings(child);
            boolean found = false;
            for (ChartLabelSettings curr : (List<ChartLabelSettings>)chartLabels)
            {
              if (curr.getType() == cl.getType())
                found = true;
            }
            if (!found)
              chartLabels.add(cl);
          }
        }
        catch (Exception ex) { ex.printStackTrace(); }
      }
    }

    // A symbol_watermark element sets the enabled flag and fonts and color unconditionally; the
    // other attributes change only when present. Each value goes through its setter, so a value
    // equal to the global one is stored as null.
    e = XmlUtil.getChild("symbol_watermark", el);
    if (e != null)
    {
      setShowWatermark(Util.toBoolean(e.getAttribute("enabled")));
      if (!Util.isEmpty(str = e.getAttribute("showDesc"))) setWatermarkShowDesc(Util.toBoolean(str));
      if (!Util.isEmpty(str = e.getAttribute("showSymbol"))) setWatermarkShowSymbol(Util.toBoolean(str));
      if (!Util.isEmpty(str = e.getAttribute("useDefaultColor"))) setWatermarkUseDefaultColor(Util.toBoolean(str));
      if (!Util.isEmpty(str = e.getAttribute("opacity"))) setWatermarkOpacity(Util.toInt(str));
      if (!Util.isEmpty(str = e.getAttribute("location")))
      {
        // An unknown location name is ignored and the previous location kept.
        try { setWatermarkLocation(Location.valueOf(str)); }
        catch (Exception ignored) {}
      }

      setWatermarkSymbolFont(UIUtil.readFont(XmlUtil.getChild("symbolFont", e)));
      setWatermarkDescFont(UIUtil.readFont(XmlUtil.getChild("descFont", e)));
      setWatermarkColor(Util.readColor(XmlUtil.getChild("color", e)));
    }
  }

  /**
   * Builds the saved form as a list of name/value entries. The key names are the ones readJson
   * reads back, so a key renamed here must be renamed there too.
   */
  @Override
  public List getNVPs()
  {
    // For keys with a third argument, that argument is the value readJson falls back to when the
    // key is missing.
    List list = Util.list(nvp("barSize", getBarSize()),
        nvp("barType",barType.get()),
        nvp("barLineWidth", barLineWidth, 1f),
        nvp("barWidth", getBarWidth(), 6),
        nvp("barInput", barInput.get(), BarInput.CLOSE),
        nvp("barData", getBarData(), BarData.PRICE),
        nvp("barScheme", getBarScheme(), BarScheme.NORMAL),
        nvp("calendarDays", calendarDays),
        nvp("minBars", minBars),
        nvp("maxLinearBars", maxLinearBars),
        nvp("maxNonLinearBars", maxNonLinearBars),
        nvp("maxTickDays", maxTickDays),
        nvp("maxTickDaysEnabled", maxTickDaysEnabled),
        nvp("showGrid", showGridFlag.get(), false),
        nvp("resolveTrendLines", resolveTrendLines),
        nvp("priceAxisSpacing", priceAxisSpacing),
        nvp("shade", shade),
        nvp("plLadder", plLadder),
        nvp("showExchange", showExchange),
        nvp("showSymbol", showSymbol),
        nvp("showBarSize", showBarSize),
        nvp("showAnalysisName", showAnalysisName),
        nvp("rangeOutline", rangeOutline.get(), true),
        nvp("showRenkoTails", showRenkoTails),
        nvp("showHRenkoTails", showHRenkoTails),
        nvp("normalizeHRenko", normalizeHRenko),
        nvp("restartDaily", restartDaily),
        nvp("useHistorical", useHistorical),
        nvp("pfDisplay", pfDisplay),
        nvp("studyLabels", isStudyLabels()),
        nvp("semiLog", isSemiLog(), false),
        boolNvp("ext", isShowPositions()),
        nvp("chartSymbol", chartSymbol.get()),
        nvp("showFuturePoints", showFuturePoints),
        nvp("showWaveLines", showWaveLines),
        nvp("showGartleyLines", showGartleyLines),
        nvp("waveVisibility", getWaveVisibility(), WaveVisibility.AUTO_HIDE),
        nvp("hideAbove", getHideAbove(), WaveDegree.SUPER_MILLENNIUM),
        nvp("hideBelow", getHideBelow(), WaveDegree.PICO),
        rawNvp("chartTheme", chartTheme ==null ? null : chartTheme.getID()),
        rawNvp("barTheme", barTheme ==null ? null : barTheme.getId()),
        rawNvp("timeZone", timeZone ==null ? null : timeZone.getID()),
        nvp("disableCopyright", disableCopyright, false),
        nvp("crLoc", copyrightLocation),
        nvp("displayBars", displayBars),
        nvp("lineChartLabel", lineChartLabel.get()),
        nvp("timeAxis", (JsonUtil)timeAxis.get()),
        nvp("zoomBarSize", zoomBarSize));

    // When the indicator override produces an empty string, an explicit empty object is written
    // instead, so the key is still present and readJson still creates an IndicatorSettings for it.
    if (indicators.get() != null)
    {
      String str = nvp("indicators", (JsonUtil)indicators.get());
      if (Util.compare(str, ""))
        str = "indicators: {}";
      list.add(str);
    }
    // Percent-change details are saved only for that bar type; on reload readJson then sets
    // percentChangeBar to null for other types.
    if (getBarType() == BarType.PERCENT_CHANGE && percentChangeBar != null)
    {
      Util.add(list, nvp("pcBar", percentChangeBar),nvp("pcTime", percentChangeTime));
    }

    // The OFA settings entries are passed the override fields, which are null when the shared OFA
    // settings apply.
    list.add(nvp("ofaMode",isOfaMode(),false));
    list.add(nvp("ofaSettings", entrySettings));
    list.add(nvp("ofaColorSettings", exitSettings));
    list.add(nvp("ofaDeltaSettings", deltaSettings));

    // Each label is serialized with its own toJSON; an empty or null override list writes no
    // labels key.
    if (!Util.isEmpty(chartLabels))
    {
      List labels = Util.list();
      for (ChartLabelSettings cl : (List<ChartLabelSettings>)chartLabels)
        labels.add(cl.toJSON());
      list.add(nvp("labels", labels));
    }

    // The watermark object is written only when at least one watermark field is overridden;
    // hideImageWatermark and the image location are written separately below.
    if (showWatermark != null || watermarkShowDesc != null || watermarkShowSymbol != null || watermarkUseDefaultColor != null ||
      watermarkOpacity != null || watermarkSymbolFont != null || watermarkDescFont != null || watermarkColor != null||watermarkLocation!=null)
    {
      // The key is written as "useDefautColor", and readJson reads the same spelling, so both must
      // stay identical.
      list.add(rawNvp("watermark", nvpObject(nvp("enabled", isShowWatermark(), true),
          nvp("showDesc", watermarkShowDesc),
          nvp("showSymbol", watermarkShowSymbol),
          nvp("useDefautColor", watermarkUseDefaultColor),
          nvp("opacity", watermarkOpacity),
          nvp("location", watermarkLocation),
          nvp("symbolFont", watermarkSymbolFont),
          nvp("descFont", watermarkDescFont),
          nvp("color", watermarkColor))));
    }
    Util.add(list, nvp("imgWMLoc", imageWatermarkLocation),nvp("hideImgWM", hideImageWatermark, false));
    // The data object is always written, carrying roll settings and showLabel with null read as
    // false.
    list.add(rawNvp("data", nvpObject(nvp("rollSettings", rollSettings.get()),
        nvp("showLabel", Util.toBoolean(showLabel, false), false))));

    return list;
  }

  /**
   * Merges selected keys from a JSON object onto the current settings. Keys that are absent leave
   * values unchanged, unlike readJson, which resets them.
   */
  public void applyJson(JSONObject json, boolean applyBarSize)
  {
    String theme = json.str("chartTheme");
    // A theme name that no longer resolves is ignored rather than clearing the override.
    if (!Util.isEmpty(theme) && ChartTheme.getTheme(theme) != null) setChartTheme(ChartTheme.getTheme(theme));

    theme = json.str("barTheme");
    if (!Util.isEmpty(theme) && BarTheme.getTheme(theme) != null) setBarTheme(BarTheme.getTheme(theme));

    // The bar size is taken only when the caller allows it and the size is supported; an
    // unsupported size is silently skipped here, not replaced by a fallback.
    if (json.has("barSize") && applyBarSize)
    {
      BarSize barSize = readBarSize(json, "barSize");
      if (ThemeManager.isSupportedBarSize(barSize))
        setBarSize(barSize);
    }

    if (json.has("barType"))
    {
      // valueOf runs before the support check, so an unknown name throws IllegalArgumentException
      // out of this method; a known but unsupported type is skipped.
      BarType bt = BarType.valueOf(json.str("barType"));
      if (bt.isSupported())
        setBarType(bt);
    }
    if (json.has("barScheme"))
    {
      // The scheme name is parsed even when the feature is off, but it is stored only when bar
      // schemes are enabled for the account.
      BarScheme bs = BarScheme.valueOf(json.str("barScheme"));
      if (AccountState.isFeatureEnabled(Feature.BAR_SCHEMES))
        barScheme = bs;
    }

    if (json.has("ext")) setShowPositions(json.is("ext"));
    if (json.has("semiLog")) setSemiLog(json.is("semiLog"));

    // A labels key replaces the whole label list, with no filtering by enabled flag or type as
    // loadFromXml does.
    if (json.has("labels"))
    {
      chartLabels = new ArrayList();
      List<JSONObject> labels = json.getObjList("labels");
      for (JSONObject label : labels)
        chartLabels.add(new ChartLabelSettings(label));
    }
  }

  /**
   * Full restore from the saved form, always including the bar size.
   */
  @Override
  public void fromJSON(JSONObject json)
  {
    readJson(json, true);
  }

  /**
   * Replaces every setting this method reads with the JSON value, resetting absent keys to null or
   * to their default. A null object changes nothing. Call applyJson instead to change only the
   * keys present.
   */
  public void readJson(JSONObject json, boolean applyBarSize)
  {
    if (json == null) return;
    // Unlike applyJson, the saved size is applied first and then corrected: an unsupported size
    // becomes a 15-unit LINEAR size.
    if (applyBarSize)
    {
      setBarSize(readBarSize(json, "barSize"));
      if (!ThemeManager.isSupportedBarSize(getBarSize()))
        setBarSize(BarSize.getBarSize(BarSizeType.LINEAR, 15));
    }

    ChartSettings chartSettings = GlobalSettings.getChartSettings();
    disableCopyright = json.is("disableCopyright", false);
    // Names that fail to parse in these guarded blocks are ignored and the field keeps its
    // previous value, not the default.
    try { copyrightLocation = json.has("crLoc") ? Location.valueOf(json.str("crLoc")) : null; }
    catch (Exception ignored) {}
    displayBars = json.getDoubleObj("displayBars");
    timeZone = json.has("timeZone") ? TimeZone.getTimeZone(json.str("timeZone")) : null;
    barTheme = json.has("barTheme") ? BarTheme.getTheme(json.str("barTheme")) : null;
    chartTheme = json.has("chartTheme") ? ChartTheme.getTheme(json.str("chartTheme")) : null;
    // The bar input name is upper-cased first, so "close" and "CLOSE" both parse.
    try { barInput.set(json.has("barInput") ? BarInput.valueOf(json.str("barInput").toUpperCase()) : BarInput.CLOSE); }
    catch (Exception ignored) {}
    // A missing barType falls back to the current global bar type, not a fixed value.
    try { barType.set(json.has("barType") ? BarType.valueOf(json.str("barType")) : (BarType)chartSettings.get("barType")); }
      catch (Exception ignored) {}
    try { barScheme = json.has("barScheme") ? BarScheme.valueOf(json.str("barScheme")) : BarScheme.NORMAL; }
      catch (Exception ignored) {}
    try { percentChangeBar = json.has("pcBar") ? PercentChangeBar.valueOf(json.str("pcBar")) : null; }
    catch (Exception ignored) {}
    // The value is stored as read; what getLong yields for a missing key is decided by the JSON
    // helper.
    percentChangeTime = json.getLong("pcTime");
    setBarWidth(json.getInt("barWidth", 6));
    setBarLineWidth(json.getFloat("barLineWidth", 1f));
    // Starts from the global bar data so that a bad saved name still yields the global value,
    // which is then checked against the instrument below.
    BarData barData = GlobalSettings.getBarData();
    try { barData = json.has("barData") ? BarData.valueOf(json.str("barData")) : GlobalSettings.getBarData(); }
    catch (Exception ignored) {}

    // Support is checked against the panel's instrument, or without a panel the instrument given
    // to the constructor.
    MWInstrument instr = getInstrument();
    // Example: a saved BID on an instrument without quote data becomes PRICE; a saved PRICE on an
    // instrument without price data becomes MIDPOINT.
    if (barData == BarData.PRICE && !AccountService.supportsPriceData(instr))
      barData = BarData.MIDPOINT;
    else if (Util.in(barData, BarData.ASK, BarData.BID, BarData.MIDPOINT) && !AccountService.supportsQuoteData(instr))
      barData=BarData.PRICE;
    setBarData(barData);

    // These nullable overrides are assigned directly, bypassing the setters, so a saved value
    // equal to the global one is kept as an explicit override.
    calendarDays = json.getBoolean("calendarDays");
    minBars = json.getInteger("minBars");
    maxLinearBars = json.getInteger("maxLinearBars");
    maxNonLinearBars = json.getInteger("maxNonLinearBars");
    maxTickDays = json.getInteger("maxTickDays");
    maxTickDaysEnabled = json.getBoolean("maxTickDaysEnabled");

    // showGridFlag, semiLog and rangeOutline default to false, false and true here when absent,
    // not to the global values used at construction.
    showGridFlag.set(json.is("showGrid", false));

    resolveTrendLines = json.getBoolean("resolveTrendLines");
    priceAxisSpacing = json.getInteger("priceAxisSpacing");

    try { shade = json.has("shade") ? ChartShade.valueOf(json.str("shade")) : null; }
    catch (Exception ignored) {}

    semiLog.set(json.is("semiLog", false));

    plLadder = json.getBoolean("plLadder");
    showExchange = json.getBoolean("showExchange");
    showSymbol = json.getBoolean("showSymbol");
    showBarSize = json.getBoolean("showBarSize");
    showAnalysisName = json.getBoolean("showAnalysisName");
    rangeOutline.set(json.is("rangeOutline", true));
    showRenkoTails = json.getBoolean("showRenkoTails");
    showHRenkoTails = json.getBoolean("showHRenkoTails");
    normalizeHRenko = json.getBoolean("normalizeHRenko");
    restartDaily = json.getBoolean("restartDaily");
    useHistorical = json.getBoolean("useHistorical");
    zoomBarSize = json.getBoolean("zoomBarSize");
    try { pfDisplay = json.has("pfDisplay") ? PFDisplay.valueOf(json.str("pfDisplay")) : null; }
    catch (Exception ignored) {}

    this.studyLabels = json.getBoolean("studyLabels");
    // Only an explicit ext key changes showPositions, so without it the value set from the
    // instrument stays.
    if (json.has("ext")) setShowPositions(json.is("ext"));

    // The legacy showChartTitle key takes precedence over chartSymbol. Here true maps to TITLE,
    // the same as the XML mapping in loadFromXml.
    if (json.has("showChartTitle"))
      setChartSymbol(json.is("showChartTitle") ? ChartSymbol.TITLE : ChartSymbol.SYMBOL);
    else if(json.has("chartSymbol"))
      setChartSymbol(ChartSymbol.valueOf(json.str("chartSymbol")));

    // An unknown line chart label name, like the unguarded valueOf calls below, throws
    // IllegalArgumentException and stops the rest of the load.
    if(json.has("lineChartLabel"))
      setLineChartLabel(LineChartLabel.valueOf(json.str("lineChartLabel")));

    showFuturePoints = json.getBoolean("showFuturePoints");
    showWaveLines = json.getBoolean("showWaveLines");
    showGartleyLines = json.getBoolean("showGartleyLines");
    // Wave visibility and its two bounds reset to their start values when absent, matching the
    // defaults written by getNVPs.
    waveVisibility = json.has("waveVisibility") ? WaveVisibility.valueOf(json.str("waveVisibility")) : WaveVisibility.AUTO_HIDE;
    hideAbove = json.has("hideAbove") ? WaveDegree.valueOf(json.str("hideAbove")) : WaveDegree.SUPER_MILLENNIUM;
    hideBelow = json.has("hideBelow") ? WaveDegree.valueOf(json.str("hideBelow")) : WaveDegree.PICO;
    // ofaMode is set through its property, so listeners on ofaModeProperty are notified on every
    // load.
    setOfaMode(json.is("ofaMode",false));

    // Without a labels key the previous label override is kept, not cleared.
    if (json.has("labels"))
    {
      chartLabels = new ArrayList();
      List<JSONObject> labels = json.getObjList("labels");
      for (JSONObject label : labels)
        chartLabels.add(new ChartLabelSettings(label));
    }

    // The watermark fields are assigned directly from the nested object; enabled defaults to true
    // and goes through setShowWatermark, so it is stored as null when it equals the global flag.
    if (json.has("watermark"))
    {
      JSONObject wm = json.obj("watermark");
      setShowWatermark(wm.is("enabled", true));
      watermarkShowDesc = wm.getBoolean("showDesc");
      watermarkShowSymbol = wm.getBoolean("showSymbol");
      watermarkUseDefaultColor = wm.getBoolean("useDefautColor");
      watermarkOpacity = wm.getInteger("opacity");
      watermarkSymbolFont = wm.getFont("symbolFont");
      watermarkDescFont = wm.getFont("descFont");
      watermarkColor = wm.getColor("color");;
      watermarkLocation = wm.has("location") ? Location.valueOf(wm.str("location")) : null;
    }
    // An absent imgWMLoc clears the image watermark location override; a name that fails to parse
    // throws out of this method.
    this.imageWatermarkLocation = json.has("imgWMLoc") ? Location.valueOf(json.str("imgWMLoc")) : null;
    this.hideImageWatermark = json.is("hideImgWM", false);

    // Each OFA settings object is replaced only when its key is present; otherwise the previous
    // override stays.
    if(json.has("ofaSettings"))
      entrySettings=new EntrySettings(json.obj("ofaSettings"));
    if(json.has("ofaColorSettings"))
      exitSettings=new ExitSettings(json.obj("ofaColorSettings"));
    if(json.has("ofaDeltaSettings"))
    {
      deltaSettings=new DeltaSettings();
      deltaSettings.fromJSON(json.obj("ofaDeltaSettings"));
    }

    // A present indicators key always creates an override, even an empty one, so
    // isIndicatorsDefault then reports false.
    if (json.has("indicators"))
      indicators.set(new IndicatorSettings(json.obj("indicators")));

    // A timeAxis object replaces the override. Without one, the loose timeAxisSpacing, majorTimes
    // and showRollLines keys patch the current override, creating it first from a clone of the
    // global time-axis settings when none exists.
    if (json.has("timeAxis"))
      timeAxis.set(new TimeAxisSettings(json.obj("timeAxis")));
    else if (json.has("timeAxisSpacing", "majorTimes", "showRollLines"))
    {
      TimeAxisSettings ts = (TimeAxisSettings)timeAxis.get();
      if (ts == null)
        timeAxis.set(ts = (TimeAxisSettings)GlobalSettings.getChartSettings().getTimeAxis().clone());
      if (json.has("timeAxisSpacing")) ts.set("axisSpacing", json.getInt("timeAxisSpacing"));
      if (json.has("majorTimes")) ts.set("showLines", json.is("majorTimes"));
      if (json.has("showRollLines")) ts.set("showRollLines", json.is("showRollLines", false));
    }

    if (json.has("data"))
    {
      JSONObject data = json.obj("data");
      // The loose rollMethod, adjustMethod and daysBeforeExpiry keys build a fresh RollSettings
      // with only those values set; unknown method names are ignored. A nested rollSettings object
      // is read only when none of the loose keys is present.
      if (data.has("rollMethod", "adjustMethod", "daysBeforeExpiry"))
      {
        RollSettings rs = new RollSettings();
        if (data.has("rollMethod"))
          try { rs.setRollMethod(RollMethod.valueOf(data.str("rollMethod"))); }
          catch (Exception ignored) {}
        if (data.has("adjustMethod"))
          try { rs.setAdjustMethod(BackAdjustMethod.valueOf(data.str("adjustMethod"))); }
          catch (Exception ignored) {}

        if (data.has("daysBeforeExpiry"))
          rs.setDays(data.getInteger("daysBeforeExpiry"));
        rollSettings.set(rs);
      }
      else if (data.has("rollSettings"))
        rollSettings.set(new RollSettings(data.obj("rollSettings")));

      // showLabel changes only when the key is present.
      if (data.has("showLabel"))
        showLabel = data.is("showLabel", false);
    }
  }

  /**
   * Returns the override list when one is set, otherwise the global label list itself.
   */
  public List getChartLabels()
  {
    return this.chartLabels == null ? GlobalSettings.getChartLabels() : chartLabels;
  }

  /**
   * A list equal to the global one clears the override, so the chart follows later changes to the
   * global labels.
   */
  public void setChartLabels(List labels)
  {
    if (Util.compare(labels, GlobalSettings.getChartLabels()))
      this.chartLabels = null;
    else
      this.chartLabels = labels;
  }

  /**
   * The getter and setter pair shows the override pattern used throughout: with global showWM
   * true, setShowWatermark(true) stores null and isShowWatermark reads the global flag;
   * setShowWatermark(false) stores false and stays false after the global flag changes.
   */
  public boolean isShowWatermark()
  {
    return showWatermark == null ? GlobalSettings.getChartSettings().isShowWM() : showWatermark;
  }

  public void setShowWatermark(boolean showWatermark)
  {
    this.showWatermark = (showWatermark == GlobalSettings.getChartSettings().isShowWM() ? null : showWatermark);
  }

  public Font getWatermarkSymbolFont()
  {
    return this.watermarkSymbolFont == null ? getFontSetting("wmSymbolFont") : watermarkSymbolFont;
  }

  public void setWatermarkSymbolFont(Font watermarkSymbolFont)
  {
    // The font is compared with Util.compare against the global font; a match stores null.
    this.watermarkSymbolFont = Util.compare(watermarkSymbolFont, getFontSetting("wmSymbolFont")) ? null : watermarkSymbolFont;
  }

  public Font getWatermarkDescFont()
  {
    return this.watermarkDescFont == null ? getFontSetting("wmDescFont") : watermarkDescFont;
  }

  public void setWatermarkDescFont(Font watermarkDescFont)
  {
    this.watermarkDescFont = Util.compare(watermarkDescFont, getFontSetting("wmDescFont")) ? null : watermarkDescFont;
  }

  public boolean isWatermarkShowDesc()
  {
    return this.watermarkShowDesc == null ? getBooleanSetting("wmShowDesc") : watermarkShowDesc;
  }

  public void setWatermarkShowDesc(boolean watermarkShowDesc)
  {
    if (watermarkShowDesc == getBooleanSetting("wmShowDesc"))
      this.watermarkShowDesc = null;
    else
      this.watermarkShowDesc = watermarkShowDesc;
  }

  public boolean isWatermarkShowSymbol()
  {
    return this.watermarkShowSymbol == null ? getBooleanSetting("wmShowSymbol") : watermarkShowSymbol;
  }

  public void setWatermarkShowSymbol(boolean watermarkShowSymbol)
  {
    if (watermarkShowSymbol == getBooleanSetting("wmShowSymbol"))
      this.watermarkShowSymbol = null;
    else
      this.watermarkShowSymbol = watermarkShowSymbol;
  }

  /**
   * Three levels of fallback: the chart override, then the global wmColor setting when one is set,
   * then the watermark color of this chart's theme.
   */
  public Color getWatermarkColor()
  {
    if (this.watermarkColor != null)
      return this.watermarkColor;
    else if (getColorSetting("wmColor") != null)
      return getColorSetting("wmColor");
    else
      return getTheme().CHART_WATERMARK;
  }

  /**
   * A color equal to either the theme watermark color or the global wmColor clears the override.
   * Example: with the theme color gray and no global wmColor, setWatermarkColor(gray) stores null
   * and the getter keeps returning gray from the theme.
   */
  public void setWatermarkColor(Color watermarkColor)
  {
    if (Util.compare(getTheme().CHART_WATERMARK, watermarkColor)) watermarkColor = null;
    // If matches user settings, null out
    if (Util.compare(getColorSetting("wmColor"), watermarkColor)) watermarkColor = null;
    this.watermarkColor = watermarkColor;
  }

  public boolean isWatermarkUseDefaultColor()
  {
    return this.watermarkUseDefaultColor == null ? getBooleanSetting("wmUseDefColor") : watermarkUseDefaultColor;
  }

  public void setWatermarkUseDefaultColor(boolean watermarkUseDefaultColor)
  {
    if (watermarkUseDefaultColor == getBooleanSetting("wmUseDefColor"))
      this.watermarkUseDefaultColor = null;
    else
      this.watermarkUseDefaultColor = watermarkUseDefaultColor;
  }

  /**
   * Example: with global wmOpacity 50, setWatermarkOpacity(50) stores null and the getter returns
   * 50; if the global value later becomes 70, this chart reads 70. setWatermarkOpacity(30) stores
   * 30, which stays whatever the global value becomes.
   */
  public int getWatermarkOpacity()
  {
    if (this.watermarkOpacity == null)
      return getIntSetting("wmOpacity");
    else
      return watermarkOpacity;
  }

  public void setWatermarkOpacity(int watermarkOpacity)
  {
    // If matches user settings, null out
    if (watermarkOpacity == getIntSetting("wmOpacity"))
      this.watermarkOpacity = null;
    else
      this.watermarkOpacity = watermarkOpacity;
  }

  public Location getWatermarkLocation()
  {
    return watermarkLocation == null ? (Location)getSetting("wmLoc") : watermarkLocation;
  }

  public void setWatermarkLocation(Location watermarkLocation)
  {
    // Enum values are compared by identity here; a match with the global location clears the
    // override.
    if (watermarkLocation == getSetting("wmLoc"))
      this.watermarkLocation = null;
    else
      this.watermarkLocation = watermarkLocation;
  }

  /**
   * A hidden image watermark reports no location at all; otherwise the override or, when null, the
   * global watermark location.
   */
  public Location getImageWatermarkLocation() { return hideImageWatermark ? null : imageWatermarkLocation == null ? GlobalSettings.getWatermarkLocation() : imageWatermarkLocation; }
  public void setImageWatermarkLocation(Location imageWatermarkLocation)
  {
    if (imageWatermarkLocation == GlobalSettings.getWatermarkLocation())
      this.imageWatermarkLocation = null;
    else
      this.imageWatermarkLocation = imageWatermarkLocation;
  }
  public boolean isHideImageWatermark() { return hideImageWatermark; }
  public void setHideImageWatermark(boolean hideImageWatermark) { this.hideImageWatermark = hideImageWatermark; }

  /**
   * The property holds null when the chart uses the global chart symbol, so listeners on it see
   * null rather than the resolved symbol.
   */
  public ChartSymbol getChartSymbol() { return chartSymbol.get() == null ? (ChartSymbol)getSetting("chartSymbol") : (ChartSymbol)chartSymbol.get(); }
  public void setChartSymbol(ChartSymbol chartSymbol)
  {
    this.chartSymbol.set(chartSymbol == getSetting("chartSymbol") ? null : chartSymbol);
  }

  public LineChartLabel getLineChartLabel() { return lineChartLabel.get() == null ? GlobalSettings.getChartSettings().getLineChartLabel() : (LineChartLabel)lineChartLabel.get(); }
  public void setLineChartLabel(LineChartLabel lineChartLabel)
  {
    this.lineChartLabel.set(lineChartLabel == GlobalSettings.getChartSettings().getLineChartLabel() ? null : lineChartLabel);
  }

  /**
   * Future points and wave lines fall back to the bar settings defaults, while Gartley lines fall
   * back to the wave settings defaults.
   */
  public boolean isShowFuturePoints() { return showFuturePoints == null ? GlobalSettings.getBarSettingsDefaults().isShowFuturePoints() : showFuturePoints; }
  public void setShowFuturePoints(boolean showFuturePoints)
  {
    this.showFuturePoints = showFuturePoints == GlobalSettings.getBarSettingsDefaults().isShowFuturePoints() ? null : showFuturePoints;
  }

  public boolean isShowWaveLines() { return showWaveLines == null ? GlobalSettings.getBarSettingsDefaults().isShowWaveLines() : showWaveLines; }
  public void setShowWaveLines(boolean showWaveLines)
  {
    this.showWaveLines = showWaveLines == GlobalSettings.getBarSettingsDefaults().isShowWaveLines() ? null : showWaveLines;
  }

  public boolean isShowGartleyLines() { return showGartleyLines == null ? GlobalSettings.getWaveSettingsDefaults().isShowLines() : showGartleyLines; }
  public void setShowGartleyLines(boolean showGartleyLines)
  {
    this.showGartleyLines = showGartleyLines == GlobalSettings.getWaveSettingsDefaults().isShowLines() ? null : showGartleyLines;
  }

  /**
   * rangeOutline is a plain property, not an override: the setter stores any value, including one
   * equal to the global setting.
   */
  public boolean isRangeOutline() { return rangeOutline.get(); }
  public void setRangeOutline(boolean rangeOutline) { this.rangeOutline.set(rangeOutline); }
  public BooleanProperty rangeOutlineProperty() { return rangeOutline; }

  /**
   * The Renko and point-and-figure overrides fall back to the Renko settings defaults, looked up
   * by key or by dedicated getters.
   */
  public boolean isShowRenkoTails() { return showRenkoTails == null ? GlobalSettings.getRenkoSettingsDefaults().is("showRenkoTails") : showRenkoTails; }
  public void setShowRenkoTails(boolean showRenkoTails)
  {
    this.showRenkoTails = showRenkoTails == GlobalSettings.getRenkoSettingsDefaults().is("showRenkoTails") ? null : showRenkoTails;
  }

  public boolean isShowHRenkoTails() { return showHRenkoTails == null ? GlobalSettings.getRenkoSettingsDefaults().is("showHRenkoTails") : showHRenkoTails; }
  public void setShowHRenkoTails(boolean showHRenkoTails)
  {
    this.showHRenkoTails = showHRenkoTails == GlobalSettings.getRenkoSettingsDefaults().is("showHRenkoTails") ? null : showHRenkoTails;
  }


  public boolean isNormalizeHRenko() { return normalizeHRenko == null ? GlobalSettings.getRenkoSettingsDefaults().is("normalizeHRenko") : normalizeHRenko; }
  public void setNormalizeHRenko(boolean normalizeHRenko)
  {
    this.normalizeHRenko = normalizeHRenko == GlobalSettings.getRenkoSettingsDefaults().is("normalizeHRenko") ? null : normalizeHRenko;
  }


  public boolean isRestartDaily() { return restartDaily == null ? GlobalSettings.getRenkoSettingsDefaults().isRestartDaily() : restartDaily; }
  public void setRestartDaily(boolean restartDaily)
  {
    this.restartDaily = restartDaily == GlobalSettings.getRenkoSettingsDefaults().isRestartDaily() ? null : restartDaily;
  }

  public boolean isZoomBarSize() { return zoomBarSize == null ? GlobalSettings.getChartSettings().isZoomBarSize() : zoomBarSize; }
  public void setZoomBarSize(boolean zoomBarSize)
  {
    this.zoomBarSize = zoomBarSize == GlobalSettings.getChartSettings().isZoomBarSize() ? null : zoomBarSize;
  }

  public boolean isUseHistorical() { return useHistorical == null ? GlobalSettings.getRenkoSettingsDefaults().isUseHistorical() : useHistorical; }
  public void setUseHistorical(boolean useHistorical)
  {
    this.useHistorical = useHistorical == GlobalSettings.getRenkoSettingsDefaults().isUseHistorical() ? null : useHistorical;
  }

  public PFDisplay getPfDisplay() { return pfDisplay == null ? (PFDisplay)GlobalSettings.getRenkoSettingsDefaults().get("pfDisplay") : pfDisplay; }
  public void setPfDisplay(PFDisplay pfDisplay)
  {
    this.pfDisplay = pfDisplay == GlobalSettings.getRenkoSettingsDefaults().get("pfDisplay") ? null : pfDisplay;
  }


  public boolean isCalendarDays() { return calendarDays == null ? GlobalSettings.getChartSettings().isCalendarDays() : calendarDays; }
  public void setCalendarDays(boolean calendarDays) { this.calendarDays = calendarDays == GlobalSettings.getChartSettings().isCalendarDays() ? null : calendarDays; }

  public boolean isShowGrid() { return showGridFlag.get(); }
  public void setShowGrid(boolean showGrid) { this.showGridFlag.set(showGrid); }
  public BooleanProperty showGridProperty() { return showGridFlag; }

  public int getPriceAxisSpacing() { return priceAxisSpacing == null ? GlobalSettings.getChartSettings().getPriceAxisSpacing() : priceAxisSpacing; }
  public void setPriceAxisSpacing(int priceAxisSpacing)
  {
    this.priceAxisSpacing = priceAxisSpacing == GlobalSettings.getChartSettings().getPriceAxisSpacing() ? null : priceAxisSpacing;
  }

  /**
   * A shade equal to the global shade setting clears the override.
   */
  public void setShade(ChartShade shade) { this.shade = shade == getSetting("shade") ? null : shade; }
  public ChartShade getShade() { return this.shade == null ? GlobalSettings.getChartSettings().getShade() : shade; }

  /**
   * getTheme resolves the chart theme; the watermark color logic depends on it.
   */
  public ChartTheme getTheme() { return chartTheme == null ? ChartTheme.getTheme() : chartTheme; }
  /**
   * Themes are compared by identity with the current global theme, so only that very instance
   * clears the override.
   */
  public void setChartTheme(ChartTheme chartTheme) { this.chartTheme = chartTheme == ChartTheme.getTheme() ? null : chartTheme; }

  public BarTheme getBarTheme() { return barTheme == null ? BarTheme.getTheme() : barTheme; }
  public void setBarTheme(BarTheme barTheme) { this.barTheme = barTheme == BarTheme.getTheme() ? null : barTheme; }

  public boolean isPlLadder() { return plLadder == null ? GlobalSettings.getChartSettings().isPlLadder() : plLadder; }
  public void setPlLadder(boolean plLadder)
  {
    if (plLadder == GlobalSettings.getChartSettings().isPlLadder())
      this.plLadder = null;
    else
      this.plLadder = plLadder;
  }

  public boolean isShowExchange() { return showExchange == null ? GlobalSettings.getChartSettings().isShowExchange() : showExchange; }
  public void setShowExchange(boolean showExchange)
  {
    if (showExchange == GlobalSettings.getChartSettings().isShowExchange())
      this.showExchange = null;
    else
      this.showExchange = showExchange;
  }

  public boolean isShowSymbol() { return showSymbol == null ? GlobalSettings.getChartSettings().isShowSymbol() : showSymbol; }
  public void setShowSymbol(boolean showSymbol)
  {
    if (showSymbol == GlobalSettings.getChartSettings().isShowSymbol())
      this.showSymbol = null;
    else
      this.showSymbol = showSymbol;
  }

  public boolean isShowBarSize() { return showBarSize == null ? GlobalSettings.getChartSettings().isShowBarSize() : showBarSize; }
  public void setShowBarSize(boolean showBarSize)
  {
    if (showBarSize == GlobalSettings.getChartSettings().isShowBarSize())
      this.showBarSize = null;
    else
      this.showBarSize = showBarSize;
  }

  public boolean isShowAnalysisName() { return showAnalysisName == null ? GlobalSettings.getChartSettings().isShowAnalysisName() : showAnalysisName; }
  public void setShowAnalysisName(boolean showAnalysisName)
  {
    if (showAnalysisName == GlobalSettings.getChartSettings().isShowAnalysisName())
      this.showAnalysisName = null;
    else
      this.showAnalysisName = showAnalysisName;
  }

  /**
   * Plain property-backed toggles: the setters store any value and the properties can be bound
   * from outside, which destroy later releases.
   */
  public boolean isShowCommentary() {return showCommentary.get();}
  public void setShowCommentary(boolean status) {showCommentary.set(status);}
  public BooleanProperty showCommentaryProperty() {return showCommentary;}

  /**
   * Returns the mirror field kept in step with the semiLog property by the listener set up with
   * the fields.
   */
  public boolean isSemiLog() {return this.semiLogValue;}
  public void setSemiLog(boolean status) {this.semiLog.set(status);}
  public BooleanProperty semiLogProperty() {return semiLog;}

  public boolean isShowAnalysis() {return showAnalysis.get();}
  public void setShowAnalysis(boolean status) {showAnalysis.set(status);}
  public BooleanProperty showAnalysisProperty() {return showAnalysis;}

  public boolean isShowTrendLines() {return showTrendLines.get();}
  public void setShowTrendLines(boolean status) {showTrendLines.set(status);}
  public BooleanProperty showTrendLinesProperty() {return showTrendLines;}

  public boolean isShowStudies() {return showStudies.get();}
  public void setShowStudies(boolean status) {showStudies.set(status);}
  public BooleanProperty showStudiesProperty() {return showStudies;}

  public boolean isShowStudyGraphs() {return showStudyGraphs.get();}
  public void setShowStudyGraphs(boolean status) {showStudyGraphs.set(status);}
  public BooleanProperty showStudyGraphsProperty() {return showStudyGraphs;}

  public boolean isShowAlerts(){return showAlerts.get();}
  public BooleanProperty showAlertsProperty(){return showAlerts;}

  public boolean isShowOrders() {return showOrders.get();}
  public void setShowOrders(boolean status){showOrders.set(status);}
  public BooleanProperty showOrdersProperty(){return showOrders;}

  public boolean isExtendedData(){return extendedData.get();}
  public void setExtendedData(boolean b) { extendedData.set(b); }
  /** As isRangeOutline. */
  public boolean isShowRangeOutline() { return isRangeOutline(); }
  public void setShowRangeOutline(boolean b) { setRangeOutline(b); }
  /** As getBarLineWidth. */
  public float getBarThickness() { return getBarLineWidth(); }
  public void setBarThickness(double w) { setBarLineWidth((float) w); }
  /** As isStudyLabels. */
  public boolean isShowStudyLabels() { return isStudyLabels(); }
  public void setShowStudyLabels(boolean b) { setStudyLabels(b); }
  /** The price a line chart is drawn from: the bar input. */
  public com.melsanex.platform.sdk.common.Enums.BarInput getBarSource() { return (com.melsanex.platform.sdk.common.Enums.BarInput) getBarInput(); }
  public void setBarSource(com.melsanex.platform.sdk.common.Enums.BarInput input) { setBarInput(input); }
  /** True while the chart replays past data. */
  public boolean isReplayMode() { return getPanel() != null && getPanel().getDataManager().isReplaying(); }
  public BooleanProperty extendedDataProperty(){return extendedData;}

  public boolean isOfaEnabled(){return ofaEnabled.get();}
  public BooleanProperty ofaEnabledProperty(){return ofaEnabled;}


  /**
   * Non-premium accounts always get NORMAL whatever is stored; premium accounts get the stored
   * scheme or, when null, the global scheme.
   */
  public BarScheme getBarScheme()
  {
    if (AccountState.isPremium())
      return barScheme == null ? (BarScheme)getSetting("barScheme") : barScheme;
    else
      return BarScheme.NORMAL;
  }
  /**
   * Stores the scheme as given, including null and including a value equal to the global scheme.
   */
  public void setBarScheme(BarScheme barScheme)
  {
    this.barScheme = barScheme;
  }

  /**
   * Both panel lookups return null when the source has no panel, including after destroy.
   */
  public ChartModel getChartModel()
  {
    DrawingPanel panel = getPanel();
    if (panel == null) return null;
    return panel.getChartModel();
  }

  public Graph getGraph(String name)
  {
    DrawingPanel panel = getPanel();
    if (panel == null) return null;
    return panel.getGraph(name);
  }

  public BarType getBarType() { return (BarType)barType.get(); }

  /**
   * The property is set directly, so listeners on barTypeProperty see every change, and no support
   * check is made here.
   */
  public void setBarType(BarType barType)
  {
    this.barType.set(barType);
  }
  public ObjectProperty barTypeProperty(){return barType;}

  public PercentChangeBar getPercentChangeBar() { return percentChangeBar; }
  public void setPercentChangeBar(PercentChangeBar percentChangeBar)
  {
    this.percentChangeBar = percentChangeBar;
  }

  public long getPercentChangeTime() { return percentChangeTime; }
  public void setPercentChangeTime(long percentChangeTime) { this.percentChangeTime = percentChangeTime; }

  public BarData getBarData() { return (BarData)barData.get(); }
  public void setBarData(BarData barData) { this.barData.set(barData); }
  public ObjectProperty barDataProperty() { return barData; }

  public void setBarWidth(int barWidth) { this.barWidth.set(barWidth); }
  public int getBarWidth() { return this.barWidth.get(); }
  public IntegerProperty barWidthProperty() { return barWidth; }

  /**
   * Rebuilds the stroke with each width change so getStroke always reflects the new width.
   */
  public void setBarLineWidth(float barLineWidth) { this.barLineWidth = barLineWidth; stroke = new BasicStroke(barLineWidth); }
  public float getBarLineWidth() { return barLineWidth; }
  public Stroke getStroke(){return stroke;}

  public BarSize getBarSize() { return (BarSize)barSize.get(); }
  public void setBarSize(BarSize barSize)
  {
    this.barSize.set(barSize);
  }
  public ObjectProperty barSizeProperty() { return barSize; }

  public TimeZone getTimeZone() { return timeZone == null ? GlobalSettings.getChartTimeZone() : timeZone; }
  /**
   * Time zones are compared by identity with the global chart time zone; isDefaultTimeZone reports
   * whether no override is stored.
   */
  public void setTimeZone(TimeZone timeZone) { this.timeZone = timeZone == GlobalSettings.getChartTimeZone() ? null : timeZone; }
  public boolean isDefaultTimeZone() { return this.timeZone == null; }

  public TradeHistoryDisplay getTradeHistoryDisplay()
  {
    return tradeHistoryDisplay == null ? GlobalSettings.getTradeHistoryDisplay() : tradeHistoryDisplay;
  }
  public void setTradeHistoryDisplay(TradeHistoryDisplay tradeHistoryDisplay)
  {
    this.tradeHistoryDisplay = tradeHistoryDisplay == GlobalSettings.getTradeHistoryDisplay() ? null : tradeHistoryDisplay;
  }

  public Size getSize() { return size == null ? GlobalSettings.getTradeHistorySize() : size; }
  public void setSize(Size size) { this.size = size == GlobalSettings.getTradeHistorySize() ? null : size; }

  public boolean isStudyLabels() { return studyLabels == null ? GlobalSettings.getChartSettings().isStudyLabels() : studyLabels; }
  public void setStudyLabels(boolean studyLabels)
  {
    this.studyLabels = studyLabels == GlobalSettings.getChartSettings().isStudyLabels() ? null : studyLabels;
  }

  public boolean isShowAlertHistory(){return showAlertHistory.get();}
  public void setShowAlertHistory(boolean status){showAlertHistory.set(status);}
  public BooleanProperty showAlertHistoryProperty(){return showAlertHistory;}

  public WaveVisibility getWaveVisibility() { return waveVisibility; }
  public void setWaveVisibility(WaveVisibility waveVisibility) { this.waveVisibility = waveVisibility; }

  public WaveDegree getHideBelow() { return hideBelow; }
  public void setHideBelow(WaveDegree hideBelow) { this.hideBelow = hideBelow; }

  public WaveDegree getHideAbove() { return hideAbove; }
  public void setHideAbove(WaveDegree hideAbove) { this.hideAbove = hideAbove; }

  /**
   * Lowers the hide-below threshold to the given degree when the chart hides waves below a degree
   * and the given degree is lower than the current bound; returns true only when it changed. A
   * null degree, another visibility mode or a null bound returns false with no change.
   */
  public boolean updateHideBelow(WaveDegree degree)
  {
    if (degree == null || getWaveVisibility() != WaveVisibility.HIDE_BELOW || getHideBelow() == null) return false;
    if (degree.isLower(getHideBelow()))
    {
      setHideBelow(degree);
      return true;
    }
    return false;
  }

  /**
   * Count limits follow the override pattern; getIntSetting supplies the global value when no
   * override is stored.
   */
  public int getMinBars()
  {
    if (this.minBars == null)
      return getIntSetting("minBars");
    else
      return minBars;
  }
  public void setMinBars(int minBars)
  {
    this.minBars = minBars == getIntSetting("minBars") ? null : minBars;
  }

  public int getMaxLinearBars()
  {
    if (this.maxLinearBars == null)
      return getIntSetting("maxLinearBars");
    else
      return maxLinearBars;
  }
  public void setMaxLinearBars(int maxLinearBars)
  {
    this.maxLinearBars = maxLinearBars == getIntSetting("maxLinearBars") ? null : maxLinearBars;
  }

  public int getMaxNonLinearBars()
  {
    if (this.maxNonLinearBars == null)
      return getIntSetting("maxNonLinearBars");
    else
      return maxNonLinearBars;
  }
  public void setMaxNonLinearBars(int maxNonLinearBars)
  {
    this.maxNonLinearBars = maxNonLinearBars == getIntSetting("maxNonLinearBars") ? null : maxNonLinearBars;
  }

  public int getMaxTickDays()
  {
    if (this.maxTickDays == null)
      return getIntSetting("maxTickDays");
    else
      return maxTickDays;
  }
  public void setMaxTickDays(int maxTickDays)
  {
    this.maxTickDays = maxTickDays == getIntSetting("maxTickDays") ? null : maxTickDays;
  }

  public boolean isMaxTickDaysEnabled()
  {
    if (this.maxTickDaysEnabled == null)
      return getBooleanSetting("maxTickDaysEnabled");
    else
      return maxTickDaysEnabled;
  }
  public void setMaxTickDaysEnabled(boolean maxTickDaysEnabled)
  {
    // The enabled flag is cleared to null only when it equals the global flag and no maxTickDays
    // override is set; otherwise it is kept, so a chart with its own tick-day limit also keeps its
    // own enabled flag.
    this.maxTickDaysEnabled = maxTickDaysEnabled == getBooleanSetting("maxTickDaysEnabled") && maxTickDays == null ? null : maxTickDaysEnabled;
  }


  public boolean isShowPositions(){return showPositions.get();}
  public void setShowPositions(boolean status){showPositions.set(status);}
  public BooleanProperty showPositionsProperty(){return showPositions;}


  public DrawingPanel getPanel() { return drawingPanel; }
  /**
   * During replay the time of the current replay tick is used; without a panel, without a data
   * manager, outside replay or with no current tick, the account server time is returned.
   */
  public long getCurrentTime()
  {
    DataManager mgr = getPanel() == null ? null : getPanel().getDataManager();
    if (mgr == null || !mgr.isReplaying())
      return AccountService.getServerTime();
    MarketTick tick = mgr.getCurrentTick();
    if (tick != null)
      return tick.getTime();
    return AccountService.getServerTime();
  }

  public boolean isResolveTrendLines()
  {
    return this.resolveTrendLines == null ? getBooleanSetting("resolveTrendLines") : this.resolveTrendLines;
  }
  /**
   * The argument is unboxed for the comparison, so a null argument throws NullPointerException; a
   * value equal to the global setting stores null.
   */
  public void setResolveTrendLines(Boolean resolveTrendLines)
  {
    this.resolveTrendLines = getBooleanSetting("resolveTrendLines") == resolveTrendLines ? null : resolveTrendLines;
  }

  public BarInput getBarInput() { return (BarInput)barInput.get(); }

  public void setBarInput(BarInput barInput) { this.barInput.set(barInput); }

  public boolean isOfaMode(){return ofaMode.get();}
  public void setOfaMode(boolean status){ofaMode.set(status);}
  public BooleanProperty ofaModeProperty(){return ofaMode;}

  /**
   * Each OFA getter returns the shared OFASettings object when no override is set.
   */
  public EntrySettings getEntrySettings(){return entrySettings==null? OFASettings.getEntrySettings():entrySettings;}
  public void setEntrySettings(EntrySettings settings){entrySettings=settings;}

  public ExitSettings getExitSettings(){return exitSettings==null? OFASettings.getExitSettings():exitSettings;}
  public void setExitSettings(ExitSettings settings){exitSettings=settings;}

  public DeltaSettings getDeltaSettings() {return deltaSettings== null? OFASettings.getDeltaSettings():deltaSettings;}
  public void setDeltaSettings(DeltaSettings settings)
  {
    // Passing null or settings equal to the shared ones clears the override; entry and exit
    // setters above store whatever they are given.
    if(settings==null || Util.compare(settings, OFASettings.getDeltaSettings())) deltaSettings=null;
    else deltaSettings=settings;
  }

  /**
   * Delegates to copy, which returns null when the superclass clone throws.
   */
  @Override
  public Object clone()
  {
    return copy();
  }

  /**
   * The copy is whatever the superclass clone produces; any exception is swallowed and null
   * returned, so callers must check for null.
   */
  public BarDataSource copy()
  {
    try { return (BarDataSource)super.clone(); }
    catch (Exception ignored)
    {
      return null;
    }
  }

  /**
   * Clears the overrides back to the global values. The bar data check uses getInstrument().
   * barSize, barWidth, barInput, wave visibility, studyLabels,
   * showSymbol, showBarSize, showAnalysisName, plLadder and the show/hide toggles are left
   * unchanged.
   */
  public void resetToDefaults()
  {
    this.timeZone = null;
    barTheme = null;
    chartTheme = null;
    showFuturePoints = null;
    chartSymbol.set(null);
    lineChartLabel.set(null);
    showWaveLines = null;
    showRenkoTails = null;
    showHRenkoTails = null;
    normalizeHRenko = null;
    pfDisplay = null;
    restartDaily = null;
    useHistorical = null;
    zoomBarSize = null;
    showGartleyLines = null;
    showExchange = null;
    resolveTrendLines = null;
    shade = null;
    priceAxisSpacing = null;
    chartLabels = null;
    showWatermark = null;
    watermarkSymbolFont = null;
    watermarkColor = null;
    watermarkDescFont = null;
    watermarkOpacity = null;
    watermarkLocation = null;
    imageWatermarkLocation = null;
    copyrightLocation = null;
    hideImageWatermark = false;
    watermarkUseDefaultColor = null;
    watermarkShowDesc = null;
    watermarkShowSymbol = null;
    calendarDays = null;
    minBars = null;
    maxTickDays = null;
    maxNonLinearBars = null;
    maxLinearBars = null;
    maxTickDaysEnabled = null;
    // Property-backed settings are reset to the global values by setting them, which notifies
    // listeners, while plain override fields are set to null.
    ofaMode.set(false);
    rangeOutline.set(getBooleanSetting("rangeOutline"));
    showPositions.set(GlobalSettings.getChartSettings().isExtendedData());
    showGridFlag.set(getBooleanSetting("grid"));
    barType.set((BarType)getSetting("barType"));
    semiLog.set(getBooleanSetting("semiLog"));
    // Reads the global line width through getFloatSetting and rebuilds the stroke so the two stay
    // in step.
    barLineWidth = getFloatSetting("barLineWidth");
    stroke = new BasicStroke(barLineWidth);
    barScheme = (BarScheme)getSetting("barScheme");
    // Bar data is reset only for instruments with quote data, and a global PRICE is replaced by
    // MIDPOINT; other instruments keep their current bar data.
    if (AccountService.supportsQuoteData(getInstrument()))
    {
      BarData barData = GlobalSettings.getBarData();
      if (barData == BarData.PRICE)
        barData = BarData.MIDPOINT;
      setBarData(barData);
    }
    entrySettings=null;
    exitSettings=null;
    deltaSettings=null;
    displayBars=null;
    rollSettings.set(null);
    showLabel=null;
    indicators.set(null);
    timeAxis.set(null);
  }

  /**
   * Looks up a property by the names registered in the constructor.
   */
  public Property getProperty(String name){return properties.getProperty(name);}

  public boolean isLocked(){return locked;}
  public void setLocked(boolean locked){this.locked=locked;}
  public boolean isDisableCopyright(){return disableCopyright;}
  public void setDisableCopyright(boolean disable){disableCopyright=disable;}
  public Location getCopyrightLocation(){return disableCopyright ? null : copyrightLocation == null ? GlobalSettings.getChartSettings().getCrLoc() : copyrightLocation;}
  public void setCopyrightLocation(Location loc)
  {
    if (loc == GlobalSettings.getChartSettings().getCrLoc())
      this.copyrightLocation = null;
    else
      this.copyrightLocation = loc;
  }
  /**
   * The global value is read with 0.75 passed to the lookup, and a setting equal to that value
   * clears the override.
   */
  public double getDisplayBars(){return displayBars==null? (Double)GlobalSettings.getChartSettings().get("displayBars",0.75): displayBars;}
  public void setDisplayBars(double bars)
  {
    displayBars = bars == ((Double)GlobalSettings.getChartSettings().get("displayBars", 0.75d)).doubleValue() ? null : bars;
  }

  /**
   * Returns the global indicator settings while no override is stored, otherwise the override.
   */
  public IndicatorSettings getIndicators()
  {
    return isIndicatorsDefault() ? GlobalSettings.getChartSettings().getIndicators() : (IndicatorSettings)indicators.get();
  }
  public void setIndicators(IndicatorSettings indicators)
  {
    // Settings equal to the global indicators, or null, clear the override.
    this.indicators.set(Util.compare(indicators, GlobalSettings.getChartSettings().getIndicators()) ? null : indicators);
  }
  public boolean isIndicatorsDefault()
  {
    return indicators.get() == null;
  }
  public ObjectProperty indicatorsProperty()
  {
    return indicators;
  }

  public TimeAxisSettings getTimeAxisSettings()
  {
    return isTimeAxisDefault() ? GlobalSettings.getChartSettings().getTimeAxis() : (TimeAxisSettings)timeAxis.get();
  }
  public void setTimeAxis(TimeAxisSettings settings)
  {
    // Settings equal to the global time-axis settings, or null, clear the override.
    this.timeAxis.set(Util.compare(settings, GlobalSettings.getChartSettings().getTimeAxis()) ? null : settings);
  }

  public boolean isTimeAxisDefault()
  {
    return timeAxis.get() == null;
  }

  public ObjectProperty timeAxisSettingsProperty()
  {
    return timeAxis;
  }

  public RollSettings getRollSettings() { return (RollSettings)rollSettings.get(); }
  /**
   * The property is set only when the new value differs, so listeners are not notified for an
   * equal value.
   */
  public void setRollSettings(RollSettings rs)
  {
    if (!Util.compare(rs, getRollSettings()))
      rollSettings.set(rs);
  }

  public ObjectProperty rollSettingsProperty() { return rollSettings; }

  /**
   * A null flag reads as false.
   */
  public boolean isShowLabel() { return showLabel == null ? false : showLabel; }

  /**
   * True when the chart shows the regular session only. The extended-hours state is the one the
   * showPositions property holds (set from the instrument and the "ext" key).
   */
  public boolean isRTH() { return !isShowPositions(); }

  /** True when bars are spaced by their time (calendar days) rather than one slot per bar. */
  public boolean isTimeScale() { return isCalendarDays(); }

  /**
   * Runtime-only flag: it is not written by getNVPs, read by readJson or reset by resetToDefaults.
   */
  private boolean transparent = false;

  /** True when the chart is painted without its background, e.g. over an image. */
  public boolean isTransparent() { return transparent; }
  public void setTransparent(boolean b) { transparent = b; }
  /**
   * Stores an explicit value, so isShowLabel no longer sees null after this call.
   */
  public void setShowLabel(boolean showLabel) { this.showLabel = showLabel; }
}
