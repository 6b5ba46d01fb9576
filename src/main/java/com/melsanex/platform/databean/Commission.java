/*
 * Holds one commission schedule per instrument type (a fixed base cost, a cost per unit and a unit
 * size) and keeps a static registry of them keyed by instrument type. Beans are built from a JSON
 * object, from an XML element or with defaults, and they serialise through name/value pairs. The
 * load method fills the registry from a workspace file (a JSON array or XML commission elements),
 * or otherwise runs a load command when a database is present. The registry is written back as
 * JSON only while the unsaved flag is set, and registering an entry sets that flag.
 */
package com.melsanex.platform.databean;

import com.melsanex.common.Util;
import com.melsanex.common.command.CommandFactory;
import com.melsanex.common.util.JsonUtil;
import com.melsanex.common.util.XmlUtil;
import com.melsanex.platform.common.Enums.InstrumentType;

import base.DataBean;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;

public class Commission extends DataBean {
  private float baseCost = 0;
  private float unitCost = 0;
  private int unitSize = 1;
  private InstrumentType instrumentType;

  public Commission(InstrumentType instrType) {
    instrumentType = instrType;
  }

  public Commission(JSONObject obj) {
    fromJSON(obj);
  }
  
  /**
   * An attribute that is absent or empty keeps its default (costs 0, unit size 1, type null); the
   * type attribute here is "instr_type", while JSON uses "instrType".
   */
  public Commission(Element elem) {
    String baseCostStr = elem.getAttribute("baseCost");
    if (!Util.isEmpty(baseCostStr))
      baseCost = Util.toFloat(baseCostStr);
    String unitCostStr = elem.getAttribute("unitCost");
    if (!Util.isEmpty(unitCostStr))
      unitCost = Util.toFloat(unitCostStr);
    String unitSizeStr = elem.getAttribute("unitSize");
    if (!Util.isEmpty(unitSizeStr))
      unitSize = Util.toInt(unitSizeStr);
    String type = elem.getAttribute("instr_type");
    if (!Util.isEmpty(type))
      instrumentType = InstrumentType.valueOf(type);
  }

  public InstrumentType getInstrumentType() {
    return instrumentType;
  }
  
  public void setInstrumentType(InstrumentType instrType) {
    instrumentType = instrType;
  }

  public float getBaseCost() {
    return baseCost;
  }
  public void setBaseCost(float cost) {
    baseCost = cost;
  }

  public float getUnitCost() {
    return unitCost;
  }
  public void setUnitCost(float cost) {
    unitCost = cost;
  }

  public int getUnitSize() {
    return unitSize;
  }
  public void setUnitSize(int unitSize) {
    this.unitSize = unitSize;
  }

 
  @Override
  public List getNVPs() {
    return Util.list(
        nvp("baseCost", baseCost),
        nvp("unitCost", unitCost),
        nvp("unitSize", unitSize),
        nvp("instrType", instrumentType));
  }

  @Override
  public void fromJSON(JSONObject json) {
    // A type name that is missing or unrecognised is swallowed, so the bean keeps its previous
    // type, which is null for a bean built from JSON.
    baseCost = json.getFloat("baseCost");
    unitCost = json.getFloat("unitCost");
    unitSize = json.getInt("unitSize");
    try {
      instrumentType = InstrumentType.valueOf(json.str("instrType"));
    } catch (Exception ignore) { }
  }

  @Override
  public Commission clone() {
    return (Commission) super.clone();
  }

  //**************************************************************************************************
  //Static
  private static Map commissions = new HashMap();
  private static boolean unsavedChanges = false;

  /**
   * Replaces any entry of the same instrument type and marks the registry as needing a save.
   */
  public static void register(Commission com) {
    commissions.put(com.getInstrumentType(), com);
    unsavedChanges = true;
  }

  /**
   * A type with no entry gets a new commission (0 base, 0 per unit, unit size 1), and it is
   * registered, so the next saveAll writes it out.
   */
  public static Commission get(InstrumentType type) {
    Commission c = (Commission)commissions.get(type);
    if (c != null) return c;
    c = new Commission(type);
    register(c);
    return c;
  }

  private static void read(File file) {
    try {
      String data = Util.readFile(file);
      if (Util.isEmpty(data)) return;
      
      if (JsonUtil.isJson(data)) {
        JSONArray arr = new JSONArray(data);
        for (JSONObject jobj : arr.<JSONObject>asObjList())
          register(new Commission(jobj));
        // Each register call above set the flag, so it is cleared once the whole file has been
        // read.
        unsavedChanges = false;
      }
      else {
        for (Element e : XmlUtil.getElements("commission", XmlUtil.parse(data)))
          register(new Commission(e));
      }
    } 
    catch(Exception e) { e.printStackTrace(); }
  }
  
  /**
   * The map is cleared before reading, so a failed read leaves the registry empty.
   */
  public static void load() {
    unsavedChanges = true;
    File file = Workspace.findFile("commissions");
    commissions.clear();

    if (file != null) {
      read(file);
      unsavedChanges = false;
      return;
    }
    
    // The flag stays true on this path, so the next saveAll writes whatever the command loaded
    // into a file.
    if (!Workspace.hasDB()) return;
    
    try {
      CommandFactory.createCmd("LOAD_COMMISSIONS").execute();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void saveAll() {
    // Does nothing unless something has been registered since the last load or save.
    if (!unsavedChanges) return;
    saveAll(Workspace.findDir("commissions"));
    unsavedChanges = false;
  }

  public static void saveAll(File dir) {
    Util.writeFile(new File(dir, "commissions.json"), new JsonListWriter().write(commissions.values()));
  }
}
