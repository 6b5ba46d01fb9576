/*
 * Describes one step of a management algo: a name, a ratio, the variable the stop moves to, its
 * standard deviation count and an offset in ticks. The property id and change event for stdDev are
 * "stopMoveStdDev", while its JSON key is "stdDev". fromJSON reads the keys that getNVPs writes,
 * so the two stay paired. format renders the ratio as a ratio to one, and gives every other
 * property its plain string.
 */
package com.melsanex.platform.databean.ofa;

import com.melsanex.common.Util;
import com.melsanex.platform.databean.ofa.OFAEnums.StopVariable;

import java.util.List;

import org.json.JSONObject;

public class MgmtStep extends base.DataBean
{
  public MgmtStep() {
  }

  public MgmtStep( JSONObject obj ) {
    fromJSON( obj );
  }

  @Override
  public Object getProperty( String id ) {
    switch( id ) {
      case "name": return getName();
      case "ratio": return getRatio();
      case "stopMove": return getStopMove();
      // The id "stopMoveStdDev" maps to the field stdDev, the same name the setter uses for its
      // event.
      case "stopMoveStdDev": return getStdDev();
      case "offsetTicks": return getOffsetTicks();
    }
    return null;
  }

  @Override
  public String format( String id ) {
    Object obj = getProperty( id );
    // For example, ratio 2 is passed to Util.formatDoubleShort with 2 digits, and ":1" is appended
    // to the result.
    if ("ratio".equals(id)) return Util.formatDoubleShort(getRatio(), 2)+":1";
    return Util.toString(obj);
  }

  public String getName(){ return name; }
  public void setName( String v ) {
    String old = name;
    name = v;
    firePropertyChange( "name", old, name );
  }
  private String name;

  public double getRatio() { return ratio; }
  public void setRatio( double v ) {
    double old = ratio;
    ratio = v;
    firePropertyChange( "ratio", old, ratio );
  }
  private double ratio;

  public StopVariable getStopMove() { return stopMove; }
  public void setStopMove( StopVariable v ) {
    StopVariable old = stopMove;
    stopMove = v;
    firePropertyChange( "stopMove", old, stopMove );
  }
  private StopVariable stopMove;

  public int getStdDev() {
    return stdDev;
  }
  public void setStdDev( int v ) {
    int old = stdDev;
    stdDev = v;
    firePropertyChange( "stopMoveStdDev", old, stdDev );
  }
  /**
   * This default of 1 holds until fromJSON, which always overwrites it with the "stdDev" value.
   */
  private int stdDev = 1;       // Std Dev for the stop move. Default:1

  public int getOffsetTicks() {
    return offsetTicks;
  }
  public void setOffsetTicks( int v ) {
    int old = offsetTicks;
    offsetTicks = v;
    firePropertyChange( "offsetTicks", old, offsetTicks );
  }
  private int offsetTicks;

  /**
   * Assigns fields directly, so no change events fire. stopMove keeps its old value when the
   * stored name is empty, and StopVariable.valueOf throws for an unknown name.
   */
  public void fromJSON( JSONObject obj ) {
    name = obj.str( "name" );
    ratio = obj.getDouble( "ratio" );
    String stopMoveName = obj.str( "stopMove");
    if (!Util.isEmpty(stopMoveName)) stopMove = StopVariable.valueOf(stopMoveName);
    stdDev = obj.getInt( "stdDev" );
    offsetTicks = obj.getInt( "offsetTicks" );
  }

  /**
   * Each key here must match one read by fromJSON, since that is how a step survives a save and
   * reload.
   */
  public List getNVPs() {
    return Util.list(nvpStr("name", name), nvp("ratio", ratio), nvp("stopMove", stopMove), nvp("stdDev", stdDev), nvp("offsetTicks", offsetTicks));
  }

  /**
   * The fields are primitives, a String and an enum reference, so the copy from super.clone is
   * enough for MgmtAlgo.clone.
   */
  public MgmtStep clone() {
    return (MgmtStep)super.clone();
  }
}
