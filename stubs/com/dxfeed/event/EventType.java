package com.dxfeed.event;

/** Stand-in for the dxFeed API (no registry here serves it): an event about one symbol. */
public interface EventType
{
  String getEventSymbol();
}
