package com.esignal.jstandard.event;

/** Stand-in for the eSignal Java SDK (com.esignal.jstandard), which no registry serves: only what the platform calls. */
public class NetOrderImbalanceEvent extends StatusEvent
{
  public NetOrderImbalanceEvent(Enum<?> status, String text) { super(status, text); }
}
