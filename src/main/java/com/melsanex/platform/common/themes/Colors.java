package com.melsanex.platform.common.themes;

import java.awt.Color;

/** The colours of the buy and sell actions (buttons, labels), green or blue for buying. */
public class Colors
{
  private static final Color BUY_GREEN = new Color(0, 153, 51);
  private static final Color BUY_BLUE = new Color(0, 102, 204);
  private static final Color SELL = new Color(204, 0, 0);

  public static Color getBuyBtnGreen() { return BUY_GREEN; }
  public static Color getBuyBtnBlue() { return BUY_BLUE; }
  public static Color getSellAction() { return SELL; }

  public static Color getBuyGreen() { return BUY_GREEN; }
  public static Color getBuyBlue() { return BUY_BLUE; }
  public static Color getSell() { return SELL; }
  /** The colour that marks what is selected or highlighted. */
  public static Color getAccentColor() { return ACCENT; }
  private static final Color ACCENT = new Color(50, 150, 240);

  /** The transmit buttons: the action's colour, lighter. */
  public static Color getTransmitBuyGreen() { return BUY_GREEN.brighter(); }
  public static Color getTransmitBuyBlue() { return BUY_BLUE.brighter(); }
  public static Color getTransmitSell() { return SELL.brighter(); }

  /** A button that cannot be used. */
  public static Color getBtnDisabled() { return BTN_DISABLED; }
  private static final Color BTN_DISABLED = new Color(192, 192, 192);
}
