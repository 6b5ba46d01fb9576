package com.t4login.api;

import com.t4login.connection.ServerType;

/** Stands in for the T4 (CTS) Java SDK type of this name: only the members the platform calls. */
public class UserData
{
  volatile UserLogin login;

  public ServerType getServerType() { return login == null ? ServerType.Unknown : login.serverType; }
}
