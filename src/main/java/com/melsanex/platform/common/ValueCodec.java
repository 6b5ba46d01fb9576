package com.melsanex.platform.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes values into one comma separated text and reads them back: a comma or backslash inside a
 * value is escaped with a backslash.
 */
public class ValueCodec
{
  public static String encode(String value)
  {
    if (value == null) return "";
    return value.replace("\\", "\\\\").replace(",", "\\,");
  }

  /** The values of the text, unescaped; "" gives one empty value. */
  public static List<String> split(String text)
  {
    List<String> values = new ArrayList<>();
    StringBuilder sb = new StringBuilder();
    String s = text == null ? "" : text;
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (c == '\\' && i + 1 < s.length()) sb.append(s.charAt(++i));
      else if (c == ',')
      {
        values.add(sb.toString());
        sb.setLength(0);
      }
      else sb.append(c);
    }
    values.add(sb.toString());
    return values;
  }
}
