package ui;

import java.awt.Font;

import defaults.AppDefaults;

/** The fonts of painted text. */
public class Fonts
{
  /** The font text is drawn in unless set otherwise. */
  public static Font getDefaultFont() { return AppDefaults.getDefaultFont(); }
}
