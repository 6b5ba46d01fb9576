package com.melsanex.platform.common;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** The program's messages, read from the resource bundle {@code messages}. */
public class MessageBundle
{
  private static final ResourceBundle bundle = ResourceBundle.getBundle("messages");

  /** Formats the message under key with the arguments; an unknown key is returned as it is. */
  public static String format(String key, Object... args)
  {
    try
    {
      return MessageFormat.format(bundle.getString(key), args);
    }
    catch (MissingResourceException e)
    {
      return key;
    }
  }
}
