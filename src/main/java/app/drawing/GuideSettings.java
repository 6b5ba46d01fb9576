package app.drawing;

import com.melsanex.platform.databean.Settings;

import java.awt.Color;

/**
 * A guide drawn on a chart (a line at a price or time) and how guides are drawn: line width, dash
 * and colours. The global guide defaults are one of these (GlobalSettings.getGuideSettings).
 */
public class GuideSettings extends ComponentModel
{
  public GuideSettings() {}

  public void setLineColor(Color color) { set("lineColor", color); }
  public void setLineWidth(float width) { set("width", width); }
  public void setDash(float[] dash) { set("dash", dash); }
  public void setUseLineColor(boolean b) { set("useLineColor", b); }
  public void setLabelColor(Color color) { set("labelColor", color); }
  public void setTextColor(Color color) { set("textColor", color); }

  // A DOM note drawn on a chart as a guide
  public void setColor(Color color) { setLineColor(color); setLabelColor(color); }
  public void setLabelVisible(boolean b) { set("labelVisible", b); }
  public void setOpacity(float opacity) { set("opacity", opacity); }
  public void setExtend(boolean b) { set("extend", b); }
  public void setLabelPosition(com.melsanex.platform.common.Enums.Align position) { set("labelPosition", position); }
  public void setFont(com.melsanex.platform.sdk.common.FontInfo font) { set("fontInfo", font); }
  /** The line's colour, width and dash. */
  public void setLineStyle(com.melsanex.platform.sdk.common.LineInfo line)
  {
    if (line == null) return;
    if (line.getLineColor() != null) setLineColor(line.getLineColor());
    setLineWidth(line.getWidth());
    setDash(line.getDash());
  }

  /** The name shown for the guide. */
  public String getName() { return (String) get("name"); }

  /** True when the guide has options beyond its line (an options page). */
  public boolean hasOptions() { return false; }

  public double getPrice() { return (Double) get("price"); }
  public void setPrice(double price) { set("price", price); }

  public void setTime(long time) { set("time", time); }

  /** Draws the guide as the defaults say. */
  public void applyDefaults(GuideSettings defaults) { copyLine(defaults, this); }

  /** Makes the line of the guide the default of guides. */
  public void setGuideDefaults(GuideSettings guide) { copyLine(guide, this); }

  private static final String[] LINE_KEYS = { "lineColor", "width", "dash", "useLineColor", "labelColor", "textColor" };

  private static void copyLine(GuideSettings from, GuideSettings to)
  {
    for (String key : LINE_KEYS) to.set(key, from.get(key));
  }

  @Override
  public Settings.Definition getDefinition() { return DEFINITION; }

  private static final Settings.Definition DEFINITION = new Settings.Definition()
  {
    @Override
    protected void doMapping()
    {
      copyFrom(new ComponentModel().getDefinition());
      map("name", "");
      map("price", 0d);
      map("time", 0L);
      map("lineColor", (Color) null);
      map("width", 1f);
      map("dash", float[].class, null);
      map("useLineColor", false);
      map("labelColor", (Color) null);
      map("textColor", (Color) null);
    }
  };

  // ---- how the guide's axis label and time box are drawn ----

  public Color getLineColor() { return (Color) get("lineColor"); }

  /** The colour of the guide's text; the selected text is shown in the label colour's contrast. */
  public Color getTextColor() { return (Color) get("textColor"); }
  public Color getTextColor(boolean selected) { return selected ? Color.WHITE : getTextColor(); }

  /** The fill of the guide's box: the label colour, the line colour while selected. */
  public Color getFillColor(boolean selected)
  {
    Color c = selected ? getLineColor() : (Color) get("labelColor");
    return c != null ? c : getLineColor();
  }

  public Color getLabelColor(boolean showValue) { return showValue ? getFillColor(false) : null; }

  /** True when the guide's label is drawn over the others. */
  public boolean getTop(boolean showValue) { return showValue && is("top"); }

  /** The font of the guide's label; the default font unless one is set. */
  public com.melsanex.platform.sdk.common.FontInfo getFontInfo()
  {
    Object fi = get("fontInfo");
    return fi instanceof com.melsanex.platform.sdk.common.FontInfo f ? f : new com.melsanex.platform.sdk.common.FontInfo(null, getTextColor(), false);
  }
}
