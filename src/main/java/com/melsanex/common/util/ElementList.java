package com.melsanex.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A list that may change while it is walked: getElements and toList hand out a copy, getItems the
 * list itself, whose iterators see the list as it was when they started. add keeps one entry per
 * element (listeners, figures); addLast and setAll append whatever they are given (bars).
 */
public class ElementList
{
  private volatile List<Object> elements = new CopyOnWriteArrayList<>();

  public ElementList() {}

  public ElementList(Collection c) { setAll(c); }

  public void add(Object element) { if (!elements.contains(element)) elements.add(element); }

  /** Inserts at the index, also when the element is already held. */
  public void add(int index, Object element) { elements.add(index, element); }

  public void insert(int index, Object element) { elements.add(index, element); }

  public void addLast(Object element) { elements.add(element); }

  /** Appends the elements of the collection that are not held yet. */
  public void addAll(Collection c) { for (Object o : c) add(o); }

  /** True when the element was held. */
  public boolean remove(Object element) { return elements.remove(element); }

  public Object removeAt(int index) { return elements.remove(index); }

  public List getElements() { return new ArrayList<>(elements); }

  public List toList() { return new ArrayList<>(elements); }

  /** As toList. */
  public List getAll() { return toList(); }

  /** The list itself; it can be walked while the list changes. */
  public List getItems() { return elements; }

  public Object get(int index) { return elements.get(index); }

  public Object first() { return elements.isEmpty() ? null : elements.get(0); }

  public Object last()
  {
    List<Object> l = elements;
    int n = l.size();
    return n == 0 ? null : l.get(n - 1);
  }

  public int indexOf(Object element) { return elements.indexOf(element); }

  public boolean contains(Object element) { return elements.contains(element); }

  public int size() { return elements.size(); }

  // As the rows of a painted table
  public Object getRow(int index) { return index < 0 || index >= elements.size() ? null : elements.get(index); }

  public int getRowCount() { return elements.size(); }

  /** The rows: the list itself, as getItems. */
  public List getRows() { return elements; }

  /** As setAll. */
  public void setRows(Collection c) { setAll(c); }

  /** Appends the rows, also those already held. */
  public void addRows(Collection c) { elements.addAll(c); }

  /** Puts the elements in the comparator's order. */
  public void sort(java.util.Comparator c)
  {
    List<Object> l = new ArrayList<>(elements);
    l.sort(c);
    setAll(l);
  }

  public boolean isEmpty() { return elements.isEmpty(); }

  /** A new empty list is put in place, so a reader that took the rows keeps them whole. */
  public void clear() { elements = new CopyOnWriteArrayList<>(); }

  /** Replaces the elements with those of the collection, in its order. */
  public void setAll(Collection c)
  {
    // A new list is put in place at once, so a reader never sees it half filled.
    elements = c == null ? new CopyOnWriteArrayList<>() : new CopyOnWriteArrayList<Object>(c);
  }

  /** Once the list holds more than limit elements, it is cut back to its first max (a history kept newest first). */
  public void trim(int max, int limit)
  {
    int n = elements.size();
    if (n <= limit || n <= max) return;
    List<Object> keep = new ArrayList<>(elements.subList(0, max));
    setAll(keep);
  }
}
