package com.melsanex.platform.databean;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import listeners.DockContentListener;

/** The watch lists of the workspace, by name, and who hears of their changes. */
public class WatchListDirectory
{
  private static final List<WatchList> lists = new CopyOnWriteArrayList<>();
  private static final List<DockContentListener> listeners = new CopyOnWriteArrayList<>();

  /** Takes the lists the workspace loaded. */
  public static void setAll(List<WatchList> l)
  {
    lists.clear();
    if (l != null) lists.addAll(l);
  }

  public static List<WatchList> getWatchLists() { return new ArrayList<>(lists); }

  public static WatchList get(String name)
  {
    for (WatchList wl : lists) if (wl.getName() != null && wl.getName().equals(name)) return wl;
    return null;
  }

  /** The list of the ID, or null. */
  public static WatchList get(int id)
  {
    for (WatchList wl : lists) if (wl.getId() == id) return wl;
    return null;
  }

  /** The list of the name, made when there is none. */
  public static WatchList create(String name)
  {
    WatchList wl = get(name);
    if (wl != null) return wl;
    wl = new WatchList(-1);
    wl.setName(name);
    wl.setType("TABLE");
    lists.add(wl);
    for (DockContentListener l : listeners) l.watchListAdded(wl);
    return wl;
  }

  /** Tells the listeners that the list's instruments changed. */
  public static void update(WatchList wl)
  {
    for (DockContentListener l : listeners)
    {
      l.watchListUpdated(wl);
      l.watchListChanged(wl);
    }
  }

  public static void addListener(DockContentListener l) { if (!listeners.contains(l)) listeners.add(l); }

  public static void removeListener(Object l) { listeners.remove(l); }
}
