package com.melsanex.platform.databean;

import styles.RatioLineStyle;

/** A vertical line the user wants on charts at a time of day (milliseconds after midnight). */
public class TimeLineSettings extends Settings
{
  public long getTime() { return ((Number) get("time")).longValue(); }
  public void setTime(long time) { set("time", time); }

  public RatioLineStyle getLine() { return (RatioLineStyle) get("line"); }

  @Override
  protected Definition getDefinition() { return DEFINITION; }

  private static final Definition DEFINITION = new Definition()
  {
    @Override
    protected void doMapping()
    {
      map("time", 0L);
      map("line", new RatioLineStyle());
    }
  };
}
