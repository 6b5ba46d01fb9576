package com.melsanex.platform.ui.draw;

import com.melsanex.common.Util;
import com.melsanex.platform.common.ConfigSource;
import com.melsanex.platform.common.Enums.Coordinate;

import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

/**
 * A point of a drawing: a time (milliseconds) and a value. A relative point is placed at an offset
 * (dx milliseconds, dy value) from another point of the same drawing, its origin, and moves with it.
 */
public class HitResult implements ConfigSource
{
  private long time;
  private double value;
  private boolean relative;
  private double dx, dy;
  private Coordinate origin;
  private HitResult relativeTo;

  public HitResult() {}

  public HitResult(long time, double value)
  {
    this.time = time;
    this.value = value;
  }

  public HitResult(JSONObject json) { fromJSON(json); }

  /** The time; for a relative point its origin's time moved by dx. */
  public long getTime() { return relative && relativeTo != null ? relativeTo.getTime() + (long) dx : time; }

  public void setTime(long time)
  {
    if (relative && relativeTo != null) dx = time - relativeTo.getTime();
    else this.time = time;
  }

  /** The value; for a relative point its origin's value moved by dy. */
  public double getValue() { return relative && relativeTo != null ? relativeTo.getValue() + dy : value; }

  public void setValue(double value)
  {
    if (relative && relativeTo != null) dy = value - relativeTo.getValue();
    else this.value = value;
  }

  public boolean isRelative() { return relative; }

  /** Making a point absolute keeps where it is. */
  public void setRelative(boolean b)
  {
    if (!b && relative && relativeTo != null)
    {
      time = getTime();
      value = getValue();
    }
    relative = b;
  }

  /** Links a relative point to the point its origin names. */
  public void setRelativeTo(HitResult origin) { relativeTo = origin; }

  public Coordinate getOrigin() { return origin; }
  public void setOrigin(Coordinate origin) { this.origin = origin; }

  public double getDx() { return dx; }
  public void setDx(double dx) { this.dx = dx; }

  public double getDy() { return dy; }
  public void setDy(double dy) { this.dy = dy; }

  /** The pixel of the point on the pane. */
  public java.awt.geom.Point2D toPoint2D(Graph graph) { return new java.awt.geom.Point2D.Double(graph.timeToX(getTime()), graph.valueToY(getValue())); }

  /** The price of the point. */
  public double getPrice(Graph graph) { return getValue(); }

  @Override
  public List getNVPs()
  {
    if (!relative) return Util.list(nvp("time", time), nvp("value", value));
    return Util.list(nvp("rel", true), nvp("dx", dx), nvp("dy", dy), nvp("origin", origin == null ? null : origin.tag));
  }

  @Override
  public void fromJSON(JSONObject json)
  {
    relative = json.is("rel");
    if (relative)
    {
      dx = json.getDouble("dx");
      dy = json.getDouble("dy");
      origin = Coordinate.resolveFromTag(json.str("origin"));
    }
    else
    {
      time = json.getLong("time");
      value = json.getDouble("value");
    }
  }

  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof HitResult h) || relative != h.relative) return false;
    if (relative) return dx == h.dx && dy == h.dy && origin == h.origin;
    return time == h.time && value == h.value;
  }

  @Override
  public int hashCode() { return relative ? Objects.hash(dx, dy, origin) : Objects.hash(time, value); }

  @Override
  public String toString() { return relative ? origin + "+(" + dx + ", " + dy + ")" : time + "|" + value; }
}
