package com.melsanex.common;

import java.awt.Color;

/** Named colours shared by the painted parts. */
public class ColorPalette
{
  public static final Color BLACK = Color.BLACK;
  public static final Color WHITE = Color.WHITE;
}
