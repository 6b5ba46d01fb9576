package com.melsanex.platform.databean;

import com.melsanex.common.util.JsonUtil;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import styles.RatioLineStyle;

/**
 * The time axis of charts: the space kept between its labels and between vertical lines, and the
 * vertical lines at calendar and session boundaries (each a line style that is off unless
 * enabled), at times of day, and at futures rollovers.
 */
public class TimeAxisSettings extends Settings implements JsonUtil
{
  public TimeAxisSettings() {}

  public TimeAxisSettings(JSONObject json) { fromJSON(json); }

  /** Pixels kept between the labels of the axis. */
  public int getAxisSpacing() { return ((Number) get("axisSpacing")).intValue(); }

  /** Pixels kept between vertical lines. */
  public int getLineSpacing() { return ((Number) get("lineSpacing")).intValue(); }

  /** True when the vertical lines are drawn. */
  public boolean isShowLines() { return is("showLines"); }
  public boolean isShowRollLines() { return is("showRollLines"); }

  public RatioLineStyle getRolloverLines() { return (RatioLineStyle) get("rolloverLines"); }
  public RatioLineStyle getStartOfYearLines() { return (RatioLineStyle) get("yearLines"); }
  public RatioLineStyle getStartOfMonthLines() { return (RatioLineStyle) get("monthLines"); }
  public RatioLineStyle getStartOfWeekLines() { return (RatioLineStyle) get("weekLines"); }
  public RatioLineStyle getEodRthLines() { return (RatioLineStyle) get("eodRthLines"); }
  public RatioLineStyle getEodEthLines() { return (RatioLineStyle) get("eodEthLines"); }
  public RatioLineStyle getSodRthLines() { return (RatioLineStyle) get("sodRthLines"); }
  public RatioLineStyle getSodEthLines() { return (RatioLineStyle) get("sodEthLines"); }
  public RatioLineStyle getMidnightLines() { return (RatioLineStyle) get("midnightLines"); }
  public RatioLineStyle getSohLines() { return (RatioLineStyle) get("sohLines"); }

  /** The lines at times of day. */
  public List getTimeLines() { return (List) get("timeLines"); }

  @Override
  public TimeAxisSettings clone() { return (TimeAxisSettings) super.clone(); }

  @Override
  protected Definition getDefinition() { return DEFINITION; }

  private static RatioLineStyle line(boolean enabled, Color color, float[] dash)
  {
    RatioLineStyle s = new RatioLineStyle("", color, 1f, dash, false);
    s.setEnabled(enabled);
    return s;
  }

  private static final Definition DEFINITION = new Definition()
  {
    @Override
    protected void doMapping()
    {
      map("axisSpacing", 16);
      map("lineSpacing", 30);
      map("showLines", true);
      map("showRollLines", false);
      map("rolloverLines", line(true, new Color(200, 120, 0), new float[] { 4f, 2f }));
      map("yearLines", line(true, new Color(150, 150, 150), null));
      map("monthLines", line(true, new Color(190, 190, 190), null));
      map("weekLines", line(false, new Color(210, 210, 210), new float[] { 2f, 2f }));
      map("eodRthLines", line(false, new Color(120, 120, 200), new float[] { 3f, 3f }));
      map("eodEthLines", line(false, new Color(160, 160, 220), new float[] { 3f, 3f }));
      map("sodRthLines", line(false, new Color(120, 120, 200), new float[] { 3f, 3f }));
      map("sodEthLines", line(false, new Color(160, 160, 220), new float[] { 3f, 3f }));
      map("midnightLines", line(false, new Color(200, 200, 200), new float[] { 1f, 3f }));
      map("sohLines", line(false, new Color(225, 225, 225), new float[] { 1f, 3f }));
      map("timeLines", new ArrayList(), (o, s) -> { TimeLineSettings t = new TimeLineSettings(); t.fromJSON((JSONObject) o); return t; });
    }
  };
}
