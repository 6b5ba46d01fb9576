package com.melsanex.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Items that have no name yet, each held once (by identity). */
public class UntitledList
{
  private final List<Object> items = new CopyOnWriteArrayList<>();

  public void add(Object item) { if (!contains(item)) items.add(item); }

  public void remove(Object item) { items.removeIf(i -> i == item); }

  public boolean contains(Object item) { return items.stream().anyMatch(i -> i == item); }

  public List getItems() { return new ArrayList<>(items); }
}
