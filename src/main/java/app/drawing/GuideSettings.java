package app.drawing;

import com.melsanex.platform.databean.Settings;

import java.awt.Color;

/** How the guide lines of studies are drawn by default: line width, dash and colours. */
public class GuideSettings extends Settings
{
  public void setLineColor(Color color) { set("lineColor", color); }
  public void setLineWidth(float width) { set("width", width); }
  public void setDash(float[] dash) { set("dash", dash); }
  public void setUseLineColor(boolean b) { set("useLineColor", b); }
  public void setLabelColor(Color color) { set("labelColor", color); }
  public void setTextColor(Color color) { set("textColor", color); }
}
