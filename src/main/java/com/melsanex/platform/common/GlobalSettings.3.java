package com.melsanex.platform.common;

import alerts.AlertSettings2;
import com.melsanex.common.Util;
import com.melsanex.platform.common.themes.BarTheme;
import com.melsanex.platform.common.themes.ChartTheme;
import com.melsanex.platform.databean.ChartSettings;
import com.melsanex.platform.databean.ChartTemplate;
import com.melsanex.platform.databean.IndicatorHome;
import com.melsanex.platform.databean.IndicatorSettings;
import com.melsanex.platform.databean.QuoteSettings;
import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.service.AccountService;
import app.drawing.ChartLabelSettings;
import java.awt.Insets;
import java.io.File;
import java.util.List;

/**
 * Holds the settings that span the entire application.
 */
public class GlobalSettings implements ConfigSource
{
  public static final String CONNECTION_KEY = "connection";
  public static final String TRIAL_EXPIRES_KEY = "trialExpires";
  public static final String TRIAL_EXPIRED_KEY = "trialExpired";

  /**
   * All state is static, so every caller in the application shares one set of settings, and
   * applyDefaults changes them in place.
   */
  private static String authToken;
  /**
   * quoteSettings and chartSettings are created when the class loads, so applyDefaults can call
   * set on them without a null check.
   */
  private static QuoteSettings quoteSettings = new QuoteSettings();
  private static boolean useForwardContracts = true;
  private static boolean oathBrowserLogin = true;
  private static boolean linkStackedCharts = true;
  private static boolean filterBadTicks = false;
  private static ChartSettings chartSettings = new ChartSettings();
  private static List defaultStudies;
  private static boolean showWatermark = false;
  private static AlertSettings2 activeTemplate;

  /** Applies the platform and edition specific default settings. */
  public static void applyDefaults()
  {
    // Replay shows the bid/ask indicators, live, demo and trial accounts show the last price instead.
    if (AccountService.isReplay())
    {
      // Replay is tested first, so an account that also reports live, demo or trial still gets the
      // bid/ask setup. Accounts that match none of these checks keep their current last, bid and
      // ask settings.
      IndicatorSettings is = getChartSettings().getIndicators();
      is.set("last", IndicatorHome.setEnabled(is.getLast(), false));
      is.set("bid", IndicatorHome.setEnabled(is.getBid(), true));
      is.set("ask", IndicatorHome.setEnabled(is.getAsk(), true));
    }
    else if (AccountService.isLive() || AccountService.isDemo() || AccountService.isTrial())
    {
      IndicatorSettings is = getChartSettings().getIndicators();
      is.set("last", IndicatorHome.setEnabled(is.getLast(), true));
      is.set("bid", IndicatorHome.setEnabled(is.getBid(), false));
      is.set("ask", IndicatorHome.setEnabled(is.getAsk(), false));
    }

    // Without a saved configuration, demo and trial accounts start with extended data turned off
    if (AccountService.isDemo() || AccountService.isTrial())
    {
      File configFile = Workspace.findFile("config");
      // A null lookup result and a file that does not exist are handled the same way. When a
      // config file exists, extendedData keeps whatever value it already has.
      if (configFile == null || !configFile.exists())
      {
        getChartSettings().set("extendedData", false);
      }
    }

    // The layout blocks are separate ifs rather than else-ifs, so several can apply in one call,
    // and a later block overwrites what an earlier one set. This block runs after the
    // account-based last, bid and ask toggles, so its indicator settings are the ones applied
    // last.
    if (PlatformFlags.isOhlcLayout())
    {
      chartSettings.set("barType", Enums$BarType.OHLC);
      IndicatorSettings is = chartSettings.getIndicators();
      is.set(
          IndicatorHome.of("bid", false, true),
          IndicatorHome.of("ask", false, true),
          IndicatorHome.of("last", true, true),
          IndicatorHome.of("midpoint", false),
          IndicatorHome.of("high", true),
          IndicatorHome.of("low", true),
          IndicatorHome.of("open", true),
          IndicatorHome.of("close", false),
          IndicatorHome.of("prevHigh", false),
          IndicatorHome.of("prevLow", false),
          IndicatorHome.of("settle", false)
      );
      chartSettings.set("chartSymbol", Enums$ChartSymbol.TITLE);
      chartSettings.set("majorTimes", false);
      chartSettings.set("crossHair", true);
      chartSettings.set("autoScale", false);
      chartSettings.set("doubleCrossHair", false);
      chartSettings.set("barWidth", 70);
      chartSettings.set("defaultChartLabels", Util.list(new ChartLabelSettings(Enums$ChartLabel.BAR_COUNT_DOWN)));
    }

    if (PlatformFlags.isBrandedLayout())
    {
      quoteSettings.set("bsGreen", false);
      ChartTheme.setTheme(ChartTheme.getTheme("twilight"));
      BarTheme.setTheme(BarTheme.getTheme("light_blue"));
      setShowWatermark(true);
      setWatermarkOpacity(0.75f);
      // The path is built from the install directory's absolute path, so it does not depend on the
      // working directory. The '/' separators in the relative part are also accepted by
      // java.io.File on Windows.
      setWatermarkFile(new File(Workspace.getInstallDir().getAbsolutePath()+"/images/logos/itg_futures.png"));
      setWatermarkLocation(Enums$Location.TOP_LEFT);
      setWatermarkDisplay(Enums$WatermarkDisplay.ALL);
      // java.awt.Insets takes top, left, bottom and right in that order, so this gives an inset of
      // 40 at the top, 10 at the left, and none at the bottom or right.
      setWatermarkInsets(new Insets(40, 10, 0, 0));
    }

    if (PlatformFlags.isTsuLayout())
    {
      // Every TSU step shares this one try block, so the first exception skips all the steps after
      // it while the earlier ones stay applied. For example, if reading tpl3.xml throws, "Default"
      // and "Short Term Moving Averages" stay registered, but no default template is set, the
      // watermark keys are not written and defaultStudies is left as it was.
      try
      {
        // If the branded and TSU layouts are both active, "bsGreen" ends up true, because this
        // block runs after the branded block sets it to false.
        quoteSettings.set("bsGreen", true);
        chartSettings.set("barSize", 1440);
        chartSettings.set("ctrlClick", Enums$ClickShortcut.HORIZONTAL_LINE);
        IndicatorSettings is = chartSettings.getIndicators();
        // This runs after the OHLC block, so when both layouts are active, these bid, ask, high
        // and low settings are the ones applied last.
        is.set(
            IndicatorHome.setEnabled(is.getBid(), false),
            IndicatorHome.setEnabled(is.getAsk(), false),
            IndicatorHome.setEnabled(is.getHigh(), false),
            IndicatorHome.setEnabled(is.getLow(), false)
        );

        // Each template gets its data before register is called, so it is never registered empty.
        // The display names given here are the names the default-template setting refers to.
        ChartTemplate template = new ChartTemplate("Default");
        template.setData(readTemplate("tsu/tpl1.xml"));
        ChartTemplate.register(template);

        template = new ChartTemplate("Short Term Moving Averages");
        template.setData(readTemplate("tsu/tpl2.xml"));
        ChartTemplate.register(template);

        template = new ChartTemplate("Long Term Moving Averages");
        template.setData(readTemplate("tsu/tpl3.xml"));
        ChartTemplate.register(template);

        template = new ChartTemplate("Oscillators");
        template.setData(readTemplate("tsu/tpl4.xml"));
        ChartTemplate.register(template);

        template = new ChartTemplate("Bollingers");
        template.setData(readTemplate("tsu/tpl5.xml"));
        ChartTemplate.register(template);

        template = new ChartTemplate("ADX Parabolic");
        template.setData(readTemplate("tsu/tpl6.xml"));
        ChartTemplate.register(template);

        // This name must match the name given to the first ChartTemplate above, and it is set only
        // after that template has been registered.
        setDefaultTemplate("Default");
        setUseDefaultTemplate(true);
        setTemplateTitle(Enums$TemplateTitle.NAME_AND_LABELS);

        setShowTradeLog(true);
        setShowChartTitles(false);
        setShowDomPanel(true);

        chartSettings.set("showVolume", false);
        chartSettings.set("overlayVolume", false);
        chartSettings.set("shade", Enums$ChartShade.VERTICAL);

        // Watermark settings
        chartSettings.set("showWM", true);
        chartSettings.set("wmShowDesc", true);
        chartSettings.set("wmShowSymbol", false);
        chartSettings.set("wmLoc", Enums$Location.BOTTOM_MIDDLE);

        // Because the list is raw and the argument is an enum constant, this calls remove(Object),
        // not remove(int). It drops the first matching element and leaves the list unchanged if
        // the action is not present.
        defaultStudies.remove(Enums$Action.TB_QUICK_SEARCH);
      }
      catch (Exception e)
      {
        // The exception is only printed, and applyDefaults still returns normally, so callers
        // cannot tell that part of the TSU defaults was skipped.
        e.printStackTrace();
      }
    }

    if (PlatformFlags.isDdLayout())
    {
      // A failure in any setData or register call here stops the remaining DD templates from being
      // registered, while the ones already registered stay.
      try
      {
        ChartTemplate tpl = new ChartTemplate("DD Tpl 1");
        // The "tplName" values inside this string repeat "DD Tpl 1", so they must change together
        // with the name passed to the constructor. The EMA figure names its input by the key
        // "CCI:_STUDY_", which refers to the CCI figure with id "_STUDY_" in the same entry.
        tpl.setData("[{\"type\":\"PRICE\",\"id\":\"price\"},{\"type\":\"STUDY\",\"id\":\"com.melsanex;CCI:14\",\"figures\":[{\"type\":\"study\",\"id\":\"_STUDY_\",\"ns\":\"com.melsanex\",\"sid\":\"CCI\",\"overlayPosition\":\"FULL\",\"tplName\":\"DD Tpl 1\",\"settings\":{\"values\":[{\"name\":\"period\",\"type\":\"int\",\"value\":14}],\"paths\":[{\"name\":\"line\",\"width\":2,\"c1\":\"0,255,0\"}],\"indicators\":[{\"name\":\"ind\",\"dash\":\"3,3\"}],\"bars\":[{\"name\":\"bar\",\"enabled\":false,\"color\":\"135,206,235\"}],\"shades\":[{\"name\":\"topFill\",\"type\":\"ABOVE\",\"enabled\":false,\"value\":0,\"key1\":\"topGuide\",\"key2\":\"line\",\"color\":\"200,230,255,120\"},{\"name\":\"bottomFill\",\"type\":\"BELOW\",\"enabled\":false,\"value\":0,\"key1\":\"bottomGuide\",\"key2\":\"line\",\"color\":\"255,200,210,120\"}],\"guides\":[{\"name\":\"topGuide\",\"value\":100,\"ind\":false,\"lc\":\"255,255,255\",\"label\":\"255,255,255\",\"text\":\"0,0,0\"},{\"name\":\"bottomGuide\",\"value\":-100,\"ind\":false,\"lc\":\"255,255,255\",\"label\":\"255,255,255\",\"text\":\"0,0,0\"},{\"name\":\"centerGuide\",\"value\":0,\"ind\":false,\"line\":true,\"dash\":\"3,3\",\"lc\":\"255,255,255\",\"label\":\"255,255,255\",\"text\":\"0,0,0\"}]}},{\"type\":\"study\",\"id\":1,\"ns\":\"com.melsanex\",\"sid\":\"EMA\",\"overlayPosition\":\"FULL\",\"tplName\":\"DD Tpl 1\",\"settings\":{\"inputs\":[{\"name\":\"input\",\"dataInput\":{\"key\":\"CCI:_STUDY_\"}}],\"values\":[{\"name\":\"period\",\"type\":\"int\",\"value\":9},{\"name\":\"shift\",\"type\":\"int\",\"value\":0},{\"name\":\"fillForward\",\"type\":\"boolean\"},{\"name\":\"enableBarColor\",\"type\":\"boolean\",\"value\":false}],\"colors\":[{\"name\":\"upColor\",\"color\":\"120,255,120\"},{\"name\":\"neutralColor\",\"color\":\"255,255,245\"},{\"name\":\"downColor\",\"color\":\"255,90,90\"}],\"paths\":[{\"name\":\"line\",\"dash\":\"3,3\",\"c1\":\"62,62,255\"}],\"markers\":[{\"name\":\"upMarker\",\"type\":\"TRIANGLE\",\"enabled\":false,\"fill\":\"80,255,80\",\"outline\":\"255,255,245\"},{\"name\":\"downMarker\",\"type\":\"TRIANGLE\",\"enabled\":false,\"fill\":\"255,70,70\",\"outline\":\"255,255,245\"}],\"indicators\":[{\"name\":\"ind\",\"enabled\":false,\"dash\":\"3,3\"}]}}]},{\"type\":\"STUDY\",\"id\":\"com.melsanex;TRIX:12:8\",\"figures\":[{\"type\":\"study\",\"id\":\"_STUDY_\",\"ns\":\"com.melsanex\",\"sid\":\"TRIX\",\"overlayPosition\":\"FULL\",\"tplName\":\"DD Tpl 1\",\"settings\":{\"inputs\":[{\"name\":\"input\",\"barInput\":\"CLOSE\"}],\"values\":[{\"name\":\"period\",\"type\":\"int\",\"value\":12},{\"name\":\"period2\",\"type\":\"int\",\"value\":8}],\"paths\":[{\"name\":\"line\",\"width\":2,\"c1\":\"0,255,0\"},{\"name\":\"signalLine\",\"dash\":\"3,3\",\"c1\":\"255,70,70\",\"c2\":\"255,90,90\",\"c3\":\"255,70,70\",\"c4\":\"255,90,90\"}],\"markers\":[{\"name\":\"upMarker\",\"type\":\"TRIANGLE\",\"size\":\"VERY_SMALL\",\"enabled\":false,\"fill\":\"80,255,80\",\"outline\":\"255,255,245\"},{\"name\":\"downMarker\",\"type\":\"TRIANGLE\",\"size\":\"VERY_SMALL\",\"enabled\":false,\"fill\":\"255,70,70\",\"outline\":\"255,255,245\"}],\"indicators\":[{\"name\":\"ind\",\"dash\":\"3,3\"},{\"name\":\"signalInd\",\"enabled\":false,\"dash\":\"3,3\"}]}}]},{\"type\":\"STUDY\",\"id\":\"com.melsanex;DSS_BRESSERT:10:5:10\",\"figures\":[{\"type\":\"study\",\"id\":\"_STUDY_\",\"ns\":\"com.melsanex\",\"sid\":\"DSS_BRESSERT\",\"overlayPosition\":\"FULL\",\"tplName\":\"DD Tpl 1\",\"settings\":{\"values\":[{\"name\":\"period\",\"type\":\"int\",\"value\":10},{\"name\":\"period2\",\"type\":\"int\",\"value\":5},{\"name\":\"period3\",\"type\":\"int\",\"value\":10}],\"paths\":[{\"name\":\"line\",\"width\":2,\"c1\":\"62,62,255\"},{\"name\":\"line2\",\"c1\":\"255,70,70\"}],\"indicators\":[{\"name\":\"ind\",\"dash\":\"3,3\",\"bg\":\"255,255,245\"},{\"name\":\"ind2\",\"dash\":\"3,3\",\"bg\":\"255,70,70\"}],\"shades\":[{\"name\":\"topFill\",\"type\":\"ABOVE\",\"value\":0,\"key1\":\"topGuide\",\"key2\":\"line\",\"color\":\"200,230,255,120\"},{\"name\":\"bottomFill\",\"type\":\"BELOW\",\"value\":0,\"key1\":\"bottomGuide\",\"key2\":\"line\",\"color\":\"255,200,210,120\"}],\"guides\":[{\"name\":\"topGuide\",\"value\":80,\"line\":true,\"lc\":\"255,70,70\"},{\"name\":\"middleGuide\",\"value\":50,\"enabled\":false,\"line\":true,\"dash\":\"3,3\"},{\"name\":\"bottomGuide\",\"value\":20,\"line\":true,\"lc\":\"80,255,80\"}]}}]}]");
        ChartTemplate.register(tpl);

        tpl = new ChartTemplate("DD Tpl 2");
        // The "tplName" values inside this string repeat "DD Tpl 2" and must change together with
        // the constructor argument.
        tpl.setData("[{\"type\":\"PRICE\",\"id\":\"price\",\"figures\":[{\"type\":\"study\",\"id\":4,\"ns\":\"com.melsanex\",\"sid\":\"ID_MA_RIBBON\",\"overlayPosition\":\"FULL\",\"tplName\":\"DD Tpl 2\",\"settings\":{\"inputs\":[{\"name\":\"input\",\"barInput\":\"CLOSE\"}],\"methods\":[{\"name\":\"method\",\"value\":\"SMA\"}],\"values\":[{\"name\":\"period\",\"type\":\"int\",\"value\":20},{\"name\":\"step\",\"type\":\"int\",\"value\":5},{\"name\":\"count\",\"type\":\"int\",\"value\":12}],\"paths\":[{\"name\":\"line\",\"c1\":\"70,160,255\"},{\"name\":\"line2\",\"c1\":\"255,0,0\"}],\"indicators\":[{\"name\":\"ind\",\"dash\":\"3,3\",\"bg\":\"70,160,255\"}]}}]},{\"type\":\"STUDY\",\"id\":\"com.melsanex;MACD:CLOSE:EMA:12:26:9\",\"figures\":[{\"type\":\"study\",\"id\":\"_STUDY_\",\"ns\":\"com.melsanex\",\"sid\":\"MACD\",\"overlayPosition\":\"FULL\",\"tplName\":\"DD Tpl 2\",\"settings\":{\"inputs\":[{\"name\":\"input\",\"barInput\":\"CLOSE\"}],\"methods\":[{\"name\":\"method\",\"value\":\"EMA\"},{\"name\":\"signalMethod\",\"value\":\"SMA\"}],\"values\":[{\"name\":\"period\",\"type\":\"int\",\"value\":12},{\"name\":\"period2\",\"type\":\"int\",\"value\":26},{\"name\":\"signalPeriod\",\"type\":\"int\",\"value\":9}],\"paths\":[{\"name\":\"macdLine\",\"width\":1.5,\"c1\":\"0,255,0\"},{\"name\":\"signalLine\",\"dash\":\"3,3\",\"c1\":\"255,70,70\"},{\"name\":\"bar\",\"bars\":true,\"c1\":\"135,206,235\"}],\"markers\":[{\"name\":\"upMarker\",\"type\":\"TRIANGLE\",\"size\":\"VERY_SMALL\",\"enabled\":false,\"fill\":\"80,255,80\",\"outline\":\"255,255,245\"},{\"name\":\"downMarker\",\"type\":\"TRIANGLE\",\"size\":\"VERY_SMALL\",\"enabled\":false,\"fill\":\"255,70,70\",\"outline\":\"255,255,245\"}],\"indicators\":[{\"name\":\"macdInd\",\"dash\":\"3,3\"},{\"name\":\"signalInd\",\"enabled\":false,\"dash\":\"3,3\",\"bg\":\"255,70,70\"},{\"name\":\"histInd\",\"enabled\":false,\"dash\":\"3,3\",\"bg\":\"135,206,235\"}],\"shades\":[{\"name\":\"topFill\",\"type\":\"ABOVE\",\"enabled\":false,\"value\":0,\"key1\":\"macdLine\",\"key2\":\"signalLine\",\"color\":\"200,230,255,120\"},{\"name\":\"bottomFill\",\"type\":\"BELOW\",\"enabled\":false,\"value\":0,\"key1\":\"macdLine\",\"key2\":\"signalLine\",\"color\":\"255,200,210,120\"}]}}]},{\"type\":\"STUDY\",\"id\":\"com.melsanex;SMI:2:14:9:9\",\"figures\":[{\"type\":\"study\",\"id\":\"_STUDY_\",\"ns\":\"com.melsanex\",\"sid\":\"SMI\",\"overlayPosition\":\"FULL\",\"tplName\":\"DD Tpl 2\",\"settings\":{\"methods\":[{\"name\":\"method\",\"value\":\"EMA\"}],\"values\":[{\"name\":\"hlPeriod\",\"type\":\"int\",\"value\":2},{\"name\":\"maPeriod\",\"type\":\"int\",\"value\":14},{\"name\":\"smoothPeriod\",\"type\":\"int\",\"value\":9},{\"name\":\"signalPeriod\",\"type\":\"int\",\"value\":9}],\"paths\":[{\"name\":\"line\",\"width\":1.5,\"c1\":\"62,62,255\"},{\"name\":\"signalLine\",\"c1\":\"255,70,70\"}],\"markers\":[{\"name\":\"upMarker\",\"type\":\"TRIANGLE\",\"size\":\"VERY_SMALL\",\"enabled\":false,\"fill\":\"80,255,80\",\"outline\":\"255,255,245\"},{\"name\":\"downMarker\",\"type\":\"TRIANGLE\",\"size\":\"VERY_SMALL\",\"enabled\":false,\"fill\":\"255,70,70\",\"outline\":\"255,255,245\"}],\"indicators\":[{\"name\":\"ind\",\"dash\":\"3,3\"},{\"name\":\"signalInd\",\"enabled\":false,\"dash\":\"3,3\",\"bg\":\"255,70,70\"}],\"guides\":[{\"name\":\"topGuide\",\"value\":40,\"enabled\":false,\"line\":true,\"lc\":\"255,255,255\",\"label\":\"255,255,255\",\"text\":\"0,0,0\"},{\"name\":\"middleGuide\",\"value\":0,\"enabled\":false,\"line\":true,\"dash\":\"3,3\",\"lc\":\"255,255,255\",\"label\":\"255,255,255\",\"text\":\"0,0,0\"},{\"name\":\"bottomGuide\",\"value\":-40,\"enabled\":false,\"line\":true,\"lc\":\"255,255,255\",\"label\":\"255,255,255\",\"text\":\"0,0,0\"}]}}]}]");
        ChartTemplate.register(tpl);

        tpl = new ChartTemplate("DD Tpl 3");
        // The "tplName" values inside this string repeat "DD Tpl 3" and must change together with
        // the constructor argument.
        tpl.setData("[{\"type\":\"STUDY\",\"id\":\"com.melsanex;RMO\",\"figures\":[{\"type\":\"study\",\"id\":\"_STUDY_\",\"ns\":\"com.melsanex\",\"sid\":\"RMO\",\"overlayPosition\":\"FULL\",\"tplName\":\"DD Tpl 3\",\"settings\":{\"values\":[{\"name\":\"paintBars\",\"type\":\"boolean\",\"value\":true}],\"colors\":[{\"name\":\"upColor\",\"color\":\"80,255,80\"},{\"name\":\"downColor\",\"color\":\"255,70,70\"},{\"name\":\"neutralColor\",\"color\":\"70,160,255\"}],\"paths\":[{\"name\":\"line\",\"enabled\":false,\"c1\":\"80,255,80\"},{\"name\":\"line2\",\"enabled\":false,\"c1\":\"255,70,70\"}],\"markers\":[{\"name\":\"upMarker\",\"fill\":\"80,255,80\",\"outline\":\"255,255,245\"},{\"name\":\"downMarker\",\"fill\":\"255,70,70\",\"outline\":\"255,255,245\"}],\"indicators\":[{\"name\":\"ind\",\"dash\":\"3,3\"}]}}],\"top\":true},{\"type\":\"STUDY\",\"id\":\"com.melsanex;STO_FULL:9:3:3\",\"figures\":[{\"type\":\"study\",\"id\":\"_STUDY_\",\"ns\":\"com.melsanex\",\"sid\":\"STO_FULL\",\"overlayPosition\":\"FULL\",\"tplName\":\"DD Tpl 3\",\"settings\":{\"methods\":[{\"name\":\"method\",\"value\":\"EMA\"}],\"values\":[{\"name\":\"period\",\"type\":\"int\",\"value\":9},{\"name\":\"period2\",\"type\":\"int\",\"value\":3},{\"name\":\"period3\",\"type\":\"int\",\"value\":3}],\"paths\":[{\"name\":\"kLine\",\"width\":2,\"c1\":\"62,62,255\"},{\"name\":\"dLine\",\"dash\":\"3,3\",\"c1\":\"255,70,70\"}],\"markers\":[{\"name\":\"upMarker\",\"type\":\"TRIANGLE\",\"size\":\"VERY_SMALL\",\"enabled\":false,\"fill\":\"80,255,80\",\"outline\":\"255,255,245\"},{\"name\":\"downMarker\",\"type\":\"TRIANGLE\",\"size\":\"VERY_SMALL\",\"enabled\":false,\"fill\":\"255,70,70\",\"outline\":\"255,255,245\"}],\"indicators\":[{\"name\":\"kInd\",\"dash\":\"3,3\"},{\"name\":\"dInd\",\"enabled\":false,\"dash\":\"3,3\",\"bg\":\"255,70,70\"}],\"guides\":[{\"name\":\"topGuide\",\"value\":80,\"line\":true},{\"name\":\"middleGuide\",\"value\":50,\"enabled\":false,\"line\":true,\"dash\":\"3,3\",\"lc\":\"255,255,255\",\"label\":\"255,255,255\",\"text\":\"0,0,0\"},{\"name\":\"bottomGuide\",\"value\":20,\"line\":true}]}}],\"top\":true},{\"type\":\"PRICE\",\"id\":\"price\"}]");
        ChartTemplate.register(tpl);

        tpl = new ChartTemplate("DD Tpl 4");
        // The "tplName" values inside this string repeat "DD Tpl 4" and must change together with
        // the constructor argument. The three EMA figures differ only in id, period (21, 55, 89)
        // and colours.
        tpl.setData("[{\"type\":\"PRICE\",\"id\":\"price\",\"figures\":[{\"type\":\"study\",\"id\":17,\"ns\":\"com.melsanex\",\"sid\":\"EMA\",\"overlayPosition\":\"FULL\",\"tplName\":\"DD Tpl 4\",\"settings\":{\"inputs\":[{\"name\":\"input\",\"barInput\":\"CLOSE\"}],\"values\":[{\"name\":\"period\",\"type\":\"int\",\"value\":21},{\"name\":\"shift\",\"type\":\"int\",\"value\":0},{\"name\":\"fillForward\",\"type\":\"boolean\"},{\"name\":\"enableBarColor\",\"type\":\"boolean\",\"value\":false}],\"colors\":[{\"name\":\"upColor\",\"color\":\"120,255,120\"},{\"name\":\"neutralColor\",\"color\":\"255,255,245\"},{\"name\":\"downColor\",\"color\":\"255,90,90\"}],\"paths\":[{\"name\":\"line\",\"c1\":\"255,0,0\"}],\"markers\":[{\"name\":\"upMarker\",\"type\":\"TRIANGLE\",\"enabled\":false,\"fill\":\"80,255,80\",\"outline\":\"255,255,245\"},{\"name\":\"downMarker\",\"type\":\"TRIANGLE\",\"enabled\":false,\"fill\":\"255,70,70\",\"outline\":\"255,255,245\"}],\"indicators\":[{\"name\":\"ind\",\"dash\":\"3,3\"}]}},{\"type\":\"study\",\"id\":18,\"ns\":\"com.melsanex\",\"sid\":\"EMA\",\"overlayPosition\":\"FULL\",\"tplName\":\"DD Tpl 4\",\"settings\":{\"inputs\":[{\"name\":\"input\",\"barInput\":\"CLOSE\"}],\"values\":[{\"name\":\"period\",\"type\":\"int\",\"value\":55},{\"name\":\"shift\",\"type\":\"int\",\"value\":0},{\"name\":\"fillForward\",\"type\":\"boolean\"},{\"name\":\"enableBarColor\",\"type\":\"boolean\",\"value\":false}],\"colors\":[{\"name\":\"upColor\",\"color\":\"120,255,120\"},{\"name\":\"neutralColor\",\"color\":\"255,255,245\"},{\"name\":\"downColor\",\"color\":\"255,90,90\"}],\"paths\":[{\"name\":\"line\",\"c1\":\"0,255,0\"}],\"markers\":[{\"name\":\"upMarker\",\"type\":\"TRIANGLE\",\"enabled\":false,\"fill\":\"80,255,80\",\"outline\":\"255,255,245\"},{\"name\":\"downMarker\",\"type\":\"TRIANGLE\",\"enabled\":false,\"fill\":\"255,70,70\",\"outline\":\"255,255,245\"}],\"indicators\":[{\"name\":\"ind\",\"dash\":\"3,3\"}]}},{\"type\":\"study\",\"id\":19,\"ns\":\"com.melsanex\",\"sid\":\"EMA\",\"overlayPosition\":\"FULL\",\"tplName\":\"DD Tpl 4\",\"settings\":{\"inputs\":[{\"name\":\"input\",\"barInput\":\"CLOSE\"}],\"values\":[{\"name\":\"period\",\"type\":\"int\",\"value\":89},{\"name\":\"shift\",\"type\":\"int\",\"value\":0},{\"name\":\"fillForward\",\"type\":\"boolean\"},{\"name\":\"enableBarColor\",\"type\":\"boolean\",\"value\":false}],\"colors\":[{\"name\":\"upColor\",\"color\":\"120,255,120\"},{\"name\":\"neutralColor\",\"color\":\"255,255,245\"},{\"name\":\"downColor\",\"color\":\"255,90,90\"}],\"paths\":[{\"name\":\"line\",\"c1\":\"238,130,238\"}],\"markers\":[{\"name\":\"upMarker\",\"type\":\"TRIANGLE\",\"enabled\":false,\"fill\":\"80,255,80\",\"outline\":\"255,255,245\"},{\"name\":\"downMarker\",\"type\":\"TRIANGLE\",\"enabled\":false,\"fill\":\"255,70,70\",\"outline\":\"255,255,245\"}],\"indicators\":[{\"name\":\"ind\",\"dash\":\"3,3\",\"bg\":\"238,130,238\",\"text\":\"255,255,255\"}]}}]},{\"type\":\"STUDY\",\"id\":\"com.melsanex;WILL_R:11\",\"figures\":[{\"type\":\"study\",\"id\":\"_STUDY_\",\"ns\":\"com.melsanex\",\"sid\":\"WILL_R\",\"overlayPosition\":\"FULL\",\"tplName\":\"DD Tpl 4\",\"settings\":{\"values\":[{\"name\":\"period\",\"type\":\"int\",\"value\":11}],\"paths\":[{\"name\":\"line\",\"c1\":\"62,62,255\"}],\"indicators\":[{\"name\":\"ind\",\"dash\":\"3,3\"}],\"shades\":[{\"name\":\"topFill\",\"type\":\"ABOVE\",\"value\":0,\"key1\":\"topGuide\",\"key2\":\"line\",\"color\":\"200,230,255,120\"},{\"name\":\"bottomFill\",\"type\":\"BELOW\",\"value\":0,\"key1\":\"bottomGuide\",\"key2\":\"line\",\"color\":\"255,200,210,120\"}],\"guides\":[{\"name\":\"topGuide\",\"value\":-20,\"line\":true,\"lc\":\"0,255,0\",\"label\":\"0,255,0\",\"text\":\"255,255,255\"},{\"name\":\"middleGuide\",\"value\":-50,\"enabled\":false,\"line\":true,\"dash\":\"3,3\",\"lc\":\"255,255,255\",\"label\":\"255,255,255\",\"text\":\"0,0,0\"},{\"name\":\"bottomGuide\",\"value\":-80,\"line\":true,\"lc\":\"255,0,0\",\"label\":\"255,0,0\",\"text\":\"255,255,255\"}]}}]}]");
        ChartTemplate.register(tpl);
      }
      catch (Exception e)
      {
        // As in the TSU block, the exception is only printed and the method returns normally.
        e.printStackTrace();
      }
    }
  }
}
