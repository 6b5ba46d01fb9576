package com.esignal.jstandard.event;

/** Stand-in for the eSignal Java SDK (com.esignal.jstandard), which no registry serves: only what the platform calls. */
public interface QuoteListener
{
  void onAdded(SymbolEvent evt);
  void onDeleted(SymbolEvent evt);
  void onError(StatusEvent evt);
  void onError(SymbolEvent evt);
  void onUpdate(QuoteEvent evt);
}
