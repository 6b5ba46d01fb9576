package com.melsanex.platform.common;

import java.awt.Font;

/** The built-in fonts that settings fall back to. */
public class DefaultFonts
{
  private static final Font DEFAULT = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
  private static final Font BOLD = DEFAULT.deriveFont(Font.BOLD);
  private static final Font TICKER_TAPE = DEFAULT.deriveFont(Font.BOLD, 14f);
  private static final Font SMALL = DEFAULT.deriveFont(11f);

  public static Font getDefaultFont() { return DEFAULT; }
  public static Font getTickerTapeFont() { return TICKER_TAPE; }
  public static Font getTableCellFont() { return DEFAULT; }
  public static Font getTableNewsFont() { return SMALL; }
  public static Font getGroupFont() { return BOLD; }
  public static Font getTimeSalesFont() { return SMALL; }
}
