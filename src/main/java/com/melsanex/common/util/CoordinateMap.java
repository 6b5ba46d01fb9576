package com.melsanex.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/** The points of a drawing by coordinate, in the order they were first put. */
public class CoordinateMap extends LinkedHashMap<Object, Object>
{
  /** The coordinates held, in order. */
  public List keys() { return new ArrayList<>(keySet()); }

  /** The point of the coordinate, or null. */
  public Object peek(Object coordinate) { return get(coordinate); }

  /** A map of its own holding the same points. */
  public CoordinateMap copy()
  {
    CoordinateMap m = new CoordinateMap();
    m.putAll(this);
    return m;
  }
}
