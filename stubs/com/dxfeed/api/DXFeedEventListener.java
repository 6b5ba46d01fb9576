package com.dxfeed.api;

import java.util.List;

/** Stand-in for the dxFeed API: receives the events of a subscription. */
public interface DXFeedEventListener<E>
{
  void eventsReceived(List<E> events);
}
