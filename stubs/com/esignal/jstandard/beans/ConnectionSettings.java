package com.esignal.jstandard.beans;

/** Stand-in for the eSignal Java SDK (com.esignal.jstandard), which no registry serves: only what the platform calls. */
public class ConnectionSettings
{
  private final String host, user, password;

  public ConnectionSettings(String host, String user, String password)
  {
    this.host = host;
    this.user = user;
    this.password = password;
  }

  public String getHost() { return host; }
  public String getUser() { return user; }
  public String getPassword() { return password; }
}
