package com.melsanex.common.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Parts of URLs. */
public class UrlUtil
{
  /** The text encoded for a URL's query (UTF-8); null gives "". */
  public static String encode(String text) { return text == null ? "" : URLEncoder.encode(text, StandardCharsets.UTF_8); }

  /** The text of an encoded query part (UTF-8); null gives "". */
  public static String decode(String text) { return text == null ? "" : java.net.URLDecoder.decode(text, StandardCharsets.UTF_8); }
}
