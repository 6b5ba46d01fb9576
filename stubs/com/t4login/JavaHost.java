package com.t4login;

/** Stands in for the T4 (CTS) Java SDK type of this name: only the members the platform calls. */
public class JavaHost
{
  public final String appName, appLicense, vendor, version, os, dataDir;
  public final boolean saveData;

  public JavaHost(String appName, String appLicense, String vendor, String version, String os, String a, String b, String dataDir, boolean saveData)
  {
    this.appName = appName;
    this.appLicense = appLicense;
    this.vendor = vendor;
    this.version = version;
    this.os = os;
    this.dataDir = dataDir;
    this.saveData = saveData;
  }
}
