package com.esignal.jstandard.event;

/** Stand-in for the eSignal Java SDK (com.esignal.jstandard), which no registry serves: only what the platform calls. */
public interface HistoricalTickListener
{
  void onTickRecordResponse(HistoricalTickEvent evt);
  void onTickRecordCIDResponse(HistoricalTickEvent evt);
  void onIntradayResponse(HistoricalTickEvent evt);
  void onRequested(SymbolEvent evt);
  void onError(SymbolEvent evt);
  void onError(StatusEvent evt);
  void onComplete(SymbolEvent evt);
}
