package styles;

import com.melsanex.platform.databean.Settings;

import java.awt.Color;

/** How a ratio line is drawn: width, dash and colour. */
public class RatioLineStyle extends Settings
{
  public void setWidth(float width) { set("width", width); }
  public void setDash(float[] dash) { set("dash", dash); }
  public void setColor(Color color) { set("color", color); }
}
