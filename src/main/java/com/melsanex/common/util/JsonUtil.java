package com.melsanex.common.util;

/** Helpers for JSON text. */
public interface JsonUtil
{
  /** True when the text, leading blanks aside, starts an object or an array. */
  static boolean isJsonText(String text)
  {
    if (text == null) return false;
    String t = text.strip();
    return t.startsWith("{") || t.startsWith("[");
  }
}
