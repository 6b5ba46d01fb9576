/*
 * Aliases for the standard AWT white and black constants.
 */
package com.melsanex.platform.sdk.common;

import java.awt.Color;

/** Named colours. */
public class X11Colors
{
  public static final Color WHITE = Color.WHITE;
  public static final Color BLACK = Color.BLACK;
}
