package com.t4login.api;

import com.t4login.connection.ServerType;

/** Stands in for the T4 (CTS) Java SDK type of this name: only the members the platform calls. */
public class UserLogin
{
  public final ServerType serverType;
  public final String firm, userName, password;

  public UserLogin(ServerType serverType, String firm, String userName, String password)
  {
    this.serverType = serverType;
    this.firm = firm;
    this.userName = userName;
    this.password = password;
  }
}
