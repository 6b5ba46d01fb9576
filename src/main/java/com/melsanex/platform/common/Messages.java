package com.melsanex.platform.common;

/** The program's texts by key (see MessageBundle); an unknown key is shown as it is. */
public class Messages
{
  public static String get(String key, Object... args) { return MessageBundle.format(key, args); }

  public static String translate(String key) { return MessageBundle.format(key); }
}
