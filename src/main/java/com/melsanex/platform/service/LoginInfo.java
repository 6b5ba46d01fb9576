package com.melsanex.platform.service;

/** The settings a broker service logs in with (user name and password, in plain text). */
public class LoginInfo extends ConnectionInfo
{
  /** As getUsername. */
  public String getUserName() { return getUsername(); }

  /** The login settings of the connection's plain settings. */
  public static LoginInfo of(ConnectionInfo info)
  {
    LoginInfo l = new LoginInfo();
    if (info == null) return l;
    l.setApiKey(info.getApiKey());
    l.setApiSecret(info.getApiSecret());
    l.setUsername(info.getUsername());
    l.setPassword(info.getPassword());
    l.setServer(info.getServer());
    l.setFirm(info.getFirm());
    l.setSystem(info.getSystem());
    l.setLocation(info.getLocation());
    l.setConnectionType(info.getConnectionType());
    return l;
  }
}
