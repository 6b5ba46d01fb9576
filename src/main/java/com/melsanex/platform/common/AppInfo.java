package com.melsanex.platform.common;

/** How the program names itself to the feeds it connects to. */
public class AppInfo
{
  public static String getClientName() { return defaults.AppDefaults.getAppName(); }
}
