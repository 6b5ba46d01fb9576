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
  /** Trading is on while a logged in service trades. */
  public static boolean isTradingEnabled() { return isActive() && com.melsanex.platform.service.AccountService.supportsTrading(); }
  public static boolean isDomEnabled() { return isActive(); }
  /** Charts replay the data of the session's service. */
  public static boolean isReplayEnabled() { return isActive(); }
  public static boolean isTimeSalesEnabled() { return isActive(); }
  public static boolean isOrderBookEnabled() { return isActive(); }
  public static boolean isJournalEnabled() { return isActive(); }
  public static boolean isTradeHistoryEnabled() { return isActive(); }
  public static boolean isTradeReportEnabled() { return isActive(); }
  /** The services here quote bid and ask only, so quote columns are the bid/ask ones. */
  public static boolean isBidAskMode() { return !com.melsanex.platform.service.AccountService.hasFullQuotes(null); }
  /** Trading panels show the classic bar of buttons; no service lays them out as widgets. */
  public static boolean useWidgetLayout() { return false; }
  public static boolean isClassicLayout() { return useWidgetLayout(); }

  // What the edition or licence decides
  public static boolean hasFeature(Enums.Feature feature) { return Licensing.hasFeature(feature); }
  public static boolean isPremium() { return Licensing.isProEdition(); }
  /** A study reading another instrument than its chart's is a licensed feature. */
  public static boolean isStudyInstrumentAllowed() { return Licensing.hasLicense(); }
  /** The advanced chart settings (non-linear bar limits, tick days) come with the pro edition. */
  public static boolean hasAdvancedFeatures() { return Licensing.isProEdition(); }
  /** The pro edition. */
  public static boolean isPro() { return Licensing.isProEdition(); }
  /** Second and millisecond bars are a licensed feature. */
  public static boolean supportsSubMinuteBars() { return isSecondBarsEnabled(); }
  public static boolean isEnabled(Enums.Feature feature) { return Licensing.hasFeature(feature); }
  public static boolean isFeatureEnabled(Enums.Feature feature) { return Licensing.hasFeature(feature); }
  public static boolean isQuoteSheetsEnabled() { return Licensing.isProEdition(); }
  public static boolean isTradePanelAllowed() { return Licensing.hasFeature(Enums.Feature.TRADE); }
  public static boolean isHarmonicEnabled() { return Licensing.hasFeature(Enums.Feature.HARMONIC); }
  public static boolean isFibonacciEnabled() { return Licensing.hasFeature(Enums.Feature.ADV_FIBONACCI); }
  public static boolean isMarkerEnabled() { return Licensing.hasFeature(Enums.Feature.COMMENTARY); }
  public static boolean isElliottWaveEnabled() { return Licensing.isProEdition(); }
  /** The scanner and its kinds of scan. */
  public static boolean isScannerEnabled() { return Licensing.isProEdition(); }
  public static boolean isElliottWaveScanEnabled() { return Licensing.isProEdition(); }
  public static boolean isHarmonicScanEnabled() { return Licensing.hasFeature(Enums.Feature.HARMONIC); }
  public static boolean isStudyScanEnabled() { return Licensing.isProEdition(); }
  /** Chart templates: an edition without them is limited to two; a licence is needed to use them at all. */
  public static boolean hasTemplateLimit() { return !Licensing.isProEdition(); }
  public static boolean isTemplateAccessAllowed() { return Licensing.hasLicense(); }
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
