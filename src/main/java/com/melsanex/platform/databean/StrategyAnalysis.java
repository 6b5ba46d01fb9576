/*
 * Holds one strategy analysis: a strategy study and its model, the instruments and watch lists it
 * runs on, data and optimize settings, account and fill options, and lists of back-test, optimize
 * and walk-forward reports. An instance is built from a stored config string, which is parsed as
 * JSON or else as XML, and save writes it back as JSON to a file named after the analysis in a
 * workspace directory. Two static lists track instances: loadedAnalyses caches those read by
 * load(name), so repeat loads return the same object, and untitledAnalyses holds unnamed ones
 * until they are saved. Most setters mark the object modified and fire property changes so
 * listeners can follow unsaved edits, and save clears the flag.
 */
package com.melsanex.platform.databean;

import com.melsanex.common.Util;
import com.melsanex.common.command.CommandFactory;
import com.melsanex.common.util.ElementList;
import com.melsanex.common.util.JsonUtil;
import com.melsanex.common.util.UntitledList;
import com.melsanex.common.util.XmlUtil;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.ConfigSource;
import com.melsanex.platform.common.GlobalSettings;
import com.melsanex.platform.common.Messages;
import com.melsanex.platform.common.ThemeManager;
import com.melsanex.platform.sdk.common.Enums.BarData;
import com.melsanex.platform.sdk.study.Study;
import com.melsanex.platform.service.AccountService;
import com.melsanex.platform.ui.strategy_analysis.OptimizeSettings;
import app.drawing.StudyModel;
import study.StudyFactory;
import base.DataBean;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.w3c.dom.Element;

public class StrategyAnalysis extends DataBean implements ConfigSource {

  /**
   * Cache of analyses read from disk by load(String); remove, rename and getModified scan it by
   * name.
   */
  private static ElementList loadedAnalyses = new ElementList();
  /**
   * Analyses that have no name yet. registerUntitled adds them and discardUntitled drops them,
   * which save does after a successful write.
   */
  private static UntitledList untitledAnalyses = new UntitledList();

  private String name;
  /**
   * Raw stored text, JSON or XML; save replaces it with the JSON output.
   */
  private String config;
  /**
   * Milliseconds: the file's modification time when loaded, or AccountService.currentTime() when
   * saved; format("lastModified") shows it.
   */
  private long lastModified;
  private Study strategy;
  private StudyModel model;

  public StrategyAnalysis() {
  }

  /**
   * Field initializers run before this body even though they are declared further down, so
   * readJson and readXML can fill dataSettings and the report lists that already exist.
   */
  public StrategyAnalysis(String name, long lastModified, String config) {
    this.name = name;
    this.lastModified = lastModified;
    this.config = config;
    // Current configs are JSON; older ones are stored as XML
    if (JsonUtil.isJson(this.config))
      readJson(this.config);
    else
      readXML();
  }

  @Override
  public String format(String key) {
    // A null or empty key gives an empty string without reaching super.format.
    if (Util.isEmpty(key)) return "";
    if (key.equals("name"))
      return getName();
    // Formatted in the chart time zone taken from the global settings.
    if (key.equals("lastModified"))
      return ThemeManager.formatDate(getLastModified(), GlobalSettings.getChartTimeZone());
    return super.format(key);
  }

  /**
   * An analysis with no name counts as modified even while the flag is false, so getModified also
   * reports a cached unnamed analysis.
   */
  public boolean isModified() {
    return modified || Util.isEmpty(name);
  }

  public void setModified() {
    // Fires only on the false-to-true change, so repeated edits do not fire again until save
    // resets the flag.
    if (modified) return;
    modified = true;
    firePropertyChange("modified", false, true);
  }

  public String getName() {
    return name;
  }

  /**
   * Sets the flag directly and fires only "name", so listeners of "modified" are not told by this
   * setter.
   */
  public void setName(String name) {
    if (Util.compare(name, this.name)) return;
    String old = this.name;
    this.name = name;
    modified = true;
    firePropertyChange("name", old, name);
  }

  /**
   * Untitled analyses fall back to the strategy's label, and to an empty string when there is no
   * strategy; toString uses this after the translated "UNTITLED" text.
   */
  public String getUntitledName() {
    if (!Util.isEmpty(name)) return name;
    if (strategy == null) return "";
    return strategy.getLabel();
  }

  public long getLastModified() {
    return lastModified;
  }

  /**
   * Does not mark the analysis modified; save sets this value itself.
   */
  public void setLastModified(long lastModified) {
    this.lastModified = lastModified;
  }

  public StudyModel getModel() {
    return model;
  }

  public void setModel(StudyModel model) {
    // Equal models by Util.compare leave the flag and listeners untouched.
    if (Util.compare(this.model, model)) return;
    StudyModel old = this.model;
    this.model = model;
    modified = true;
    firePropertyChange("model", old, model);
  }

  public OptimizeSettings getOptimizeSettings() {
    return optimizeSettings;
  }

  public void setOptimizeSettings(OptimizeSettings optSettings) {
    // Equal settings by Util.compare leave the modified flag as it is.
    if (Util.compare(this.optimizeSettings, optSettings)) return;
    this.optimizeSettings = optSettings;
    setModified();
  }

  public Study getStrategy() {
    return strategy;
  }

  public void setStrategy(Study strategy) {
    if (Util.compare(strategy, this.strategy)) return;
    this.strategy = strategy;
    setModified();
  }

  public List getInstruments() {
    return instruments;
  }

  /**
   * Unlike the guarded setters, this always marks the analysis modified, even when the same list
   * is passed again.
   */
  public void setInstruments(List instruments) {
    this.instruments = instruments;
    setModified();
  }

  public DataSettings getDataSettings() {
    return dataSettings;
  }

  public List getBackTestReports() {
    return backTestReports;
  }

  public void setBackTestReports(List backTestReports) {
    this.backTestReports = backTestReports;
    setModified();
  }

  public List getOptimizeReports() {
    return optimizeReports;
  }

  public void setOptimizeReports(List optimizeReports) {
    this.optimizeReports = optimizeReports;
    setModified();
  }

  public List getWalkForwardReports() {
    return walkForwardReports;
  }

  public void setWalkForwardReports(List walkForwardReports) {
    this.walkForwardReports = walkForwardReports;
    setModified();
  }

  /**
   * This setter and the three below it do not call setModified, so changing only these options
   * leaves isModified unchanged.
   */
  public void setInitialAccountValue(float val) {
    initialAccountValue = val;
  }

  public float getInitialAccountValue() {
    return initialAccountValue;
  }
  
  public void setSlippage(int slippage) {
    this.slippage = slippage;
  }
  
  public int getSlippage() {
    return slippage;
  }
  
  public void setFillOnBidAsk(boolean val) {
    fillOnBidAsk = val;
  }

  public boolean isFillOnBidAsk() {
    return fillOnBidAsk;
  }
  
  public void setIncludeCommission(boolean val) {
    includeCommission = val;
  }

  public boolean isIncludeCommission() {
    return includeCommission;
  }

  public void setType(Enums.BackTestType type) {
    // Identity comparison is enough for an enum. A change fires "modified" (if it is the first
    // edit) and then "type".
    if (type == this.type) return;
    Enums.BackTestType old = this.type;
    this.type = type;
    setModified();
    firePropertyChange("type", old, type);
  }

  public Enums.BackTestType getType() {
    return this.type;
  }

  /**
   * Copies another analysis into this one. Name, type and model go through their setters so their
   * events fire; the list fields and data settings are copied so later edits to obj's lists do not
   * reach this one, while strategy and optimizeSettings are shared references. The analysis ends
   * up marked modified.
   */
  public void update(StrategyAnalysis obj) {
    setName(obj.name);
    this.strategy = obj.strategy;
    setType(obj.type);
    setModel(obj.model);
    this.optimizeSettings = obj.optimizeSettings;
    this.instruments = new ArrayList<>(obj.instruments);
    this.dataSettings = obj.dataSettings.clone();
    this.backTestReports = new ArrayList<>(obj.backTestReports);
    this.optimizeReports = new ArrayList<>(obj.optimizeReports);
    this.walkForwardReports = new ArrayList<>(obj.walkForwardReports);
    this.initialAccountValue = obj.initialAccountValue;
    this.slippage = obj.slippage;
    this.fillOnBidAsk = obj.fillOnBidAsk;
    this.includeCommission = obj.includeCommission;
    setModified();
  }

  @Override
  public StrategyAnalysis clone() {
    try {
      StrategyAnalysis ret = (StrategyAnalysis)super.clone();
      ret.strategy = strategy.clone();
      ret.dataSettings = dataSettings.clone();
      ret.model = model.clone();
      ret.optimizeSettings = optimizeSettings.deepCopy();
      ret.instruments = new ArrayList<>(instruments);
      ret.backTestReports = new ArrayList<>();
      ret.dataSettings = dataSettings.clone();
      for(BTExecutionReport report : (List<BTExecutionReport>)backTestReports) {
        ret.backTestReports.add(report.clone());
      }
      ret.optimizeReports = new ArrayList<>();
      for(BTExecutionReport report : (List<BTExecutionReport>)optimizeReports) {
        ret.optimizeReports.add(report.clone());
      }
      ret.walkForwardReports = new ArrayList<>();
      for(BTExecutionReport report : (List<BTExecutionReport>)walkForwardReports) {
        ret.walkForwardReports.add(report.clone());
      }
      return ret;
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * A name is required because it becomes the file name; an unnamed analysis is logged and left
   * unsaved and still modified.
   */
  public void save() {
    if (Util.isEmpty(name)) {
      Util.log.severe("StrategyAnalysis::update() name is null!");
      return;
    }
    lastModified = AccountService.currentTime();
    config = toJSON();
    // Creates the directory on first save; the write replaces any earlier file getDir()/name.json.
    getDir().mkdirs();
    Util.writeFile(getFile(name), config);
    // The flag is cleared and the event fired only after the write; the analysis then leaves the
    // untitled list since it now has a name.
    modified = false;
    firePropertyChange("modified", true, false);
    discardUntitled(this);
  }

  @Override
  public List getNVPs() {
    List ret = Util.list(
      nvp("type", type),
      nvp("acctValue", initialAccountValue),
      nvp("fillOnBidAsk", fillOnBidAsk),
      nvp("includeCommission", includeCommission),
      nvp("slippage", slippage));
    ret.add(nvp("instruments", instruments));
    ret.add(nvp("data", dataSettings));
    ret.add(nvp("strategy", model));
    ret.add(nvp("optSettings", optimizeSettings));
    ret.add(nvp("backtestReports", backTestReports));
    ret.add(nvp("optimizeReports", optimizeReports));
    ret.add(nvp("walkforwardReports", walkForwardReports));
    return ret;
  }

  @Override
  public void fromJSON(JSONObject json) {
    type = Enums.BackTestType.valueOf(json.str("type"));
    initialAccountValue = json.getFloat("acctValue");
    fillOnBidAsk = json.is("fillOnBidAsk");
    includeCommission = json.is("includeCommission");
    slippage = json.getInt("slippage");
    instruments = new ArrayList<>();
    for(String s : (List<String>)json.getStringList("instruments")) {
      DataBean inst = WatchListDirectory.get(s);
      if (inst == null)
        inst = resolveDataBean(s);
      if (inst != null)
        instruments.add(inst);
      else
        Util.log.warning("ScanInfo::fromJSON() unable to resolve instrument/watch list: " + s);
    }
    dataSettings.fromJSON(json.obj("data"));
    // The model must be set first because the strategy is created from its study info.
    model = new StudyModel(json.obj("strategy"));
    strategy = StudyFactory.createStudy(model.getStudyInfo());
    optimizeSettings = new OptimizeSettings();
    optimizeSettings.fromJSON(json.obj("optSettings"));
    // The report lists are cleared in place rather than replaced.
    backTestReports.clear();
    for(JSONObject rpt : (List<JSONObject>)json.getObjList("backtestReports")) {
      String sym = rpt.str("symbol");
      String exch = rpt.str("exchange");
      MWInstrument inst = MWInstrument.get(sym, exch);
      if (inst == null) continue;
      try {
        backTestReports.add(new BTExecutionReport(this, rpt));
      }
      catch(Exception e) {
        Util.log.severe("StrategyAnalysis::fromJSON() error loading back test report: " + rpt);
        e.printStackTrace();
      }
    }
    optimizeReports.clear();
    for(JSONObject rpt : (List<JSONObject>)json.getObjList("optimizeReports")) {
      String sym = rpt.str("symbol");
      String exch = rpt.str("exchange");
      MWInstrument inst = MWInstrument.get(sym, exch);
      if (inst == null) continue;
      try {
        optimizeReports.add(new BTExecutionReport(this, rpt));
      }
      catch(Exception e) {
        Util.log.severe("StrategyAnalysis::fromJSON() error loading execution report: " + rpt);
        e.printStackTrace();
      }
    }
    walkForwardReports.clear();
    for(JSONObject rpt : (List<JSONObject>)json.getObjList("walkforwardReports")) {
      String sym = rpt.str("symbol");
      String exch = rpt.str("exchange");
      MWInstrument inst = MWInstrument.get(sym, exch);
      if (inst == null) continue;
      try {
        walkForwardReports.add(new BTExecutionReport(this, rpt));
      }
      catch(Exception e) {
        Util.log.severe("StrategyAnalysis::fromJSON() error loading walk forward report: " + rpt);
        e.printStackTrace();
      }
    }
  }

  /**
   * Reads the XML form. The top-level attributes are optional: a missing one keeps the current
   * value, except the account value, which is reset to 100000 first. The data element's attributes
   * are read without checks. Any exception stops parsing, then prints it and logs the config,
   * leaving the fields set so far in place.
   */
  private void readXML() {
    try {
      Element e = XmlUtil.parseElement(config);
      initialAccountValue = 100000f;
      if (!Util.isEmpty(e.getAttribute("type")))
        type = Enums.BackTestType.valueOf(e.getAttribute("type"));
      if (!Util.isEmpty(e.getAttribute("acctValue")))
        initialAccountValue = Util.toFloat(e.getAttribute("acctValue"));
      if (!Util.isEmpty(e.getAttribute("fillOnBidAsk")))
        fillOnBidAsk = Util.toBoolean(e.getAttribute("fillOnBidAsk"));
      if (!Util.isEmpty(e.getAttribute("includeCommission")))
        includeCommission = Util.toBoolean(e.getAttribute("includeCommission"));
      if (!Util.isEmpty(e.getAttribute("slippage")))
        slippage = Util.toInt(e.getAttribute("slippage"));

      instruments = new ArrayList<>();
      Element instList = XmlUtil.getChild("instruments", e);
      for(Element child : (List<Element>)XmlUtil.getChildElements(instList)) {
        // An instrument child resolves by symbol and exchange; a watchlist child resolves by name
        // first and falls back to its numeric id.
        if (Util.compare(child.getNodeName(), "instrument")) {
          String symbol = child.getAttribute("symbol");
          String exchange = child.getAttribute("exchange");
          MWInstrument inst = MWInstrument.get(symbol, exchange);
          if (inst == null) {
            Util.log.warning("BackTestSettings::readXML() unable to resolve instrument: " + symbol + ":" + exchange);
            continue;
          }
          instruments.add(inst);
        }
        else if (Util.compare(child.getNodeName(), "watchlist")) {
          int id = Util.toInt(child.getAttribute("id"));
          String name = child.getAttribute("name");
          WatchList watchList = WatchListDirectory.get(name);
          if (watchList == null) watchList = WatchListDirectory.get(id);
          if (watchList == null) {
            Util.log.warning("BackTestSettings::readXML() unable to resolve watch list: " + name);
            continue;
          }
          instruments.add(watchList);
        }
      }
      Element data = XmlUtil.getChild("data", e);
      dataSettings.setBarData(BarData.valueOf(data.getAttribute("barData")));
      dataSettings.setSourceData(Enums.ReplayData.valueOf(data.getAttribute("sourceData")));
      dataSettings.setGenerateTicks(Util.toBoolean(data.getAttribute("generateTicks")));
      dataSettings.setRTHData(Util.toBoolean(data.getAttribute("rthData")));
      dataSettings.setStartDate(Util.toLong(data.getAttribute("startDate")));
      dataSettings.setEndDate(Util.toLong(data.getAttribute("endDate")));
      dataSettings.setOptimizePeriod(Util.toInt(data.getAttribute("optimizePeriod")));
      dataSettings.setWalkForwardPeriod(Util.toInt(data.getAttribute("walkForwardPeriod")));
      dataSettings.setAnchorOptimizePeriod(Util.toBoolean(data.getAttribute("anchorOptimizePeriod")));
      dataSettings.setBarSize(ThemeManager.readBarSize(XmlUtil.getChild("barSize", data)));

      Element strategyEl = XmlUtil.getChild("strategy", e);
      Element studyEl = XmlUtil.getChild("study", strategyEl);
      model = StudyModel.fromXml(studyEl);
      strategy = StudyFactory.createStudy(model.getStudyInfo());

      Element optSettings = XmlUtil.getChild("opt_settings", e);
      // The opt_settings element is optional; when it is absent, optimizeSettings keeps its
      // default.
      if (optSettings != null) {
        optimizeSettings = new OptimizeSettings();
        optimizeSettings.readXml(optSettings);
      }

      backTestReports.clear();
      Element backtestReportElement = XmlUtil.getChild("backtest_reports", e);
      if (backtestReportElement != null) {
        // Unlike the JSON path, these reports are not filtered by instrument, and an exception
        // from one report ends the whole parse.
        List elements = XmlUtil.getChildren("report", backtestReportElement);
        for(Element rptEl : (List<Element>)elements) {
          BTExecutionReport rpt = new BTExecutionReport(this);
          rpt.readXML(rptEl);
          backTestReports.add(rpt);
        }
      }
      optimizeReports.clear();
      Element executionReportElement = XmlUtil.getChild("optimize_reports", e);
      if (executionReportElement != null) {
        List elements = XmlUtil.getChildren("report", executionReportElement);
        for(Element rptEl : (List<Element>)elements) {
          BTExecutionReport rpt = new BTExecutionReport(this);
          rpt.readXML(rptEl);
          optimizeReports.add(rpt);
        }
      }
      walkForwardReports.clear();
      Element walkForwardReportElement = XmlUtil.getChild("walkforward_reports", e);
      if (walkForwardReportElement != null) {
        List elements = XmlUtil.getChildren("report", walkForwardReportElement);
        for(Element rptEl : (List<Element>)elements) {
          BTExecutionReport rpt = new BTExecutionReport(this);
          rpt.readXML(rptEl);
          walkForwardReports.add(rpt);
        }
      }
    }
    catch(Exception e) {
      e.printStackTrace();
      Util.log.severe("StrategyAnalysis::readXML() " + e.getMessage());
      Util.log.severe(config);
    }
  }

  @Override
  public String toString() {
    // A named analysis shows its name; an unnamed one whose strategy label is "MA Cross" shows the
    // translated UNTITLED text, then " - MA Cross".
    if (!Util.isEmpty(name))
      return name;
    return Messages.translate("UNTITLED") + " - " + getUntitledName();
  }

  /**
   * These fields are declared after the methods but are still initialized before any constructor
   * body runs.
   */
  private OptimizeSettings optimizeSettings = new OptimizeSettings();
  private List     instruments    = new ArrayList();
  private DataSettings dataSettings = new DataSettings();
  private List<BTExecutionReport> backTestReports = new ArrayList();
  private List<BTExecutionReport> optimizeReports = new ArrayList();
  private List<BTExecutionReport> walkForwardReports = new ArrayList();

  /**
   * Default starting account value; readXML resets to the same figure.
   */
  private float initialAccountValue = 100000f;
  private int slippage = 0;
  /**
   * The default fill option comes from AccountService when each instance is created.
   */
  private boolean fillOnBidAsk = AccountService.defaultFillOnBidAsk(null);
  private boolean includeCommission = false;

  private boolean modified = false;
  private Enums.BackTestType type = Enums.BackTestType.BACKTEST;

  /**
   * Returns null when the file does not exist, even if an instance with that name is cached.
   * Otherwise it returns the cached instance with that name, or reads the file, builds a new
   * analysis from it and caches it.
   */
  public static StrategyAnalysis load(String name) {
    File file = getFile(name);
    StrategyAnalysis ret = null;
    if (file != null && file.exists()) {
      for(StrategyAnalysis item : (List<StrategyAnalysis>)loadedAnalyses.getItems()) {
        if (Util.compare(item.getName(), name))
          return item;
      }
      ret = new StrategyAnalysis(name, file.lastModified(), Util.readFile(file));
      loadedAnalyses.add(ret);
    }
    return ret;
  }

  /**
   * Does nothing without a database. Saving each analysis creates the directory, so later calls
   * return early. Any exception is printed and ends the move.
   */
  public static void load() {
    if (!Workspace.hasDB()) return;
    try {
      // Analyses are moved from the database into files only when the directory does not exist yet
      File dir = getDir();
      if (dir != null && dir.exists()) return;
      List<StrategyAnalysis> load = (List)CommandFactory.createCmd("LOAD_STRATEGY_ANALYSES").execute();
      for(StrategyAnalysis e : load) {
        e.save();
      }
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }

  private static File getDir() {
    // A directory named strategy_analysis inside the one that Workspace.findDir returns for that
    // key.
    return new File(Workspace.findDir("strategy_analysis"), "strategy_analysis");
  }

  /**
   * Deletes the file and drops every cached instance with that name.
   */
  public static void remove(String name) {
    File f = new File(getDir(), name + ".json");
    f.delete();
    for(StrategyAnalysis item : (List<StrategyAnalysis>)loadedAnalyses.getItems()) {
      if (Util.compare(item.getName(), name))
        loadedAnalyses.remove(item);
    }
  }

  /**
   * Renames the file, then renames the cached instances through setName, which marks them modified
   * and fires "name".
   */
  public static void rename(String oldName, String newName) {
    if (Util.compare(oldName, newName)) return;
    File oldFile = getFile(oldName);
    File newFile = getFile(newName);
    oldFile.renameTo(newFile);
    for(StrategyAnalysis item : (List<StrategyAnalysis>)loadedAnalyses.getItems()) {
      if (Util.compare(item.getName(), oldName))
        item.setName(newName);
    }
  }

  public static List getUntitled() {
    return untitledAnalyses.getItems();
  }

  /**
   * Only unnamed analyses are registered, and each one at most once.
   */
  public static void registerUntitled(StrategyAnalysis sa) {
    if (sa != null && Util.isEmpty(sa.getName())) {
      if (untitledAnalyses.contains(sa)) return;
      untitledAnalyses.add(sa);
    }
    else return;
  }

  public static void discardUntitled(StrategyAnalysis sa) {
    // A null argument is ignored.
    if (sa == null) return;
    untitledAnalyses.remove(sa);
  }

  private static File getFile(String name) {
    return new File(getDir(), name + ".json");
  }

  /**
   * Lists the names of the .json files in the directory, with the extension matched in any case,
   * so "Breakout.JSON" gives "Breakout". Subdirectories are skipped, the result is sorted, and it
   * is empty when the directory does not exist.
   */
  public static List getNames() {
    List ret = new ArrayList();
    File dir = getDir();
    if (dir == null || !dir.exists())
      return ret;
    File dir1 = getDir();
    File[] files = dir1.listFiles();
    int count = files.length;
    for (int i=0; i<count; i++) {
      File f = files[i];
      if (f.isDirectory()) continue;
      String fn = f.getName().toUpperCase();
      if (fn.endsWith(".JSON")) {
        String strategyName = f.getName().substring(0, Util.indexOfIgnoreCase(f.getName(), ".JSON"));
        ret.add(strategyName);
      }
    }
    Collections.sort(ret);
    return ret;
  }

  /**
   * Only cached analyses are checked, so unnamed analyses that exist only in the untitled list are
   * not returned.
   */
  public static List getModified() {
    List ret = new ArrayList();
    for(StrategyAnalysis item : (List<StrategyAnalysis>)loadedAnalyses.getItems()) {
      if (item.isModified())
        ret.add(item);
    }
    return ret;
  }
}
