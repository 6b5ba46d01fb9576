package com.melsanex.platform.common;

import com.melsanex.platform.sdk.common.TextStyle;

/** The text style used where nothing else is chosen. */
public class FontDefaults
{
  public static final TextStyle DEFAULT = new TextStyle(DefaultFonts.getDefaultFont());
}
