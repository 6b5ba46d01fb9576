package com.esignal.jstandard.event;

/** Stand-in for the eSignal Java SDK (com.esignal.jstandard), which no registry serves: only what the platform calls. */
public interface MarketDepthListener
{
  void onAdded(SymbolEvent evt);
  void onDeleted(SymbolEvent evt);
  void onError(StatusEvent evt);
  void onError(MarketDepthEvent evt);
  void onError(MarketDepthInfoEvent evt);
  void onError(NetOrderImbalanceEvent evt);
  void onInfo(MarketDepthInfoEvent evt);
  void onUpdate(NetOrderImbalanceEvent evt);
  void onUpdate(MarketDepthEvent evt);
}
