package com.melsanex.platform.service;

/** The settings a data service connects with (user name and password, in plain text). */
public class Credentials extends ConnectionInfo
{
  /** The environment chosen in the server box (e.g. Sim or Live). */
  public String getEnvironment() { return getServer(); }

  /** The credentials of the connection's plain settings. */
  public static Credentials of(ConnectionInfo info)
  {
    Credentials c = new Credentials();
    if (info == null) return c;
    c.setUsername(info.getUsername());
    c.setPassword(info.getPassword());
    c.setServer(info.getServer());
    return c;
  }
}
