package com.t4login;

/** Stands in for the T4 (CTS) Java SDK type of this name: only the members the platform calls. */
public class Log
{
  public enum LogLevel { Debug, Info, Warn, Error }

  public static volatile LogLevel level = LogLevel.Info;

  public static void setLogLevel(LogLevel l) { level = l; }
}
