package com.melsanex.platform.common;

/**
 * The edition and the layout the program runs as. Editions are licensed, so they come from
 * Licensing. The layout is a setting, -Dplatform.layout=OHLC, BRANDED, TSU or DD; none by default.
 */
public class PlatformFlags
{
  public static boolean isChartsEdition() { return Licensing.isProEdition(); }
  public static boolean isAnalysisEdition() { return Licensing.isProEdition(); }
  public static boolean isTradingEdition() { return Licensing.isProEdition(); }
  public static boolean isTradePanelEnabled() { return Licensing.hasFeature(Enums.Feature.TRADE); }

  /** Trading a linked instrument from another's book is not offered: no instruments are linked. */
  public static boolean isCrossTradeEnabled() { return false; }
  /** Windows are not linked to each other by colour in this program. */
  public static boolean isChartLinkEnabled() { return false; }

  public static boolean isOhlcLayout() { return isLayout("OHLC"); }
  public static boolean isBrandedLayout() { return isLayout("BRANDED"); }
  public static boolean isTsuLayout() { return isLayout("TSU"); }
  public static boolean isDdLayout() { return isLayout("DD"); }

  private static boolean isLayout(String name) { return name.equalsIgnoreCase(System.getProperty("platform.layout", "")); }
}
