package com.esignal.jstandard.event;

/** Stand-in for the eSignal Java SDK (com.esignal.jstandard), which no registry serves: only what the platform calls. */
public class MarketDepthInfoEvent extends StatusEvent
{
  public MarketDepthInfoEvent(Enum<?> status, String text) { super(status, text); }
}
