/*
 * Holds one named set of order-execution parameters: risk per trade, commission, what position
 * size is based on, order size and stop limits with their enable flags, auto-cancel options and
 * margin sizing. Every setter fires a property change carrying the old and new value. getProperty
 * maps a string id to the matching getter, and format builds display text from that value.
 * fromJSON and toJSON convert the fields to and from a JSON object with the same key names, so the
 * two must be changed together. A static observable registry collects instances, and find looks
 * one up there by name.
 */
package com.melsanex.platform.databean.ofa;

import com.melsanex.common.Util;
import com.melsanex.platform.databean.ofa.OFAEnums.StopVariable;

import java.util.Iterator;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.json.JSONObject;

public class ExecAlgo extends base.DataBean
{
  private double riskPercent = .01;           // Risk per trade (1%)
  private double commission = 0.0;            // Broker commission
  /**
   * Stays null until set. fromJSON assigns it only when the stored name is non-empty.
   */
  private StopVariable sizeOff;
  private int sizeOffStdDev = 1;              // Std Dev for Position Sizing off LSD/USD. Default:1
  private int offsetTicks = 1;                // Offset in ticks
  private int minOrderSize = 1;               // Minimum Order Size
  private int maxOrderSize = 10;              // Maximum Order Size
  private int minStopTicks = 3;               // Minimum Risk/Stop Ticks 
  private int maxStopTicks = 20;              // Maximum Risk/Stop Ticks
  
  private boolean autoCancelMinutesEnabled=false;
  private boolean autoCancelBarsEnabled=false;
  private boolean includeOpenRisk = false;  
  private boolean minSizeEnabled = false;
  private boolean maxStopEnabled = false;
  private boolean maxSizeEnabled = false;
  /**
   * Persisted under the JSON key "autoCancelMinutes", not under its own field name, and paired
   * with autoCancelMinutesEnabled.
   */
  private int autoCancelTime = 300;
  private int autoCancelBars = 5;             // Auto Cancel Bars Default.
  private boolean mitOrder = false;

  private boolean sizeOffMargin = false;
  /**
   * fromJSON overwrites this default only when "sizeMargin" is present, so JSON without the key
   * keeps 100000.
   */
  private double sizeMargin = 100000;

  public ExecAlgo() {
  }

  /**
   * Field initializers run before fromJSON, so the defaults above hold wherever fromJSON leaves a
   * field untouched, such as sizeOff or sizeMargin.
   */
  public ExecAlgo( JSONObject obj ) {
    fromJSON( obj );
  }  
 
  @Override
  public Object getProperty( String id ) {
    switch( id ) {
      case "name": return getName();
      case "riskPercent": return getRiskPercent();
      case "commission": return getCommission();
      case "sizeOff": return getSizeOff();
      case "sizeOffStdDev": return getSizeOffStdDev();
      case "offsetTicks": return getOffsetTicks();
      case "minOrderSize": return getMinOrderSize();
      case "maxOrderSize": return getMaxOrderSize();
      case "minStopTicks": return getMinStopTicks();
      case "maxStopTicks": return getMaxStopTicks();
      case "autoCancelMinutesEnabled": return getAutoCancelMinutesEnabled();
      case "autoCancelBarsEnabled": return getAutoCancelBarsEnabled();
      case "includeOpenRisk": return getIncludeOpenRisk();
      case "minSizeEnabled": return getMinSizeEnabled();
      case "maxSizeEnabled": return getMaxSizeEnabled();
      case "maxStopEnabled": return getMaxStopEnabled();
      case "autoCancelTime": return getAutoCancelTime();
      case "autoCancelBars": return getAutoCancelBars();
      case "mitOrder": return getMitOrder();
      case "sizeOffMargin": return getSizeOffMargin();
      case "sizeMargin": return getSizeMargin();
    }
    return null;
  }
  
  @Override
  public String format( String id ) {
    Object obj = getProperty( id );
    switch( id ) {
      case "riskPercent": return Util.formatPercentShort( Util.toDouble( obj ), 2 );
      case "commission": return Util.formatDouble( Util.toDouble( obj ), 2 );
      case "autoCancelMinutesEnabled":
      case "autoCancelBarsEnabled":
      case "includeOpenRisk":
      case "sizeOffMargin":
      case "minSizeEnabled":
      case "maxSizeEnabled":
      case "maxStopEnabled":
      case "mitOrder":
        return Util.toBoolean( obj ) ? "Y" : "N";

      case "sizeMargin": return Util.formatDouble( Util.toDouble( obj ), 2 );
    }
    return Util.toString( obj );
  }

  /**
   * Scans the registry in order and returns the first entry whose name matches through
   * Util.compare, or null if none does. Every registry entry is cast to ExecAlgo, so adding any
   * other type would throw ClassCastException here.
   */
  public static ExecAlgo find( String name) {
    for (Iterator it = registry.iterator(); it.hasNext();) {
      ExecAlgo algo = (ExecAlgo)it.next();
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

  public double getRiskPercent(){ return riskPercent; }
  public void setRiskPercent( double v ) {
    double old = riskPercent;
    riskPercent = v;
    firePropertyChange( "riskPercent", old, riskPercent );
  }

  public double getCommission(){ return commission; }
  public void setCommission( double v ) {
    double old = commission;
    commission = v;
    firePropertyChange( "commission", old, commission );
  }
  
  public StopVariable getSizeOff(){ return sizeOff; }
  public void setSizeOff( StopVariable v ) {
    StopVariable old = sizeOff;
    sizeOff = v;
    firePropertyChange( "sizeOff", old, sizeOff );
  }

  public int getSizeOffStdDev() { return sizeOffStdDev; }
  public void setSizeOffStdDev( int v ) {
    int old = sizeOffStdDev;
    sizeOffStdDev = v;
    firePropertyChange( "sizeOffStdDev", old, sizeOffStdDev );
  }

  public int getOffsetTicks() { return offsetTicks; }
  public void setOffsetTicks( int v ) {
    int old = offsetTicks;
    offsetTicks = v;
    firePropertyChange( "offsetTicks", old, offsetTicks );
  }

  public int getMinOrderSize() { return minOrderSize; }
  public void setMinOrderSize( int v ) {
    int old = minOrderSize;
    minOrderSize = v;
    firePropertyChange( "minOrderSize", old, minOrderSize );
  }
  
  public int getMaxOrderSize() { return maxOrderSize; }
  public void setMaxOrderSize( int v ) {
    int old = maxOrderSize;
    maxOrderSize = v;
    firePropertyChange( "maxOrderSize", old, maxOrderSize );
  }
  
  public int getMinStopTicks() { return minStopTicks; }
  public void setMinStopTicks( int v ) {
    int old = minStopTicks;
    minStopTicks = v;
    firePropertyChange( "minStopTicks", old, minStopTicks );
  }

  public int getMaxStopTicks() { return maxStopTicks; }
  public void setMaxStopTicks( int v ) {
    int old = maxStopTicks;
    maxStopTicks = v;
    firePropertyChange( "maxStopTicks", old, maxStopTicks );
  }

  public boolean getMaxStopEnabled() { return maxStopEnabled; }
  public void setMaxStopEnabled( boolean v ) {
    boolean old = maxStopEnabled;
    maxStopEnabled = v;
    firePropertyChange( "maxStopEnabled", old, maxStopEnabled );
  }
    
  public boolean getAutoCancelMinutesEnabled() { return autoCancelMinutesEnabled; }
  public void setAutoCancelMinutesEnabled( boolean v ) {
    boolean old = autoCancelMinutesEnabled;
    autoCancelMinutesEnabled = v;
    firePropertyChange( "autoCancelMinutesEnabled", old, autoCancelMinutesEnabled );
  }

  public boolean getAutoCancelBarsEnabled() { return autoCancelBarsEnabled; }
  public void setAutoCancelBarsEnabled( boolean v ) {
    boolean old = autoCancelBarsEnabled;
    autoCancelBarsEnabled = v;
    firePropertyChange( "autoCancelBarsEnabled", old, autoCancelBarsEnabled );
  }

  public boolean getIncludeOpenRisk() { return includeOpenRisk; }
  public void setIncludeOpenRisk( boolean v ) {
    boolean old = includeOpenRisk;
    includeOpenRisk = v;
    firePropertyChange( "includeOpenRisk", old, includeOpenRisk );
  }

  public boolean getMinSizeEnabled() { return minSizeEnabled; }
  public void setMinSizeEnabled( boolean v ) {
    boolean old = minSizeEnabled;
    minSizeEnabled = v;
    firePropertyChange( "minSizeEnabled", old, minSizeEnabled );
  }

  public boolean getMaxSizeEnabled() { return maxSizeEnabled; }
  public void setMaxSizeEnabled( boolean v ) {
    boolean old = maxSizeEnabled;
    maxSizeEnabled = v;
    firePropertyChange( "maxSizeEnabled", old, maxSizeEnabled );
  }

  public int getAutoCancelTime() { return autoCancelTime; }
  public void setAutoCancelTime( int v ) {
    int old = autoCancelTime;
    autoCancelTime = v;
    // Passes v rather than the field, which holds the same value after the assignment.
    firePropertyChange( "autoCancelTime", old, v );
  }
  public int getAutoCancelBars() { return autoCancelBars; }
  public void setAutoCancelBars( int v ) {
    int old = autoCancelBars;
    autoCancelBars = v;
    firePropertyChange( "autoCancelBars", old, v );
  }

  public boolean getMitOrder() { return mitOrder; }
  public void setMitOrder( boolean v ) {
    boolean old = mitOrder;
    mitOrder = v;
    firePropertyChange( "mitOrder", old, v );
  }
    
  public boolean getSizeOffMargin() { return sizeOffMargin; }
  public void setSizeOffMargin( boolean v ) {
    boolean old = sizeOffMargin;
    sizeOffMargin = v;
    firePropertyChange( "sizeOffMargin", old, v );
  }
  public double getSizeMargin() { return sizeMargin; }
  public void setSizeMargin( double v ) {
    double old = sizeMargin;
    sizeMargin = v;
    firePropertyChange( "sizeMargin", old, v );
  }
  
  /**
   * Returns null for an instance whose name was never set.
   */
  public String toString() {
    return name;
  }  
  
  /**
   * The fields are primitives, a String and an enum reference, so the copy from super.clone needs
   * no deep copying, unlike MgmtAlgo's step list.
   */
  public ExecAlgo clone() {
    return (ExecAlgo)super.clone();
  }

  @Override
  public void fromJSON( JSONObject obj ) {
    name = obj.str( "name" );
    mitOrder = obj.is("mitOrder");
    riskPercent = obj.getDouble( "riskPercent" );
    commission = obj.getDouble( "commission" );
    String sizeOffName = obj.str( "sizeOff");
    // StopVariable.valueOf throws IllegalArgumentException for a name that is not a constant of
    // the enum.
    if (!Util.isEmpty(sizeOffName)) sizeOff = StopVariable.valueOf(sizeOffName);
    // The JSON key "stdDev" differs from the property id "sizeOffStdDev"; toJSON writes the same
    // key.
    sizeOffStdDev = obj.getInt( "stdDev" );
    offsetTicks = obj.getInt( "offsetTicks" );
    minOrderSize = obj.getInt( "minOrderSize" );
    minSizeEnabled = obj.is( "minSizeEnabled" );
    maxOrderSize = obj.getInt( "maxOrderSize" );
    maxSizeEnabled = obj.is( "maxSizeEnabled" );
    minStopTicks = obj.getInt( "minStopTicks" );
    maxStopTicks = obj.getInt( "maxStopTicks" );
    maxStopEnabled = obj.is( "maxStopEnabled" );
    autoCancelMinutesEnabled = obj.is( "autoCancelMinutesEnabled" );
    autoCancelTime = obj.getInt( "autoCancelMinutes" );
    autoCancelBarsEnabled = obj.is( "autoCancelBarsEnabled" );
    autoCancelBars = obj.getInt( "autoCancelBars" );
    includeOpenRisk = obj.is( "includeOpenRisk" );
    // Reads with a default of false, matching the false that toJSON passes with this key.
    sizeOffMargin = obj.is( "sizeOffMargin", false );
    if (obj.has("sizeMargin")) sizeMargin = obj.getDouble( "sizeMargin" );
  }
  
  @Override
  public String toJSON() {
    // Key names must mirror fromJSON exactly, including "stdDev" for sizeOffStdDev and
    // "autoCancelMinutes" for autoCancelTime. Otherwise a saved value is silently lost on reload.
    return buildJson(nvpStr("name", name), nvp("mitOrder", mitOrder), nvp("riskPercent", riskPercent), nvp("commission", commission),
                     nvp("sizeOff", sizeOff), nvp("stdDev", sizeOffStdDev), nvp("offsetTicks", offsetTicks), nvp("minOrderSize", minOrderSize),
                     nvp("minSizeEnabled", minSizeEnabled), nvp("maxOrderSize", maxOrderSize),
                     nvp("maxSizeEnabled", maxSizeEnabled), nvp("minStopTicks", minStopTicks), nvp("maxStopTicks", maxStopTicks), nvp("maxStopEnabled", maxStopEnabled),
                     nvp("autoCancelMinutesEnabled", autoCancelMinutesEnabled), nvp("autoCancelMinutes", autoCancelTime),
                     nvp("autoCancelBarsEnabled", autoCancelBarsEnabled), nvp("autoCancelBars", autoCancelBars),
                     nvp("includeOpenRisk", includeOpenRisk), nvp("sizeOffMargin", sizeOffMargin, false), nvp("sizeMargin", sizeMargin));
  }

  public static ObservableList getRegistry() { return registry; }
  
  /**
   * Shared by all callers of getRegistry and find. It is a raw list, so the element type is not
   * checked when entries are added.
   */
  private static ObservableList registry = FXCollections.observableArrayList();
}
