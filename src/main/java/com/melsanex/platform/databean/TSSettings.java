/*
 * Keeps the time and sales panel's settings: each key reads as its default below until set, and
 * getEndTime gives the end time only while endTimeEnabled is true.
 */
package com.melsanex.platform.databean;

/** The time and sales panel. */
public class TSSettings extends Settings
{
  private static final Definition definition = new Definition() {
    @Override
    protected void doMapping()
    {
      map("rows", 500);
      map("locked", false);
      map("grid", true);
      // A Long default, so fromJSON reads endTime with getLong; it is ignored while endTimeEnabled
      // is false.
      map("endTime", 0L);
      map("endTimeEnabled", false);
      map("fixedRowHeightEnabled", false);
      map("fixedRowHeight", 18);
      // A Color default makes fromJSON read gridColor with getColor.
      map("gridColor", new java.awt.Color(200, 200, 200));
      map("gridv", 1);
      map("gridh", 1);
      map("loc", com.melsanex.platform.common.Enums.Align.RIGHT);
      map("priceFormat", com.melsanex.platform.common.Enums.TSPriceFormat.FULL);
      map("timeFormat", com.melsanex.platform.common.Enums.TSTimeFormat.SECONDS);
      map("stripe", true);
      map("aggregate", false);
      map("aggPeriod", 1);
      map("aggOid", false);
    }
  };

  @Override
  protected Definition getDefinition() { return definition; }

  /** The moment the panel shows trades up to; 0 for none (up to now). */
  public long getEndTime() { return is("endTimeEnabled") ? com.melsanex.common.Util.toLong(get("endTime")) : 0; }
}
