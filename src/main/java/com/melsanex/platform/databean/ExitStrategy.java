package com.melsanex.platform.databean;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A named set of exit orders (stop and target) attached to new orders of a trading panel. The
 * workspace keeps none until one is defined; panels store a strategy by its ID.
 */
public class ExitStrategy
{
  private static final List<ExitStrategy> strategies = new CopyOnWriteArrayList<>();
  private static final List<UpdateListener> listeners = new CopyOnWriteArrayList<>();

  private final String id;
  private String name;

  public ExitStrategy(String id, String name)
  {
    this.id = id;
    this.name = name;
  }

  public String getId() { return id; }
  public String getName() { return name; }

  /** The strategy of the ID, or null. */
  public static ExitStrategy getById(String id)
  {
    for (ExitStrategy s : strategies) if (s.id.equals(id)) return s;
    return null;
  }

  public static List<ExitStrategy> getAll() { return List.copyOf(strategies); }

  public static void addListener(UpdateListener l) { listeners.add(l); }
  public static void removeListener(UpdateListener l) { listeners.remove(l); }

  @Override
  public String toString() { return name; }
}
