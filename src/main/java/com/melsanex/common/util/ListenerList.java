package com.melsanex.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Listeners, each held once; getListeners hands out a copy to walk. */
public class ListenerList
{
  private final List<Object> listeners = new CopyOnWriteArrayList<>();

  public void add(Object l) { if (l != null && !listeners.contains(l)) listeners.add(l); }

  public void remove(Object l) { listeners.remove(l); }

  public List getListeners() { return new ArrayList<>(listeners); }
}
