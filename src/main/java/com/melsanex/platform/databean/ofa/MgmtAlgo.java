/*
 * Holds a named, ordered list of MgmtStep objects. clone copies each step so that a copy never
 * shares step objects with the original. fromJSON fills the list from a "steps" array, and toJSON
 * writes it back under the same key. As in ExecAlgo, a static observable registry collects
 * instances, and find returns the first entry whose name matches.
 */
package com.melsanex.platform.databean.ofa;

import com.melsanex.common.Util;

import java.util.Iterator;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MgmtAlgo extends base.DataBean
{
  public MgmtAlgo() {
    
  }
  
  public MgmtAlgo( JSONObject obj ) {
    fromJSON( obj );
  }  

  /**
   * Returns null for any id other than "name" and "steps".
   */
  public Object getProperty( String id ) {
    switch( id ) {
      case "name": return getName();
      case "steps": return getSteps();
    }
    return null;
  }

  public static MgmtAlgo find( String name) {
    for (Iterator it = registry.iterator(); it.hasNext();) {
      MgmtAlgo algo = (MgmtAlgo)it.next();
      if (Util.compare(name, algo.getName())) return algo;
    }
    return null;
  }

  public String getName(){ return name; }
  public void setName( String v ) {
    String old = name;
    name = v;
    firePropertyChange( "name", old, name );
  }
  private String name;

  /**
   * Returns the live list, so changes made by a caller alter this algo directly.
   */
  public ObservableList getSteps() { return steps; }
  private ObservableList steps = FXCollections.observableArrayList();
  
  public String toString() {
    return name;
  }
  
  /**
   * super.clone leaves the copy pointing at the same list, so a new list of cloned steps replaces
   * it. Otherwise editing a step in the copy would change the original.
   */
  public MgmtAlgo clone() {
    MgmtAlgo res = (MgmtAlgo)super.clone();
    res.steps = FXCollections.observableArrayList();
    for (Iterator it = steps.iterator(); it.hasNext();) {
      MgmtStep s = (MgmtStep)it.next();
      res.steps.add(s.clone());
    }
    return res;
  }  
  
  @Override
  public void fromJSON( JSONObject obj ) {
    name = obj.str( "name" );
    JSONArray arr = obj.getJSONArray("steps");
    if (arr == null) return;
    int len = arr.length();
    for(int i = 0; i < len; i++ ) {
      JSONObject mgmtStepObj = arr.getJSONObject(i);
      if (mgmtStepObj != null) steps.add(new MgmtStep(mgmtStepObj));
    }
  }
  
  @Override
  public String toJSON() {
    return buildJson(nvpStr("name", name), nvp("steps", steps));
  }

  public static ObservableList getRegistry() { return registry; }

  private static ObservableList registry = FXCollections.observableArrayList();
}
