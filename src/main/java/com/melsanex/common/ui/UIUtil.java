package com.melsanex.common.ui;

import com.melsanex.common.Util;

import java.awt.Color;
import java.awt.Font;

import org.w3c.dom.Element;

/** Helpers for the user interface. */
public class UIUtil
{
  /** True once the user interface is up. */
  public static boolean started = false;

  /** A font element of the settings: attributes name, style (PLAIN, BOLD, ITALIC or a number) and size; null for none. */
  public static Font readFont(Element e)
  {
    if (e == null || Util.isEmpty(e.getAttribute("name"))) return null;
    String style = e.getAttribute("style").trim().toUpperCase();
    int s = style.equals("BOLD") ? Font.BOLD : style.equals("ITALIC") ? Font.ITALIC : style.equals("BOLDITALIC") ? Font.BOLD | Font.ITALIC
        : Util.isAllDigits(style) ? Util.toInt(style) : Font.PLAIN;
    String size = e.getAttribute("size");
    return new Font(e.getAttribute("name"), s, 1).deriveFont(Util.isEmpty(size) ? 12f : Util.toFloat(size));
  }

  public static Color getColor(int r, int g, int b) { return new Color(r, g, b); }

  public static Color createColor(int r, int g, int b) { return new Color(r, g, b); }

  public static Color rgb(int r, int g, int b) { return new Color(r, g, b); }

  /** The JavaFX colour of an AWT colour; null for null. */
  public static javafx.scene.paint.Color toUIColor(Color c)
  {
    return c == null ? null : javafx.scene.paint.Color.rgb(c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha() / 255.0);
  }
}
