package com.t4login.api;

/** Stands in for the T4 (CTS) Java SDK type of this name: only the members the platform calls. */
public interface T4HostServiceHandler
{
  void onLoginSuccess();
  void onLoginFailure(String reason);
  void onDisconnected();
}
