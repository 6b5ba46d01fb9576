/*
 * Holds the saved setup of one study on a chart and converts it to and from JSON and XML.
 * Model-level state (legend, height, overlay, bar size, instrument, signals, plot insets,
 * visibility rules) sits next to a Settings object. Settings holds named entries such as inputs,
 * colors, paths, markers and sessions; loadSettingsJson and loadSettingsXml fill it, and
 * buildSettingsJson writes it out. A StudyInfo, looked up by namespace and studyId, gates several
 * getters and setters, and a cached study key is dropped whenever namespace, study id or settings
 * change. XML reading calls resetDefaults before applying attributes, and the loading flag lets
 * descriptors lock entries during loadFromXml.
 */
package app.drawing;

import com.melsanex.common.ComboItem;
import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.common.util.JsonUtil;
import com.melsanex.common.util.XmlUtil;
import com.melsanex.platform.common.AccountState;
import com.melsanex.platform.common.ConfigSource;
import com.melsanex.platform.common.Enums.OverlayPosition;
import com.melsanex.platform.common.Enums.Visibility;
import com.melsanex.platform.common.GlobalSettings;
import com.melsanex.platform.common.ThemeManager;
import com.melsanex.platform.databean.ChartTemplate;
import com.melsanex.platform.databean.IndicatorHome;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.SignalSettings;
import com.melsanex.platform.databean.StrategyPanelSettings;
import com.melsanex.platform.databean.StudyInfo;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.databean.VisibilityExpression;
import com.melsanex.platform.sdk.common.AggregateFilter;
import com.melsanex.platform.sdk.common.BarInfo;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.BarSizeInfo;
import com.melsanex.platform.sdk.common.BaseInfo;
import com.melsanex.platform.sdk.common.ColorInfo;
import com.melsanex.platform.sdk.common.Enums.BarInput;
import com.melsanex.platform.sdk.common.Enums.ColorPolicy;
import com.melsanex.platform.sdk.common.Enums.MAMethod;
import com.melsanex.platform.sdk.common.Enums.MarkerType;
import com.melsanex.platform.sdk.common.Enums.OrderType;
import com.melsanex.platform.sdk.common.Enums.PointType;
import com.melsanex.platform.sdk.common.Enums.PositionType;
import com.melsanex.platform.sdk.common.Enums.PriceBarType;
import com.melsanex.platform.sdk.common.Enums.ShadeType;
import com.melsanex.platform.sdk.common.Enums.Size;
import com.melsanex.platform.sdk.common.Enums.TIF;
import com.melsanex.platform.sdk.common.ExitPoint;
import com.melsanex.platform.sdk.common.FileInfo;
import com.melsanex.platform.sdk.common.FontInfo;
import com.melsanex.platform.sdk.common.GuideInfo;
import com.melsanex.platform.sdk.common.IndicatorInfo;
import com.melsanex.platform.sdk.common.InputInfo;
import com.melsanex.platform.sdk.common.InstrInfo;
import com.melsanex.platform.sdk.common.Instrument;
import com.melsanex.platform.sdk.common.MAMethodInfo;
import com.melsanex.platform.sdk.common.MarkerInfo;
import com.melsanex.platform.sdk.common.PathInfo;
import com.melsanex.platform.sdk.common.PriceBarInfo;
import com.melsanex.platform.sdk.common.Settings;
import com.melsanex.platform.sdk.common.ShadeInfo;
import com.melsanex.platform.sdk.common.StringInfo;
import com.melsanex.platform.sdk.common.TextStyle;
import com.melsanex.platform.sdk.common.TimeFrame;
import com.melsanex.platform.sdk.common.desc.InputDescriptor;
import com.melsanex.platform.sdk.common.desc.SettingDescriptor;
import com.melsanex.platform.sdk.common.desc.SettingsDescriptor;
import com.melsanex.platform.sdk.study.Study;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Graph;

import info.ExtendedInfo;
import info.SerializableInfo;
import info.ValueWrapperInfo;
import input.DataInput;
import model.BaseDataModel;
import study.StudyDrawer;
import study.StudyFactory;
import study.TickAggregateFilter;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * Calls the BaseDataModel versions of getNVPs, fromJSON, readData2 and clone first and then adds
 * its own state. The StudyContract methods further down let a caller restyle the one visible path
 * without knowing its name.
 */
public class StudyModel extends BaseDataModel implements StudyContract
{
  /**
   * Replaced as a whole by setSettings and deep-copied by clone. The JSON and XML loaders fill it
   * in place, so entries they do not mention keep their earlier values.
   */
  private Settings settings = new Settings();
  private StrategyPanelSettings strategyPanel = new StrategyPanelSettings();
  /**
   * Keyed by each SignalSettings key. The older single alert element in XML is stored under a null
   * key, which HashMap accepts.
   */
  private Map signals = new HashMap(1); //SignalSettings
  /**
   * Stays null until the first putPlot, and every reader of this field checks for null. The XML
   * reader also puts study-level top and bottom insets here under a fixed key.
   */
  private Map plots; // PlotSettings
  /**
   * Filled by fromJSON from either the single "visibility" object or the "vexp" list, and by
   * readData2 from a visibility element.
   */
  private List visibilityExpressions = new ArrayList();
  /**
   * Null means the study uses the chart's own bar size.
   */
  private BarSize barSize;
  private MWInstrument instrument;
  private boolean showLegend = true;
  /**
   * The field starts from the global preference, but the constructor applies it again through the
   * setter so the Settings object gets the same value.
   */
  private boolean barUpdates = GlobalSettings.isStudyBarUpdates();
  private boolean useRealValues = false;
  private boolean useAccountPosition = GlobalSettings.isStudyUseAccountPosition();
  /**
   * Three states: null follows the chart-wide "studyLegendValues" setting in isLegendValues, while
   * true or false overrides it for this study.
   */
  private Boolean legendValues = null;
  private boolean overlay = false;
  private boolean inverted = false;
  private boolean aggregate = false;
  /**
   * Used only when aggregate is on; getAggregateFilter passes it as the aggregation period.
   */
  private int aggPeriod = 100;
  private boolean aggregateOrderId = false;
  private boolean minSizeEnabled = false;
  /**
   * minSize and maxSize only count when their enabled flags are on; otherwise getAggregateFilter
   * passes 0 in their place.
   */
  private float minSize = 100;
  private boolean maxSizeEnabled = false;
  private float maxSize = 500;
  /**
   * Cached result of comparing the root object with STUDY_TYPE; setRootObject and fromJSON
   * recompute it.
   */
  private boolean studyFlag = false;
  /**
   * True only while loadFromXml runs; readData2 passes it to loadSettingsXml so isLocked can skip
   * protected entries.
   */
  private boolean loading = false;
  /**
   * Lazily built by getStudyKey and cleared by setNamespace, setStudyId, setSettings and
   * clearCache.
   */
  private String studyKey;
  private String templateName;
  /**
   * Holds an Integer when the stored text is all digits, otherwise the String itself; both readers
   * follow this rule.
   */
  private Object componentId;
  /**
   * Null means "use the global preferred study height"; see getHeight and setHeight.
   */
  private Integer height;
  private OverlayPosition overlayPosition = OverlayPosition.FULL;
  /**
   * Root-object marker: a model whose root object equals this value reports isStudy() true.
   */
  public static final String STUDY_TYPE = "_STUDY_";

  /**
   * The setters are used instead of plain assignments so the global bar-update and
   * account-position defaults also reach Settings. setBarUpdates consults getStudyInfo, which is
   * called here before namespace and studyId have been set.
   */
  public StudyModel()
  {
    setBarUpdates(GlobalSettings.isStudyBarUpdates());
    setUseAccountPosition(GlobalSettings.isStudyUseAccountPosition());
  }

  /**
   * Global defaults are applied first by this(), so any key missing from the JSON keeps its
   * default.
   */
  public StudyModel(JSONObject json)
  {
    this();
    fromJSON(json);
  }

  /**
   * studyFlag must be recomputed whenever the root object changes, or isStudy would report a stale
   * value.
   */
  @Override
  public void setRootObject(Object rootObject)
  {
    super.setRootObject(rootObject);
    studyFlag = Util.compare(getRootObject(), STUDY_TYPE);
  }

  @Override
  public String getTypeName()
  {
    return "study";
  }

  /**
   * The area is cast to Graph, so passing any other DrawableArea throws ClassCastException.
   */
  @Override
  public StudyDrawer createDrawer(DrawableArea area)
  {
    return StudyFactory.createDrawer(this, (Graph)area);
  }

  /**
   * A study whose info cannot be found counts as unsupported.
   */
  public boolean isSupported()
  {
    StudyInfo si = getStudyInfo();
    return si == null ? false : si.isSupported();
  }

  /**
   * Filled on the first successful lookup. A null result is not stored, so later calls try the
   * factory again. setNamespace and setStudyId reset only studyKey and leave this value unchanged.
   */
  private StudyInfo studyInfo;
  public StudyInfo getStudyInfo()
  {
    if(studyInfo != null) return studyInfo;

    // The warning is logged only when both identifiers are present, so a model that has not been
    // set up yet stays quiet.
    studyInfo = StudyFactory.getStudyInfo(namespace, studyId);
    if(studyInfo == null && namespace != null && studyId != null)
      Util.log.warning("StudyModel::getInfo() study info not found: "+namespace+" "+studyId);

    return studyInfo;
  }

  /**
   * The key comes from a freshly created Study instance plus this model. When no Study can be
   * created, null is returned and nothing is cached, so the next call tries again.
   */
  public String getStudyKey()
  {
    if(studyKey != null)
      return studyKey;

    StudyInfo si = getStudyInfo();
    Study study = StudyFactory.createStudy(si);
    if(study == null)
      return null;

    studyKey = StudyFactory.getStudyKey(study, this);
    return studyKey;
  }

  /**
   * Clears only the study key; the StudyInfo cache and the settings are left as they are.
   */
  public void clearCache()
  {
    studyKey = null;
  }

  public String getNamespace()
  {
    return namespace;
  }

  /**
   * The study key depends on the namespace, so it has to be rebuilt after a change.
   */
  public void setNamespace(String ns)
  {
    namespace = ns;
    studyKey = null;
  }

  public String getStudyId()
  {
    return studyId;
  }

  /**
   * Changing the study id makes the cached key stale, so it is cleared.
   */
  public void setStudyId(String s)
  {
    studyId = s;
    studyKey = null;
  }

  /**
   * Together these two values identify the study for StudyFactory, ChartTemplate lookups and
   * equality checks.
   */
  private String namespace, studyId;

  public Settings getSettings()
  {
    return settings;
  }

  /**
   * Settings take part in the study key, so replacing them invalidates the cache.
   */
  public void setSettings(Settings ss)
  {
    settings = ss;
    studyKey = null;
  }

  /**
   * Works even when the signal map is null and then returns null.
   */
  public SignalSettings getSignal(String key)
  {
    return signals == null ? null : (SignalSettings)signals.get(key);
  }

  /**
   * Recreates the map when it is null, so callers never have to check it first.
   */
  public void putSignal(String key, SignalSettings as)
  {
    if(signals == null)
      signals = new HashMap(1);

    signals.put(key, as);
  }

  public void removeSignal(String key)
  {
    if(signals != null)
      signals.remove(key);
  }

  public Map getSignals()
  {
    return signals;
  }

  /**
   * Returns true at the first enabled signal; a null or empty map gives false.
   */
  public boolean hasEnabledSignal()
  {
    if (signals == null) return false;
    for(Object obj : signals.values())
    {
      SignalSettings ss = (SignalSettings)obj;
      if(ss.isEnabled())
        return true;
    }
    return false;
  }

  public StrategyPanelSettings getStrategyPanel()
  {
    return strategyPanel;
  }

  public void setStrategyPanel(StrategyPanelSettings ss)
  {
    strategyPanel = ss;
  }

  @Override
  public List getVisibilityExpressions()
  {
    return visibilityExpressions;
  }

  @Override
  public void setVisibilityExpressions(List l)
  {
    visibilityExpressions = l;
  }

  /**
   * Example: with a preferred height of 150 and no stored height this returns 150. It follows the
   * preference if that later changes.
   */
  public int getHeight()
  {
    return height == null ? GlobalSettings.getStudyPrefHeight() : height;
  }

  /**
   * A height equal to the current preference is stored as null so the study keeps following the
   * preference. Example: with a preference of 150, setHeight(150) stores null and setHeight(200)
   * stores 200.
   */
  public void setHeight(int height)
  {
    this.height = height == GlobalSettings.getStudyPrefHeight() ? null : height;
  }

  public OverlayPosition getOverlayPosition()
  {
    return overlayPosition;
  }

  public void setOverlayPosition(OverlayPosition op)
  {
    overlayPosition = op;
  }

  public String getTemplateName()
  {
    return templateName;
  }

  public void setTemplateName(String name)
  {
    templateName = name;
  }

  /**
   * Returns null unless a template with this name exists and also contains this study's namespace
   * and id.
   */
  public ChartTemplate getChartTemplate()
  {
    if(Util.isEmpty(templateName)) return null;
    ChartTemplate tpl = ChartTemplate.find(templateName);
    if(tpl == null || !tpl.hasStudy(namespace, studyId))
      return null;

    return tpl;
  }

  public void setComponentId(Object id)
  {
    componentId = id;
  }

  public Object getComponentIdValue()
  {
    return componentId;
  }

  /**
   * Compares identity, data source and configuration (ids, bar size, instrument, settings,
   * signals, strategy panel). Display fields such as legend, height, overlay and inversion are
   * ignored, which makes this looser than equals.
   */
  public boolean isEquivalent(StudyModel other)
  {
    if(other == this) return true;
    if(!Util.compare(studyId, other.studyId)) return false;
    if(!Util.compare(namespace, other.namespace)) return false;
    if(!Util.compare(barSize, other.barSize)) return false;
    if(!Util.compare(instrument, other.instrument)) return false;
    if(!Util.compare(settings, other.settings)) return false;
    if(!Util.compare(signals, other.signals)) return false;
    if(!Util.compare(strategyPanel, other.strategyPanel)) return false;
    return true;
  }

  /**
   * Starts from the base class pairs and adds the study fields, signals, plots, strategy panel and
   * the settings text.
   */
  @Override
  public List getNVPs()
  {
    List l = super.getNVPs();
    // The defaults given to nv here match what fromJSON uses when a key is missing: legend true,
    // aggPeriod 100, minSize 100f, maxSize 500f, and false for the flags.
    Util.add(l, new String[] {
        nvString("ns", namespace), nvString("sid", studyId), nv("legend", showLegend, true),
        nv("inv", inverted, false), nv("useRealValues", useRealValues, false),
        nv("height", height), nv("overlayPosition", overlayPosition),  nv("overlay", overlay, false),
        nv("barUpdates", barUpdates, false), nv("useAccountPosition", useAccountPosition, false),
        nv("legendValues", isLegendValues(), false), nvString("tplName", templateName), nv("cmpId", componentId),
        nv("aggregate", isAggregate(), false), nv("aggPeriod", getAggPeriod(), 100),
        nv("aggOrderId", isAggregateOrderId(), false), nv("minSizeEnabled", isMinSizeEnabled(), false),
        nv("minSize", getMinSize(), 100f), nv("maxSizeEnabled", isMaxSizeEnabled(), false),
        nv("maxSize", getMaxSize(), 500f), nv("vexp", visibilityExpressions)
    });
    // Bar size and instrument are written without a default; fromJSON reads them back with
    // readBarSize and readInstrument.
    l.add(nv("barSize", barSize));
    l.add(nv("instrument", instrument));

    // Only enabled signals are written, so a disabled signal does not survive a JSON round trip.
    if(!Util.isEmpty(signals))
    {
      List lst = new ArrayList();
      for(Object obj : signals.values())
      {
        SignalSettings ss = (SignalSettings)obj;
        if(ss != null && ss.isEnabled())
          lst.add(ss.toJSON());
      }
      l.add(nv("signals", lst));
    }
    // Only plots that report custom values are written; the others go back to PlotSettings
    // defaults on reload.
    if(!Util.isEmpty(plots))
    {
      List lst = new ArrayList();
      for(Object key : plots.keySet())
      {
        PlotSettings ps = (PlotSettings)plots.get(key);
        if(ps != null && ps.hasCustomValues())
          lst.add(ps.toJSON());
      }
      l.add(nv("plots", lst));
    }
    // The strategy panel is written only for strategy studies; fromJSON reads "panel" only when
    // that key is present.
    StudyInfo si = getStudyInfo();
    if(si != null && si.isStrategy() && strategyPanel != null)
      l.add(nv("panel", strategyPanel));

    // The whole Settings object becomes one nested JSON value built by buildSettingsJson and
    // stored as text under "settings".
    String json = buildSettingsJson(settings, si);
    l.add(nvText("settings", json));
    return l;
  }

  @Override
  public void fromJSON(JSONObject json)
  {
    super.fromJSON(json);
    // Recomputed after the base class has read its part, because the root object may have changed
    // there.
    studyFlag = Util.compare(getRootObject(), STUDY_TYPE);
    namespace = json.str("ns");
    studyId = json.str("sid");
    showLegend = json.is("legend", true);
    inverted = json.is("inv", false);
    useRealValues = json.is("useRealValues", false);
    // When "height" is missing the previous value stays, because the field is not reset here.
    if(json.has("height"))
      height = json.getInt("height");

    // A missing or unknown name makes valueOf throw (a null name included); the exception is
    // swallowed and the previous position is kept.
    try { overlayPosition = OverlayPosition.valueOf(json.str("overlayPosition")); } catch(Exception ex) {}
    overlay = json.is("overlay", false);
    barUpdates = json.is("barUpdates", false);
    aggregate = json.is("aggregate", false);
    aggPeriod = json.getInt("aggPeriod", 100);
    aggregateOrderId = json.is("aggOrderId", false);
    minSizeEnabled = json.is("minSizeEnabled", false);
    minSize = json.getFloat("minSize", 100f);
    maxSizeEnabled = json.is("maxSizeEnabled", false);
    maxSize = json.getFloat("maxSize", 500f);
    useAccountPosition = json.is("useAccountPosition", false);
    legendValues = json.is("legendValues", false);

    if(json.has("tplName"))
      templateName = json.str("tplName");

    // Uses the same digits-to-Integer rule as readData2, so a component id has the same type
    // whichever format it was loaded from.
    if(json.has("cmpId"))
    {
      String id = json.str("cmpId");
      if(Util.isAllDigits(id))
        componentId = Util.toInt(id);
      else
        componentId = id;
    }

    // Cleared first so that calling fromJSON again does not add to the expressions already
    // present.
    visibilityExpressions.clear();
    // The single "visibility" object wins over the "vexp" list. An operation of ALL, or one that
    // cannot be parsed, adds no expression.
    if(json.has("visibility"))
    {
      JSONObject jo = json.obj("visibility");
      Visibility v = Visibility.ALL;
      try {
        v = Visibility.valueOf(jo.str("operation"));
      }
      catch(Exception ex) {}
      if(v != Visibility.ALL)
        visibilityExpressions.add(new VisibilityExpression(v, readBarSize(jo, "barSize"), readBarSize(jo, "barSize2")));
    }
    else if(json.has("vexp"))
    {
      for(JSONObject jo : json.getObjList("vexp"))
      {
        visibilityExpressions.add(new VisibilityExpression(jo));
      }
    }

    barSize = readBarSize(json, "barSize");
    instrument = readInstrument(json, "instrument");

    // Signals and plots are merged through putSignal and putPlot, not replaced, so entries already
    // present under other keys remain.
    for(JSONObject jo : json.getObjList("signals"))
    {
      SignalSettings ss = new SignalSettings(jo);
      putSignal(ss.getKey(), ss);
    }
    for(JSONObject jo : json.getObjList("plots"))
    {
      PlotSettings ps = new PlotSettings(jo);
      putPlot(ps.getName(), ps);
    }
    // The strategy panel is replaced only when the JSON carries one.
    if(json.has("panel"))
      strategyPanel = new StrategyPanelSettings(json.obj("panel"));

    // The settings are read last, after namespace and studyId are set, so getStudyInfo can supply
    // the descriptor and strategy flags. A missing "settings" object is handled inside
    // loadSettingsJson.
    JSONObject jo = json.obj("settings");
    loadSettingsJson(jo, settings, getStudyInfo());
  }

  /**
   * Moves data inputs from one source key to another, e.g. an input keyed "x:src" becomes "x:dst"
   * when sourceKey is "src" and destKey is "dst". Inputs whose key does not end in ":" plus
   * sourceKey, and non-DataInput inputs, stay as they are.
   */
  public void replaceInputKey(String sourceKey, String destKey)
  {
    // Iterates over a copy of the input names so that setInput calls inside the loop do not affect
    // the iteration.
    List<String> lst = new ArrayList<>(settings.getInputs());
    for(String name : lst)
    {
      if(settings.getInput(name) instanceof DataInput)
      {
        DataInput di = (DataInput)settings.getInput(name);
        if(di.getKey().endsWith(":"+sourceKey))
        {
          String key = Util.replace(di.getKey(), ":"+sourceKey, ":"+destKey);
          settings.setInput(name, new DataInput(key));
        }
      }
    }
  }

  /**
   * Rebuilds Settings from the JSON written by buildSettingsJson, one section at a time. Each
   * section is a list of objects with a "name" plus type-specific fields, and an absent section
   * leaves matching entries untouched.
   */
  private static void loadSettingsJson(JSONObject json, Settings settings, StudyInfo si)
  {
    // The descriptor comes from a newly created Study; if none can be created it is null. Typed
    // values then fall back to plain strings, and inputs are not matched against allowed choices.
    SettingsDescriptor sd = null;
    Study study = StudyFactory.createStudy(si);
    if(study != null)
      sd = study.getSettingsDescriptor();
    settings.setDescriptor(sd);

    // A missing settings object turns into an empty one, so every section loop sees an empty list
    // and the scalar flags take their defaults.
    if(json == null) json = new JSONObject();

    JsonSettingsReader jsr = new JsonSettingsReader();
    // Strategy flags default to true, except triggerOTH which defaults to false. An unknown tif or
    // positionType name is ignored and the earlier value is kept.
    if(si != null && si.isStrategy())
    {
      settings.setAutoEntry(json.is("autoEntry", true));
      settings.setEnterOnActivate(json.is("enterOnActivate", true));
      settings.setCloseOnDeactivate(json.is("closeOnDeactivate", true));
      settings.setEnterOnSessionStart(json.is("enterOnSessionStart", true));
      settings.setCloseOnSessionEnd(json.is("closeOnSessionEnd", true));
      settings.setTriggerOTH(json.is("triggerOTH", false));
      if(json.has("timezone"))
        settings.setTimeZone(TimeZone.getTimeZone(json.str("timezone")));
      if(json.has("tif"))
      {
        try { settings.setTimeInForce(TIF.valueOf(json.str("tif"))); } catch(Exception ex) {}
      }
      if(json.has("tradeLots"))
        settings.setTradeLots(json.getInt("tradeLots"));

      if(json.has("positionType"))
      {
        try { settings.setPositionType(PositionType.valueOf(json.str("positionType"))); } catch(Exception ex) {}
      }
    }
    // A study that requires bar updates always gets them, whatever the JSON says.
    if(si != null && si.isRequiresBarUpdates())
      settings.setBarUpdates(true);
    else
      settings.setBarUpdates(json.is("barUpdates", false));

    // Each input has one of three shapes: a dataInput object, a barInput enum name, or a plain
    // value string, checked in that order.
    for(JSONObject sub : json.getObjList("inputs"))
    {
      String name = sub.str("name");
      if(sub.has("dataInput"))
        settings.setInput(name, new DataInput(sub.obj("dataInput")));
      else if(sub.has("barInput"))
      {
        try { settings.setInput(name, BarInput.valueOf(sub.str("barInput"))); } catch(Exception ex) {}
      }
      else
      {
        String val = sub.str("value");
        // For a plain value, the descriptor's allowed inputs are checked by their JSON value
        // string. On a match the descriptor's own object is stored instead of the string. Example:
        // a value "5" matching a choice whose value string is "5" stores that choice object.
        if(sd != null)
        {
          SettingDescriptor descr = sd.getSetting(name);
          if(descr != null && descr instanceof InputDescriptor)
          {
            InputDescriptor id = (InputDescriptor)descr;
            List inputs = id.getInputs();
            boolean inputFound = false;
            for(Object input : inputs)
            {
              if(Util.compare(JsonUtil.toValueString(input), val))
              {
                settings.setInput(name, input);
                inputFound = true;
                break;
              }
            }
            // Skips the raw-string fallback below once a matching choice has been stored.
            if(inputFound) continue;
          }
        }
        settings.setInput(name, val);
      }
    }

    // A method whose name is not a valid MAMethod is skipped silently.
    for(JSONObject sub : json.getObjList("methods"))
    {
      try {
        MAMethod method = MAMethod.valueOf(sub.str("value"));
        settings.setMAMethod(sub.str("name"), method);
      } catch(Exception ex) {}
    }
    for(JSONObject sub : json.getObjList("barSizes"))
    {
      BarSize barSize = jsr.readBarSize(sub, "bs");
      settings.setBarSize(sub.str("name"), barSize);
    }
    for(JSONObject sub : json.getObjList("instruments"))
    {
      Instrument instr = jsr.readSettingInstrument(sub, "instr");
      settings.setInstrument(sub.str("name"), instr);
    }
    // Typed values
    for(JSONObject sub : json.getObjList("values"))
    {
      String name = sub.str("name");
      String type = sub.str("type");
      String value = sub.str("value");

      try {
        if(Util.compare(type, "string"))
        {
          SettingDescriptor descr = sd == null ? null : sd.getSetting(name);
          if(descr != null)
          {
            Object obj = descr.fromJson(value);
            settings.set(name, obj);
          }
          else
            settings.setString(name, value);
        }
        else if(Util.compare(type, "int"))
          settings.setInteger(name, Util.toInt(value));
        else if(Util.compare(type, "long"))
          settings.setLong(name, Util.toLong(value));
        else if(Util.compare(type, "double"))
          settings.setDouble(name, Util.toDouble(value));
        else if(Util.compare(type, "boolean"))
          settings.setBoolean(name, Util.toBoolean(value));
        else if(Util.compare(type, "tif"))
          settings.setTIF(name, TIF.valueOf(value));
        else if(Util.compare(type, "orderType"))
          settings.setOrderType(name, OrderType.valueOf(value));
      } catch(Exception ex) { ex.printStackTrace(); }
    }
    // Colors
    for(JSONObject sub : json.getObjList("colors"))
    {
      String name = sub.str("name");
      ColorInfo ci = new ColorInfo(sub.getColor("color"), sub.is("enabled", true));
      settings.setColor(name, ci);
    }
    // Paths
    for(JSONObject sub : json.getObjList("paths"))
    {
      // These valueOf calls are not wrapped in try, so an unknown enum name in any path entry
      // throws out of the whole load.
      ColorPolicy cp = sub.has("colorPolicy") ? ColorPolicy.valueOf(sub.str("colorPolicy")) : ColorPolicy.SOLID;
      Double c = sub.has("gradientCenter") ? sub.getDouble("gradientCenter") : null;
      ShadeType st = sub.has("shade") ? ShadeType.valueOf(sub.str("shade")) : ShadeType.NONE;
      Size sz = sub.has("pointSize") ? Size.valueOf(sub.str("pointSize")) : Size.SMALL;
      PointType pt = sub.has("pointType") ? PointType.valueOf(sub.str("pointType")) : PointType.DOT;
      // When all points are shown the stored maxPoints is ignored and 0 is passed; otherwise
      // "maxPoints" is read, with 0 as its default.
      boolean ap = sub.is("showAllPoints", true);
      PathInfo pi = new PathInfo(sub.getColor("c1"), sub.getColor("c2"), sub.getColor("c3"), sub.getColor("c4"),
          cp, c, st, sub.getFloat("width", 1f), sub.getDash("dash"),
          sub.is("showPath", true), sub.is("showPoints", false),
          pt, sz, ap ? 0 : sub.getInt("maxPoints", 0), ap, sub.is("enabled", true), sub.is("continuous", true),
          sub.is("bars", false), sub.getInt("barCenter", 0), sub.getInteger("fixedWidth"), sub.is("showTag", false), sub.is("showTagValue"), sub.str("tag"),
          sub.getFont("font"), sub.getColor("tagFg"), sub.getColor("tagBg"));
      settings.setPath(sub.str("name"), pi);
    }
    // Price Bars
    for(JSONObject sub : json.getObjList("price_bars"))
    {
      // "cp" and "gc" are the short keys buildSettingsJson uses for a price bar's color policy and
      // gradient center.
      ColorPolicy cp = sub.has("cp") ? ColorPolicy.valueOf(sub.str("cp")) : ColorPolicy.SOLID;
      Double c = sub.has("gc") ? sub.getDouble("gc") : null;
      // Type, input and fixed width stay null when their keys are missing.
      PriceBarInfo pi = new PriceBarInfo(sub.has("type") ? PriceBarType.valueOf(sub.str("type")) : null,
          sub.has("input") ? BarInput.valueOf(sub.str("input")) : null,
          sub.has("fw") ? sub.getInteger("fw") : null,
          sub.getColor("lc"), sub.getColor("lc2"), cp, c,
          sub.getFloat("lw", 1f), sub.getDash("ld"),
          sub.is("enabled", true), sub.is("showTag", false), sub.is("showTagValue"), sub.str("tag"),
          sub.getFont("font"), sub.getColor("tagFg"), sub.getColor("tagBg"));
      settings.setPriceBar(sub.str("name"), pi);
    }
    // Markers
    for(JSONObject sub : json.getObjList("markers"))
    {
      // JSON markers default to ARROW and SMALL. XML markers default to TRIANGLE and VERY_SMALL,
      // so the two formats differ when fields are missing.
      MarkerInfo mi = new MarkerInfo(
          sub.has("type") ? MarkerType.valueOf(sub.str("type")) : MarkerType.ARROW,
          sub.has("size") ? Size.valueOf(sub.str("size")) : Size.SMALL,
          sub.getColor("fill"), sub.getColor("outline"),
          sub.is("enabled", true));
      settings.setMarker(sub.str("name"), mi);
    }
    // Indicators
    for(JSONObject sub : json.getObjList("indicators"))
    {
      // IndicatorHome handles the indicator's full format; it is the counterpart of
      // IndicatorHome.toJSON in buildSettingsJson.
      IndicatorInfo ii = IndicatorHome.fromJSON(sub.str("name"), sub);
      settings.setIndicator(sub.str("name"), ii);
    }
    // Bars
    for(JSONObject sub : json.getObjList("bars"))
    {
      BarInfo bi = new BarInfo(sub.getColor("color"), sub.getInteger("fixedWidth"), sub.is("enabled", true));
      settings.setBars(sub.str("name"), bi);
    }
    // Shades
    for(JSONObject sub : json.getObjList("shades"))
    {
      // A shade is given either by a list of line pairs or by two line keys with a value and shade
      // type; "linePairs" decides which.
      ShadeInfo si2;
      if(sub.has("linePairs"))
        si2 = new ShadeInfo(sub.getStringArray2("linePairs"),
            sub.getColor("color"), sub.is("enabled", true));
      else
        si2 = new ShadeInfo(sub.str("key1"), sub.str("key2"), sub.getDouble("value", 0),
            sub.has("type") ? ShadeType.valueOf(sub.str("type")) : ShadeType.NONE,
            sub.getColor("color"), sub.is("enabled", true));
      settings.setShade(sub.str("name"), si2);

    }
    // Guides
    for(JSONObject sub : json.getObjList("guides"))
    {
      GuideInfo gi = jsr.readGuide(sub);
      settings.setGuide(sub.str("name"), gi);
    }
    // Fonts
    for(JSONObject sub : json.getObjList("fonts"))
    {
      FontInfo fi = new FontInfo(sub.getFont("font"), sub.getColor("color"), sub.getColor("bg"), sub.is("enabled", true));
      settings.setFont(sub.str("name"), fi);
    }
    // Files
    for(JSONObject sub : json.getObjList("files"))
    {
      File f = sub.getFile("file");
      settings.setFile(sub.str("name"), f);
    }
    // TimeFrames
    for(JSONObject sub : json.getObjList("timeframes"))
    {
      TimeFrame tf = new TimeFrame(sub.getInt("start"), sub.getInt("end"), sub.is("enabled", true));
      settings.setTimeFrame(sub.str("name"), tf);
    }
    // Exit Points
    for(JSONObject sub : json.getObjList("exits"))
    {
      ExitPoint ep = new ExitPoint(sub.getInt("pips"), sub.getInt("lots"), sub.is("enabled", true));
      settings.setExitPoint(sub.str("name"), ep);
    }
    // Sessions
    if(si != null && si.isSupportsSessions() && json.has("sessions"))
      for(JSONObject sub : json.getObjList("sessions"))
      {
        TimeFrame tf = ConfigSource.readSession(sub);
        settings.addSession(tf);
      }
    else if(si != null)
      StudyFactory.addDefaultSessions(settings, si);

    // VWAP falls back to a daily bar size when the series bar size is not used
    if(si != null && Util.compare(si.getID(), "VWAP"))
      if(!settings.getBoolean("useSeriesBS", true) && settings.getBarSize("barSize") == null)
        settings.setBarSize("barSize", BarSize.getBarSize(1440));

    if(json.has("tb"))
      settings.setTbEditorNames(json.getStringList("tb"));

    // Called once, after every section has been applied, not once per entry.
    settings.notifyUpdated();
  }

  /**
   * Writes Settings in the section format that loadSettingsJson reads. Every section is always
   * present, even when empty; only "sessions" and "tb" are left out when empty.
   */
  public String buildSettingsJson(Settings settings, StudyInfo si)
  {
    List l = Util.list();
    // Each strategy flag is written only when the StudyInfo supports it; autoEntry also requires
    // manual entry.
    if(si != null && si.isStrategy())
    {
      if(si.isSupportsAutoEntry() && si.isManualEntry())
        l.add(nv("autoEntry", settings.isAutoEntry(), true));
      if(si.isSupportsEnterOnActivate())
        l.add(nv("enterOnActivate", settings.isEnterOnActivate(), true));
      if(si.isSupportsCloseOnDeactivate())
        l.add(nv("closeOnDeactivate", settings.isCloseOnDeactivate(), true));
      if(si.isSupportsEnterOnSessionStart())
        l.add(nv("enterOnSessionStart", settings.isEnterOnSessionStart(), true));
      if(si.isSupportsCloseOnSessionEnd())
        l.add(nv("closeOnSessionEnd", settings.isCloseOnSessionEnd(), true));
      l.add(nv("timezone", settings.getTimeZone()));
      l.add(nv("triggerOTH", settings.isTriggerOTH(), false));
      if(si.isSupportsTIF())
        l.add(nv("tif", settings.getTimeInForce()));
      if(si.isSupportsTradeLots())
        l.add(nv("tradeLots", settings.getTradeLots()));
      if(si.isSupportsPositionType() && settings.getPositionType() != null)
        l.add(nv("positionType", settings.getPositionType()));
    }
    l.add(nv("barUpdates", settings.isBarUpdates(), false));

    // Each input is written in the same one of three shapes that the loader checks for: barInput,
    // dataInput or value.
    List lst = Util.list();
    for(String name : settings.getInputs())
    {
      Object input = settings.getInput(name);
      if(input == null) continue;

      // BarInput and DataInput are checked before the general case so they keep their own keys and
      // reload as typed objects rather than strings.
      if(input instanceof BarInput)
        lst.add(jsonObject(nvString("name", name), nv("barInput", input)));
      else if(input instanceof DataInput)
        lst.add(jsonObject(nvString("name", name), nv("dataInput", input)));
      else
        lst.add(jsonObject(nvString("name", name), nv("value", input)));
    }
    l.add(nv("inputs", lst));

    lst.clear();
    for(String name : settings.getMAMethods())
    {
      MAMethod m = settings.getMAMethod(name);
      if(m == null) continue;
      lst.add(jsonObject(nvString("name", name), nv("value", m)));
    }
    l.add(nv("methods", lst));

    lst.clear();
    for(String name : settings.getBarSizes())
    {
      BarSize bs = settings.getBarSize(name);
      if(bs == null) continue;
      lst.add(jsonObject(nvString("name", name), nv("bs", bs)));
    }
    l.add(nv("barSizes", lst));

    lst.clear();
    for(String name : settings.getInstruments())
    {
      Instrument instr = settings.getInstrument(name);
      if(instr == null) continue;
      lst.add(jsonObject(nvString("name", name), nv("instr", instr)));
    }
    l.add(nv("instruments", lst));

    lst.clear();
    SettingsDescriptor sd = settings.getDescriptor();
    // Only scalar-like values reach the "values" section; each gets a type tag that picks the
    // loader's parser.
    for(String name : settings.getValues())
    {
      Object val = settings.getSetting(name);
      if(val == null) continue;

      String type = "string";
      // Rich info, color, font, file, bar size and instrument objects are skipped here.
      if(val instanceof InputInfo || val instanceof PathInfo || val instanceof MarkerInfo || val instanceof IndicatorInfo ||
          val instanceof BarInfo || val instanceof ShadeInfo || val instanceof GuideInfo || val instanceof FontInfo ||
          val instanceof Font || val instanceof File || val instanceof FileInfo || val instanceof Color || val instanceof ColorInfo ||
          val instanceof TimeFrame || val instanceof ExitPoint || val instanceof TextStyle || val instanceof ExtendedInfo ||
          val instanceof PriceBarInfo || val instanceof MAMethodInfo || val instanceof MAMethod || val instanceof BarSizeInfo ||
          val instanceof BarSize || val instanceof InstrInfo || val instanceof Instrument)
        continue; // not written as plain values

      // handle wrapped strings
      if(val instanceof BaseInfo)
      {
        BaseInfo bi = (BaseInfo)val;
        Object descrDefault = sd == null ? null : sd.getDefaultValue(name);
        if(descrDefault != null && descrDefault instanceof BaseInfo)
          val = Util.toString((Object)bi.toJson((BaseInfo)descrDefault));
        else if(!bi.isEnabled())
          continue;
        else if(bi instanceof ValueWrapperInfo)
          val = ((ValueWrapperInfo)bi).getValue();
        else if((Object)bi instanceof StringInfo)
          val = ((StringInfo)(Object)bi).getValue();
        else if(bi instanceof SerializableInfo)
          val = ((SerializableInfo)bi).getValue();
        else
          val = Util.toString((Object)bi.toJson(null));

      }
      // Example: an Integer 5 gets type "int" and a TIF gets "tif". Anything not listed stays
      // "string", which the loader sends back through the descriptor's fromJson.
      if(val instanceof Integer) type = "int";
      else if(val instanceof Long) type = "long";
      else if(val instanceof Boolean) type = "boolean";
      else if(val instanceof Double) type = "double";
      else if(val instanceof TIF) type = "tif";
      else if(val instanceof OrderType) type = "orderType";

      lst.add(jsonObject(nvString("name", name), nvString("type", type), nv("value", val)));
    }
    l.add(nv("values", lst));

    lst.clear();
    for(String name : settings.getColors())
    {
      ColorInfo ci = settings.getColorInfo(name);
      // Colors without an actual Color are not written.
      if(ci == null || ci.getColor() == null) continue;
      lst.add(jsonObject(nvString("name", name), nv("enabled", ci.isEnabled(), true), nv("color", ci.getColor())));
    }
    l.add(nv("colors", lst));

    lst.clear();
    for(String name : settings.getPaths())
    {
      PathInfo pi = settings.getPath(name);
      if(pi == null) continue;
      // The defaults given here match those in loadSettingsJson's path section: maxPoints 0,
      // showAllPoints true, showPoints false, SMALL, DOT, showPath true, width 1f, enabled true,
      // continuous true, bars false, barCenter 0, SOLID and NONE.
      lst.add(jsonObject(nvString("name", name),
          nv("maxPoints", pi.getMaxPoints(), 0), nv("showAllPoints", pi.isShowAllPoints(), true), nv("showPoints", pi.isShowPoints(), false),
          nv("pointSize", pi.getPointSize(), Size.SMALL), nv("pointType", pi.getPointType(), PointType.DOT),
          nv("showPath", pi.isShowPath(), true), nv("width", pi.getStrokeWidth(), 1f), nv("enabled", pi.isEnabled(), true),
          nv("continuous", pi.isContinuous(), true), nv("bars", pi.isShowAsBars(), false), nv("barCenter", pi.getBarCenter(), 0),
          nv("colorPolicy", pi.getColorPolicy(), ColorPolicy.SOLID), nv("shade", pi.getShadeType(), ShadeType.NONE), nv("gradientCenter", pi.getGradientCenter()),
          nv("fixedWidth", pi.getFixedWidth()),
          nv("dash", pi.getDash()), nv("c1", pi.getColor()), nv("c2", pi.getColor2()), nv("c3", pi.getColor3()), nv("c4", pi.getColor4()),
          nv("showTag", pi.isShowTag(), false), nv("showTagValue", pi.isShowTagValue()), nvText("tag", pi.getTag()),
          nv("font", pi.getTagFont()), nv("tagFg", pi.getTagTextColor()), nv("tagBg", pi.getTagBgColor())));
    }
    l.add(nv("paths", lst));

    lst.clear();
    for(String name : settings.getPriceBars())
    {
      PriceBarInfo pi = settings.getPriceBar(name);
      if(pi == null) continue;
      lst.add(jsonObject(nvString("name", name),
          nv("type", pi.getType()), nv("input", pi.getBarInput()), nv("fw", pi.getFixedWidth()),
          nv("lc", pi.getLineColor()), nv("lc2", pi.getLineColor2()),
          nv("cp", pi.getColorPolicy(), ColorPolicy.SOLID),
          nv("gc", pi.getGradientCenter()),
          nv("lw", pi.getLineWidth()),
          nv("ld", pi.getLineDash()),
          nv("enabled", pi.isEnabled(), true),
          nv("showTag", pi.isShowTag(), false), nv("showTagValue", pi.isShowTagValue()), nvText("tag", pi.getTag()),
          nv("font", pi.getTagFont()), nv("tagFg", pi.getTagTextColor()), nv("tagBg", pi.getTagBgColor())));
    }
    l.add(nv("price_bars", lst));

    lst.clear();
    for(String name : settings.getMarkers())
    {
      MarkerInfo pi = settings.getMarker(name);
      if(pi == null) continue;
      // Defaults ARROW and SMALL match the JSON marker loader.
      lst.add(jsonObject(nvString("name", name),
          nv("type", pi.getType(), MarkerType.ARROW), nv("size", pi.getSize(), Size.SMALL),
          nv("enabled", pi.isEnabled(), true),
          nv("fill", pi.getFillColor()), nv("outline", pi.getOutlineColor())));
    }
    l.add(nv("markers", lst));

    lst.clear();
    for(String name : settings.getIndicators())
    {
      IndicatorInfo pi = settings.getIndicator(name);
      if(pi == null) continue;
      // The loader reads each indicator's name from this same object, so IndicatorHome.toJSON's
      // output must carry the name.
      lst.add(IndicatorHome.toJSON(pi));
    }
    l.add(nv("indicators", lst));

    lst.clear();
    for(String name : settings.getBars())
    {
      BarInfo pi = settings.getBars(name);
      if(pi == null) continue;
      lst.add(jsonObject(nvString("name", name), nv("enabled", pi.isEnabled(), true),
          nv("fixedWidth", pi.getFixedWidth()), nv("color", pi.getColor())));
    }
    l.add(nv("bars", lst));

    lst.clear();
    for(String name : settings.getShades())
    {
      ShadeInfo pi = settings.getShade(name);
      if(pi == null) continue;
      lst.add(jsonObject(nvString("name", name), nv("type", pi.getShadeType(), ShadeType.NONE),
          nv("enabled", pi.isEnabled(), true),
          nv("value", pi.getValue()),
          nvString("key1", pi.getLineKey1()), nvString("key2", pi.getLineKey2()),
          nv("linePairs", pi.getLinePairs()),
          nv("color", pi.getColor())));
    }
    l.add(nv("shades", lst));

    lst.clear();
    for(String name : settings.getGuides())
    {
      GuideInfo gi = settings.getGuide(name);
      if(gi == null) continue;
      // Written by ConfigSource.writeGuide and read back by JsonSettingsReader.readGuide.
      lst.add(ConfigSource.writeGuide(name, gi));
    }
    l.add(nv("guides", lst));

    lst.clear();
    for(String name : settings.getFonts())
    {
      FontInfo fi = settings.getFont(name);
      if(fi == null) continue;
      lst.add(jsonObject(nvString("name", name), nv("enabled", fi.isEnabled(), true),
          nv("font", fi.getFont()), nv("color", fi.getColor()), nv("bg", fi.getBgColor())));
    }
    l.add(nv("fonts", lst));

    lst.clear();
    for(String name : settings.getFiles())
    {
      File file = settings.getFile(name);
      if(file == null) continue;
      lst.add(jsonObject(nvString("name", name), nv("file", file)));
    }
    l.add(nv("files", lst));

    // A second list holds timeframes and exit points; it is cleared between those two sections and
    // before sessions.
    List lst2 = Util.list();
    for(String name : settings.getTimeFrames())
    {
      TimeFrame tf = settings.getTimeFrame(name);
      if(tf == null) continue;
      lst2.add(jsonObject(nvString("name", name), nv("enabled", tf.isEnabled(), true),
          nv("start", tf.getStartTime()), nv("end", tf.getEndTime())));
    }
    l.add(nv("timeframes", lst2));

    lst2.clear();
    for(String name : settings.getExitPoints())
    {
      ExitPoint tf = settings.getExitPoint(name);
      if(tf == null) continue;
      lst2.add(jsonObject(nvString("name", name), nv("enabled", tf.isEnabled(), true),
          nv("pips", tf.getPips()), nv("lots", tf.getLots())));
    }
    l.add(nv("exits", lst2));

    // Only enabled sessions are written. If every session is disabled, an empty list is written,
    // and the loader then adds no sessions and no defaults for this study.
    if(si != null && si.isSupportsSessions() && !Util.isEmpty(settings.getSessions()))
    {
      lst2.clear();
      for(TimeFrame tf : (List<TimeFrame>)settings.getSessions())
      {
        if(tf != null && tf.isEnabled())
          lst2.add(sessionJson(tf));
      }
      l.add(nv("sessions", lst2));
    }

    if(!Util.isEmpty(settings.getTbEditorNames()))
      l.add(nv("tb", settings.getTbEditorNames()));

    return jsonObject(l);
  }

  /**
   * Applies only while loading. An entry is locked when its descriptor exists and disallows user
   * defaults, so the XML value is skipped and the current value stays. With no descriptor, or
   * outside a load, nothing is locked.
   */
  private static boolean isLocked(SettingsDescriptor sd, String name, boolean loading)
  {
    if(!loading) return false;
    if(sd == null) return false;
    SettingDescriptor d = sd.getSetting(name);
    if(d == null) return false;
    return !d.isAllowUserDefaults();
  }

  /**
   * Reads the XML settings element into Settings. Unlike the JSON loader, it uses the descriptor
   * already attached to Settings. Strategy attributes are read for every study, and an empty
   * attribute leaves the current value.
   */
  public static void loadSettingsXml(Element element, Settings settings, StudyInfo si, boolean loading)
  {
    SettingsDescriptor sd = settings.getDescriptor();
    String tmp = element.getAttribute("autoEntry");
    if(!Util.isEmpty(tmp)) settings.setAutoEntry(Util.toBoolean(tmp));

    tmp = element.getAttribute("enterOnActivate");
    if(!Util.isEmpty(tmp)) settings.setEnterOnActivate(Util.toBoolean(tmp));
    tmp = element.getAttribute("closeOnDeactivate");
    if(!Util.isEmpty(tmp)) settings.setCloseOnDeactivate(Util.toBoolean(tmp));
    tmp = element.getAttribute("enterOnSessionStart");
    if(!Util.isEmpty(tmp)) settings.setEnterOnSessionStart(Util.toBoolean(tmp));
    tmp = element.getAttribute("closeOnSessionEnd");
    if(!Util.isEmpty(tmp)) settings.setCloseOnSessionEnd(Util.toBoolean(tmp));

    tmp = element.getAttribute("timezone");
    if(!Util.isEmpty(tmp)) settings.setTimeZone(TimeZone.getTimeZone(tmp));

    tmp = element.getAttribute("tif");
    // TIF.valueOf and PositionType.valueOf are not wrapped in try, so an unknown name throws to
    // the caller.
    if(!Util.isEmpty(tmp)) settings.setTimeInForce(TIF.valueOf(tmp));
    tmp = element.getAttribute("tradeLots");
    if(!Util.isEmpty(tmp)) settings.setTradeLots(Util.toInt(tmp));
    tmp = element.getAttribute("positionType");
    if(!Util.isEmpty(tmp)) settings.setPositionType(PositionType.valueOf(tmp));

    // This attribute set has no barUpdates entry; it is only forced on when the study requires it.
    if(si != null && si.isRequiresBarUpdates())
      settings.setBarUpdates(true);

    Element inputs = XmlUtil.getChild("inputs", element);
    if(inputs != null)
    {
      // The symbol attribute wins and builds an instrument-bound DataInput; if the instrument is
      // not found, nothing is set. Otherwise a value is read as a BarInput name, or dataKey builds
      // a DataInput. Any exception, such as a value that is not a BarInput name, stores the
      // trimmed value string instead.
      for(Element input : XmlUtil.getChildren("input", inputs))
      {
        String name = input.getAttribute("name");
        if(isLocked(sd, name, loading)) continue;
        try {
          String value = input.getAttribute("value");
          String symbol = input.getAttribute("symbol");
          String exchange = input.getAttribute("exchange");
          if(!Util.isEmpty(symbol))
          {
            MWInstrument i = MWInstrument.get(symbol, exchange);
            if(i != null)
              settings.setInput(name, new DataInput(BarInput.valueOf(value), i));
          }
          else if(!Util.isEmpty(value))
            settings.setInput(name, BarInput.valueOf(value));
          else
          {
            value = input.getAttribute("dataKey");
            settings.setInput(name, new DataInput(value));
          }
        }
        catch(Exception ex)
        {
          settings.setInput(name, Util.trim(input.getAttribute("value")));
        }
      }
    }

    Element methods = XmlUtil.getChild("methods", element);
    if(methods != null)
    {
      for(Element method : XmlUtil.getChildren("method", methods))
      {
        String name = method.getAttribute("name");
        if(isLocked(sd, name, loading)) continue;
        // An unknown method name throws out of the method here; it is not caught.
        settings.setMAMethod(name, MAMethod.valueOf(method.getAttribute("value")));
      }
    }

    Element barSizes = XmlUtil.getChild("barSizes", element);
    if(barSizes != null)
    {
      for(Element barSize : XmlUtil.getChildren("barSize", barSizes))
      {
        String name = barSize.getAttribute("name");
        if(isLocked(sd, name, loading)) continue;
        BarSize bs = ThemeManager.readBarSize(barSize);
        settings.setBarSize(name, bs);
      }
    }

    Element instruments = XmlUtil.getChild("instruments", element);
    // A missing instrument only logs a warning; the entry is still stored with whatever
    // LiveTicker.get returns for that lookup result.
    if(instruments != null)
      for(Element instrument : XmlUtil.getChildren("instrument", instruments))
      {
        String name = instrument.getAttribute("name");
        if(isLocked(sd, name, loading)) continue;

        String symbol = instrument.getAttribute("symbol");
        String exchange = instrument.getAttribute("exchange");
        MWInstrument instr = MWInstrument.get(symbol, exchange);
        if(instr == null) Util.log.warning("StudyModel::readSettings() instrument not found: "+symbol+" "+exchange);
        settings.setInstrument(name, LiveTicker.get(instr));
      }
    Element values = XmlUtil.getChild("values", element);
    if(values != null)
    {
      // XML supports the "string", "int", "double", "boolean", "tif" and "orderType" tags. Any
      // other tag, including "long", sets nothing, and a parse failure prints a stack trace and
      // continues.
      for(Element value : XmlUtil.getChildren("value", values))
      {
        String type = value.getAttribute("type");
        String name = value.getAttribute("name");
        String text = Util.trim(XmlUtil.getText(value));
        if(isLocked(sd, name, loading)) continue;
        try {
          if(Util.compare(type, "string"))
            settings.setString(name, text);
          else if(Util.compare(type, "int"))
            settings.setInteger(name, Util.toInt(text));
          else if(Util.compare(type, "double"))
            settings.setDouble(name, Util.toDouble(text));
          else if(Util.compare(type, "boolean"))
            settings.setBoolean(name, Util.toBoolean(text));
          else if(Util.compare(type, "tif"))
            settings.setTIF(name, TIF.valueOf(text));
          else if(Util.compare(type, "orderType"))
            settings.setOrderType(name, OrderType.valueOf(text));
        } catch(Exception ex) { ex.printStackTrace(); }
      }
    }

    Element colors = XmlUtil.getChild("colors", element);
    if(colors != null)
    {
      for(Element color : XmlUtil.getChildren("color", colors))
      {
        String name = color.getAttribute("name");
        if(isLocked(sd, name, loading)) continue;

        // Colors are stored as four separate channel attributes on the element.
        Color c = UIUtil.createColor(Util.toInt(color.getAttribute("red")),
            Util.toInt(color.getAttribute("green")),
            Util.toInt(color.getAttribute("blue")),
            Util.toInt(color.getAttribute("alpha")));
        boolean enabled = true;
        String tmp1 = color.getAttribute("enabled");
        if(!Util.isEmpty(tmp1)) enabled = Util.toBoolean(tmp1);
        ColorInfo ci = new ColorInfo(c, enabled);
        settings.setColor(name, ci);
      }
    }
    Element paths = XmlUtil.getChild("paths", element);
    if(paths != null)
    {
      // Accepts older attribute names as fallbacks: visible for enabled, dots for showPoints and
      // dotSize for pointSize.
      for(Element path : XmlUtil.getChildren("path", paths))
      {
        String name = path.getAttribute("name");
        if(isLocked(sd, name, loading)) continue;
        float width = 1;
        String tmp1 = path.getAttribute("width");
        if(!Util.isEmpty(tmp1)) width = Util.toFloat(tmp1);

        boolean visible = true;
        tmp1 = path.getAttribute("visible");
        if(Util.isEmpty(tmp1)) tmp1 = path.getAttribute("enabled");
        if(!Util.isEmpty(tmp1)) visible = Util.toBoolean(tmp1);

        boolean dots = false;
        tmp1 = path.getAttribute("showPoints");
        if(Util.isEmpty(tmp1)) tmp1 = path.getAttribute("dots");
        if(!Util.isEmpty(tmp1)) dots = Util.toBoolean(tmp1);

        boolean continuous = true;
        tmp1 = path.getAttribute("continuous");
        if(!Util.isEmpty(tmp1)) continuous = Util.toBoolean(tmp1);

        ColorPolicy colorPolicy = ColorPolicy.SOLID;
        // The mere presence of a gradient attribute selects GRADIENT; its value is not read.
        tmp1 = path.getAttribute("gradient");
        if(!Util.isEmpty(tmp1)) colorPolicy = ColorPolicy.GRADIENT;

        Double gc = null;
        tmp1 = path.getAttribute("gradientCenter");
        if(!Util.isEmpty(tmp1)) gc = Util.toDouble(tmp1);

        boolean showPath = true;
        tmp1 = path.getAttribute("showPath");
        // With no showPath attribute the path is drawn only when points are off. Example:
        // dots="true" with no showPath gives a points-only path.
        if(Util.isEmpty(tmp1)) showPath = !dots;
        else showPath = Util.toBoolean(tmp1);

        boolean showBars = false;
        tmp1 = path.getAttribute("showBars");
        if(!Util.isEmpty(tmp1)) showBars = Util.toBoolean(tmp1);

        int barCenter = 0;
        tmp1 = path.getAttribute("barCenter");
        if(!Util.isEmpty(tmp1)) barCenter = Util.toInt(tmp1);

        Integer fixedWidth = null;
        tmp1 = path.getAttribute("fixedWidth");
        if(!Util.isEmpty(tmp1)) fixedWidth = Util.toInteger(tmp1);

        Size pointSize = Size.SMALL;
        tmp1 = path.getAttribute("pointSize");
        if(Util.isEmpty(tmp1)) tmp1 = path.getAttribute("dotSize");
        if(!Util.isEmpty(tmp1)) pointSize = Size.valueOf(tmp1);

        PointType pointType = PointType.DOT;
        try {
          tmp1 = path.getAttribute("pointType");
          if(!Util.isEmpty(tmp1)) pointType = PointType.valueOf(tmp1);
        } catch(Exception e) {}

        int maxPoints = 0;
        tmp1 = path.getAttribute("maxPoints");
        if(!Util.isEmpty(tmp1)) maxPoints = Util.toInt(tmp1);

        boolean showAllPoints = true;
        tmp1 = path.getAttribute("showAllPoints");
        if(!Util.isEmpty(tmp1)) showAllPoints = Util.toBoolean(tmp1);

        float[] dash = Util.readDash(path.getAttribute("dash"));

        Color color = null;
        Element c1 = XmlUtil.getChild("color", path);
        if(c1 != null)
          color = UIUtil.createColor(Util.toInt(c1.getAttribute("red")),
              Util.toInt(c1.getAttribute("green")),
              Util.toInt(c1.getAttribute("blue")),
              Util.toInt(c1.getAttribute("alpha")));

        Color color2 = null;
        Element c = XmlUtil.getChild("color2", path);
        if(c != null)
        {
          color2 = UIUtil.createColor(Util.toInt(c.getAttribute("red")),
              Util.toInt(c.getAttribute("green")),
              Util.toInt(c.getAttribute("blue")),
              Util.toInt(c.getAttribute("alpha")));
          // A second color switches a solid path to HIGHER_LOWER; an existing gradient policy is
          // kept.
          if(colorPolicy == ColorPolicy.SOLID) colorPolicy = ColorPolicy.HIGHER_LOWER;
        }

        Color color3 = null;
        c = XmlUtil.getChild("color3", path);
        if(c != null)
          color3 = UIUtil.createColor(Util.toInt(c.getAttribute("red")),
              Util.toInt(c.getAttribute("green")),
              Util.toInt(c.getAttribute("blue")),
              Util.toInt(c.getAttribute("alpha")));

        Color color4 = null;
        c = XmlUtil.getChild("color4", path);
        if(c != null)
          color4 = UIUtil.createColor(Util.toInt(c.getAttribute("red")),
              Util.toInt(c.getAttribute("green")),
              Util.toInt(c.getAttribute("blue")),
              Util.toInt(c.getAttribute("alpha")));

        // An explicit colorPolicy attribute is read after the color checks, so it overrides both
        // the gradient flag and the second-color switch. An invalid name is ignored.
        tmp1 = path.getAttribute("colorPolicy");
        if(!Util.isEmpty(tmp1))
          try { colorPolicy = ColorPolicy.valueOf(tmp1); } catch(Exception ex) {}

        ShadeType st = ShadeType.NONE;
        tmp1 = path.getAttribute("shadeType");
        if(!Util.isEmpty(tmp1))
          try { st = ShadeType.valueOf(tmp1); } catch(Exception ex) {}

        PathInfo pi;
        // Showing all points forces maxPoints to 0 before the PathInfo is built.
        if(showAllPoints)
          maxPoints = 0;
        // The constructor depends on the point and path flags: without points, a line-only
        // PathInfo; points without a path, a point-only PathInfo; both, the combined form with
        // width, dash and point style.
        if(!dots)
          pi = new PathInfo(color, color2, color3, color4, colorPolicy, gc, st, width, dash, maxPoints, showAllPoints, visible, continuous,
              showBars, barCenter, fixedWidth);
        else if(!showPath)
          pi = new PathInfo(color, color2, color3, color4, colorPolicy, gc, st, pointType, pointSize, maxPoints, showAllPoints, visible, continuous,
              showBars, barCenter, fixedWidth);
        else
          pi = new PathInfo(color, color2, color3, color4, colorPolicy, gc, st, width, dash, pointType, pointSize, maxPoints, showAllPoints, visible, continuous,
              showBars, barCenter, fixedWidth);
        settings.setPath(name, pi);
      }
    }

    Element priceBars = XmlUtil.getChild("price_bars", element);
    if(priceBars != null)
    {
      for(Element priceBar : XmlUtil.getChildren("price_bar", priceBars))
      {
        String name = priceBar.getAttribute("name");
        if(isLocked(sd, name, loading)) continue;

        PriceBarType pbt = null;
        String type = priceBar.getAttribute("type");
        if(!Util.isEmpty(type))
          pbt = PriceBarType.valueOf(type);

        // XML price bars default to disabled with CLOSE input, unlike the JSON loader where
        // enabled defaults to true. An unknown type or input name throws.
        boolean enabled = false;
        String tmp1 = priceBar.getAttribute("enabled");
        if(!Util.isEmpty(tmp1)) enabled = Util.toBoolean(tmp1);

        BarInput input = BarInput.CLOSE;
        tmp1 = priceBar.getAttribute("input");
        if(!Util.isEmpty(tmp1)) input = BarInput.valueOf(tmp1);

        PriceBarInfo pbi = new PriceBarInfo(pbt, input, enabled);
        settings.setPriceBar(name, pbi);
      }
    }

    Element markers = XmlUtil.getChild("markers", element);
    if(markers != null)
    {
      for(Element marker : XmlUtil.getChildren("marker", markers))
      {
        String name = marker.getAttribute("name");
        if(isLocked(sd, name, loading)) continue;

        // Missing type, size and enabled fall back to TRIANGLE, VERY_SMALL and false.
        MarkerType type = MarkerType.TRIANGLE;
        String stype = marker.getAttribute("type");
        if(!Util.isEmpty(stype)) type = MarkerType.valueOf(stype);

        Size size = Size.VERY_SMALL;
        stype = marker.getAttribute("size");
        if(!Util.isEmpty(stype)) size = Size.valueOf(stype);

        boolean enabled = false;
        stype = marker.getAttribute("enabled");
        if(!Util.isEmpty(stype)) enabled = Util.toBoolean(stype);

        Color fillColor = null;
        Element ele = XmlUtil.getChild("fillColor", marker);
        if(ele != null)
        {
          fillColor = UIUtil.createColor(Util.toInt(ele.getAttribute("red")),
              Util.toInt(ele.getAttribute("green")),
              Util.toInt(ele.getAttribute("blue")),
              Util.toInt(ele.getAttribute("alpha")));
        }

        Color outlineColor = null;
        ele = XmlUtil.getChild("outlineColor", marker);
        if(ele != null)
          outlineColor = UIUtil.createColor(Util.toInt(ele.getAttribute("red")),
              Util.toInt(ele.getAttribute("green")),
              Util.toInt(ele.getAttribute("blue")),
              Util.toInt(ele.getAttribute("alpha")));

        MarkerInfo mi = new MarkerInfo(type, size, fillColor, outlineColor, enabled);
        settings.setMarker(name, mi);
      }
    }

    Element indicators = XmlUtil.getChild("indicators", element);
    if(indicators != null)
    {
      for(Element ind : XmlUtil.getChildren("indicator", indicators))
      {
        String name = ind.getAttribute("name");
        if(isLocked(sd, name, loading)) continue;

        // visible is read first and enabled is the fallback; with neither, the indicator is
        // enabled.
        boolean enabled = true;
        String tmp1 = ind.getAttribute("visible");
        if(Util.isEmpty(tmp1)) tmp1 = ind.getAttribute("enabled");
        if(!Util.isEmpty(tmp1)) enabled = Util.toBoolean(tmp1);

        boolean showLine = Util.toBoolean(ind.getAttribute("showLine"));

        tmp1 = ind.getAttribute("showLabel");
        boolean showLabel = true;
        if(!Util.isEmpty(tmp1))
          showLabel = Util.toBoolean(tmp1);

        tmp1 = ind.getAttribute("lineWidth");
        float lineWidth = 1;
        if(!Util.isEmpty(tmp1))
          lineWidth = Util.toFloat(tmp1);

        float[] lineDash = Util.readDash(ind.getAttribute("lineDash"));

        Color c = null;
        Element ele = XmlUtil.getChild("bgColor", ind);
        if(ele != null)
        {
          c = UIUtil.createColor(Util.toInt(ele.getAttribute("red")),
              Util.toInt(ele.getAttribute("green")),
              Util.toInt(ele.getAttribute("blue")),
              Util.toInt(ele.getAttribute("alpha")));
        }
        Color textColor = null;
        ele = XmlUtil.getChild("textColor", ind);
        if(ele != null)
          textColor = UIUtil.createColor(Util.toInt(ele.getAttribute("red")),
              Util.toInt(ele.getAttribute("green")),
              Util.toInt(ele.getAttribute("blue")),
              Util.toInt(ele.getAttribute("alpha")));
        Color lineColor = null;
        ele = XmlUtil.getChild("lineColor", ind);
        if(ele != null)
          lineColor = UIUtil.createColor(Util.toInt(ele.getAttribute("red")),
              Util.toInt(ele.getAttribute("green")),
              Util.toInt(ele.getAttribute("blue")),
              Util.toInt(ele.getAttribute("alpha")));

        Font font = UIUtil.readFont(XmlUtil.getChild("font", ind));
        IndicatorInfo i = new IndicatorInfo(name, c, textColor, null, false, font, false, showLabel, lineColor, lineWidth, lineDash, showLine, false, null, null, null, enabled);
        settings.setIndicator(name, i);
      }
    }

    Element guides = XmlUtil.getChild("guides", element);
    if(guides != null)
    {
      for(Element guide : XmlUtil.getChildren("guide", guides))
      {
        // The lock check uses the guide's name attribute, while the entry is stored under the key
        // that ThemeManager.readGuide returns.
        if(isLocked(sd, guide.getAttribute("name"), loading)) continue;
        ComboItem ci = ThemeManager.readGuide(guide);
        settings.setGuide(ci.getKey(), (GuideInfo)ci.getValue());
      }
    }

    Element bars = XmlUtil.getChild("bars", element);
    if(bars != null)
    {
      for(Element bar : XmlUtil.getChildren("bar", bars))
      {
        String name = bar.getAttribute("name");
        if(isLocked(sd, name, loading)) continue;

        // Uses the same visible-then-enabled fallback as indicators; enabled by default.
        boolean enabled = true;
        String vis = bar.getAttribute("visible");
        if(Util.isEmpty(vis))
          vis = bar.getAttribute("enabled");
        if(!Util.isEmpty(vis)) enabled = Util.toBoolean(vis);

        Color color = null;
        Element ele = XmlUtil.getChild("color", bar);
        if(ele != null)
        {
          color = UIUtil.createColor(Util.toInt(ele.getAttribute("red")),
              Util.toInt(ele.getAttribute("green")),
              Util.toInt(ele.getAttribute("blue")),
              Util.toInt(ele.getAttribute("alpha")));
        }

        Integer fixedWidth = null;
        vis = bar.getAttribute("fixedWidth");
        if(!Util.isEmpty(vis))
          fixedWidth = Util.toInteger(vis);

        BarInfo bi = new BarInfo(color, fixedWidth, enabled);
        settings.setBars(name, bi);
      }
    }

    Element shades = XmlUtil.getChild("shades", element);
    if(shades != null)
    {
      for(Element shade : XmlUtil.getChildren("shade", shades))
      {
        String name = shade.getAttribute("name");
        if(isLocked(sd, name, loading)) continue;
        boolean enabled = Util.toBoolean(shade.getAttribute("enabled"));
        String k1 = shade.getAttribute("lineKey1");
        String k2 = shade.getAttribute("lineKey2");

        // A missing or invalid shade type falls back to BOTH; the JSON loader uses NONE in that
        // case.
        ShadeType st = ShadeType.BOTH;
        try {
          st = ShadeType.valueOf(shade.getAttribute("type"));
        } catch(Exception ex) {}

        String str = shade.getAttribute("value");
        double value = 0;
        if(!Util.isEmpty(str))
          value = Util.toDouble(str);

        Color color = null;
        Element ele = XmlUtil.getChild("color", shade);
        if(ele != null)
        {
          color = UIUtil.createColor(Util.toInt(ele.getAttribute("red")),
              Util.toInt(ele.getAttribute("green")),
              Util.toInt(ele.getAttribute("blue")),
              Util.toInt(ele.getAttribute("alpha")));
        }

        ShadeInfo si2 = new ShadeInfo(k1, k2, value, st, color, enabled);
        settings.setShade(name, si2);
      }
    }

    Element fonts = XmlUtil.getChild("fonts", element);
    if(fonts != null)
    {
      for(Element f : XmlUtil.getChildren("font", fonts))
      {
        String name = f.getAttribute("name");
        if(isLocked(sd, name, loading)) continue;

        Font font = UIUtil.readFont(f);
        Color color = null;
        Element ele = XmlUtil.getChild("color", f);
        if(ele != null)
        {
          color = UIUtil.createColor(Util.toInt(ele.getAttribute("red")),
              Util.toInt(ele.getAttribute("green")),
              Util.toInt(ele.getAttribute("blue")),
              Util.toInt(ele.getAttribute("alpha")));
        }

        boolean enabled = true;
        String tmp1 = f.getAttribute("enabled");
        if(!Util.isEmpty(tmp1)) enabled = Util.toBoolean(tmp1);

        // XML fonts carry no background color, so the three-argument FontInfo is used.
        FontInfo fi = new FontInfo(font, color, enabled);
        settings.setFont(name, fi);
      }
    }
    Element timeframes = XmlUtil.getChild("timeframes", element);
    if(timeframes != null)
    {
      for(Element timeframe : XmlUtil.getChildren("timeframe", timeframes))
      {
        String name = timeframe.getAttribute("name");
        if(isLocked(sd, name, loading)) continue;

        TimeFrame t = new TimeFrame(Util.toInt(timeframe.getAttribute("start_time")),
            Util.toInt(timeframe.getAttribute("end_time")),
            Util.toBoolean(timeframe.getAttribute("enabled")));
        settings.setTimeFrame(name, t);
      }
    }
    Element exit_points = XmlUtil.getChild("exit_points", element);
    if(exit_points != null)
    {
      for(Element exit_point : XmlUtil.getChildren("exit_point", exit_points))
      {
        String name = exit_point.getAttribute("name");
        if(isLocked(sd, name, loading)) continue;
        ExitPoint e = new ExitPoint(Util.toInt(exit_point.getAttribute("pips")), Util.toInt(exit_point.getAttribute("lots")),
            Util.toBoolean(exit_point.getAttribute("enabled")));
        settings.setExitPoint(name, e);
      }
    }
    Element sessions = XmlUtil.getChild("sessions", element);
    // Sessions are not checked with isLocked and are added to those already in Settings. Unlike
    // the JSON loader, session support is not checked. With no sessions element, a known study
    // gets its default sessions.
    if(sessions != null)
      for(Element session : XmlUtil.getChildren("session", sessions))
      {
        TimeFrame tf = new TimeFrame();
        tf.setStartTime(Util.toInt(session.getAttribute("start_time")));
        tf.setEndTime(Util.toInt(session.getAttribute("end_time")));
        tf.setEnabled(Util.toBoolean(session.getAttribute("enabled")));
        tf.setStartWidth(Util.toFloat(session.getAttribute("start_width")));
        tf.setStartDash(Util.readDash(session.getAttribute("start_dash")));
        tf.setShowStart(Util.toBoolean(session.getAttribute("show_start")));
        tf.setStartColor(Util.readColor(XmlUtil.getChild("startColor", session)));
        tf.setEndWidth(Util.toFloat(session.getAttribute("end_width")));
        tf.setEndDash(Util.readDash(session.getAttribute("end_dash")));
        tf.setShowEnd(Util.toBoolean(session.getAttribute("show_end")));
        tf.setEndColor(Util.readColor(XmlUtil.getChild("endColor", session)));
        tf.setShowFill(Util.toBoolean(session.getAttribute("show_fill")));
        tf.setFillColor(Util.readColor(XmlUtil.getChild("fillColor", session)));
        settings.addSession(tf);
      }
    else if(si != null)
      StudyFactory.addDefaultSessions(settings, si);
  }

  /**
   * Turns on locked-entry filtering for the read; the finally block turns it off again even when
   * parsing or reading throws.
   */
  public void loadFromXml(String xml)
  {
    loading = true;
    try {
      Element root = XmlUtil.parse(xml).getDocumentElement();
      readData2(root);
    }
    finally { loading = false; }
  }

  /**
   * Returns null for a missing element or a missing name, and readData2 skips nulls. Attributes
   * that are absent keep the PlotSettings defaults.
   */
  private PlotSettings parsePlot(Element el)
  {
    if(el == null)
      return null;

    PlotSettings ps = new PlotSettings();

    String name = el.getAttribute("name");// name required
    if(Util.isEmpty(name))
      return null;
    if(!Util.isEmpty(name))
      ps.setName(name);

    String tmp = el.getAttribute("enabled");
    if(!Util.isEmpty(tmp))
      ps.setEnabled(Util.toBoolean(tmp));

    tmp = el.getAttribute("topInset");
    if(!Util.isEmpty(tmp))
      ps.setTopInset(Util.toInt(tmp));

    tmp = el.getAttribute("bottomInset");
    if(!Util.isEmpty(tmp))
      ps.setBottomInset(Util.toInt(tmp));
    return ps;
  }

  /**
   * A missing key leaves the key unset, so putSignal stores the signal under whatever getKey
   * returns. The email address is copied even when empty. A sound file is kept only if it exists
   * at load time.
   */
  private SignalSettings parseSignal(Element el)
  {
    if(el == null)
      return null;

    SignalSettings ss = new SignalSettings();

    String tmp = el.getAttribute("key");
    if(!Util.isEmpty(tmp))
      ss.setKey(tmp);

    tmp = el.getAttribute("enabled");
    if(!Util.isEmpty(tmp))
      ss.setEnabled(Util.toBoolean(tmp));
    tmp = el.getAttribute("allBarSizes");
    if(!Util.isEmpty(tmp))
      ss.setAllBarSizes(Util.toBoolean(tmp));

    ss.setBarSize(ThemeManager.readBarSize(el));
    tmp = el.getAttribute("showAlert");
    if(!Util.isEmpty(tmp))
      ss.setShowAlert(Util.toBoolean(tmp));
    tmp = el.getAttribute("playSound");
    if(!Util.isEmpty(tmp))
      ss.setPlaySound(Util.toBoolean(tmp));
    tmp = el.getAttribute("usePresetSound");
    if(!Util.isEmpty(tmp))
      ss.setUsePresetSound(Util.toBoolean(tmp));
    tmp = el.getAttribute("sendEmail");
    if(!Util.isEmpty(tmp))
      ss.setSendEmail(Util.toBoolean(tmp));
    ss.setEmailAddress(el.getAttribute("emailAddress"));
    tmp = el.getAttribute("attachImage");
    if(!Util.isEmpty(tmp))
      ss.setAttachImage(Util.toBoolean(tmp));

    tmp = el.getAttribute("soundFile");
    if(!Util.isEmpty(tmp))
    {
      File file = new File(tmp);
      if(file.exists())
        ss.setSoundFile(file);
    }

    return ss;
  }

  @Override
  protected void readData2(Element element)
  {
    // Defaults come first so attributes missing from this element do not keep older values.
    // Namespace, studyId, overlay, aggregateOrderId, signals, visibility expressions, template
    // name, component id and settings are not reset and carry over.
    resetDefaults();
    super.readData2(element);
    String tmp = element.getAttribute("namespace");
    if(!Util.isEmpty(tmp))
      namespace = tmp;
    tmp = element.getAttribute("studyId");
    if(!Util.isEmpty(tmp))
      studyId = tmp;

    tmp = element.getAttribute("showLegend");
    if(!Util.isEmpty(tmp))
      showLegend = Util.toBoolean(tmp);
    tmp = element.getAttribute("height");
    if(!Util.isEmpty(tmp))
      height = Util.toInt(tmp);
    tmp = element.getAttribute("overlayPosition");
    if(!Util.isEmpty(tmp))
      try { overlayPosition = OverlayPosition.valueOf(tmp); } catch(Exception ex) { ex.printStackTrace(); }
    // Goes through the setter so the StudyInfo rules and the Settings copy both apply; namespace
    // and studyId are already read at this point.
    tmp = element.getAttribute("barUpdates");
    if(!Util.isEmpty(tmp))
      setBarUpdates(Util.toBoolean(tmp));
    tmp = element.getAttribute("useAccountPosition");
    if(!Util.isEmpty(tmp))
      setUseAccountPosition(Util.toBoolean(tmp));
    tmp = element.getAttribute("legendValues");
    if(!Util.isEmpty(tmp))
      legendValues = Util.toBoolean(tmp);

    tmp = element.getAttribute("overlay");
    if(!Util.isEmpty(tmp))
      overlay = Util.toBoolean(tmp);
    tmp = element.getAttribute("inverted");
    if(!Util.isEmpty(tmp))
      inverted = Util.toBoolean(tmp);
    tmp = element.getAttribute("useRealValues");
    if(!Util.isEmpty(tmp))
      useRealValues = Util.toBoolean(tmp);

    tmp = element.getAttribute("tplName");
    if(!Util.isEmpty(tmp))
      templateName = tmp;
    tmp = element.getAttribute("componentId");
    if(!Util.isEmpty(tmp))
    {
      // A digit string beyond the int range makes Integer.valueOf throw; fromXml catches this and
      // returns null.
      if(Util.isAllDigits(tmp))
        componentId = Integer.valueOf(tmp);
      else
        componentId = tmp;
    }

    Element el = XmlUtil.getChild("barSize", element);
    if(el != null)
      barSize = ThemeManager.readBarSize(el);
    el = XmlUtil.getChild("instrument", element);
    if(el != null)
      try { instrument = MWInstrument.read(el); } catch(Exception ex) { ex.printStackTrace(); }
    // Signals
    Element signals = XmlUtil.getChild("signals", element);
    // A signals list takes priority; otherwise a lone alert element is stored under a null key.
    if(signals != null)
    {
      for(Element al : XmlUtil.getChildren("signal", signals))
      {
        SignalSettings ss = parseSignal(al);
        if(ss != null) putSignal(ss.getKey(), ss);
      }
    }
    else
    { // single alert element
      Element al = XmlUtil.getChild("alert", element);
      if(al != null)
        putSignal(null, parseSignal(al));
    }

    Element plots = XmlUtil.getChild("plots", element);
    if(plots != null)
      for(Element plot : XmlUtil.getChildren("plot", plots))
      {
        PlotSettings ps = parsePlot(plot);
        if(ps != null)
          putPlot(ps.getName(), ps);
      }
    // Insets given on the study element itself go to a plot under a fixed name, which is created
    // on first use; a plot element with that name may already have supplied it.
    tmp = element.getAttribute("topInset");
    if(!Util.isEmpty(tmp))
    {
      PlotSettings ps = getPlot("__DEFAULT__");
      if(ps == null)
      {
        ps = new PlotSettings();
        ps.setName("__DEFAULT__");
        putPlot("__DEFAULT__", ps);
      }
      ps.setTopInset(Util.toInt(tmp));
    }
    tmp = element.getAttribute("bottomInset");
    if(!Util.isEmpty(tmp))
    {
      PlotSettings ps = getPlot("__DEFAULT__");
      if(ps == null)
      {
        ps = new PlotSettings();
        ps.setName("__DEFAULT__");
        putPlot("__DEFAULT__", ps);
      }
      ps.setBottomInset(Util.toInt(tmp));
    }

    el = XmlUtil.getChild("strategy_panel", element);
    if(el != null)
    {
      strategyPanel = new StrategyPanelSettings();
      strategyPanel.read(el);
    }
    // The list is replaced only for a valid operation other than ALL; the second bar size is
    // always null in this format.
    el = XmlUtil.getChild("visibility", element);
    if(el != null)
    {
      tmp = el.getAttribute("operation");
      if(!Util.isEmpty(tmp))
      {
        Visibility v = Visibility.ALL;
        try {
          v = Visibility.valueOf(tmp);
        } catch(Exception ex) {}
        if(v != Visibility.ALL)
        {
          visibilityExpressions.clear();
          visibilityExpressions.add(new VisibilityExpression(v, ThemeManager.readBarSize(el), null));
        }
      }
    }
    el = XmlUtil.getChild("settings", element);
    // Without a settings element the method logs and returns, so Settings keeps whatever entries
    // it already had.
    if(el == null)
    {
      Util.log.severe("StudyModel::readData() settings not found!  id: " +studyId+" namespace: "+namespace);
      return;
    }
    // Settings are read last, so the StudyInfo lookup uses the namespace and studyId read above.
    StudyInfo si = getStudyInfo();
    loadSettingsXml(el, settings, si, loading);
  }

  //---- contract.. ---

  @Override
  public void setPathColor(Color color)
  {
    // The change goes to the first shown path, and the PathInfo that setColor returns is stored
    // back under the same name. With no shown path, nothing happens.
    String name = getVisiblePathKey();
    if(name == null) return;
    PathInfo pi = settings.getPath(name);
    settings.setPath(name, pi.setColor(color));
  }

  @Override
  public void setPathWidth(float width)
  {
    String name = getVisiblePathKey();
    if(name == null) return;
    PathInfo pi = settings.getPath(name);
    settings.setPath(name, pi.setWidth(width));
  }

  @Override
  public void setPathDash(float[] dash)
  {
    String name = getVisiblePathKey();
    if(name == null) return;
    PathInfo pi = settings.getPath(name);
    settings.setPath(name, pi.setDash(dash));
  }

  /**
   * Returns the first name, in the order settings.getPaths gives, whose PathInfo exists and shows
   * its path.
   */
  private String getVisiblePathKey()
  {
    if(Util.isEmpty(settings.getPaths())) return null;
    for(String name : settings.getPaths())
    {
      PathInfo pi = settings.getPath(name);
      if(pi == null || !pi.isShowPath()) continue;
      return name;
    }
    return null;
  }

  /**
   * Example: with three paths of which one is hidden, the count is 2 and the result is false; with
   * one shown and one hidden it is true.
   */
  @Override
  public boolean hasSingleVisiblePath()
  {
    if(Util.isEmpty(settings.getPaths())) return false;
    int count = 0;
    for(String name : settings.getPaths())
    {
      PathInfo pi = settings.getPath(name);
      if(pi == null || !pi.isShowPath()) continue;
      count++;
    }
    return count == 1;
  }

  public boolean hasBars()
  {
    return !Util.isEmpty(settings.getBars());
  }

  /**
   * A study model always stands for one series.
   */
  @Override
  public boolean allowsMultipleSeries()
  {
    return false;
  }

  //----- end contract..

  public boolean getShowLegend()
  {
    return showLegend;
  }

  public void setShowLegend(boolean flag)
  {
    showLegend = flag;
  }

  /**
   * A study whose info marks it as an overlay is always drawn as one; the stored flag only matters
   * otherwise.
   */
  public boolean isOverlay()
  {
    StudyInfo si = getStudyInfo();
    if(si != null && si.isOverlay()) return true;

    return overlay;
  }

  public void setOverlay(boolean flag)
  {
    overlay = flag;
  }

  // Get an AggregateFilter. Returns null if no filtering is required on aggregate level
  public AggregateFilter getAggregateFilter(Ticker ticker)
  {
    if(!isAggregateOrderId() && !isAggregate() && !isMinSizeEnabled() && !isMaxSizeEnabled())
      return null;
    return new TickAggregateFilter(isAggregateOrderId(), isAggregate() ? getAggPeriod() : 0L,
        isMinSizeEnabled() ? minSize : 0, isMaxSizeEnabled() ? maxSize : 0, null, ticker);
  }

  /**
   * Returns false whenever the known StudyInfo forbids tick aggregation, even if the flag is on;
   * with no info, the stored flag counts.
   */
  public boolean isAggregate()
  {
    StudyInfo si = getStudyInfo();
    if(si != null && !si.isAllowTickAggregate())
      return false;
    return aggregate;
  }

  public void setAggregate(boolean flag)
  {
    aggregate = flag;
  }

  public int getAggPeriod()
  {
    return aggPeriod;
  }

  public void setAggPeriod(int period)
  {
    aggPeriod = period;
  }

  /**
   * Uses the same tick-aggregate gate as isAggregate.
   */
  public boolean isAggregateOrderId()
  {
    StudyInfo si = getStudyInfo();
    if(si != null && !si.isAllowTickAggregate())
      return false;
    return aggregateOrderId;
  }

  public void setAggregateOrderId(boolean flag)
  {
    aggregateOrderId = flag;
  }

  /**
   * Gated by the tick-filter permission, not the aggregate one; maxSizeEnabled uses the same gate.
   */
  public boolean isMinSizeEnabled()
  {
    StudyInfo si = getStudyInfo();
    if(si != null && !si.isAllowTickFilter())
      return false;
    return minSizeEnabled;
  }

  public void setMinSizeEnabled(boolean flag)
  {
    minSizeEnabled = flag;
  }

  public float getMinSize()
  {
    return minSize;
  }

  public void setMinSize(float f)
  {
    minSize = f;
  }

  public boolean isMaxSizeEnabled()
  {
    StudyInfo si = getStudyInfo();
    if(si != null && !si.isAllowTickFilter())
      return false;
    return maxSizeEnabled;
  }

  public void setMaxSizeEnabled(boolean flag)
  {
    maxSizeEnabled = flag;
  }

  public float getMaxSize()
  {
    return maxSize;
  }

  public void setMaxSize(float f)
  {
    maxSize = f;
  }

  public boolean isStudy()
  {
    return studyFlag;
  }

  /**
   * Goes through setRootObject so studyFlag is updated as well.
   */
  public void resetToStudy()
  {
    setRootObject(STUDY_TYPE);
  }

  /**
   * Creates the map on first use; an existing plot under the same code is replaced.
   */
  public void putPlot(String code, PlotSettings ps)
  {
    if(plots == null)
      plots = new HashMap(1); //code, PlotSettings

    plots.put(code, ps);
  }

  public PlotSettings getPlot(String code)
  {
    return plots == null ? null : (PlotSettings)plots.get(code);
  }

  /**
   * Unsupported wins over required. With no StudyInfo, the stored flag is returned unchanged.
   */
  public boolean isBarUpdates()
  {
    StudyInfo si = getStudyInfo();
    if(si != null)
    {
      if(!si.isSupportsBarUpdates())
        return false;

      if(si.isRequiresBarUpdates())
        return true;
    }
    return barUpdates;
  }

  /**
   * Adjusts the flag to the study's support and requirement, then copies the effective value into
   * Settings so both stay in step. Example: for a study that requires bar updates,
   * setBarUpdates(false) stores true.
   */
  public void setBarUpdates(boolean flag)
  {
    StudyInfo si = getStudyInfo();
    if(si != null)
    {
      if(!si.isSupportsBarUpdates())
        flag = false;

      if(si.isRequiresBarUpdates())
        flag = true;
    }

    barUpdates = flag;
    settings.setBarUpdates(isBarUpdates());
  }

  public boolean isUseAccountPosition()
  {
    return useAccountPosition;
  }

  /**
   * Copies the flag into Settings so strategy code reading Settings sees the same value.
   */
  public void setUseAccountPosition(boolean flag)
  {
    useAccountPosition = flag;
    settings.setUseAccountPosition(isUseAccountPosition());
  }

  public boolean isLegendValues()
  {
    // An explicit per-study choice wins; otherwise the chart-wide setting decides.
    return legendValues == null ? GlobalSettings.getChartSettings().is("studyLegendValues") : legendValues;
  }

  public void setLegendValues(boolean flag)
  {
    legendValues = flag;
  }

  public boolean isInverted()
  {
    return inverted;
  }

  public void setInverted(boolean flag)
  {
    inverted = flag;
  }

  public boolean isUseRealValues()
  {
    return useRealValues;
  }

  public void setUseRealValues(boolean flag)
  {
    useRealValues = flag;
  }

  /** Get BarSize of the study, or NULL if same as chart */
  public BarSize getBarSize()
  {
    return barSize;
  }

  public void setBarSize(BarSize barSize)
  {
    this.barSize = barSize;
  }

  /** Get fixed Instrument to use for this study or null if root chart instrument is used */
  public MWInstrument getInstrument()
  {
    // The stored instrument is hidden when the account does not allow study instruments; equality
    // and data-source checks still use the raw field.
    return AccountState.isStudyInstrumentAllowed() ? instrument : null;
  }

  public void setInstrument(MWInstrument instrument)
  {
    this.instrument = instrument;
  }

  /** Returns true if the two studies have the same data source when charting (i.e. barsize, instrument, and inputs) */
  public boolean isSameDataSource(StudyModel model)
  {
    if(!Util.compare(model.barSize, barSize)) return false;
    if(!Util.compare(model.instrument, instrument)) return false;
    return Util.compare(model.getStudyKey(), getStudyKey());
  }

  @Override
  public StudyModel clone()
  {
    // Settings, strategy panel, signals and plots are copied item by item after super.clone so the
    // copy can be edited without touching this model; other fields keep what super.clone gave
    // them.
    StudyModel model = (StudyModel)super.clone();
    model.settings = settings.clone();
    model.strategyPanel = strategyPanel.clone();
    model.signals = new HashMap(Math.max(signals.size(), 1));
    for(Object key : signals.keySet())
    {
      SignalSettings ss = (SignalSettings)signals.get(key);
      if(ss != null)
        model.putSignal((String)key, ss.clone());
    }
    if(plots != null)
    {
      model.plots = new HashMap(Math.max(plots.size(), 1));
      for(Object key : plots.keySet())
      {
        PlotSettings ss = (PlotSettings)plots.get(key);
        if(ss != null)
          model.putPlot((String)key, ss.copy());
      }
    }
    return model;
  }

  /**
   * Requires base-class equality first, then compares the raw fields, including the cached study
   * key and StudyInfo, rather than the gated getters.
   */
  @Override
  public boolean equals(Object o)
  {
    if(!super.equals(o) || !(o instanceof StudyModel)) return false;
    StudyModel other = (StudyModel)o;

    return Util.compare(barSize, other.barSize) && Util.compare(barUpdates, other.barUpdates) &&
        Util.compare(componentId, other.componentId) && Util.compare(height, other.height) &&
        Util.compare(instrument, other.instrument) && Util.compare(inverted, other.inverted) &&
        Util.compare(legendValues, other.legendValues) && Util.compare(studyKey, other.studyKey) &&
        Util.compare(namespace, other.namespace) && Util.compare(overlay, other.overlay) &&
        Util.compare(overlayPosition, other.overlayPosition) &&
        Util.compare(aggregate, other.aggregate) &&
        Util.compare(aggPeriod, other.aggPeriod) &&
        Util.compare(minSizeEnabled, other.minSizeEnabled) &&
        Util.compare(minSize, other.minSize) &&
        Util.compare(maxSizeEnabled, other.maxSizeEnabled) &&
        Util.compare(maxSize, other.maxSize) &&
        Util.compare(strategyPanel, other.strategyPanel) &&
        Util.compare(plots, other.plots) &&
        Util.compare(studyFlag, other.studyFlag) &&
        Util.compare(settings, other.settings) && Util.compare(showLegend, other.showLegend) &&
        Util.compare(signals, other.signals) && Util.compare(studyId, other.studyId) &&
        Util.compare(studyInfo, other.studyInfo) && Util.compare(templateName, other.templateName) &&
        Util.compare(useAccountPosition, other.useAccountPosition) && Util.compare(useRealValues, other.useRealValues) &&
        Util.compare(visibilityExpressions, other.visibilityExpressions);
  }

  /**
   * Bar updates and account position go through their setters so Settings is reset along with the
   * fields; a fresh strategy panel replaces any earlier one.
   */
  protected void resetDefaults()
  {
    showLegend = true;
    strategyPanel = new StrategyPanelSettings();
    setBarUpdates(GlobalSettings.isStudyBarUpdates());
    setUseAccountPosition(GlobalSettings.isStudyUseAccountPosition());
    legendValues = null;
    height = null;
    overlayPosition = OverlayPosition.FULL;
    plots = null;
    inverted = false;
    useRealValues = false;
    barSize = null;
    instrument = null;
    aggregate = false;
    aggPeriod = 100;
    minSizeEnabled = false;
    minSize = 100f;
    maxSizeEnabled = false;
    maxSize = 500f;
  }

  /**
   * Accepts only "study" elements, and requires both namespace and study id after reading;
   * otherwise it prints the element and returns null. Any exception during reading also yields
   * null. loading stays false here, so no settings entry is locked.
   */
  public static StudyModel fromXml(Element e)
  {
    String name = e.getTagName();
    if(Util.isEmpty(name)) return null;

    if(Util.compare(name, "study"))
      try {
        StudyModel study = new StudyModel();
        study.readData2(e);
        if(Util.isEmpty(study.getNamespace()) || Util.isEmpty(study.getStudyId()))
        {
          System.out.println(XmlUtil.toXml(e));
          return null;
        }

        return study;
      }
      catch(Exception ex) {
        ex.printStackTrace();
      }
    return null;
  }
}
