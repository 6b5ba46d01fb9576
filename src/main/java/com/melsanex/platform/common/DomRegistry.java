package com.melsanex.platform.common;

import ladder.DomPanel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The open trading panels (DOMs and order books), so that an action can reach all of them. */
public class DomRegistry
{
  private static final List<Object> panels = new CopyOnWriteArrayList<>();

  public static void register(Object panel) { if (!panels.contains(panel)) panels.add(panel); }

  public static void unregister(Object panel) { panels.remove(panel); }

  /** The open DOM panels, of the instrument or of every instrument when it is null. */
  public static List getDomPanels(com.melsanex.platform.databean.MWInstrument instrument)
  {
    List<DomPanel> list = new ArrayList<>();
    for (Object p : panels)
      if (p instanceof DomPanel d && (instrument == null || d.getInstrument() == instrument)) list.add(d);
    return list;
  }
}
