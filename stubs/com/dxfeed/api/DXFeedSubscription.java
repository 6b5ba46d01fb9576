package com.dxfeed.api;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for the dxFeed API: the symbols and event types a listener is subscribed to. */
public class DXFeedSubscription<E>
{
  private final Class<?>[] eventTypes;
  private final Set<String> symbols = ConcurrentHashMap.newKeySet();
  private final List<DXFeedEventListener<E>> listeners = new CopyOnWriteArrayList<>();

  /**
   * Package-private here, unlike dxFeed's public constructor, so only createSubscription makes
   * subscriptions.
   */
  DXFeedSubscription(Class<?>[] eventTypes) { this.eventTypes = eventTypes; }

  public void addEventListener(DXFeedEventListener<E> listener) { listeners.add(listener); }

  public void addSymbols(Collection<String> syms) { symbols.addAll(syms); }

  public void removeSymbols(Collection<String> syms) { symbols.removeAll(syms); }

  Class<?>[] getEventTypes() { return eventTypes; }

  Set<String> getSymbols() { return symbols; }

  @SuppressWarnings("unchecked")
  void deliver(List<Object> events) { for (DXFeedEventListener<E> l : listeners) l.eventsReceived((List<E>) events); }
}
