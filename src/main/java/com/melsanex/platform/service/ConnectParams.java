package com.melsanex.platform.service;

/** The settings a service connects with by API key and secret (in plain text). */
public class ConnectParams extends ConnectionInfo
{
  /** The parameters of the connection's plain settings. */
  public static ConnectParams of(ConnectionInfo info)
  {
    ConnectParams p = new ConnectParams();
    if (info == null) return p;
    copy(info, p);
    return p;
  }

  static void copy(ConnectionInfo from, ConnectionInfo to)
  {
    to.setApiKey(from.getApiKey());
    to.setApiSecret(from.getApiSecret());
    to.setUsername(from.getUsername());
    to.setPassword(from.getPassword());
    to.setServer(from.getServer());
  }
}
