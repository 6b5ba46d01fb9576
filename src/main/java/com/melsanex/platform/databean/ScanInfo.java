/*
 * Holds one scan's settings (its targets, bar sizes, data range and the pattern or study criteria
 * for its type) and keeps a static registry of all scans with shared update listeners. Settings
 * come in from a JSON object, from a stored config string through setConfig (JSON or older XML),
 * or from a database command. They go out as name/value pairs through getNVPs. The update method
 * turns the scan into JSON, stores that in config and registers the scan. Registering replaces any
 * scan with the same name, and changes fire the static listeners. Lookups by name or id and getAll
 * skip scans the account does not enable.
 */
package com.melsanex.platform.databean;

import com.melsanex.common.Util;
import com.melsanex.common.command.Command;
import com.melsanex.common.command.CommandFactory;
import com.melsanex.common.util.ElementList;
import com.melsanex.common.util.JsonUtil;
import com.melsanex.common.util.ListenerList;
import com.melsanex.common.util.XmlUtil;
import com.melsanex.platform.common.AccountState;
import com.melsanex.platform.common.ConfigSource;
import com.melsanex.platform.common.Enums.ElliottWaveScanPattern;
import com.melsanex.platform.common.Enums.EvalMethod;
import com.melsanex.platform.common.Enums.HarmonicScanPattern;
import com.melsanex.platform.common.Enums.ScanType;
import com.melsanex.platform.common.GlobalSettings;
import com.melsanex.platform.common.ThemeManager;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.study.Study;

import base.DataBean;
import studies.StudyEntry;
import study.StudyFactory;
import app.drawing.StudyModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * Specifies the configuration of a scan.
 */
public class ScanInfo extends DataBean implements ConfigSource, InstrumentListener
{
  /**
   * -1 marks an unsaved scan (see isNew); the JSON constructor does not set it, so such a scan
   * keeps 0.
   */
  private int id;
  /**
   * Picks which criteria block getNVPs writes and which block fromJSON and loadFromXML read back.
   */
  private ScanType type = ScanType.ELLIOTT_WAVE;
  private String name;
  /**
   * Raw saved form of the settings; update overwrites it with toJSON(), so a scan first loaded
   * from XML is held as JSON afterwards.
   */
  private String config;
  private long modified;

  /**
   * Holds resolved watch list and instrument objects, not their codes; getNVPs writes the whole
   * list under "scanList".
   */
  private List scanList = new ArrayList();
  /**
   * The 250 defaults here are the same values getNVPs passes with min and max and that fromJSON
   * falls back to.
   */
  private int minBars = 250;
  private int maxBars = 250;
  private boolean extendedData = false;
  private boolean useAllData = false;
  private boolean decomposeAll = false;
  private int decomposeLevels = 2;

  /**
   * Only the STUDY type writes or reads this value.
   */
  private int lookbackBars = 0;
  private List<BarSize> barSizes = new ArrayList<BarSize>();

  // Elliott Wave
  private ElliottWaveScanPattern ewPattern = ElliottWaveScanPattern.WAVE2;

  // Gartley
  private HarmonicScanPattern gartleyPattern = HarmonicScanPattern.XABCD;

  // Study
  private EvalMethod evalMethod = EvalMethod.ALL;
  /**
   * Study conditions are built against this list, so the studies must be loaded before the
   * conditions.
   */
  private List<StudyEntry> studies = new ArrayList<StudyEntry>();
  private List<StudyCondition> conditions = new ArrayList<StudyCondition>();

  /**
   * Starts as a new, unnamed scan with id -1.
   */
  public ScanInfo()
  {
    this(-1);
  }

  public ScanInfo(String name)
  {
    this(-1);
    this.name = name;
  }

  /**
   * Field initializers run first, so any setting fromJSON does not touch keeps its default.
   */
  public ScanInfo(JSONObject jobj)
  {
    fromJSON(jobj);
  }

  public ScanInfo(int id)
  {
    this.id = id;
  }

  @Override
  public String format(String id)
  {
    // A null or empty id returns "" before any comparison is made.
    if (Util.isEmpty(id)) return "";
    if (id.equals("name")) return getName();
    else if (id.equals("type")) return getType().toString();
    else if (id.equals("modified")) return ThemeManager.formatDateTime(getModified(), GlobalSettings.getChartTimeZone());
    else return super.format(id);
  }

  public boolean isSupported()
  {
    // The general scanner permission is checked first, then the permission for this scan's type; a
    // type outside the three listed passes once the scanner is enabled.
    if (!AccountState.isScannerEnabled()) return false;
    if (getType() == ScanType.ELLIOTT_WAVE && !AccountState.isElliottWaveScanEnabled()) return false;
    if (getType() == ScanType.HARMONIC && !AccountState.isHarmonicScanEnabled()) return false;
    if (getType() == ScanType.STUDY && !AccountState.isStudyScanEnabled()) return false;
    return true;
  }

  public int getId()
  {
    return id;
  }

  public void setId(int id)
  {
    this.id = id;
  }

  public int getLookback()
  {
    return lookbackBars;
  }

  public void setLookback(int lookback)
  {
    this.lookbackBars = lookback;
  }

  public boolean isNew()
  {
    // True for scans made with the no-argument or name constructors until an id is assigned.
    return id == -1;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public ScanType getType()
  {
    return type;
  }

  public void setType(ScanType type)
  {
    this.type = type;
  }

  public String getConfig()
  {
    return config;
  }

  /**
   * Parses the string right away. The type must be set first, because loadFromXML picks its
   * criteria block by getType(); readScans calls setType before this for that reason.
   */
  public void setConfig(String config)
  {
    this.config = config;
    if (JsonUtil.isJson(config))
      readJson(config);
    else
      loadFromXML(config);
  }

  public long getModified()
  {
    return modified;
  }

  public void setModified(long modified)
  {
    this.modified = modified;
  }

  public List getScanList()
  {
    return scanList;
  }

  public void setScanList(List scanList)
  {
    // Keeps the caller's list itself, so later changes the caller makes show up here, unlike
    // setBarSizes.
    this.scanList = scanList;
  }

  public int getMinBars()
  {
    return minBars;
  }

  public void setMinBars(int minBars)
  {
    this.minBars = minBars;
  }

  public int getMaxBars()
  {
    return maxBars;
  }

  public void setMaxBars(int maxBars)
  {
    this.maxBars = maxBars;
  }

  public boolean isExtendedData()
  {
    return extendedData;
  }

  public void setExtendedData(boolean extendedData)
  {
    this.extendedData = extendedData;
  }

  public boolean isUseAllData()
  {
    return useAllData;
  }

  public void setUseAllData(boolean useAllData)
  {
    this.useAllData = useAllData;
  }

  public boolean isDecomposeAll()
  {
    return decomposeAll;
  }

  public void setDecomposeAll(boolean decomposeAll)
  {
    this.decomposeAll = decomposeAll;
  }

  public int getDecomposeLevels()
  {
    return decomposeLevels;
  }

  public void setDecomposeLevels(int decomposeLevels)
  {
    this.decomposeLevels = decomposeLevels;
  }

  public List getBarSizes()
  {
    return barSizes;
  }

  public void setBarSizes(List barSizes)
  {
    // Copies the list, so later changes to the caller's list do not reach this scan.
    this.barSizes = new ArrayList<BarSize>(barSizes);
  }


  public ElliottWaveScanPattern getEWPattern()
  {
    return ewPattern;
  }

  public void setEWPattern(ElliottWaveScanPattern pattern)
  {
    this.ewPattern = pattern;
  }

  public HarmonicScanPattern getGartleyPattern()
  {
    return gartleyPattern;
  }

  public void setGartleyPattern(HarmonicScanPattern pattern)
  {
    this.gartleyPattern = pattern;
  }

  public EvalMethod getEvalMethod()
  {
    return evalMethod;
  }

  public void setEvalMethod(EvalMethod evalMethod)
  {
    this.evalMethod = evalMethod;
  }

  public List getStudies()
  {
    return studies;
  }

  public void setStudies(List studies)
  {
    this.studies = studies;
  }

  public List getConditions()
  {
    return conditions;
  }

  public void setConditions(List conditions)
  {
    this.conditions = conditions;
  }

  @Override
  public List getNVPs()
  {
    // Name, type, targets and bar sizes are written for every type.
    List list = Util.list(strNvp("name", name), nvp("type", type));
    list.add(nvp("scanList", scanList));
    list.add(nvp("barSizes", barSizes));

    // Data settings are nested under "data", each given with the same default that fromJSON uses
    // when the key is absent.
    List dlist = nvpList(nvp("min", minBars, 250), nvp("max", maxBars, 250), nvp("ext", extendedData, false), nvp("useAll", useAllData, false));
    list.add(groupNvp("data", dlist));

    // Only the block for the current type is written; HARMONIC reuses the "pattern" key for
    // gartleyPattern, so switching type and saving drops the other types' criteria.
    if (type == ScanType.ELLIOTT_WAVE)
    {
      list.add(nvp("pattern", ewPattern));
      List l = nvpList(nvp("all", decomposeAll, false), nvp("levels", decomposeLevels));
      list.add(groupNvp("decompose", l));
    }
    else if (type == ScanType.HARMONIC)
      list.add(nvp("pattern", gartleyPattern));
    else if (type == ScanType.STUDY)
    {
      Util.add(list, nvp("eval", evalMethod), nvp("lookback", lookbackBars));
      List slist = Util.list();
      for (StudyEntry se : studies)
        slist.add(se.getModel().toJSON());
      list.add(nvp("studies", slist));
      list.add(nvp("conditions", conditions));
    }
    return list;
  }

  @Override
  public void fromJSON(JSONObject obj)
  {
    name = obj.str("name");
    // handle legacy codes
    if (Util.compare(obj.str("type"), "GARTLEY"))
      type = ScanType.HARMONIC;
    else
    {
      // A missing or unknown type string is ignored and the current type is kept (ELLIOTT_WAVE on
      // a fresh object); the legacy "GARTLEY" code above maps to HARMONIC.
      try { type = ScanType.valueOf(obj.str("type")); } catch (Exception ex) {}
    }

    // Rebuilt from scratch. Each code is tried first as a watch list and then as an expired
    // contract; a code that resolves to neither is logged and dropped.
    scanList = new ArrayList<Object>();
    for (String code : (List<String>)obj.getStringList("scanList"))
    {
      DataBean item = WatchListDirectory.get(code);
      if (item == null)
        item = MWInstrument.resolveExpiredContract(parseCode(code));
      if (item != null)
        scanList.add(item);
      else
        Util.log.warning("ScanInfo::fromJSON() unable to resolve instrument/watch list: " + code);
    }

    barSizes.clear();
    for (String size : (List<String>)obj.getStringList("barSizes"))
      barSizes.add(ConfigSource.parseBarSize(size));

    // If "data" is missing, all four data fields keep their present values.
    JSONObject map = obj.obj("data");
    if (map != null)
    {
      minBars = map.getInt("min", 250);
      maxBars = map.getInt("max", 250);
      extendedData = map.is("ext", false);
      useAllData = map.is("useAll", false);
    }

    // Branches on the type just read, mirroring what getNVPs wrote for that type.
    if (type == ScanType.ELLIOTT_WAVE)
    {
      ewPattern = ElliottWaveScanPattern.valueOf(obj.str("pattern"));
      map = obj.obj("decompose");
      decomposeLevels = map.getInt("levels");
      decomposeAll = map.is("all", false);
    }
    else if (getType() == ScanType.HARMONIC)
      gartleyPattern = HarmonicScanPattern.valueOf(obj.str("pattern"));
    else if (getType() == ScanType.STUDY)
    {
      evalMethod = EvalMethod.valueOf(obj.str("eval"));
      lookbackBars = obj.getInt("lookback");
      studies.clear();
      // A study the factory cannot create is logged and skipped, so conditions are linked only to
      // studies that exist.
      for (JSONObject elem : (List<JSONObject>)obj.getObjList("studies"))
      {
        StudyModel model = new StudyModel(elem);
        Study study = StudyFactory.createStudy(model.getStudyInfo());
        if (study == null)
          Util.log.warning("ScanInfo::fromJSON() unable to create study: " + model.getStudyInfo());
        else
          studies.add(new StudyEntry(study, model));
      }

      conditions.clear();
      for (JSONObject elem : (List<JSONObject>)obj.getObjList("conditions"))
      {
        // Conditions are rebuilt against the studies just loaded; a null result drops that
        // condition.
        StudyCondition cond = StudyCondition.fromJSON(elem, studies);
        if (cond != null) conditions.add(cond);
      }
    }
  }

  private void loadFromXML(String config)
  {
    // A null or empty config leaves every field unchanged.
    if (Util.isEmpty(config)) return;

    // An exception anywhere below stops the parse at that point; fields already set stay set, the
    // rest keep their old values, and the error is only printed.
    try
    {
      Element root = XmlUtil.parse(config).getDocumentElement();
      scanList = new ArrayList();
      for (Element elem : (List<Element>)XmlUtil.getChildElements(XmlUtil.getChild("scan_list", root)))
      {
        if (Util.compare(elem.getNodeName(), "instrument"))
        {
          String symbol = elem.getAttribute("symbol");
          String exchange = elem.getAttribute("exchange");
          // Instruments are resolved by symbol and exchange; any that cannot be resolved are
          // logged and left out.
          MWInstrument instrument = MWInstrument.get(symbol, exchange);
          if (instrument == null)
            Util.log.warning("ScannerWizard::setScanInfo() unable to resolve instrument: " + symbol + ":" + exchange);
          else
            scanList.add(instrument);
        }
        else if (Util.compare(elem.getNodeName(), "watchlist"))
        {
          int id = Util.toInt(elem.getAttribute("id"));
          String name = elem.getAttribute("name");
          // Watch lists are matched by name first, and by numeric id only when the name finds
          // nothing.
          WatchList watchlist = WatchListDirectory.get(name);
          if (watchlist == null)
            watchlist = WatchListDirectory.get(id);
          if (watchlist == null)
            Util.log.warning("ScannerWizard::setScanInfo() unable to resolve watch list: " + name);
          else
            scanList.add(watchlist);
        }
      }

      if (getType() == ScanType.ELLIOTT_WAVE)
      {
        Element criteriaNode = XmlUtil.getChild("criteria", root);
        String s = criteriaNode.getAttribute("pattern");
        ewPattern = ElliottWaveScanPattern.valueOf(s);

        Element dataNode = XmlUtil.getChild("data", criteriaNode);
        minBars = Util.toInt(dataNode.getAttribute("minBars"));
        maxBars = Util.toInt(dataNode.getAttribute("maxBars"));
        useAllData = Util.toBoolean(dataNode.getAttribute("useAllData"));

        Element dcmpNode = XmlUtil.getChild("decompose", criteriaNode);
        decomposeLevels = Util.toInt(dcmpNode.getAttribute("levels"));
        decomposeAll = Util.toBoolean(dcmpNode.getAttribute("all"));

        // When the extendedData attribute is absent, the current value is kept instead of being
        // reset to false.
        s = dataNode.getAttribute("extendedData");
        if (!Util.isEmpty(s))
          extendedData = Util.toBoolean(s);
        readBarSizes(criteriaNode);
      }
      else if (getType() == ScanType.HARMONIC)
      {
        Element criteriaNode = XmlUtil.getChild("criteria", root);
        String s = criteriaNode.getAttribute("pattern");
        gartleyPattern = HarmonicScanPattern.valueOf(s);
        readBarSizes(criteriaNode);

        Element dataNode = XmlUtil.getChild("data", criteriaNode);
        minBars = Util.toInt(dataNode.getAttribute("minBars"));
        maxBars = Util.toInt(dataNode.getAttribute("maxBars"));
        useAllData = Util.toBoolean(dataNode.getAttribute("useAllData"));
        s = dataNode.getAttribute("extendedData");
        if (!Util.isEmpty(s))
          extendedData = Util.toBoolean(s);
      }
      else if (getType() == ScanType.STUDY)
      {
        // For studies, eval and lookback change only when present. The data node is optional and
        // supplies only extendedData and minBars, so maxBars and useAllData keep their values.
        Element criteriaNode = XmlUtil.getChild("criteria", root);
        String s = criteriaNode.getAttribute("eval");
        if (!Util.isEmpty(s))
          evalMethod = EvalMethod.valueOf(s);
        s = criteriaNode.getAttribute("lookback");
        if (!Util.isEmpty(s))
          lookbackBars = Util.toInt(s);
        Element dataNode = XmlUtil.getChild("data", criteriaNode);
        if (dataNode != null)
        {
          extendedData = Util.toBoolean(dataNode.getAttribute("extendedData"));
          minBars = Util.toInt(dataNode.getAttribute("minBars"));
        }
        readBarSizes(criteriaNode);

        studies = new ArrayList<StudyEntry>();
        for (Element elem : (List<Element>)XmlUtil.getChildren("study", XmlUtil.getChild("studies", criteriaNode)))
        {
          StudyModel model = StudyModel.fromXml(elem);
          // Elements that yield no model are skipped silently; models the factory cannot build are
          // logged.
          if (model == null) continue;
          Study study = StudyFactory.createStudy(model.getStudyInfo());
          if (study == null)
            Util.log.warning("ScanInfo::loadFromXML() unable to create study: " + model.getStudyInfo());
          else
            studies.add(new StudyEntry(study, model));
        }

        conditions = new ArrayList<StudyCondition>();
        // Read after the studies so that each condition can be linked to the entries built above.
        for (Element elem : (List<Element>)XmlUtil.getChildren("condition", XmlUtil.getChild("conditions", criteriaNode)))
        {
          StudyCondition cond = StudyCondition.read(elem, studies);
          if (cond != null) conditions.add(cond);
        }
      }

    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private void readBarSizes(Element root)
  {
    // A single barSize child takes precedence. Otherwise every barSize under barSizes is added
    // once, so two children that compare equal give one entry.
    barSizes.clear();
    Element elem = XmlUtil.getChild("barSize", root);
    if (elem != null)
      barSizes.add(ThemeManager.readBarSize(elem));
    else
    {
      Element barsizeNode = XmlUtil.getChild("barSizes", root);
      for (Element elem2 : (List<Element>)XmlUtil.getChildren("barSize", barsizeNode))
      {
        BarSize sz = ThemeManager.readBarSize(elem2);
        if (!barSizes.contains(sz))
          barSizes.add(sz);
      }
    }
  }

  /** Stores the configuration as JSON and registers this scan. */
  public void update()
  {
    // A scan without a name is never stored or registered; the method logs the problem and
    // returns.
    if (Util.isEmpty(name))
    {
      Util.log.severe("ScanInfo::update() name is null!");
      return;
    }
    // The JSON is built before registering, so the registry holds the scan with a current config.
    config = toJSON();
    // Replaces any registered scan of the same name; listeners are notified even when this
    // instance was already registered.
    _register(this);
    notifyUpdated();
  }

  /** Removes this scan from the registered scans. */
  public void delete()
  {
    try
    {
      allScans.remove(this);
      notifyUpdated();
    }
    catch (Exception e) {e.printStackTrace(); }
  }

  @Override
  public ScanInfo clone()
  {
    try
    {
      // Studies and conditions get per-element copies, while bar sizes and targets get new lists
      // that hold the same elements; any failure returns null.
      ScanInfo copy = (ScanInfo)super.clone();
      copy.studies = new ArrayList();
      if (!Util.isEmpty(studies))
        for (StudyEntry se : studies)
          copy.studies.add(se.copy());
      copy.conditions = new ArrayList();
      if (!Util.isEmpty(conditions))
        for (StudyCondition cond : conditions)
          copy.conditions.add(cond.clone());
      copy.barSizes = new ArrayList<BarSize>(barSizes);
      copy.scanList = new ArrayList<Object>(scanList);
      return copy;
    }
    catch (Exception e) { return null; }
  }

  @Override
  public String toString()
  {
    return name;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (obj == null) return false;
    if (obj == this) return true;

    try
    {
      // Compares every setting except id, config and modified; a cast failure for an object that
      // is not a ScanInfo returns false.
      ScanInfo other = (ScanInfo)obj;
      if (other.type != type) return false;
      if (!Util.compare(name, other.name)) return false;
      if (!Util.compare(scanList, other.scanList)) return false;
      if (minBars != other.minBars) return false;
      if (maxBars != other.maxBars) return false;
      if (extendedData != other.extendedData) return false;
      if (useAllData != other.useAllData) return false;
      if (decomposeAll != other.decomposeAll) return false;
      if (decomposeLevels != other.decomposeLevels) return false;
      if (!Util.compare(barSizes, other.barSizes)) return false;
      if (ewPattern != other.ewPattern) return false;
      if (gartleyPattern != other.gartleyPattern) return false;
      if (evalMethod != other.evalMethod) return false;
      if (lookbackBars != other.lookbackBars) return false;
      if (!Util.compare(studies, other.studies)) return false;
      if (!Util.compare(conditions, other.conditions)) return false;
    }
    catch (Exception e) { return false; }
    return true;
  }

  /////////////////////////////////////////////////////////////////////////////

  private static ListenerList listeners = new ListenerList();

  /**
   * Listeners are shared by all scans and told of registry changes in general, not of any one
   * scan.
   */
  public static void addListener(UpdateListener listener)
  {
    listeners.add(listener);
  }

  public static void removeListener(UpdateListener listener)
  {
    listeners.remove(listener);
  }

  private static void notifyUpdated()
  {
    for (UpdateListener listener : (List<UpdateListener>)listeners.getListeners())
      listener.updated();
  }

  /**
   * Registry of every loaded scan, including ones the account does not enable; find and getAll
   * filter those out.
   */
  private static ElementList allScans = new ElementList();

  /**
   * Reads all saved scans from the given file.
   */
  @SuppressWarnings("unchecked")
  public static void read(File file)
  {
    // Cleared first, so an empty or unreadable file leaves no scans; the empty case returns
    // without notifying listeners.
    allScans.clear();
    String s = Util.readFile(file);
    if (Util.isEmpty(s)) return;

    try
    {
      // A JSON array is turned into ScanInfo objects and added all at once through addAll, not
      // through _register, so same-named entries are not merged here.
      if (JsonUtil.isJson(s))
      {
        List scans = new ArrayList();
        JSONArray jarry = new JSONArray(s);
        for (JSONObject elem : (List<JSONObject>)jarry.asObjList())
          scans.add(new ScanInfo(elem));
        allScans.addAll(scans);
        notifyUpdated();
      }
      else
        ScanInfo.readScans(XmlUtil.parseElement(s));
    }
    catch (Exception e)
    {
      // The log line includes the whole file text along with the error message.
      Util.log.warning("ScanInfo::load() error reading scans: " + e.getMessage() + " " + s);
      e.printStackTrace();
    }
  }

  /**
   * Reads scan definitions from the given XML element.
   */
  public static void readScans(Element root)
  {
    // Accepts either an element that contains a scans child or a root that is the scans element
    // itself.
    Element parent = XmlUtil.getChild("scans", root);
    if (parent == null && Util.compare(root.getTagName(), "scans"))
      parent = root;

    if (parent == null)
    {
      Util.log.warning("MWUtil::readScans() scans tag not found");
      return;
    }

    List scans = XmlUtil.getChildren("scan_wrapper", parent);
    if (Util.isEmpty(scans)) return;

    // Each scan_wrapper carries the name attribute and wraps one scan element; wrappers without a
    // scan are skipped, and a failure in one does not stop the rest.
    for (Element elem : (List<Element>)scans)
    {
      try
      {
        Element scanNode = XmlUtil.getChild("scan", elem);
        if (scanNode == null)
          continue;

        String name = elem.getAttribute("name");
        // Reuses an existing supported scan with this name, or else starts a new one.
        ScanInfo scan = ScanInfo.find(name);
        if (scan == null)
          scan = new ScanInfo(name);

        ScanType type = null;
        // handle legacy codes
        if (Util.compare(scanNode.getAttribute("type"), "GARTLEY"))
          type = ScanType.HARMONIC;
        else
        {
          // Unlike fromJSON, a type that cannot be parsed here stays null and is still set on the
          // scan.
          try { type = ScanType.valueOf(scanNode.getAttribute("type")); } catch (Exception ex) {}
        }

        scan.setType(type);
        // The type is set first because the XML reader branches on it; update then converts the
        // config to JSON and registers the scan.
        scan.setConfig(XmlUtil.toXML(scanNode));
        scan.update();
      }
      catch (Throwable ex)
      {
        ex.printStackTrace();
      }
    }
  }

  /**
   * Reads all saved scans from the workspace file or the database.
   */
  public static void read()
  {
    allScans.clear();
    // A workspace scans file takes precedence over the database; with neither, the registry stays
    // empty, and listeners are notified in every case at the end.
    File dir = Workspace.findFile("scans");
    if (dir != null)
      ScanInfo.read(dir);
    else if (Workspace.hasDB())
    {
      try
      {
        Command cmd = CommandFactory.createCmd("LOAD_SCANS");
        List scans = (List)cmd.execute();
        // The command's results are added directly, without merging same-named scans.
        allScans.addAll(scans);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    notifyUpdated();
  }

  public static void saveAll()
  {
    // Only what getAll returns is written (supported scans with a name), so any other scan is left
    // out of scans.json.
    Util.compareAndWrite(new File(Workspace.findDir("scans"), "scans.json"), new JsonListWriter().write(ScanInfo.getAll()));
  }

  public static void saveAll(File dir)
  {
    Util.writeFile(new File(dir, "scans.json"), new JsonListWriter().write(ScanInfo.getAll()));
  }

  public static void remove(ScanInfo scan)
  {
    allScans.remove(scan);
    scan.delete();
    notifyUpdated();
  }

  /**
   * Matches by name but skips scans the account does not enable, so such a scan is treated as
   * absent.
   */
  public static ScanInfo find(String name)
  {
    for (ScanInfo info : (List<ScanInfo>)allScans.getItems())
      if (Util.compare(info.getName(), name) && info.isSupported())
        return info;
    return null;
  }

  public static ScanInfo find(int id)
  {
    for (ScanInfo info : (List<ScanInfo>)allScans.getItems())
      if (id == info.getId() && info.isSupported())
        return info;
    return null;
  }

  public static void register(ScanInfo info)
  {
    if (_register(info))
      notifyUpdated();
  }

  private static boolean _register(ScanInfo info)
  {
    // Returns false without any change when this exact instance is already registered. Otherwise
    // it removes a same-named entry (the last one found) and appends the new one. Example: the
    // registry holds x named "A"; registering a new y named "A" removes x, adds y and returns
    // true.
    ScanInfo remove = null;
    for (ScanInfo curr : (List<ScanInfo>)allScans.getItems())
    {
      if (curr == info) return false;
      if (Util.compare(curr.getName(), info.getName()))
        remove = curr;
    }
    if (remove != null)
      allScans.remove(remove);

    allScans.add(info);
    return true;
  }

  public static List getAll()
  {
    // A new list of supported scans with non-empty names, in registry order.
    List list = new ArrayList();
    for (ScanInfo info : (List<ScanInfo>)allScans.getItems())
      if (info.isSupported() && !Util.isEmpty(info.getName()))
        list.add(info);
    return list;
  }

  public static List getNames()
  {
    // Unlike getAll, lists every registered scan, unsupported or unnamed ones included, so an
    // entry may be a null name.
    List list = new ArrayList();
    for (ScanInfo si : (List<ScanInfo>)allScans.getItems())
      if (si != null)
        list.add(si.getName());
    return list;
  }

  public static void clear()
  {
    // Empties the registry without notifying listeners.
    allScans.clear();
  }

}
