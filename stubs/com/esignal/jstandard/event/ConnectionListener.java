package com.esignal.jstandard.event;

/** Stand-in for the eSignal Java SDK (com.esignal.jstandard), which no registry serves: only what the platform calls. */
public interface ConnectionListener
{
  void onConnected(ConnectionEvent e);
  void onConnecting(ConnectionEvent e);
  void onDisconnected(ConnectionEvent e);
  void onDisconnecting(ConnectionEvent e);
  void onError(ConnectionEvent e);
}
