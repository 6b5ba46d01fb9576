/*
 * Keeps named chart templates, each a list of graph descriptors parsed from a JSON or XML studies
 * string plus an optional JSON settings string. There is also a static registry: the ordered
 * allTemplates list and the nameMap index, with both guarded by synchronizing on nameMap. The
 * static read, setAll and register methods fill the registry, and saveAll writes every
 * non-temporary template back as JSON. Applying a template copies cloned studies into a chart
 * model and, when the template is not temporary, tags each clone with the template name; removal
 * and later re-application use the study's chart template to find what this template added. Alerts
 * that depend on replaced studies are rebuilt afterwards. An account template limit caps the
 * registry at two entries.
 */
package com.melsanex.platform.databean;

import com.melsanex.common.MWException;
import com.melsanex.common.Util;
import com.melsanex.common.command.CommandFactory;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.common.util.ElementList;
import com.melsanex.common.util.JsonUtil;
import com.melsanex.common.util.XmlUtil;
import com.melsanex.platform.common.AccountState;
import com.melsanex.platform.common.ConnectionErrorCode;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.Enums.ChartLink;
import com.melsanex.platform.common.Enums.ConfigOption;
import com.melsanex.platform.common.GlobalSettings;
import com.melsanex.platform.sdk.study.Study;
import com.melsanex.platform.ui.console.ConsoleWindow;
import com.melsanex.platform.ui.draw.DrawingPanel;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.component.graph.GraphUpdateAction;

import base.DataBean;
import chart.Chart;
import model.BaseDataModel;
import frame.ChartRegistry;
import controls.ColumnMenuItemSource;
import frame.ConsoleFrame;
import input.DataInput;
import app.drawing.ChartModel;
import app.drawing.GraphDescriptor;
import app.drawing.StudyModel;
import study.StudyFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * Represents a chart template
 * 
 */
@SuppressWarnings("unchecked")
public class ChartTemplate extends DataBean
{
  public static final String DD1 = "DD Tpl 1";
  public static final String DD2 = "DD Tpl 2";
  public static final String DD3 = "DD Tpl 3";
  public static final String DD4 = "DD Tpl 4";

  /**
   * fromJSON reads the name, studies, settings and default fields and parses the studies at once,
   * so graphs is ready after construction.
   */
  public ChartTemplate(JSONObject json)
  {
    fromJSON(json);
  }
  
  /**
   * Only the id is set, so graphs stays null until setData or fromJSON runs loadTemplate.
   */
  public ChartTemplate(int templId)
  {
    id=templId;
  }
  
  /**
   * Assigns the name directly, so unlike setName this does not touch nameMap or fire a property
   * change.
   */
  public ChartTemplate(String name)
  {
    id=-1;
    this.name=name;
  }

  /**
   * Returns the value of the given property, falling back to the parent bean.
   */
  public Object getProperty(String property)
  {
    // Maps property names to getters, and any unknown name falls through to the parent bean.
    switch (property)
    {
      case "name": return getName();
      case "description": return getDescription();
      case "id": return getId();
      case "data": return getData();
      case "settings": return getSettings();
      case "default": return isDefault();
      case "temporary": return isTemporary();
      default: return super.getProperty(property);
    }
  }

  public int getId() { return id; }
  public void setId(int id) { this.id = id; }

  public int getOrigId() { return origId; }
  public void setOrigId(int origId) { this.origId = origId; }

  public String getName() { return name; }
  public void setName(String name)
  {
    // Renaming to the same name does nothing and fires no event.
    if (Util.compare(this.name, name)) return;

    String oldName=this.name;
    if (!Util.isEmpty(this.name)) nameMap.remove(this.name);
    
    this.name=name;
    // With the limit on, the old name has already been dropped from the map. If two entries still
    // remain, the field changes but the template is not indexed and no change event fires.
    if (AccountState.hasTemplateLimit() && nameMap.size() >= 2)
    {
      Util.log.warning("ChartTemplate::setName() unable to register template, max templates reached");
      return;
    }

    nameMap.put(name, this);
    firePropertyChange("name", oldName, name);
  }

  /**
   * Builds a comma-joined list of study labels. A group descriptor contributes every StudyModel
   * among its studies, and any other descriptor contributes only its main study. Studies that
   * StudyFactory cannot resolve are skipped, so a group with RSI and MACD plus a separate SMA
   * graph gives "RSI,MACD,SMA".
   */
  public String getDescription()
  {
    String descr="";
    for (GraphDescriptor gd : (List<GraphDescriptor>)graphs)
    {
      if (gd.isGroup())
      {
        for (BaseDataModel dm : (List<BaseDataModel>)gd.getStudies())
        {
          if (!(dm instanceof StudyModel)) continue;
          
          StudyModel sm=(StudyModel)dm;
          Study s=StudyFactory.getStudy(sm);
          if (s == null) continue;
          if (descr.length()>0) descr+=",";
          descr+=s.getLabel();
        }
      }
      else
      {
        StudyModel sm=gd.getStudy();
        if (sm == null) continue;
        Study s=StudyFactory.getStudy(sm);
        if (s == null) continue;
        if (descr.length()>0) descr+=",";
        descr+=s.getLabel();
      }
    }

    return descr;
  }
  
  public String getData() { return data; }
  /**
   * Replacing the data rebuilds graphs and modelMap from the new string.
   */
  public void setData(String data)
  {
    this.data=data;
    loadTemplate();
  }
  
  /**
   * Returns true if a group descriptor holds a StudyModel or if any non-group descriptor exists at
   * all; the second check does not look for a study in it.
   */
  public boolean hasStudies()
  {
    if (Util.isEmpty(graphs)) return false;
    if (!Util.isEmpty(getPriceStudies())) return true;
    for (GraphDescriptor gd : (List<GraphDescriptor>)graphs)
    {
      if (!gd.isGroup()) return true;
    }
    return false;
  }

  public String getSettings() { return settings; }
  public void setSettings(String s) { settings=s; }

  public boolean isDefault() { return isDefault; }
  public void setDefault(boolean b) { isDefault=b; }

  public boolean isTemporary() { return temporary; }
  public void setTemporary(boolean b) { temporary=b; }

  /**
   * Parses data into fresh descriptor collections, so nothing from an earlier parse survives.
   */
  private void loadTemplate()
  {
    graphs=new ArrayList();
    modelMap=new HashMap();

    String data=getData();
    // With empty data, graphs and modelMap stay empty rather than null.
    if (Util.isEmpty(data)) return;

    if (JsonUtil.isJson(data))
    {
      try
      {
        JSONObject json;
        JSONArray jarr=new JSONArray(data);
        List<JSONObject> list=(List)jarr.asObjList();
        for (Object obj : list)
        {
          json=(JSONObject)obj;
          GraphDescriptor desc=new GraphDescriptor(json);
          StudyModel sm=desc.getStudy();
          // Drops a descriptor whose main study is unsupported or is a strategy. A descriptor
          // without a main study is kept.
          if (sm != null && (!sm.isSupported() || sm.getStudyInfo().isStrategy())) continue;
          graphs.add(desc);
          modelMap.put(desc.getId(), desc);
          // topMap is static and keyed only by descriptor id, so it is shared by all templates.
          // doApplyTemplate reads it to decide where a new graph is placed.
          topMap.put(desc.getId(), json.is("top", false));
        }
      }
      catch (Exception e)
      {
        // Entries parsed before the failing one stay in graphs.
        Util.log.warning("ChartTemplate::loadTemplate() error reading template:"+data);
        e.printStackTrace();
      }
    }
    else // XML
    {
      try
      {
        // The XML form does no support or strategy filtering and records no top flag.
        Element xml=XmlUtil.parseElement(data);
        for (Element ge : (List<Element>)XmlUtil.getChildElements("graph", xml))
        {
          GraphDescriptor gd=new GraphDescriptor(ge);
          graphs.add(gd);
          modelMap.put(gd.getId(), gd);
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  /**
   * Strips this template's studies from the panel's model and from every model linked to it.
   */
  public void removeTemplate(DrawingPanel panel)
  {
    for (ChartModel model : (List<ChartModel>)getLinked(panel))
    {
      doRemoveTemplate(model);
    }
  }

  /**
   * Replaces all existing studies and settings on just this model, without following chart links.
   */
  public void applyLockedTemplate(ChartModel model)
  {
    doApplyTemplate(model, true, true, true);
  }

  /**
   * Returns the panel's own model first, then the model of each panel in the linked charts. The
   * contains check keeps each model once.
   */
  private List getLinked(DrawingPanel panel)
  {
    List panels=Util.list(panel.getModel());
    ChartLink link=panel.getChart().getChartLink();
    // Without a valid link, or when template linking is off, only the panel's own model is used.
    if (link == null || !GlobalSettings.isLinkTemplates() || !ChartLink.isValidLink(link)) return panels;

    List<Chart> charts=getLinkedCharts(panel);
    for (Chart chart : charts)
    {
      List<DrawingPanel> list=chart.getPanels();
      for (DrawingPanel p : list)
      {
        if (panels.contains(p.getModel())) continue;
        panels.add(p.getModel());
      }
    }

    return panels;
  }

  /**
   * Starts with the panel's own chart. It then adds each Chart registered for the console's linked
   * windows on an ALL link, or each Chart sharing the same link otherwise. Non-Chart registry
   * entries and duplicates are skipped.
   */
  private List getLinkedCharts(DrawingPanel panel)
  {
    List charts=Util.list(panel.getChart());
    ChartLink link=panel.getChart().getChartLink();
    if (link == null || !GlobalSettings.isLinkTemplates() || !ChartLink.isValidLink(link)) return charts;

    if (link == ChartLink.ALL)
    {
      // On an ALL link the panel must be a ColumnMenuItemSource, otherwise this cast throws
      // ClassCastException. Linked windows are used only when its console frame is the console window.
      ConsoleFrame cf=((ColumnMenuItemSource)panel).getConsoleFrame();
      if (cf == null || !(cf instanceof ConsoleWindow)) return charts;
      List<ChartRegistry> registries=ChartRegistry.getChartsFor(((ConsoleWindow)cf).getLinkSettings().getLinkedWindows());
      for (ChartRegistry registry : registries)
      {
        if (!(registry instanceof Chart) || charts.contains(registry)) continue;
        charts.add((Chart)registry);
      }
    }
    else
    {
      List<ChartRegistry> registries=ChartRegistry.getChartsByLink(link);
      for (ChartRegistry registry : registries)
      {
        if (!(registry instanceof Chart) || charts.contains(registry)) continue;
        charts.add((Chart)registry);
      }
    }

    return charts;
  }

  public void applyTemplate(DrawingPanel panel, final boolean replaceStudies, boolean replaceSettings)
  {
    // Silently ignores empty templates and panels that have no chart or are destroyed.
    if (Util.isEmpty(graphs) || panel == null || panel.getChart() == null || panel.isDestroyed()) return;
    // The template holds descriptors but no study to add, so this path mainly carries the settings
    // to this panel.
    if (!hasStudies())
    {
      final DrawingPanel pnl=panel;
      panel.setSuspended(false);
      if (replaceStudies)
      {
        // With replaceStudies set, each linked model is still cleared, because doApplyTemplate
        // removes all studies before adding none.
        for (ChartModel model : (List<ChartModel>)getLinked(panel))
        {
          doApplyTemplate(model, replaceStudies, false, replaceSettings);
        }
      }

      applySettings(panel, replaceSettings);
      if (!panel.isActive()) return;
      panel.invalidateLayout();
      // The layout was invalidated on the calling thread; validation and redraw are queued for the
      // UI thread.
      UIUtil.invokeLater(new Runnable()
      {
        public void run()
        {
          pnl.validateLayout();
          pnl.redraw();
        }
      });
      return;
    }
    
    // Settings reach each panel through doApplyTemplate's final block.
    for (ChartModel model : (List<ChartModel>)getLinked(panel))
    {
      doApplyTemplate(model, replaceStudies, false, replaceSettings);
    }
  }

  /**
   * Parses the settings JSON and passes replaceSettings on to the panel's settings loader.
   * Unparsable settings are printed and skipped. The panel and every graph are then notified with
   * the CHART option and the chart is refreshed.
   */
  private void applySettings(DrawingPanel panel, boolean replaceSettings)
  {
    if (Util.isEmpty(settings)) return;
    JSONObject json=null;
    try
    {
      json=new JSONObject(settings);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    if (json == null) return;

    panel.getSettingsLoader().loadJson(json, replaceSettings);
    panel.updated(ConfigOption.CHART);
    List<Graph> graphs=panel.getGraphs();
    for (Graph graph : graphs)
    {
      graph.updated(ConfigOption.CHART);
    }
    panel.getChart().refresh();
  }

  /**
   * Matches a StudyModel whose namespace equals the publisher and whose study id equals name, in
   * any descriptor.
   */
  public boolean hasStudy(String publisher, String name)
  {
    if (Util.isEmpty(graphs)) return false;
    List<BaseDataModel> sms;
    for (GraphDescriptor gd : (List<GraphDescriptor>)graphs)
    {
      sms=(List<BaseDataModel>)gd.getStudies();
      for (BaseDataModel dm : sms)
      {
        if (!(dm instanceof StudyModel)) continue;
        StudyModel sm=(StudyModel)dm;
        if (Util.compare(sm.getNamespace(), publisher) && Util.compare(sm.getStudyId(), name))
        {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Locks the model so two applications to it cannot interleave. The order is: suspend panels,
   * snapshot affected alerts, remove old studies, add clones, and then in finally close the
   * update, rebuild destroyed alerts and resume the panels.
   */
  private void doApplyTemplate(ChartModel model, boolean replaceStudies, boolean fromUi, boolean replaceSettings)
  {
    if (model == null) return;

    synchronized (model)
    {
      List<DrawingPanel> panels=model.getPanels();
      for (DrawingPanel panel : panels)
      {
        panel.setSuspended(true);
      }

      // Snapshot alerts that depend on template studies so they can be recreated afterwards
      HashMap<Alert, AlertSnapshot> hiddenAlerts=new HashMap<>();
      List<Alert> alerts=AlertDirectory.getByInstrument(model.getInstrument());
      for (Alert alert : alerts)
      {
        if (alert.isGlobal() || alert.getGraph() == null || alert.isExpired() || alert.isDestroyed() || alert.getComponentId() != null) continue;
        Graph g=alert.getGraph();
        if (!hasMatchingStudy(g, alert.getInput()) && !hasMatchingStudy(g, alert.getTargetInput())) continue;
        AlertSnapshot snapshot=new AlertSnapshot(alert.toJSON(), g);
        hiddenAlerts.put(alert, snapshot);

        // Capture targets from conditions
        List<AlertCondition> conditions=alert.getConditions();
        for (AlertCondition ac : conditions)
        {
          DataInput input=g.getInput(ac.getInput());
          // Stores each condition input's current value under its key. Later, that value is looked
          // up as an input key on the rebuilt graph.
          if (input != null) snapshot.inputValues.put(ac.getInput(), input.getValue());
          input=g.getInput(ac.getTargetInput());
          if (input != null) snapshot.inputValues.put(ac.getTargetInput(), input.getValue());
        }
      }

      GraphDescriptor main=model.getMainGraph();
      try
      {
        // endUpdate sits in finally, so the main graph's update bracket closes even if adding a
        // study throws.
        main.beginUpdate();
        
        if (replaceStudies)
        {
          // Full replace: every study leaves the main graph and every graph is cleared from the
          // model.
          List<StudyModel> sms=main.getStudyModels();
          for (StudyModel sm : sms)
          {
            main.removeStudy(sm);
          }
          
          model.clearGraphs();
        }
        else
        {
          List<StudyModel> sms;
          // Partial replace: this removes main-graph studies that this template added before, or
          // whose study key matches one of its price studies. Re-applying therefore does not
          // duplicate them.
          List<StudyModel> ps=getPriceStudies();
          sms=main.getStudyModels();
          for (StudyModel sm : sms)
          {
            if (sm.getChartTemplate() == this)
            {
              main.removeStudy(sm);
              continue;
            }
            for (StudyModel p : ps)
            {
              if (p == null) continue;
              if (!Util.compare(sm.getStudyKey(), p.getStudyKey())) continue;
              main.removeStudy(sm);
            }
          }
  
          // Does the same for separate study graphs, matching against the main studies of the
          // template's non-group descriptors.
          ps=new ArrayList();
          for (GraphDescriptor gd : (List<GraphDescriptor>)graphs)
          {
            if (gd.isGroup()) continue;
            StudyModel sm=gd.getStudy();
            if (sm == null) continue;
            ps.add(sm);
          }
          for (GraphDescriptor gd : (List<GraphDescriptor>)model.getGraphDescriptors())
          {
            StudyModel sm=gd.getStudy();
            if (sm == null) continue;
            if (sm.getChartTemplate() == this)
            {
              model.removeGraph(gd);
              continue;
            }
            for (StudyModel p : ps)
            {
              if (p == null) continue;
              if (!Util.compare(sm.getStudyKey(), p.getStudyKey())) continue;
              model.removeGraph(gd);
            }
          }
        }
  
        GraphDescriptor newGd;
        for (GraphDescriptor gd : (List<GraphDescriptor>)graphs)
        {
          // Maps each original component id to the id of its clone, so references between studies
          // can be rewritten.
          Map<String, String> componentIds=new HashMap();
          if (gd.isGroup())
          {
            List<StudyModel> sms=gd.getStudyModels();
            List<StudyModel> newSms=new ArrayList();
            for (StudyModel sm : sms)
            {
              if (!sm.isSupported()) continue;
              // The id is read again after appendStudy, so the map holds the value the clone has
              // in the main graph. For example, original 5 and clone 12 give the entry 5→12.
              String origCompId=Util.toString(sm.getComponentIdValue());
              sm=sm.clone();
              if (!temporary) sm.setTemplateName(name);
              main.appendStudy(sm);
              componentIds.put(origCompId, Util.toString(sm.getComponentIdValue()));
              newSms.add(sm);
            }
            // A second pass is needed because a study may reference a sibling appended after it;
            // every input keyed by an old id is then rekeyed to the new one.
            for (StudyModel sm : newSms)
            {
              for (String key : componentIds.keySet())
              {
                sm.replaceInputKey(key, componentIds.get(key));
              }
              main.addStudy(sm);
            }
          }
          else
          {
            StudyModel sm=gd.getStudy();
            if (sm == null || !sm.isSupported()) continue;
            newGd=new GraphDescriptor(Enums.Graph.STUDY);
            sm=sm.clone();
            // The clone is reset before it is placed as the main study of a new STUDY graph.
            sm.resetToStudy();
            if (!temporary) sm.setTemplateName(name);
            newGd.addStudy(sm);
            
            List<StudyModel> newSms=new ArrayList();
            List<StudyModel> sms=gd.getStudyModels();
            for (StudyModel inner : sms)
            {
              // Only supported non-study models inside the descriptor are copied along with it,
              // using the same id remapping.
              if (inner.isStudy() || !inner.isSupported()) continue;
              String origCompId=Util.toString(inner.getComponentIdValue());
              inner=inner.clone();
              if (!temporary) inner.setTemplateName(name);
              newGd.appendStudy(inner);
              componentIds.put(origCompId, Util.toString(inner.getComponentIdValue()));
              newSms.add(inner);
            }
            for (StudyModel inner : newSms)
            {
              for (String key : componentIds.keySet())
              {
                inner.replaceInputKey(key, componentIds.get(key));
              }
              newGd.addStudy(inner);
            }
  
            // The graph goes on top only if the template stored top=true for this descriptor id; a
            // missing entry defaults to false.
            model.addGraph(newGd, Util.toBoolean(topMap.get(gd.getId()), false));
          }
        }
      }
      finally
      {
        main.endUpdate();

        for (Alert alert : hiddenAlerts.keySet())
        {
          // Alerts that survived the replacement are left alone; only those destroyed when their
          // studies were removed are rebuilt.
          if (!alert.isDestroyed()) continue;
          AlertSnapshot snapshot=hiddenAlerts.get(alert);
          Alert na=new Alert(snapshot.graph, snapshot.graph.getAlertDefaults());
          na.readJson(snapshot.json);
          
          // Update alert targets
          List<AlertCondition> aconds=na.getConditions();
          for (AlertCondition aac : aconds)
          {
            // Maps each condition back through the saved input values to an input of the rebuilt
            // graph. Where no input is found, the key read from the JSON stays.
            DataInput input=snapshot.graph.getInputByKey((String)snapshot.inputValues.get(aac.getInput()));
            if (input != null) aac.setInput(input.getKey());
            input=snapshot.graph.getInputByKey((String)snapshot.inputValues.get(aac.getTargetInput()));
            if (input != null) aac.setTargetInput(input.getKey());
          }

          // The new alert is registered, announced to the graph and started, in that order.
          AlertDirectory.register(na);
          snapshot.graph.postUpdate(new GraphUpdateAction(snapshot.graph, na));
          na.listen();
        }

        for (DrawingPanel panel : (List<DrawingPanel>)model.getPanels())
        {
          // Exceptions are caught per panel, so one failing panel does not leave the others
          // suspended.
          try
          {
            panel.setSuspended(false);
            applySettings(panel, replaceSettings);
            if (!panel.isActive()) continue;
            panel.invalidateLayout();
            
            final DrawingPanel pnl=panel;
            UIUtil.invokeLater(new Runnable() { public void run(){ pnl.validateLayout(); pnl.redraw(); }});
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
        }
      }
    }
  }

  @SuppressWarnings("unchecked")
  private void doRemoveTemplate(ChartModel model)
  {
    List<GraphDescriptor> gds=model.getGraphDescriptors();
    for (GraphDescriptor gd : gds)
    {
      if (gd.isGroup())
      {
        try
        {
          gd.beginUpdate();
          List<StudyModel> sms=gd.getStudyModels();
          for (StudyModel sm : sms)
          {
            if (sm.getChartTemplate() == this) gd.removeStudy(sm);
          }
        }
        finally
        {
          gd.endUpdate();
        }
      }
      else
      {
        StudyModel sm=gd.getStudy();
        if (sm == null || sm.getChartTemplate() != this) continue;
        model.removeGraph(gd);
      }
    }
  }
  
  /**
   * A temporary template returns without touching the registry; otherwise it is removed by name
   * and by instance under the lock.
   */
  public void delete()
  {
    if (temporary) return;
    synchronized(nameMap)
    {
      nameMap.remove(name);
      allTemplates.remove(this);
    }
  }
  
  public ChartTemplate clone()
  {
    return (ChartTemplate)super.clone();
  }

  /**
   * Equality depends only on the name, not on id, data or settings.
   */
  public boolean equals(Object o)
  {
    if (o == null) return false;
    if (!(o instanceof ChartTemplate)) return false;
    return (name.equals(((ChartTemplate)o).name));
  }

  public List getNVPs()
  {
    // Data is written under "studies", the key fromJSON reads. Id, origId and the temporary flag
    // are not included.
    return Util.list(nameValuePair("name", name), booleanPair("default", isDefault, false), stringPair("studies", data), stringPair("settings", settings));
  }

  public void fromJSON(JSONObject json)
  {
    // Id and origId are left untouched, and the studies are reparsed straight away.
    name=json.str("name");
    data=json.str("studies");
    settings=json.str("settings");
    isDefault=json.is("default", false);
    loadTemplate();
  }
  
  public String toString()
  {
    return "ChartTemplate id: "+id+" name: "+name;
  }

  // True if the given input of the graph comes from a study contained in this template
  private boolean hasMatchingStudy(Graph graph, String key)
  {
    if (graph == null) return false;
    DataInput input=graph.getInput(key);
    if (input == null || input.getSourceStudy(graph) == null) return false;
    String studyId=input.getSourceStudy(graph).getStudyId();
    for (GraphDescriptor gd : (List<GraphDescriptor>)graphs)
    {
      for (BaseDataModel dm : (List<BaseDataModel>)gd.getStudies())
      {
        if (dm instanceof StudyModel && Util.compare(studyId, ((StudyModel)dm).getStudyKey())) return true;
      }
    }
    return false;
  }

  // Studies contained in the price graph groups of this template
  private List getPriceStudies()
  {
    List list=new ArrayList();
    for (GraphDescriptor gd : (List<GraphDescriptor>)graphs)
    {
      if (!gd.isGroup()) continue;
      for (BaseDataModel dm : (List<BaseDataModel>)gd.getStudies())
      {
        if (dm instanceof StudyModel) list.add((StudyModel)dm);
      }
    }
    return list;
  }

  public static ChartTemplate find(String name)
  {
    // Returns null when the name is not registered.
    synchronized(nameMap)
    {
      return (ChartTemplate)nameMap.get(name);
    }
  }

  /**
   * Searches getAll, so templates hidden by the limit or by denied access are never found. The
   * first template whose origId or id matches wins.
   */
  public static ChartTemplate find(int orig_tpl_id)
  {
    List<ChartTemplate> all=getAll();
    for (ChartTemplate t : all)
    {
      if (t.getOrigId() == orig_tpl_id) return t;
      if (t.getId() == orig_tpl_id) return t;
    }
    return null;
  }

  /**
   * Accepts a JSON array of template objects, or XML whose template_wrapper elements give the name
   * as an attribute and the data as text. XML entries with empty text are skipped. A parse error
   * leaves the registry as it was.
   */
  private static void read(File f)
  {
    String text=Util.readFile(f);
    if (Util.isEmpty(text)) return;
    
    try
    {
      ChartTemplate tpl;
      List list=new ArrayList();
      if (JsonUtil.isJson(text))
      {
        JSONArray jarr=new JSONArray(text);
        List<JSONObject> objs=(List)jarr.asObjList();
        for (Object obj : objs)
        {
          tpl=new ChartTemplate((JSONObject)obj);
          list.add(tpl);
        }
      }
      else
      {
        Element xml=XmlUtil.parseElement(text);
        List<Element> elems=XmlUtil.getElementsByTag("template_wrapper", xml);
        for (Element elem : elems)
        {
          tpl=new ChartTemplate(elem.getAttribute("name"));
          String data=XmlUtil.getElementText(elem);
          if (Util.isEmpty(data)) continue;
          tpl.setData(data);
          list.add(tpl);
        }
      }
      
      setAll(list);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public static void read()
  {
    // The registry is emptied first, so if neither a templates file nor a database is available it
    // stays empty.
    clear();
    File f=Workspace.findFile("templates");
    if (f != null) { read(f); return; }

    if (!Workspace.hasDB()) return;

    try
    {
      List<ChartTemplate> templates=(List<ChartTemplate>)CommandFactory.createCmd("GET_ALL_TEMPLATES").execute();
      setAll(templates);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  public static void setAll(List templates)
  {
    // With the limit on, any list is cut to its first two entries.
    if (templates == null) templates=new ArrayList();
    
    if (AccountState.hasTemplateLimit() && templates.size() >= 2)
    {
      Util.log.warning("ChartTemplate::load() truncating templates to max of 2");
      templates=Util.subList(templates, 0, 2);
    }
    
    synchronized(nameMap)
    {
      allTemplates.setAll(templates);
      // nameMap is rebuilt from the list. If two templates share a name, both stay in the list but
      // the later one wins in the index.
      nameMap.clear();
      List<ChartTemplate> all=allTemplates.getAll();
      for (ChartTemplate t : all)
      {
        nameMap.put(t.getName(), t);
      }
    }
  }
    
  public static void saveAll()
  {
    // Writes into the workspace templates directory through Util.compareAndWrite, while the
    // overload below uses Util.writeFile.
    File f=new File(Workspace.findDir("templates"), "templates.json");
    Util.compareAndWrite(f, write());
  }
  
  public static void saveAll(File dir)
  {
    File f=new File(dir, "templates.json");
    Util.writeFile(f, write());
  }

  /**
   * Reads allTemplates directly, so the access check and limit in getAll do not filter what is
   * saved.
   */
  private static String write()
  {
    List<ChartTemplate> list=Util.list();
    List<ChartTemplate> tpls=allTemplates.getAll();
    for (ChartTemplate t : tpls)
    {
      if (t.isTemporary()) continue;
      list.add(t);
    }
    
    return new JsonListWriter().write(list);
  }

  public static void export(ChartTemplate tpl, File f)
  {
    Util.writeFile(f, tpl.toJSON());
  }

  /**
   * A known name is replaced in place, which keeps its position and bypasses the limit. For
   * example, registering a new "A" into [A,B] gives [A',B]. A new name under the limit throws once
   * two templates exist.
   */
  public static void register(ChartTemplate tpl) throws MWException
  {
    synchronized(nameMap)
    {
      if (nameMap.containsKey(tpl.getName()))
      {
        ChartTemplate old=(ChartTemplate)nameMap.remove(tpl.getName());
        int idx=allTemplates.indexOf(old);
        allTemplates.remove(old);
        if (idx >= 0) allTemplates.add(idx, tpl);
        else allTemplates.add(tpl);
        nameMap.put(tpl.getName(), tpl);
        return;
      }

      if (AccountState.hasTemplateLimit() && allTemplates.size() >= 2)
      {
        throw new MWException(ConnectionErrorCode.E_MAX_TEMPLATES_REACHED);
      }

      allTemplates.add(tpl);
      nameMap.put(tpl.getName(), tpl);
    }
  }

  public static void remove(String name)
  {
    synchronized(nameMap)
    {
      // Drops the entry from the index and then removes whatever it held from the list.
      ChartTemplate tpl=(ChartTemplate)nameMap.remove(name);
      allTemplates.remove(tpl);
    }
  }

  /**
   * The argument is a list position, not a template id; out-of-range values return null.
   */
  public static ChartTemplate get(int id)
  {
    if (id < 0 || id >= allTemplates.size()) return null;
    return (ChartTemplate)allTemplates.get(id);
  }

  public static void clear()
  {
    synchronized (nameMap)
    {
      nameMap.clear();
      allTemplates.clear();
    }
  }

  /**
   * Returns an empty list when there are no templates or template access is denied. Under the
   * limit, it returns a new list of at most the first two. Otherwise it returns what
   * allTemplates.getAll gives.
   */
  public static List getAll()
  {
    List all=allTemplates.getAll();
    if (Util.isEmpty(all) || !AccountState.isTemplateAccessAllowed())
    {
      return new ArrayList();
    }

    if (AccountState.hasTemplateLimit())
    {
      List ret=new ArrayList();
      ret.add(all.get(0));
      if (all.size() > 1) ret.add(all.get(1));
      return ret;
    }
    return all;
  }

  private int id=-1;
  private int origId=-1;
  private String name;
  private String data;
  private String settings;
  private boolean isDefault=false;
  private boolean temporary=false;
  /**
   * Descriptors built by loadTemplate; this stays null until it runs.
   */
  private List graphs;
  /**
   * The same descriptors, keyed by descriptor id.
   */
  private Map modelMap;
  private static Map topMap=new HashMap();

  /**
   * allTemplates keeps the order, and nameMap indexes by name; nameMap also serves as the lock for
   * both.
   */
  private static ElementList allTemplates=new ElementList();
  private static Map nameMap=new HashMap();

  /**
   * Reads one template, either a JSON object or XML with a template_wrapper root, without
   * registering it. It returns null for an empty file, a wrong root, empty data or a parse error.
   */
  public static ChartTemplate readTemplate(File f)
  {
    String text=Util.readFile(f);
    if (Util.isEmpty(text)) return null;
    try
    {
      if (JsonUtil.isJson(text))
      {
        return new ChartTemplate(new JSONObject(text));
      }
      Element xml=XmlUtil.parseElement(text);
      if (!Util.compare(xml.getNodeName(), "template_wrapper")) return null;
      ChartTemplate tpl=new ChartTemplate(xml.getAttribute("name"));
      String data=XmlUtil.getElementText(xml);
      if (Util.isEmpty(data)) return null;
      tpl.setData(data);
      return tpl;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return null;
  }
}
