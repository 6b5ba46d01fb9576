package com.melsanex.common;

import java.awt.Color;

/** Plain colours for default text and backgrounds. */
public class Colors
{
  public static final Color BLACK = Color.BLACK;
  public static final Color WHITE = Color.WHITE;
}
