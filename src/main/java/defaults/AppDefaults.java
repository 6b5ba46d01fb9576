package defaults;

import com.melsanex.platform.common.AccountState;
import com.melsanex.platform.common.DefaultFonts;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.Licensing;
import com.melsanex.platform.common.PlatformFlags;

import java.awt.Font;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The program's look: its name, editions (licensed, so none), the window theme and the fonts the
 * user chose for each part, which otherwise follow the system font.
 */
public class AppDefaults
{
  private static final Map<String, Font> fonts = new ConcurrentHashMap<>();
  private static Font systemFont = DefaultFonts.getDefaultFont();
  private static Enums.WindowTheme windowTheme = Enums.WindowTheme.LIGHT;
  private static boolean themeColors = true;

  public static String getAppName() { return "Melsanex Platform"; }

  public static boolean isDomEdition() { return Licensing.isProEdition(); }
  public static boolean isBrokerEdition() { return Licensing.isProEdition(); }
  public static boolean isTraderEdition() { return Licensing.isProEdition(); }
  public static boolean supportsCommonMapping() { return Licensing.hasLicense(); }

  /** The branded look follows the branded layout. */
  public static boolean isBranded() { return PlatformFlags.isBrandedLayout(); }

  public static Enums.WindowTheme getWindowTheme() { return windowTheme; }

  /** True when windows take their colours from the theme rather than from the user's colours. */
  public static boolean useThemeColors() { return themeColors; }

  /** The application watermark comes with the edition. */
  public static boolean isWatermarkAvailable() { return AccountState.canUseWatermark(); }

  /** Takes the system font again; fonts the user did not choose follow it. */
  public static void updateSystemFonts() { systemFont = DefaultFonts.getDefaultFont(); }

  /** Puts the loaded fonts into effect: the parts the user chose no font for follow the system font, taken again. */
  public static void applyFonts() { updateSystemFonts(); }

  /** The font the user chose for the part, else the system font. */
  public static Font getFont(String part) { return fonts.getOrDefault(part, systemFont); }

  private static void setFont(String part, Font font)
  {
    if (font == null) fonts.remove(part);
    else fonts.put(part, font);
  }

  public static void setWatchListFont(Font f) { setFont("watchList", f); }
  public static void setTableCellFont(Font f) { setFont("tableCell", f); }
  public static void setTableNewsFont(Font f) { setFont("tableNews", f); }
  public static void setGroupFont(Font f) { setFont("group", f); }
  public static void setTimeSalesFont(Font f) { setFont("timeSales", f); }
  public static void setVerticalAxisFont(Font f) { setFont("verticalAxis", f); }
  public static void setTimeAxisFont(Font f) { setFont("timeAxis", f); }
  public static void setIndicatorFont(Font f) { setFont("indicator", f); }
  public static void setRatioLabelFont(Font f) { setFont("ratioLabel", f); }
  public static void setCommentFont(Font f) { setFont("comment", f); }
  public static void setInfoLabelFont(Font f) { setFont("infoLabel", f); }
  public static void setBirdsEyeFont(Font f) { setFont("birdsEye", f); }
  public static void setChartTitleFont(Font f) { setFont("chartTitle", f); }
  public static void setChartLabelFont(Font f) { setFont("chartLabel", f); }
  public static void setChartLabel2Font(Font f) { setFont("chartLabel2", f); }
  public static void setStudyLabelFont(Font f) { setFont("studyLabel", f); }
  public static void setLegendFont(Font f) { setFont("legend", f); }
  public static void setHistLabelFont(Font f) { setFont("histLabel", f); }
  public static void setHistInfoFont(Font f) { setFont("histInfo", f); }
  public static void setHistArrowFont(Font f) { setFont("histArrow", f); }
}
