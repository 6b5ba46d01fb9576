/*
 * Keeps a shared list of chart columns and, from the first registration on, refreshes each of them
 * in a loop that reschedules itself through Scheduler.
 */
package com.melsanex.platform.ui.component;

import com.melsanex.common.Scheduler;
import com.melsanex.platform.ui.draw.component.graph.TableColumn2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Refreshes, once a second, the chart components whose text follows the clock (countdowns, dates). */
public class ComponentRegistry
{
  private static final List<TableColumn2> components = new CopyOnWriteArrayList<>();
  private static boolean started;

  public static synchronized void register(TableColumn2 c)
  {
    // Duplicates are skipped; the first call starts the loop and runs its first pass right away,
    // inside this lock.
    if (!components.contains(c)) components.add(c);
    if (started) return;
    started = true;
    tick();
  }

  public static void unregister(TableColumn2 c) { components.remove(c); }

  private static void tick()
  {
    for (TableColumn2 c : components)
    {
      try { c.refresh(); }
      catch (Exception e) { e.printStackTrace(); }
    }
    Scheduler.schedule(ComponentRegistry::tick, 1000);
  }
}
