package com.melsanex.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A list of listeners that may change while it is walked: getElements hands out a copy. */
public class ElementList
{
  private final List<Object> elements = new CopyOnWriteArrayList<>();

  public void add(Object element) { if (!elements.contains(element)) elements.add(element); }

  public void remove(Object element) { elements.remove(element); }

  public List getElements() { return new ArrayList<>(elements); }
}
