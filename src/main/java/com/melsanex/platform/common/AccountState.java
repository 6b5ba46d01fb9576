package com.melsanex.platform.common;

/**
 * What the current account may do. Edition and licence features come from {@link Licensing}.
 */
public class AccountState
{
  /** Instruments with a custom definition are a licensed feature. */
  public static boolean allowsCustomSymbols() { return Licensing.hasLicense(); }

  // What the connected service and its session decide
  /** True while a session with a service is open. */
  public static boolean isActive()
  {
    return com.melsanex.platform.service.AccountService.isLive() || com.melsanex.platform.service.AccountService.isDemo()
        || com.melsanex.platform.service.AccountService.isTrial() || com.melsanex.platform.service.AccountService.isReplay();
  }
  public static boolean isTradingEnabled() { return isActive(); }
  public static boolean isDomEnabled() { return isActive(); }
  public static boolean isTimeSalesEnabled() { return isActive(); }

  // What the edition or licence decides
  public static boolean hasFeature(Enums.Feature feature) { return Licensing.hasFeature(feature); }
  public static boolean isTradePanelAllowed() { return Licensing.hasFeature(Enums.Feature.TRADE); }
  public static boolean isHarmonicEnabled() { return Licensing.hasFeature(Enums.Feature.HARMONIC); }
  public static boolean isFibonacciEnabled() { return Licensing.hasFeature(Enums.Feature.ADV_FIBONACCI); }
  public static boolean isMarkerEnabled() { return Licensing.hasFeature(Enums.Feature.COMMENTARY); }
  public static boolean isElliottWaveEnabled() { return Licensing.isProEdition(); }
  public static boolean isRegressionEnabled() { return Licensing.isProEdition(); }
  public static boolean canUseWatermark() { return Licensing.isProEdition(); }
  public static boolean canUseRatioSettings() { return Licensing.isProEdition(); }
  public static boolean isOrderFlowEnabled() { return Licensing.isProEdition(); }
  public static boolean isOrderFlowAllowed() { return Licensing.isProEdition(); }
  public static boolean isOfaEnabled() { return Licensing.isProEdition(); }
  public static boolean isRangeBarsEnabled() { return Licensing.isProEdition(); }
  public static boolean isSecondBarsEnabled() { return Licensing.isProEdition(); }
  public static boolean isVolumeBarsEnabled() { return Licensing.isProEdition(); }
  public static boolean isRenkoEnabled() { return Licensing.isProEdition(); }
  public static boolean isRenkoBarsEnabled() { return Licensing.isProEdition(); }
  public static boolean isPointAndFigureEnabled() { return Licensing.isProEdition(); }
  public static boolean isTickBarsEnabled() { return Licensing.isProEdition(); }
}
