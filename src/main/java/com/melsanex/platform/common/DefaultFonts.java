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
  public static Font getTableFont() { return DEFAULT; }
  public static Font getHeaderFont() { return BOLD; }
  public static Font getFooterFont() { return BOLD; }
  /** The font of small labels painted over tables (the DOM's cross-trade label). */
  public static Font getLabelFont() { return SMALL; }
  /** The font of the DOM's numbers. */
  public static Font getTextFont() { return DEFAULT; }

  private static final Font PRICE = DEFAULT.deriveFont(10f), DIFF = DEFAULT.deriveFont(Font.BOLD, 10f), RATIO = DEFAULT.deriveFont(Font.BOLD, 11f);

  /** The fonts of the prices, price differences and ratios charts print at drawings. */
  public static Font getPriceFont() { return PRICE; }
  public static Font getDiffFont() { return DIFF; }
  public static Font getRatioFont() { return RATIO; }
  public static Font priceFont() { return PRICE; }
  public static Font rangeFont() { return DIFF; }
}
