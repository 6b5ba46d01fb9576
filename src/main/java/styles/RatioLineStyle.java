package styles;

import com.melsanex.platform.databean.Settings;

import java.awt.Color;

/** How a ratio line is drawn: width, dash and colour. */
public class RatioLineStyle extends Settings
{
  public RatioLineStyle() {}

  public RatioLineStyle(float width) { setWidth(width); }

  /** A named line; custom says it is drawn as given rather than as the drawing's default line. */
  public RatioLineStyle(String name, Color color, float width, float[] dash, boolean custom)
  {
    set("name", name);
    setColor(color);
    setWidth(width);
    setDash(dash);
    setCustom(custom);
  }

  public void setWidth(float width) { set("width", width); }
  public void setDash(float[] dash) { set("dash", dash); }
  public void setColor(Color color) { set("color", color); }

  public float getWidth() { return (Float) get("width"); }
  public float[] getDash() { return (float[]) get("dash"); }
  public Color getColor() { return (Color) get("color"); }

  /** True while the line is drawn. */
  public boolean isEnabled() { return !Boolean.FALSE.equals(get("enabled")); }
  public void setEnabled(boolean b) { set("enabled", b); }

  /** The dash of the line. */
  public float[] getStyle() { return getDash(); }
  public void setStyle(float[] dash) { setDash(dash); }

  public boolean isCustom() { return is("custom"); }
  public void setCustom(boolean b) { set("custom", b); }

  /** The stroke of the width and dash. */
  public java.awt.Stroke getStroke()
  {
    float[] dash = getDash();
    return new java.awt.BasicStroke(getWidth(), java.awt.BasicStroke.CAP_BUTT, java.awt.BasicStroke.JOIN_MITER, 10f, dash, 0f);
  }

  public RatioLineStyle copy() { return (RatioLineStyle) clone(); }

  @Override
  protected Definition getDefinition() { return DEFINITION; }

  private static final Definition DEFINITION = new Definition()
  {
    @Override
    protected void doMapping()
    {
      map("name", "");
      map("width", 1f);
      map("dash", float[].class, null);
      map("color", Color.class, null);
      map("custom", false);
    }
  };
}
