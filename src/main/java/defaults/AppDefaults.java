package defaults;

import com.melsanex.platform.common.AccountState;
import com.melsanex.platform.common.DefaultFonts;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.Licensing;
import com.melsanex.platform.common.MessageBundle;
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

  // The login: the edition has no login notice or warning of its own.
  public static boolean isLoginNoticeEnabled() { return false; }
  public static String getLoginNoticeTitle() { return MessageBundle.format("TITLE_LOGIN_NOTICE"); }
  public static String getLoginNoticeMessage() { return null; }
  public static String getLoginWarningTitle() { return MessageBundle.format("TITLE_LOGIN_WARNING"); }
  public static String getLoginWarningMessage() { return null; }
  /** What the login shows when the service refuses the API for its access fee. */
  public static String getApiAccessFeeTitle() { return MessageBundle.format("TITLE_API_ACCESS_FEE"); }
  public static String getApiAccessFeeMessage() { return MessageBundle.format("MSG_API_ACCESS_FEE"); }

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

  /** The font text is drawn in unless a part has its own. */
  public static Font getDefaultFont() { return systemFont; }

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

  // ---- Workspace defaults (the default account) and the licence key ----

  /** The licence key the workspace holds; null when it holds none. */
  public static String getLicenseKey() { return com.melsanex.platform.databean.Workspace.get("licenseKey"); }

  private static java.io.File defaultsFile() { return new java.io.File(com.melsanex.platform.databean.Workspace.findDir("config"), "defaults.json"); }

  /** Reads the defaults the workspace keeps: the default account. */
  public static void reloadDefaults()
  {
    java.io.File f = defaultsFile();
    if (!f.exists()) return;
    try
    {
      com.melsanex.platform.databean.Account.setDefaultAccountID(new org.json.JSONObject(com.melsanex.common.Util.readFile(f)).str("defaultAccount"));
    }
    catch (Exception e)
    {
      com.melsanex.common.Util.log.warning("AppDefaults: unable to read " + f + ": " + e.getMessage());
    }
  }

  /** Marks the default account among the accounts of the logged in services. */
  public static void syncDefaults()
  {
    String id = com.melsanex.platform.databean.Account.getDefaultAccountID();
    for (com.melsanex.platform.databean.Account a : com.melsanex.platform.service.AccountService.getAllAccounts())
      a.setDefault(!a.isReplay() && java.util.Objects.equals(a.getAccountID(), id));
  }

  /** Keeps the defaults in the workspace. */
  public static void saveDefaults()
  {
    String id = com.melsanex.platform.databean.Account.getDefaultAccountID();
    com.melsanex.common.Util.writeFile(defaultsFile(), org.json.JSONObject.of("defaultAccount", id).toString());
  }

  // ---- chart fonts ----

  /** The font of the axes' labels. */
  public static Font getAxisFont() { return fonts.getOrDefault("verticalAxis", getFont("timeAxis")); }

  /** The font of chart labels. */
  public static Font getLabelFont() { return getFont("chartLabel"); }

  /** The font of ratio levels' labels. */
  public static Font getLevelFont() { return getFont("ratioLabel"); }

  /** The font of the labels of built-in studies and drawings. */
  public static Font getBuiltInStudies() { return getFont("studyLabel"); }

  /** True once the program was activated by a licence; none is, so never. */
  public static boolean isActivated() { return Licensing.hasLicense(); }
}
