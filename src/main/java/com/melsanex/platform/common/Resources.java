package com.melsanex.platform.common;

/** The program's texts by key, as MessageBundle holds them. */
public class Resources
{
  public static String getString(String key) { return MessageBundle.format(key); }
}
