/*
 * Pairs a name with a numeric value. Its text form is the encoded name, followed by a comma and
 * the value rounded to one decimal when the value is positive. parse reads the text back through
 * ValueCodec.split, and equals and hashCode work from name and value. isAvailable hides a fixed
 * set of names unless the account has the ADV_DOM feature.
 */
package com.melsanex.platform.ui.table;

import com.melsanex.common.Util;
import com.melsanex.common.util.Copyable;
import com.melsanex.platform.common.AccountState;
import com.melsanex.platform.common.Enums.Feature;
import com.melsanex.platform.common.ValueCodec;

import java.util.List;

public class ColumnValue implements Copyable
{
  String name;
  double value;

  /**
   * -1 marks no value; toString drops any value that is not positive, so 0 and -1 both produce the
   * name alone.
   */
  public ColumnValue(String name) { this(name, -1); }
  public ColumnValue(String name, double value) { this.name = name; this.value = value; }

  public String getName() { return name; }
  public double getValue() { return value; }
  public void setValue(double value) { this.value = value; }

  public ColumnValue copy() { return new ColumnValue(name, value); }
  
  public String getDisplayText() { return toString(); }

  @Override
  public String toString() 
  { 
    String s = ValueCodec.encode(name);
    return value > 0 ? (s + "," + Util.roundDouble(value, 1)) : s;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (obj == null) return false;
    if (obj == this) return true;
    try
    {
      ColumnValue cv = (ColumnValue)obj;
      // An object of another type fails the cast, and the catch turns that into false.
      return Util.compare(name, cv.name) && value == cv.value;
    }
    catch(Exception ex) { return false; }
  }

  @Override
  public int hashCode() { return toString().hashCode(); }

  public boolean isAvailable()
  {
    if (!AccountState.isEnabled(Feature.ADV_DOM) && Util.in(name, new String[] { "notes", "atBid", "atAsk", "bidDelta", "askDelta", "bidVol", "askVol", "deltaVol" }))
      return false;
    return true;
  }

  /**
   * A second field that is missing or not numeric yields -1.
   */
  public static ColumnValue parse(String text)
  {
    List values = ValueCodec.split(text);
    ColumnValue cv = new ColumnValue((String)values.get(0));
    if (values.size() > 1)
      cv.value = Util.toDouble(values.get(1), -1);
    else
      cv.value = -1;
    return cv;
  }

  @Override
  public Object clone() { return copy(); }

  @Override
  public Object deepCopy() { return copy(); }
}
