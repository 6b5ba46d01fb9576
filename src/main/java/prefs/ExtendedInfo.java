package prefs;

import com.melsanex.platform.common.ConfigSource;
import com.melsanex.platform.sdk.common.TextStyle;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.util.List;

import org.json.JSONObject;

/** A text setting that can be switched off: its font and colour, which make its text style. */
public class ExtendedInfo implements ConfigSource
{
  private boolean enabled;
  private Font font;
  private Color color;

  /** A table's default text: the font in the theme's text colour (a text style without a colour draws in the cell's fill). */
  public ExtendedInfo(Font font) { this(true, font, com.melsanex.common.ui.UIUtil.darkTheme ? com.melsanex.common.ui.UIUtil.gray(230) : com.melsanex.common.ui.UIUtil.gray(0)); }

  public ExtendedInfo(boolean enabled, Font font, Color color)
  {
    this.enabled = enabled;
    this.font = font;
    this.color = color;
  }

  public ExtendedInfo(JSONObject json) { fromJSON(json); }

  public boolean isEnabled() { return enabled; }
  public Font getFont() { return font; }
  /** The font the setting names. */
  public Font getFontName() { return font; }
  public Color getTextColor() { return color; }
  public TextStyle getTextStyle() { return new TextStyle(font, color, null); }
  public TextStyle getStyle() { return getTextStyle(); }
  public FontMetrics getFontMetrics() { return getTextStyle().getFontMetrics(); }

  @Override
  public List getNVPs() { return java.util.Arrays.asList(nvp("enabled", enabled), nvp("font", font), nvp("color", color)); }

  @Override
  public void fromJSON(JSONObject json)
  {
    enabled = json.is("enabled");
    font = json.getFont("font");
    color = json.getColor("color");
  }

  @Override
  public boolean equals(Object o) { return o instanceof ExtendedInfo e && e.enabled == enabled && java.util.Objects.equals(e.font, font) && java.util.Objects.equals(e.color, color); }

  @Override
  public int hashCode() { return java.util.Objects.hash(enabled, font, color); }
}
