/*
 * Holds a time-of-day range and how its boundary lines and fill are drawn, as a mutable bean. Each
 * field has a getter and a setter, and nothing checks or converts the values. The no-argument
 * constructor leaves times at 0, enabled true, widths 1, no dashes, null colours and nothing
 * shown. The three-argument constructor sets only the times and the enabled flag. Equality covers
 * every field, while the hash covers only the times and the enabled flag.
 */
package com.melsanex.platform.sdk.common;

import java.awt.Color;
import java.util.Arrays;
import java.util.Objects;

/**
 * A time of day range (start and end as hhmm, e.g. 930 to 1600), as a study's time frame or trading
 * session, with how its start and end lines and its fill are drawn.
 */
public class TimeFrame
{
  /**
   * Stored as given in hhmm form, so 930 means 9:30 and 1600 means 16:00.
   */
  private int startTime, endTime;
  private boolean enabled = true;
  /**
   * Both widths start at 1 because neither constructor sets them.
   */
  private float startWidth = 1, endWidth = 1;
  /**
   * A null dash array stays null, and equals treats two null arrays as equal.
   */
  private float[] startDash, endDash;
  private boolean showStart, showEnd, showFill;
  private Color startColor, endColor, fillColor;

  public TimeFrame() {}

  public TimeFrame(int startTime, int endTime, boolean enabled)
  {
    this.startTime = startTime;
    this.endTime = endTime;
    this.enabled = enabled;
  }

  public int getStartTime() { return startTime; }
  public void setStartTime(int t) { startTime = t; }
  public int getEndTime() { return endTime; }
  public void setEndTime(int t) { endTime = t; }
  public boolean isEnabled() { return enabled; }
  public void setEnabled(boolean b) { enabled = b; }
  public float getStartWidth() { return startWidth; }
  public void setStartWidth(float w) { startWidth = w; }
  /**
   * Returns the stored array itself, so changing its elements changes this frame.
   */
  public float[] getStartDash() { return startDash; }
  public void setStartDash(float[] d) { startDash = d; }
  public boolean isShowStart() { return showStart; }
  public void setShowStart(boolean b) { showStart = b; }
  public Color getStartColor() { return startColor; }
  public void setStartColor(Color c) { startColor = c; }
  public float getEndWidth() { return endWidth; }
  public void setEndWidth(float w) { endWidth = w; }
  public float[] getEndDash() { return endDash; }
  public void setEndDash(float[] d) { endDash = d; }
  public boolean isShowEnd() { return showEnd; }
  public void setShowEnd(boolean b) { showEnd = b; }
  public Color getEndColor() { return endColor; }
  public void setEndColor(Color c) { endColor = c; }
  public boolean isShowFill() { return showFill; }
  public void setShowFill(boolean b) { showFill = b; }
  public Color getFillColor() { return fillColor; }
  public void setFillColor(Color c) { fillColor = c; }

  @Override
  public boolean equals(Object o)
  {
    // Widths are compared with Float.compare, so two NaN widths count as equal while 0.0 and -0.0
    // do not.
    return o instanceof TimeFrame t && startTime == t.startTime && endTime == t.endTime && enabled == t.enabled && showStart == t.showStart
        && showEnd == t.showEnd && showFill == t.showFill && Objects.equals(startColor, t.startColor) && Objects.equals(endColor, t.endColor)
        && Objects.equals(fillColor, t.fillColor) && Float.compare(startWidth, t.startWidth) == 0 && Float.compare(endWidth, t.endWidth) == 0
        && Arrays.equals(startDash, t.startDash) && Arrays.equals(endDash, t.endDash);
  }

  /**
   * Uses only fields that equals also compares, so equal frames hash alike.
   */
  @Override
  public int hashCode() { return Objects.hash(startTime, endTime, enabled); }
}
