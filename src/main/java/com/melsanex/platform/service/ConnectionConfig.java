package com.melsanex.platform.service;

/** The settings a service logs in with by user name and password (in plain text). */
public class ConnectionConfig extends ConnectionInfo
{
  /** The configuration of the connection's plain settings. */
  public static ConnectionConfig of(ConnectionInfo info)
  {
    ConnectionConfig c = new ConnectionConfig();
    if (info != null) ConnectParams.copy(info, c);
    return c;
  }
}
